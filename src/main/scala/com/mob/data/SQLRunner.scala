/*
 * Builds Spark SQL that turns app-to-category data into per-device category features and writes
 * them one day at a time. run first caches a version '1000' package mapping and a cleaned (apppkg,
 * cat, cate_id) table, whose query comes from buildApppkgMappingTableSQL. It then loops from
 * startTime to endTime inclusive, unions one query per flag and inserts the result into the
 * flag/day/timewindow partitions of the destination table. With dryRun left at true, the SQL is
 * only printed and explained.
 */
package com.mob.data

import java.util.Calendar

import com.mob.data.generator._
import org.apache.spark.sql.SparkSession

class SQLRunner(params: UserParameters, spark: SparkSession) {

    def run(dryRun: Boolean= true): Unit = {
        // start is mutated by the loop, one day per pass; the end day is included because the loop
        // tests !after rather than before.
        val start = Calendar.getInstance()
        start.setTime(params.startTime)

        val end = Calendar.getInstance()
        end.setTime(params.endTime)

        // The non-cleaned branches of buildApppkgMappingTableSQL left-join this table, so it must
        // be cached before the cleaned table below is built.
        spark.sql(s"CACHE TABLE ${TimeWindowOnlineProfileApp.cachedAppPkgMappingTable} as select pkg, apppkg from " +
          s"${TimeWindowOnlineProfileApp.appPkgMappingTable} where version='1000'")

        val apppkgMappingSQL = buildApppkgMappingTableSQL()
        println(apppkgMappingSQL)
        spark.sql(s"CACHE TABLE ${TimeWindowOnlineProfileApp.cleanedTableName} as $apppkgMappingSQL")

        // 遍历每一天
        while (!start.after(end)) {

            // Each generator gets the same current day and the full list of time windows.
            val generators = params.flags.map{
                case Flag.Install       => new InstallSQLGenerator(start.getTime, params.timewindows)
                case Flag.Uninstall     => new UninstallSQLGenerator(start.getTime, params.timewindows)
                case Flag.ActiveApps    => new AppsSQLGenerator(start.getTime, params.timewindows)
                case Flag.ActiveDays    => new DaysSQLGenerator(start.getTime, params.timewindows)
                case Flag.Installed     => new InstalledSQLGenerator(start.getTime, params.timewindows)
                case Flag.AccActiveDays => new AccDaysSQLGenerator(start.getTime, params.timewindows)
            }

            // reduce needs at least one flag and throws on an empty list; two flags give "q1 UNION
            // ALL q2".
            val query =
                generators.map(_.generate())
                  .reduce(_ + SQLGenerator.UNION_ALL + _)

            // Explaining runs even in a dry run, so analysis errors in the generated SQL surface
            // before any write.
            spark.sql(query).explain(true)

            // 支持动态partition
            spark.conf.set("hive.exec.dynamic.partition.mode", "nonstrict")

            // Partition columns sit last, in flag, day, timewindow order; a row with cate_id 12,
            // flag 1 and timewindow 7 gets the feature "12_1_7".
            val insert =
                s"""
                   |insert overwrite table ${params.destTableName} partition (flag, day, timewindow)
                   |select device,
                   |    concat_ws('_', cate_id, cast(flag as string), cast(timewindow as string)) as feature,
                   |    cat,
                   |    cnt,
                   |    flag,
                   |    ${DaysHelper.formatDate(start.getTime)} as day,
                   |    timewindow from (
                   |    $query
                   |) as tb
      """.stripMargin

            println(insert)

            if (!dryRun) {
                println("run sql...")
                spark.sql(insert)
            }

            start.add(Calendar.DATE, 1)
        }
    }

    def buildApppkgMappingTableSQL(): String = {
        // stack(2, ...) emits two rows per package, one for its level-1 and one for its level-2
        // category, with underscores removed from level-2 ids; the group by drops duplicates.
        if (params.tableName.equals(TimeWindowOnlineProfileApp.defaultAppCateTable)){
            s"""
        |select stack(2, apppkg, cate_l1, cate_l1_id, apppkg, cate_l2, cate_l2_id) as (apppkg, cat, cate_id) from (
        |    select apppkg,cate_l1_id,regexp_replace(cate_l2_id, '_', '') as cate_l2_id, cate_l1, cate_l2
        |    from ${TimeWindowOnlineProfileApp.defaultAppCateTable} where version='1000'
        |    group by apppkg,cate_l1_id,regexp_replace(cate_l2_id, '_', ''), cate_l1, cate_l2
        |) as a
      """.stripMargin

        } else {
            // fields needs at least two entries; a field count other than 2 or 3 matches no case
            // below and throws a MatchError.
            val (pkg, cat) = (params.fields(0), params.fields(1))

            (params.fields.length, params.cleaned) match{
                // With no id column, ids are row numbers over the distinct categories sorted by
                // name, so "game" and "music" get 1 and 2.
                case (2, true) => {
                    s"""
                       |select $pkg as apppkg, a.$cat as cat, b.cate_id as cate_id
                       |from ${params.tableName} as a
                       |join (
                       |    select $cat, row_number() over(order by $cat) as cate_id from ${params.tableName} group by $cat
                       |) as b
                       |on a.$cat = b.$cat
           """.stripMargin
                }
                // Packages found in the cached mapping take its apppkg, others keep their own name
                // through COALESCE; the outer group by removes rows the join duplicates.
                case (2, false) => {
                    s"""
                       |select apppkg, cat, cate_id from (
                       |    select COALESCE(d.apppkg, c.$pkg) as apppkg, cat, cate_id from (
                       |        select $pkg, a.$cat as cat, b.cate_id as cate_id
                       |        from ${params.tableName} as a
                       |        join (
                       |            select $cat, row_number() over(order by $cat) as cate_id from ${params.tableName} group by $cat
                       |        ) as b
                       |        on a.$cat = b.$cat
                       |    ) as c
                       |    left outer join ${TimeWindowOnlineProfileApp.cachedAppPkgMappingTable} as d
                       |    on c.$pkg = d.pkg
                       |) as e
                       |group by apppkg, cat, cate_id
           """.stripMargin
                }
                // The third field supplies the category id, with underscores stripped to match the
                // default-table ids.
                case (3, true) => {
                    s"""
                       |select ${params.fields(0)} as apppkg, ${params.fields(1)} as cat, regexp_replace(${params.fields(2)}, '_', '') as cate_id from ${params.tableName}
         """.stripMargin
                }
                // Same package mapping as the two-field uncleaned case, but the ids come from the
                // third field.
                case (3, false) => {
                    s"""
                       |select apppkg, cat, cate_id
                       |from (
                       |    SELECT COALESCE(b.apppkg, a.${params.fields(0)}) as apppkg,
                       |        ${params.fields(1)} as cat,
                       |        regexp_replace(${params.fields(2)}, '_', '') as cate_id
                       |    from ${params.tableName} as a
                       |    left outer join ${TimeWindowOnlineProfileApp.cachedAppPkgMappingTable} as b
                       |    on a.${params.fields(0)} = b.pkg
                       |) as c
                       |GROUP by apppkg, cat, cate_id
         """.stripMargin
                }
            }
        }
    }
}
