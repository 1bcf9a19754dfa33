/*
 * Builds a single SQL string that, for each requested time window, sums each device's active days
 * per app and rolls them up into app categories, tagging every row with the window and the
 * AccActiveDays flag. generate calls generateSource to pick the partitions for a window, wraps
 * that query with template, and chains the per-window queries with UNION_ALL.
 */
package com.mob.data.generator

import java.util.Date

import com.mob.data.{DaysHelper, Flag, TimeWindow, TimeWindowOnlineProfileApp}

class AccDaysSQLGenerator(currentTime: Date, timewindows: Array[TimeWindow.Value]) extends SQLGenerator {
  /**
   * An empty timewindows array makes reduce throw, so at least one window must be supplied.
   */
  override def generate(): String = {
    timewindows
      .map(tw => template(generateSource(tw), tw, DaysHelper.formatDate(currentTime)))
      .reduce((x, y) => x + UNION_ALL + y)
  }

  def generateSource(timewindow: TimeWindow.Value): String = {
    val weeklyTemplate = "select device, apppkg, days from rp_mobdi_app.app_active_weekly where par_time='%s'"
    // T7 reads one weekly partition and T14 unions every date returned for it; any other window,
    // not only T30, takes the weekly-plus-daily branch below.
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
      // Each daily row counts as exactly one day, so the sum in template adds these daily hits to
      // the weekly day counts.
      val s2 = s"select device, apppkg, 1 as days from rp_mobdi_app.app_active_daily where day <='${days(3)}' and day >= '${days(4)}'"
      s1 + UNION_ALL + s2
    }
  }

  /**
   * The inner join drops apps that are absent from the cleaned mapping table, and days are summed
   * per device and category.
   */
  def template(source: String, timewindow: TimeWindow.Value, day: String): String = {
    s"""
       |select device, cate_id, cat, days as cnt, ${timewindow} as timewindow, ${Flag.AccActiveDays.id} as flag from (
       |    select device, mapping.cate_id, mapping.cat, sum(days) as days from (
       |        select device, apppkg, days from (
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
