/*
 * Builds one SQL query that counts active days per device and app category for each requested time
 * window, tagged with the ActiveDays flag. generate runs generateSource to pick rows from the
 * weekly and daily activity tables for each window, then wraps them in template and joins the
 * windows with UNION_ALL.
 */
package com.mob.data.generator

import java.util.Date

import com.mob.data.{DaysHelper, Flag, TimeWindow, TimeWindowOnlineProfileApp}

/**
  * 活跃天数
  */
class DaysSQLGenerator(currentTime: Date, timewindows: Array[TimeWindow.Value]) extends SQLGenerator {
  override def generate(): String = {
    // An empty timewindows array makes reduce throw, so at least one window is required.
    timewindows
      .map(tw => template(generateSource(tw), tw, DaysHelper.formatDate(currentTime)))
      .reduce(_ + UNION_ALL + _)
  }

  def generateSource(timewindow: TimeWindow.Value): String = {
    val weeklyTemplate = "select device, apppkg, day_list from rp_mobdi_app.app_active_weekly where par_time='%s'"
    timewindow match {
      case TimeWindow.T7 => {
        val day = DaysHelper.get7DaysDate(currentTime)
        weeklyTemplate.format(day)
      }
      case TimeWindow.T14 => {
        val days = DaysHelper.get14DaysDate(currentTime)
        days.map(weeklyTemplate.format(_)).reduce(_ + UNION_ALL + _)
      }
      case _ => {
        val days = timewindow match {
          case TimeWindow.T30 => DaysHelper.get30DaysDate(currentTime)
          case _ => DaysHelper.get90DaysDate(currentTime)
        }
        // For T30 and any other window that is not T7 or T14, days needs at least five entries:
        // the first three pick weekly partitions, days(3) is the inclusive upper bound of the
        // daily range and days(4) its lower bound.
        val s1 = days.slice(0, 3).map(weeklyTemplate.format(_)).reduce(_ + UNION_ALL + _)
        val s2 = s"select device, apppkg, day as day_list from rp_mobdi_app.app_active_daily where day <='${days(3)}' and day >= '${days(4)}'"
        s1 + UNION_ALL + s2
      }
    }
  }

  def template(source: String, timewindow: TimeWindow.Value, day: String): String = {
    // The day_list values for each device and category are collected, joined with commas and
    // passed to cnt_uniq.
    s"""
       |select device, cate_id, cat, days as cnt, ${timewindow} as timewindow, ${Flag.ActiveDays.id} as flag from (
       |    select device, mapping.cate_id, mapping.cat, cnt_uniq(concat_ws(',', collect_list(day_list)), ',') as days from (
       |        select device, apppkg, day_list from (
       |           ${source}
       |        ) as a
       |    ) as b
       |    join ${TimeWindowOnlineProfileApp.cleanedTableName} as mapping
       |    on b.apppkg = mapping.apppkg
       |    group by device, mapping.cate_id, mapping.cat
       |) as c
     """.stripMargin

  }
}
