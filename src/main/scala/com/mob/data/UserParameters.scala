/*
 * Holds a job's settings (source table and its field names, cleaning switch, time windows, flags,
 * date range and destination table) and a helper that turns a Date into yyyyMMdd strings for day
 * offsets counted back from it.
 */
package com.mob.data

import java.text.SimpleDateFormat
import java.util.{Calendar, Date}

import com.mob.data.TimeWindow.TimeWindow

/**
  *
  * @param fields 源表中设备id、包名和时间字段名称
  */
case class UserParameters(tableName: String,
                          fields: Array[String],
                          cleaned: Boolean,
                          timewindows: Array[TimeWindow],
                          flags: Array[Flag.Value],
                          startTime: Date,
                          endTime: Date,
                          destTableName: String
                        )

object DaysHelper {
  val DATE_FORMAT = "yyyyMMdd"
  val dateFM = new SimpleDateFormat(DATE_FORMAT)

  /**
   * Returns five strings for offsets 0, 7, 14, 21 and 29 days back, so the last is the 30th day
   * counting the current day.
   */
  def get30DaysDate(currentTime: Date) = {
    Array(
      getDayBeforeDays(currentTime, 0),
      getDayBeforeDays(currentTime, 7),
      getDayBeforeDays(currentTime, 14),
      getDayBeforeDays(currentTime, 21),
      getDayBeforeDays(currentTime, 29)
    )
  }

  /**
   * Same first four offsets as the 30-day case, but the last reaches 89 days back.
   */
  def get90DaysDate(currentTime: Date) = {
    Array(
      getDayBeforeDays(currentTime, 0),
      getDayBeforeDays(currentTime, 7),
      getDayBeforeDays(currentTime, 14),
      getDayBeforeDays(currentTime, 21),
      getDayBeforeDays(currentTime, 89))
  }

  def get14DaysDate(currentTime: Date) = {
    Array(
      getDayBeforeDays(currentTime, 0),
      getDayBeforeDays(currentTime, 7)
    )
  }

  /**
   * Returns a single string, not an array like the other windows.
   */
  def get7DaysDate(currentTime: Date) = {
    getDayBeforeDays(currentTime, 0)
  }

  /**
   * The amount is negated so a positive amount moves back; Calendar carries across month and year
   * ends, and a negative amount gives a later day.
   */
  def getDayBeforeDays(currentTime: Date, amount: Int): String = {
    val cal = Calendar.getInstance()
    cal.setTime(currentTime)
    cal.add(Calendar.DATE, amount * -1)
    dateFM.format(cal.getTime)
  }

  def formatDate(date: Date) : String ={
    dateFM.format(date)
  }

}
