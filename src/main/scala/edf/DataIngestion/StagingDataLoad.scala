package edf.DataIngestion

import edf.Utilities.Holder.log
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.functions._
object StagingDataLoad {

  /**Refresh all data in Table_Ref_uniqueId for each batch. Incorporate added/modified/deleted records **/
  def stagingDataLoad(spark:SparkSession, datePartition:String, hiveTableName:String,
                      hiveDB:String, hiveS3Path:String, hardDeleteBatch:String,
                      partitionByCol: String, loadType:String ): Unit = {

    val stageTableName = hiveTableName + "_uniqueId"
    val stagePath = hiveS3Path + "_uniqueId"

    val (mode, df) =
      if (loadType == "TL") {
        //Complete data in target is overwritten.

        ("TL", spark.sql(s"""select ingestiondt, batch, uniqueId, ${partitionByCol} from ${hiveTableName}"""))
      }

      else  {
     // Get latest partition data from staging table.
     val stageAuditRef = spark.sql(s"""select cast(max(ingestiondt) as String), cast(max(batch) as String) from ${stageTableName}""").rdd.collect()
       .filter(row => !row.isNullAt(0)) // an empty stage table gives one row of nulls

     if (stageAuditRef.length != 0) {

       // The quoted forms only feed the log line; the filter uses the unquoted values below.
       val datePartition = stageAuditRef.map(row => s""""${row.getAs[String](0)}"""").mkString
       val batchPartition = stageAuditRef.map(row => s""""${row.getAs[String](1)}"""").mkString
       val dateValue = stageAuditRef.map(row => s"${row.getAs[String](0)}").mkString
       val batchValue = stageAuditRef.map(row => s"${row.getAs[String](1)}").mkString

       log.info(s"""select ingestiondt, batch,  uniqueId, ${partitionByCol} from ${hiveTableName} """ +
                s"""where ingestiondt >= '${datePartition}' and batch > '${batchPartition}'""")

       ("DI",
         spark.sql(s"""select ingestiondt, batch,  uniqueId, ${partitionByCol} from ${hiveTableName} """)
              .where(col("ingestiondt") >= lit(dateValue) && col("batch") > lit(batchValue)).cache())

     }

     else {
       // Stage table returned no audit reference
       val df_tl = spark.sql(s"""select  ingestiondt, batch, uniqueId, ${partitionByCol} from ${hiveTableName}""")
       // Each key keeps its latest record whole: the max struct of (ingestiondt, batch, uniqueId), whose
       // ingestiondt is the key's max one; no row mixes values from
       // different source rows.
       val df_tl_max = df_tl.groupBy(col(s"${partitionByCol}")).agg(max(col("ingestiondt")).as("ingestiondt"),
         max(struct(col("ingestiondt"), col("batch"), col("uniqueId"))).as("latest"))
         .select(col("ingestiondt"), col("latest.batch").as("batch"), col("latest.uniqueId").as("uniqueId"), col(s"${partitionByCol}"))
       ("TL", df_tl_max)
     }
   }

   // Rewrites the stage partitions touched by the delta without the delta's ids, then returns the delta
   def getLatestRecords() = {

      // Keys are collected to the driver and read as String.
      val deltaIds = df.select(col(s"${partitionByCol}")).rdd.collect().map(_.getAs[String](0))

      val stageDFOld = spark.sql(s"""select * from ${stageTableName}""").where(col(s"${partitionByCol}").isin(deltaIds: _*))

      val partitionRef = stageDFOld.select(col("ingestiondt"),col("batch")).dropDuplicates.rdd.collect()

      val partitionsUpdated = partitionRef.map(row => s"${row.getAs[String](0)}")
      val batchUpdated = partitionRef.map(row => s"${row.getAs[String](1)}")

      // Date and batch are filtered separately, so any touched date paired with any touched batch
      // is rewritten, not just the exact pairs.
      val stageDF= spark.sql(s"""select * from ${stageTableName}""").where(col("ingestiondt").isin(partitionsUpdated: _*) && col("batch").isin(batchUpdated: _*))

      val uniqueIdsFromSource = df.select(col(s"${partitionByCol}"), lit("dummy").as("identifier"))

      // Left join on the key; a stage row with no delta match has a null identifier
      // and is kept, so every row the delta carries is dropped here.
      val removeOldRecords = stageDF.join(broadcast(uniqueIdsFromSource),Seq(s"${partitionByCol}"),"left").filter(col("identifier").isNull).drop("identifier").cache()

      removeOldRecords.write.format("parquet").mode(SaveMode.Overwrite)
                            .partitionBy("ingestiondt", "batch").options(Map("path" -> stagePath, "partitionOverwriteMode" -> "dynamic")).save()

      // A dynamic overwrite keeps the partitions it writes no row to: delete those the delta emptied.
      val partitionsKept = removeOldRecords.select(col("ingestiondt"),col("batch")).dropDuplicates.collect().toSet
      val fs = new Path(stagePath).getFileSystem(spark.sparkContext.hadoopConfiguration)
      partitionRef.filterNot(partitionsKept).foreach(row => fs.delete(new Path(s"${stagePath}/ingestiondt=${row.get(0)}/batch=${row.get(1)}"), true))

      removeOldRecords.unpersist()

      df
   }

   if (mode == "TL"){

     df.write.format("parquet").partitionBy("ingestiondt", "batch").options(Map("path" -> stagePath)).mode(SaveMode.Overwrite).saveAsTable(stageTableName)

   }
   else {
     // With hardDeleteBatch "Y" the stage table is left unchanged.
     if (hardDeleteBatch != "Y") {
       getLatestRecords().write.format("parquet").partitionBy("ingestiondt", "batch").options(Map("path" -> stagePath, "partitionOverwriteMode" -> "dynamic")).mode(SaveMode.Overwrite).saveAsTable(stageTableName)
     }
     // df is cached only in the DI branch.
     df.unpersist()
   }

  }



}
