/*
 * Checks StagingDataLoad on a local Spark session with an in-memory catalog: full load TL replaces
 * the stage table with the source, incremental load DI replaces rows whose key reappears, and
 * hard-delete flag Y leaves the stage as it was. Each test rewrites src, loads on policyid and
 * compares the src_uniqueId rows as comma-joined strings.
 */
package edf.DataIngestion

import java.io.File
import java.nio.file.Files
import org.apache.spark.sql.SparkSession
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

object StagingDataLoadTest {
  /**
   * Lazy and held by the companion object, so every test shares one session with a temporary
   * warehouse and a single shuffle partition.
   */
  lazy val spark: SparkSession = SparkSession.builder.master("local[1]")
    .config("spark.sql.catalogImplementation", "in-memory")
    .config("spark.sql.warehouse.dir", Files.createTempDirectory("warehouse").toString)
    .config("spark.sql.shuffle.partitions", "1").getOrCreate()
}

class StagingDataLoadTest {
  import StagingDataLoadTest.spark
  import spark.implicits._

  /**
   * JUnit builds a new instance for each test, so each test gets its own stage directory and no
   * partition folders carry over between tests.
   */
  val path: String = Files.createTempDirectory("stage").toString + "/src"

  /** Replaces the source table with rows of "uniqueId,policyid,ingestiondt,batch". */
  def source(rows: String*): Unit =
    rows.map(_.split(",")).map(r => (r(0), r(1), r(2), r(3))).toDF("uniqueId", "policyid", "ingestiondt", "batch")
      .write.mode("overwrite").saveAsTable("src")

  /** Runs the load and returns the stage table's rows in the form source takes. */
  def load(loadType: String, hardDeleteBatch: String = "N"): Set[String] = {
    StagingDataLoad.stagingDataLoad(spark, "", "src", "default", path, hardDeleteBatch, "policyid", loadType)
    spark.table("src_uniqueId").select("uniqueId", "policyid", "ingestiondt", "batch").collect().map(_.mkString(",")).toSet
  }

  def partition(date: String, batch: String) = new File(s"${path}_uniqueId/ingestiondt=$date/batch=$batch")

  @Test def fullLoadOverwritesStageWithSource(): Unit = {
    val first = Seq("u1,k1,2026-01-01,001", "u2,k2,2026-01-01,001", "u3,k3,2026-01-02,002")
    source(first: _*)
    assertEquals(first.toSet, load("TL"))
    assertTrue(partition("2026-01-02", "002").isDirectory)
    source("u4,k4,2026-01-03,003")
    assertEquals(Set("u4,k4,2026-01-03,003"), load("TL"))
  }

  val stage = Seq("u1,k1,2026-01-01,001", "u2,k2,2026-01-01,001", "u3,k3,2026-01-02,002", "u5,k5,2026-01-02,005")
  val delta = Seq("u6,k1,2026-01-03,006", "u7,k5,2026-01-03,006", "u8,k4,2026-01-03,006")

  /** Full load of stage, then the source gets the delta. */
  def stageThenDelta(): Unit = { source(stage: _*); load("TL"); source(stage ++ delta: _*) }

  @Test def incrementalLoadReplacesUpdatedKeys(): Unit = {
    stageThenDelta()
    // Keys k1 and k5 take the delta rows u6 and u7, k4 comes in as the new row u8, and k2 and k3
    // are kept; u5's 005 partition directory is gone.
    assertEquals(Set("u2,k2,2026-01-01,001", "u3,k3,2026-01-02,002") ++ delta, load("DI"))
    assertFalse(partition("2026-01-02", "005").exists)
  }

  @Test def hardDeleteBatchLeavesStageUnchanged(): Unit = {
    stageThenDelta()
    assertEquals(stage.toSet, load("DI", "Y"))
  }

  @Test def incrementalLoadOnEmptyStageTakesEachKeysLatestRecord(): Unit = {
    source()
    load("TL")
    source("u9,k1,2026-01-01,001", "u1,k1,2026-01-02,001", "u2,k2,2026-01-01,002")
    // Both k1 rows are in batch 001, and u1, whose ingestiondt of 2026-01-02 is the later one, is
    // kept over u9.
    assertEquals(Set("u1,k1,2026-01-02,001", "u2,k2,2026-01-01,002"), load("DI"))
  }
}
