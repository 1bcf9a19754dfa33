/*
 * Checks TimeWindowOnlineProfileApp end to end against a local Hive warehouse. Setup loads
 * stubs/warehouse.sql and makes one writing pass over 20261201 to 20261202 into dest. The tests
 * then read those rows, make further eight-argument passes for 20261203, or call buildParameters
 * directly. Every main call goes through run, which gives it a fresh session derived from base.
 * The PER_CLASS lifecycle lets the @BeforeAll method be non-static and keep base for all tests.
 */
package com.mob.data

import java.nio.file.{Files, Paths}

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource

/**
  * Runs TimeWindowOnlineProfileApp.main on stubs/warehouse.sql in a local Spark session with Hive
  * support, whose metastore and warehouse lie under target/. The expected numbers are worked out from
  * the rows of stubs/warehouse.sql.
  */
@TestInstance(Lifecycle.PER_CLASS)
class TimeWindowOnlineProfileAppTest {

  val dest = "rp_mobdi_app.timewindow_online_profile"
  var base: SparkSession = _

  @BeforeAll
  def loadWarehouseAndRunLive(): Unit = {
    base = SparkSession.builder().master("local[2]").enableHiveSupport()
      .config("spark.sql.warehouse.dir", "target/spark-warehouse")
      .config("spark.ui.enabled", false)
      .getOrCreate()
    // Whole lines starting with -- are dropped before splitting on semicolons, so each non-blank
    // statement of the script runs in file order on the base session.
    new String(Files.readAllBytes(Paths.get("stubs/warehouse.sql")), "UTF-8")
      .split("\n").filterNot(_.trim.startsWith("--")).mkString("\n")
      .split(";").map(_.trim).filter(_.nonEmpty).foreach(base.sql)
    // Unlike the eight-argument calls below, this call passes a ninth argument "false" and writes
    // rows. Windows 0 to 3 and flags 0 to 5 give the 24 flag and window pairs checked per day.
    run(TimeWindowOnlineProfileApp.defaultAppCateTable, "pkg,cat", "1", "0,1,2,3", "0,1,2,3,4,5",
      "20261201", "20261202", dest, "false")
  }

  /** Runs main in a session of its own: main caches two views, which a second main in one session would meet. */
  def run(args: String*): SparkSession = {
    val spark = base.newSession()
    // Setting both the active and the default session makes getOrCreate inside main return this
    // session rather than base.
    SparkSession.setActiveSession(spark)
    SparkSession.setDefaultSession(spark)
    TimeWindowOnlineProfileApp.main(args.toArray)
    spark
  }

  def written(day: String): DataFrame = base.table(dest).where(col("day") === day && col("device") === "dev1")

  @Test
  def dryRunWritesNothing(): Unit = {
    run(TimeWindowOnlineProfileApp.defaultAppCateTable, "pkg,cat", "1", "0", "0", "20261203", "20261203", dest)
    // Day 20261203 lies outside the setup pass, so any row for it could only come from this
    // eight-argument call.
    assertEquals(0L, base.table(dest).where(col("day") === "20261203").count())
  }

  @Test
  def liveRunWritesEveryFlagAndWindowOfBothDays(): Unit = {
    for (day <- Seq("20261201", "20261202"))
      // Six flags times four windows give 24 distinct pairs for dev1 on each day.
      assertEquals(24L, written(day).select("flag", "timewindow").distinct().count(), day)
    val game = written("20261201").where(col("cat") === "game" && col("flag") === 3 && col("timewindow") === 90)
    // A feature is the category id, the flag and the window length in days joined by underscores,
    // so game with flag 3 over 90 days gives 7001_3_90.
    assertEquals(Seq("7001_3_90"), game.select("feature").collect().map(_.getString(0)).toSeq)
  }

  @ParameterizedTest(name = "flag {0}")
  @CsvSource(Array(
    "0, 7, 1, 90, 2", // install: com.a; com.c 40 days back
    "1, 30, 2, 90, 3", // uninstall: com.a, com.c; com.d 50 days back
    "2, 14, 2, 90, 3", // active apps: com.a, com.c; com.d daily, 53 days back
    "3, 7, 2, 30, 5", // active days: 20261201, 20261202 twice; + 20261125, 20261118, daily 20261110
    "4, 14, 2, 30, 3", // installed: com.a, com.c; com.d 50 days back, in the 30 + 30 days
    "5, 7, 3, 90, 7")) // accumulated active days: 2 + 1; + 1 + 1 + daily 1 + daily 1
  def flagCountsOneDeviceAndCategory(flag: Int, shortWindow: Int, shortCnt: Long, longWindow: Int, longCnt: Long): Unit = {
    def cnt(window: Int) =
      // Comparing against a one-element Seq also fails when the feature is missing or appears in
      // more than one row.
      written("20261202").where(col("feature") === s"7001_${flag}_$window").select("cnt").collect().map(_.getLong(0)).toSeq
    assertEquals(Seq(shortCnt), cnt(shortWindow))
    assertEquals(Seq(longCnt), cnt(longWindow))
  }

  @ParameterizedTest(name = "{0} {1} {2}")
  @CsvSource(delimiter = '|', value = Array(
    "dm_sdk_mapping.app_category_mapping_par|pkg,cat|1|com.a,game,7001 com.a,puzzle,7001001 com.b,camera,7002001 " +
      "com.b,tool,7002 com.c,card,7001002 com.c,game,7001 com.d,card,7001002 com.d,game,7001",
    "dm_sdk_mapping.custom_app_category|pkg,cat|1|com.a.lite,game,1 com.b,tool,2 com.c,game,1",
    "dm_sdk_mapping.custom_app_category|pkg,cat|0|com.a,game,1 com.b,tool,2 com.c,game,1",
    "dm_sdk_mapping.custom_app_category|pkg,cat,cate_id|1|com.a.lite,game,g01 com.b,tool,t01 com.c,game,g01",
    "dm_sdk_mapping.custom_app_category|pkg,cat,cate_id|0|com.a,game,g01 com.b,tool,t01 com.c,game,g01"))
  def mapping(table: String, fields: String, cleaned: String, expected: String): Unit = {
    val spark = run(table, fields, cleaned, "0", "0", "20261203", "20261203", dest)
    // Rows become comma-joined strings and are sorted, so the expected text does not depend on row
    // order. The table is read through the session main ran in.
    val rows = spark.table(TimeWindowOnlineProfileApp.cleanedTableName).collect().map(_.mkString(",")).sorted
    assertEquals(expected, rows.mkString(" "))
  }

  @Test
  def arguments(): Unit = {
    val args = Array("t", "pkg,cat", "1", "0, 3", "0,5", "20261201", "20261202", dest)
    val params = TimeWindowOnlineProfileApp.buildParameters(args)
    // Index 0 gives T7 and 3 gives T90, and the space in "0, 3" does not break parsing.
    assertEquals(Seq(TimeWindow.T7, TimeWindow.T90), params.timewindows.toSeq)
    assertEquals(Seq(Flag.Install, Flag.AccActiveDays), params.flags.toSeq)
    assertTrue(params.cleaned)
    // "1" turns cleaned on, and "2" leaves it off.
    assertFalse(TimeWindowOnlineProfileApp.buildParameters(args.updated(2, "2")).cleaned)
    // Window index 7 matches no TimeWindow.
    assertThrows(classOf[NoSuchElementException], () => TimeWindowOnlineProfileApp.buildParameters(args.updated(3, "7")))
    assertThrows(classOf[IllegalArgumentException], () => TimeWindowOnlineProfileApp.main(args.take(6)))
    // The cleaned argument must be an integer, so "yes" fails when it is parsed.
    assertThrows(classOf[NumberFormatException], () => TimeWindowOnlineProfileApp.main(args.updated(2, "yes")))
  }
}
