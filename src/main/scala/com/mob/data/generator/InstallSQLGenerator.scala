/*
 * Builds one SQL query that counts the distinct installed packages per device and app category in
 * master_reserved for each requested window, keeping only rows with refine_final_flag = 1 and
 * tagging them with the Install flag. generateSource filters rows by day and remaps packages,
 * template counts them, and generate joins the windows with UNION_ALL.
 */
package com.mob.data.generator

import java.util.Date

import com.mob.data.{DaysHelper, Flag, TimeWindow, TimeWindowOnlineProfileApp}

/**
  * 装机数
  */
class InstallSQLGenerator(currentTime: Date, timewindows: Array[TimeWindow.Value]) extends SQLGenerator {
  override def generate(): String = {
    timewindows
      .map(tw => template(generateSource(tw), tw, DaysHelper.formatDate(currentTime)))
      .reduce(_ + UNION_ALL + _)
  }

  def generateSource(timewindow: TimeWindow.Value) = {
    // Only T7, T14, T30 and T90 are matched, and any other value throws a MatchError. The lower
    // bound is exclusive, so T7 keeps the days after offset 7 up to offset 0, inclusive.
    val timeEnd = timewindow match {
      case TimeWindow.T7 => DaysHelper.getDayBeforeDays(currentTime, 7)
      case TimeWindow.T14 => DaysHelper.getDayBeforeDays(currentTime, 14)
      case TimeWindow.T30 => DaysHelper.getDayBeforeDays(currentTime, 30)
      case TimeWindow.T90 => DaysHelper.getDayBeforeDays(currentTime, 90)
    }
    s"""
       |select device, coalesce(b.apppkg, a.pkg) as apppkg from dm_mobdi_master.master_reserved as a
       |left outer join ${TimeWindowOnlineProfileApp.cachedAppPkgMappingTable} as b
       |on a.pkg = b.pkg
       |where a.day<='${DaysHelper.getDayBeforeDays(currentTime, 0)}' and a.day>'${timeEnd}' and a.refine_final_flag = 1
     """.stripMargin
  }

  def template(source: String, timewindow: TimeWindow.Value, day: String): String = {
    s"""
       |select device, cate_id, cat, cnt, ${timewindow} as timewindow, ${Flag.Install.id} as flag from (
       |    select device, cate_id, cat, count(1) as cnt from (
       |        select device, apppkg from (
       |            ${source}
       |        ) as c
       |        group by device, apppkg
       |    ) as d
       |    join ${TimeWindowOnlineProfileApp.cleanedTableName} as mapping
       |    on d.apppkg = mapping.apppkg
       |    group by device, cate_id, cat
       |) as e
     """.stripMargin
  }
}
