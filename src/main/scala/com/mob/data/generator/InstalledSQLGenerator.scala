/*
 * Builds one SQL query that counts the distinct packages per device and app category in
 * master_reserved for each requested window, tagged with the Installed flag. It differs from the
 * Install count in two ways: it accepts refine_final_flag values 1 and -1, and it reaches 30 days
 * further back. generate wraps each window's source in template and joins the windows with
 * UNION_ALL.
 */
package com.mob.data.generator

import java.util.Date

import com.mob.data.{DaysHelper, Flag, TimeWindow, TimeWindowOnlineProfileApp}

/**
  * 安装数
  */
class InstalledSQLGenerator(currentTime: Date, timewindows: Array[TimeWindow.Value]) extends SQLGenerator {
  override def generate(): String = {
    timewindows
      .map(tw => template(generateSource(tw), tw, DaysHelper.formatDate(currentTime)))
      .reduce(_ + UNION_ALL + _)
  }

  def generateSource(timewindow: TimeWindow.Value) = {
    val curDay = DaysHelper.getDayBeforeDays(currentTime, 0)
    // Each lower-bound offset is the window length plus 30: 7→37, 14→44, 30→60, 90→120. Any other
    // window value throws a MatchError.
    val timeEnd = timewindow match {
      case TimeWindow.T7 => DaysHelper.getDayBeforeDays(currentTime, 37)
      case TimeWindow.T14 => DaysHelper.getDayBeforeDays(currentTime, 44)
      case TimeWindow.T30 => DaysHelper.getDayBeforeDays(currentTime, 60)
      case TimeWindow.T90 => DaysHelper.getDayBeforeDays(currentTime, 120)
    }
    s"""
       |select device, coalesce(b.apppkg, a.pkg) as apppkg from dm_mobdi_master.master_reserved as a
       |left outer join ${TimeWindowOnlineProfileApp.cachedAppPkgMappingTable} as b
       |on a.pkg = b.pkg
       |where a.day<='${curDay}' and a.day>'${timeEnd}' and a.refine_final_flag in(1,-1)
     """.stripMargin
  }

  def template(source: String, timewindow: TimeWindow.Value, day: String): String = {
    // The inner grouping merges repeated device-package rows before count(1). Packages missing
    // from the cleaned mapping table drop out of the join.
    s"""
       |select device, cate_id, cat, cnt, ${timewindow} as timewindow, ${Flag.Installed.id} as flag from (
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
