/*
 * Turns eight positional arguments into a UserParameters, starts a Spark session with ORC filter
 * pushdown, and registers a cnt_uniq SQL function before handing both to SQLRunner.run. The run is
 * a dry run unless a ninth argument says otherwise.
 */
package com.mob.data

import org.apache.spark.sql.SparkSession

object TimeWindowOnlineProfileApp {

  val cleanedTableName           = "cleaned_app_category_mapping"
  val cachedAppPkgMappingTable   = "cached_app_pkg_mapping"
  val appPkgMappingTable         = "dm_sdk_mapping.app_pkg_mapping_par"
  val defaultAppCateTable        = "dm_sdk_mapping.app_category_mapping_par"

  def main(args: Array[String]): Unit = {

    // At least eight arguments are needed, because buildParameters reads indexes 0 through 7.
    require(args.length > 7)

    val params = buildParameters(args)
    val spark = SparkSession.builder()
      .config("spark.sql.orc.filterPushdown", true)
          .appName("TimeWindowOnlineProfileApp")
          .getOrCreate()

    // Counts distinct tokens, so "a,b,a" with "," gives 2. String.split treats sep as a regular
    // expression.
    spark.udf.register("cnt_uniq", (str: String, sep: String) => str.split(sep).toSet.size)

    // Dry run unless a ninth argument is given that contains "false"
    val dryRun = args.length <= 8 || !args(8).contains("false")
    new SQLRunner(params, spark).run(dryRun)
  }

  def buildParameters(args: Array[String]) = {
    val tableName             = args(0)
    val fields                = args(1).split(",").map(_.trim)
    // Only the value 1 sets cleaned. Non-numeric input throws NumberFormatException.
    val cleaned               = args(2).toInt == 1
    // Takes comma-separated window ids and trims each one, so "0, 2" yields T7 and T30.
    val timewindows           = args(3).split(",").map(s => TimeWindow(s.trim.toInt))
    val flags                 = args(4).split(",").map(s => Flag(s.trim.toInt))
    val startTime             = DaysHelper.dateFM.parse(args(5))
    val endTime               = DaysHelper.dateFM.parse(args(6))
    val destTableName         = args(7)

    UserParameters(tableName, fields, cleaned, timewindows, flags, startTime, endTime, destTableName)
  }
}
