/*
 * Runs one ingestion for a process: an implementing class supplies ingestDf, and start()
 * normalizes it and, unless the refresh type is unmanaged, adds row ids and writes this input's
 * rows into the parsed table. It then builds a status JSON with row count and estimated size,
 * passes it to a Postgres metadata function and calls the core release-check endpoint.
 * queryCDCLatestReplace fetches a source query from a Postgres service and throws if none comes
 * back.
 */
package com.jalvavio.sparky.processes.Ingestion;

import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit}
import play.api.libs.json.JsValue
import anorm._
import anorm.postgresql._
import java.time.Instant

import com.jalvavio.sparky.Main

trait Ingestion extends ProcessExecution with HubTableCheck {
  /**
   * Lazy, so connection_id is read only when a subclass first needs it; as[Int] throws if it is
   * missing or not an integer.
   */
  lazy val connectionId = (process.parameters \ "connection_id").as[Int]
  lazy val connectionParameters = getConnectionParameters(connectionId)

  def ingestDf: DataFrame

  def start(): Unit = {
    val ingestionType = process.connectionType.get
    writeLog(s"Starting ${ingestionType} Ingestion")
    // Unmanaged runs skip normalization and the parsed-table write; refreshType.get throws when it
    // is absent.
    val skipNormalizationFlag = process.refreshType.get == "unmanaged"

    val dfUpdate = normalizeSchema(ingestDf, skipNormalizationFlag)

    val inputUpdateJson: play.api.libs.json.JsObject = if(skipNormalizationFlag) {// skip addRowId() and writing to Parsed table for unmanaged refresh type
      play.api.libs.json.Json.obj(
        "ingestion_status_code" -> "P"
        , "extract_datetime" -> Instant.now.toString
        , "file_size" -> 0
        , "process_id" -> process.processId
        , "input_id" -> process.inputId
        , "row_counts" ->
          play.api.libs.json.Json.obj(
            "Total" -> 0
          )
      )
    } else {
      val dfFinal = AddRowID(dfUpdate).addRowId(process.parameters)

      writeLog("Writing input batch into PARSED table")
      // Overwrite is limited to rows with this s_input_id, so rerunning the same input replaces
      // its rows instead of duplicating them.
      dfFinal.withColumn("s_input_id", lit(process.inputId)).writeTo(process.parsedTable).overwrite(col("s_input_id") === lit(process.inputId))

      val rowCount = Main.spark.sql(s"SELECT COUNT(1) FROM ${process.parsedTable} WHERE s_input_id = ${process.inputId}").head.getLong(0)
      writeLog(s" Wrote File with ${rowCount} rows. Getting input Size.")
      val (fileSize, status) = if (rowCount > 0) {
        val tableStats = getTableStats(process.parsedTable)
        //estimate final file size for input
        (tableStats.bytes * rowCount / tableStats.rowCount, "P")
      } else {
        (0L, "Z")//set status Z for empty input
      }

      play.api.libs.json.Json.obj(
        "ingestion_status_code" -> status
        , "extract_datetime" -> Instant.now.toString
        , "file_size" -> fileSize
        , "process_id" -> process.processId
        , "input_id" -> process.inputId
        , "row_counts" ->
          play.api.libs.json.Json.obj(
            "Total" -> rowCount
          )
      )
    }

    Main.spark.sql(s"USE CATALOG ${Main.systemConfiguration.dbName}")
    writeLog("Ingestion complete")
    withPG{ conn =>
      val sql = SQL("select meta.prc_iw_in_update_input_record({parameters})")
      // The whole status object is passed as a single parameter to the metadata function.
      sql.on("parameters" -> convertToObject(inputUpdateJson)).execute()(conn)
    }
    coreApiCall("core/release-check")
  }

  def queryCDCLatestReplace(datetimeFormatDelimiter: String = ""): String = {

    //fail if the service returns an error or no query
    val result = withPG { conn =>
      val sql = SQL("select meta.svc_ingestion_query({source_id}, {datetime_format_delimiter})")
        .on("source_id" -> process.sourceId,
          "datetime_format_delimiter" -> datetimeFormatDelimiter)
      sql.as(SqlParser.scalar[JsValue].single)(conn)
    }
    // An error field fails the call even if a query is also returned.
    val error = (result \ "error").asOpt[String]
    if (error.isDefined) {
      throw new Exception(s"Error in source query ${error.get}")
    }
    val query = (result \ "query").asOpt[String]
    if (query.isEmpty) throw new Exception("Source query is empty")
    query.get
  }
}
