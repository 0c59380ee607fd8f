/*
 * Appends a headered CSV to a Hive table, runs StagingDataLoad on it in the default database, then
 * shows the resulting _uniqueId table ordered by key.
 */
package edf.DataIngestion

import org.apache.spark.sql.SparkSession

/** Example caller. Args: csvPath sourceTable stagePath hardDeleteBatch keyColumn loadType */
object StagingDataLoadExample {
  def main(args: Array[String]): Unit = {
    // Any argument count other than six fails this match with a MatchError.
    val Array(csvPath, table, path, hardDeleteBatch, key, loadType) = args
    val spark = SparkSession.builder.master("local[*]").enableHiveSupport().getOrCreate()
    spark.read.option("header", "true").csv(csvPath).write.mode("append").saveAsTable(table)
    StagingDataLoad.stagingDataLoad(spark, "", table, "default", path, hardDeleteBatch, key, loadType)
    spark.table(table + "_uniqueId").orderBy(key).show(false)
    spark.stop()
  }
}
