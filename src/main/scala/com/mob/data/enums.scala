/*
 * Two enumerations with ids from 0 and short string labels, which are what toString gives and what
 * withName looks up.
 */
package com.mob.data

object TimeWindow extends Enumeration {
  type TimeWindow = Value
  val T7 = Value(0, "7")
  val T14 = Value(1, "14")
  val T30 = Value(2, "30")
  val T90 = Value(3, "90")
}

object Flag extends Enumeration {
  type Flag = Value
  val Install = Value(0, "install")
  val Uninstall = Value(1, "uninstall")
  val ActiveApps = Value(2, "apps")
  val ActiveDays = Value(3, "days")
  val Installed = Value(4, "installed")
  val AccActiveDays = Value(5, "accDays")
}
