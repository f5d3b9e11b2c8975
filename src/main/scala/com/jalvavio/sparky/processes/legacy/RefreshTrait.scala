/*
 * Rebuilds a source's hub table partition by partition from enriched Parquet inputs, keeping only
 * rows inside each input's effective ranges. It then checks the resulting counts through a
 * Postgres function and records the table size and counts. start drives the order: hub table
 * check, a first effectiveRangeCounts pass, the duplication check, then runRefresh or runRecalc,
 * an optional second count pass, and the metadata updates. inputRanges, runRefresh and
 * addEffectiveJs return empty values or do nothing here, so no input is processed unless
 * inputRanges is overridden.
 */
package com.jalvavio.sparky.processes.legacy

import anorm.{SQL, SqlParser}
import com.jalvavio.sparky.Main.{spark, systemConfiguration}
import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}
import org.apache.spark.sql.DataFrame
import play.api.libs.json.{JsNull, JsObject, JsValue, Json}

trait RefreshTrait extends ProcessExecution with HubTableCheck {
  lazy val sourceId = process.sourceId
  def inputIds = (process.parameters \ "input_ids").as[Seq[Int]]
  /**
   * Takes the largest id in input_ids; an empty list makes max throw.
   */
  def processInputId: Int = inputIds.max
  def refreshTable = s"hub_$sourceId"
  def sourceFilePath = s"${systemConfiguration.datalakePathResolved}/source_$sourceId/enr/enr_input_$processInputId"
  lazy val query = (process.parameters \ "query").asOpt[String]
  /**
   * Being lazy, the source file is read only when df is first used.
   */
  lazy val df: DataFrame = getSourceDf(sourceFilePath) //read the schema

  def inputRanges: Seq[JsValue] = Seq()
  
  def effectiveRangeCounts = {
    val refreshType = process.refreshType.get
    val dfStarter = spark.sql(s"SELECT * FROM hive_metastore.${systemConfiguration.hiveSchemaName}.$refreshTable LIMIT 0")
    val columns = dfStarter.columns.toSeq

    val dfSeq = this.inputRanges.map(inputRange => {
      val inputId = (inputRange \ "input_id").as[Int]
      val inputFilePath = s"${systemConfiguration.datalakePath}/source_$sourceId/enr/enr_input_$inputId"
      // With refresh type "none" the whole ENR file is used: no range filter and no partition
      // drop.
      val df = if (refreshType == "none") {
        writeLog(s"Input has effective records. Reading ENR file.", "I")
        val inputDf = spark.read.format("parquet").load(inputFilePath)
        writeLog(s"File read.", "I")
        inputDf
      } else {
        val effectiveRangeRaw = (inputRange \ "new_effective_range").as[JsValue]
        writeLog(s"Updating input $inputId", "I")
        if (effectiveRangeRaw != JsNull) { //input has some records in effective range

          // Inputs named in this process's input_ids come from their ENR files. Older inputs are
          // re-read from their own hub partition, which is then overwritten with the filtered
          // result.
          val inputDf = if (this.inputIds.contains(inputId)) {
            writeLog("New input with effective records. Reading ENR file.", "I")
            spark.read.format("parquet").load(inputFilePath)
          } else {
            //get Hub
            writeLog("Existing input with effective records. Reading Hub Table Data.", "I")
            spark.sql(s"SELECT * FROM hive_metastore.${systemConfiguration.hiveSchemaName}.${refreshTable} WHERE s_input_id = $inputId")
          }
          writeLog("Data read successfully.", "I")

          //parse ranges
          val effectiveRange = effectiveRangeRaw.as[List[JsValue]]
          // A timestamp range {start: "2020-01-01", end: "2020-02-01"} becomes a BETWEEN on
          // s_timestamp with both bounds cast. Any other refresh type uses s_sequence with Long
          // bounds.
          val effectiveRangesParsed = effectiveRange.map(range => {
            if (refreshType == "timestamp")
              s"(s_timestamp BETWEEN CAST('${range("start").as[String]}' as timestamp) AND CAST('${range("end").as[String]}' as timestamp))"
            else
              s"(s_sequence BETWEEN ${range("start").as[Long]} AND ${range("end").as[Long]})"
          })

          //generate filter
          val effectiveRangeFilter = effectiveRangesParsed.mkString(" OR ")
          writeLog(s"Input: $inputId, Filter: $effectiveRangeFilter", "I")

          val finalDf = inputDf.filter(effectiveRangeFilter)
          writeLog("Data filtered to effective range.", "I")
          finalDf
        } else {
          //no effective records
          //set partition as empty
          writeLog("Input has no effective range. Dropping partition", "I")
          // An input with a null effective range loses its partition, and a count of 0 is recorded
          // for it at once.
          spark.sql(
            s"""ALTER TABLE hive_metastore.${systemConfiguration.hiveSchemaName}.$refreshTable DROP IF EXISTS PARTITION ( s_input_id = $inputId)""")
          writeLog("Partition dropped.", "I")

          this.updateEffectiveRecordCounts(
            Json.obj("source_id" -> sourceId,
              "effective_record_counts" -> List(Json.obj("input_id" -> inputId, "count" -> 0))
            )
          )
          // The Parquet read filtered with "false" yields an empty DataFrame with the ENR schema,
          // so the count below is 0.
          spark.read.format("parquet").load(inputFilePath).filter("false")
        }
      }
      val effectiveRecordCount = df.count()
      val totalRecordCount = (inputRange \ "record_count").asOpt[Long].getOrElse(effectiveRecordCount)
      // Scales the source file's partition count by the effective share of records, at least 1: 10
      // partitions with 2500 of 10000 records effective gives 2. Without "record_count" the total
      // equals the effective count, so the full partition count is kept; a total of 0 gives 1.
      val targetPartitionCount = ((partitionCount(inputFilePath) * effectiveRecordCount) / totalRecordCount.max(1)).max(1).toInt

      overwriteTablePartition(df, this.refreshTable, inputId, targetPartitionCount)
      // total_record_count carries the effective count, not the input's record_count.
      Json.obj("s_input_id" -> inputId, "total_record_count" -> effectiveRecordCount).as[JsValue]

    })
    // Runs only after map has rewritten every input's partition.
    this.updateEffectiveRanges(Json.obj("effective_ranges" -> this.inputRanges))
    dfSeq.toArray
  }

  def runRefresh: Unit = None

  /**
   * Calls query.get, so it depends on start calling it only when a query parameter exists.
   */
  def runRecalc: Unit = {
    writeLog("Tables refreshed", "I")

    val runRecalcDf = spark.table(s"hive_metastore.${systemConfiguration.hiveSchemaName}.${refreshTable}")
    writeLog(s"Running Keep Current query and writing to table.", "I")

    writeHubTable(runQueryAndCheckCounts(query.get, runRecalcDf).df)
  }

  def hubTableSize: Long = {
    // NOSCAN refreshes only the size statistics, so the sizeInBytes read next reflects the current
    // files.
    spark.sql(s"ANALYZE TABLE hive_metastore.${systemConfiguration.hiveSchemaName}.hub_$sourceId COMPUTE STATISTICS NOSCAN")
    spark.read.table(s"hive_metastore.${systemConfiguration.hiveSchemaName}.hub_$sourceId")
      .queryExecution.analyzed.stats.sizeInBytes.toLong
  }

  def addEffectiveJs: JsObject = Json.obj()

  def baseEffectiveJs(rangeCounts: Array[JsValue]): JsObject =
    Json.obj("effective_record_counts" -> rangeCounts,
      "hub_table_size" -> hubTableSize, "source_id" -> sourceId)

  def start() = {
    writeLog(s"starting refresh for source id: ${sourceId} Refresh type is: ${process.refreshType.get}", "I")

    this.hubTableCheck()

    writeLog("Counting Records and checking for data duplication", "I")
    val rangeCounts: Array[JsValue] = this.effectiveRangeCounts
    val updateEffectiveJs = this.addEffectiveJs
    logger.info(s"Range counts: $rangeCounts")
    // By this point the partitions are already rewritten. An "errors" string stops the run before
    // recalc and before any metadata update.
    val checkCounts = withPG { conn =>
      val sql = SQL("select sparky.check_effective_record_counts({jsonObj})").on(
        "jsonObj" -> convertToObject(Json.obj("source_id" -> sourceId,
          "effective_record_counts" -> rangeCounts))
      )
      sql.as(SqlParser.scalar(anorm.postgresql.jsValueColumn).single)(conn)
    }

    val checkError = (checkCounts \ "errors").asOpt[String]
    if (checkError.isDefined) {
      throw new Exception(s"Data duplication detected during refresh. Details: ${checkError.get}")
    }
    writeLog(s"Record counts checked.", "I")

    if (query.isEmpty) runRefresh else runRecalc

    // For these types, the second full pass rewrites the partitions again and stores the ranges
    // again, so the counts reflect the table after refresh or recalc. Other types reuse the first
    // counts.
    val rangeCountsUpdated: Array[JsValue] = if (Vector("full", "key", "custom_refresh").contains(process.refreshType.get)) {
      this.effectiveRangeCounts
    } else rangeCounts

    writeLog(s"Updating hub table size and effective record counts", "I")

    // With play-json ++, keys from addEffectiveJs replace same-named keys from the base object.
    this.updateEffectiveRecordCounts(this.baseEffectiveJs(rangeCountsUpdated) ++ updateEffectiveJs)

    updateHubViewHive(this.sourceId)

    val totalCount = spark.table(s"hive_metastore.${systemConfiguration.hiveSchemaName}.hub_$sourceId").count
    writeLog(s"Refresh complete for input id: $processInputId", "I")
    // Ends the process with status "P" and the hub table's total row count.
    endProcess("P", Json.obj("Total" -> totalCount))
  }
}
