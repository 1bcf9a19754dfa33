/*
 * Builds one SQL string that counts, per device and app category, how many distinct apps were
 * active in each requested time window, tagging rows with the window and the ActiveApps flag.
 * generate runs generateSource for each window to choose weekly and daily partitions, wraps each
 * result with template, and chains them with UNION_ALL. It needs at least one window, because
 * reduce fails on an empty array.
 */
package com.mob.data.generator

import java.util.Date

import com.mob.data.{DaysHelper, Flag, TimeWindow, TimeWindowOnlineProfileApp}

class AppsSQLGenerator(currentTime: Date, timewindows: Array[TimeWindow.Value]) extends SQLGenerator {
  override def generate(): String = {
    timewindows
      .map(tw => template(generateSource(tw), tw, DaysHelper.formatDate(currentTime)))
      .reduce((x, y) => x + UNION_ALL + y)
  }

  def generateSource(timewindow: TimeWindow.Value): String = {
    // Only device and apppkg are selected here, because this generator counts apps rather than
    // summing days.
    val weeklyTemplate = "select device, apppkg from rp_mobdi_app.app_active_weekly where par_time='%s'"
    if (TimeWindow.T7 == timewindow) {
      val day = DaysHelper.get7DaysDate(currentTime)
      weeklyTemplate.format(day)
    } else if (TimeWindow.T14 == timewindow) {
      val days = DaysHelper.get14DaysDate(currentTime)
      days.map(d => weeklyTemplate.format(d)).reduce(_ + UNION_ALL + _)

    } else {
      val days = {
        if (TimeWindow.T30 == timewindow) {
          DaysHelper.get30DaysDate(currentTime)
        } else {
          DaysHelper.get90DaysDate(currentTime)
        }
      }

      // the first three dates are weekly partitions, days(3) and days(4) bound a range of daily partitions
      val s1 = days.slice(0, 3).map(d => weeklyTemplate.format(d)).reduce(_ + UNION_ALL + _)
      // Daily rows from days(4) to days(3) inclusive are unioned with the three weekly partitions,
      // and any overlap is removed later by the grouping in template.
      val s2 = s"select device, apppkg from rp_mobdi_app.app_active_daily where day <='${days(3)}' and day >= '${days(4)}'"
      s1 + UNION_ALL + s2
    }
  }

  /**
   * The innermost group by removes duplicate device/app pairs across the unioned partitions, so an
   * app seen in two weeks counts once. For example, apps X and Y in the same category give that
   * device a cnt of 2.
   */
  def template(source: String, timewindow: TimeWindow.Value, day: String): String = {
    s"""
      |select device, cate_id, cat, apps as cnt, ${timewindow} as timewindow, ${Flag.ActiveApps.id} as flag from (
      |    select device, cate_id, cat, count(apppkg) as apps from (
      |        select device, mapping.cate_id, mapping.cat, b.apppkg from (
      |            select device, apppkg from (
      |               ${source}
      |            ) as a
      |            group by device, apppkg
      |        ) as b
      |        join ${TimeWindowOnlineProfileApp.cleanedTableName} as mapping
      |        on b.apppkg = mapping.apppkg
      |        group by device, mapping.cate_id, mapping.cat, b.apppkg
      |    ) as c
      |    group by device, cate_id, cat
      |) as d
    """.stripMargin
  }
}
