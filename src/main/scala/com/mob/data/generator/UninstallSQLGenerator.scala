/*
 * Builds one SQL query that counts, for each device and app category, the distinct packages
 * carrying the uninstall flag (refine_final_flag = -1) in each requested time window. generate
 * renders one query per window through generateSource and template and joins them with UNION_ALL.
 */
package com.mob.data.generator

import java.util.Date

import com.mob.data.{DaysHelper, Flag, TimeWindow}
import com.mob.data.TimeWindow.TimeWindow
import com.mob.data.TimeWindowOnlineProfileApp._

/**
  * 卸载标记
  * 数据来源：
  * dm_mobdi_master.master_reserved.(refine_final_flag==-1)
  */
class UninstallSQLGenerator(currentTime: Date,
                            timewindows: Array[TimeWindow]) extends SQLGenerator {

    override def generate(): String = {
      // Scala's reduce throws on an empty timewindows array, so at least one window is needed.
      timewindows.map(tw => {
        template(generateSource(tw), tw, DaysHelper.formatDate(currentTime))
      }).reduce(_ + UNION_ALL + _)
    }

  /**
    * 得到有卸载标记的数据
    */
  def generateSource(timewindow: TimeWindow): String = {
    // Only T7, T14, T30 and T90 are matched; any other window raises a MatchError.
    val timeEnd = timewindow match {
      case TimeWindow.T7 => DaysHelper.getDayBeforeDays(currentTime, 7)
      case TimeWindow.T14 => DaysHelper.getDayBeforeDays(currentTime, 14)
      case TimeWindow.T30 => DaysHelper.getDayBeforeDays(currentTime, 30)
      case TimeWindow.T90 => DaysHelper.getDayBeforeDays(currentTime, 90)
    }

    // For T7 the range keeps days after now minus 7 up to now, so seven days. A mapped apppkg
    // replaces the raw pkg when the join finds one.
    s"""
       |select device, coalesce(b.apppkg, a.pkg) as apppkg from dm_mobdi_master.master_reserved as a
       |left outer join ${cachedAppPkgMappingTable} as b
       |on a.pkg = b.pkg
       |where a.day<='${DaysHelper.getDayBeforeDays(currentTime, 0)}' and a.day>'$timeEnd' and a.refine_final_flag = -1
     """.stripMargin

  }

  /**
   * The inner grouping collapses repeated device/apppkg rows, so cnt counts distinct packages per
   * category, not raw rows.
   */
  def template(source: String, timewindow: TimeWindow, day: String) = {
    s"""
       |select device, cate_id, cat, cnt, $timewindow as timewindow, ${Flag.Uninstall.id} as flag from (
       |    select device, cate_id, cat, count(1) as cnt from (
       |        select device, apppkg from (
       |             $source
       |        ) as c
       |        group by device, apppkg
       |    ) as d
       |    join $cleanedTableName as mapping
       |    on d.apppkg = mapping.apppkg
       |    group by device, cate_id, cat
       |) as e
     """.stripMargin
  }

}
