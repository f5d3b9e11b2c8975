/*
 * Runs a SQL query taken from the process parameters after the hub table check, and writes its
 * result to the enrichment table tagged with the current input id. The stored rows are then
 * count-checked against this input's CDC rows. For custom or no refresh with a watermark column
 * set, that column's min and max are read back. The process ends with status P, reporting the
 * count and any watermark as JSON.
 */
package com.jalvavio.sparky.processes

import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}
import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.CaseClasses._
import org.apache.spark.sql.functions._
import play.api.libs.json._

class Enrichment(override val process: ProcessRecord) extends ProcessExecution with HubTableCheck {

  def start(): Unit = {
    writeLog("starting enrichment for input id: " + process.inputId)

    hubTableCheck()

    val query = (process.parameters \ "query").as[String]
    // Only key refreshes narrow the CDC side of the count check to statuses N, C and U, giving for
    // input id 7 "... WHERE S_INPUT_ID=7 AND s_record_status_code IN ('N','C','U')".
    val filter = if (process.refreshType.get == "key") "AND s_record_status_code IN ('N','C','U')" else ""

    writeLog("Running enrichment query")
    val inputQueryFrom = process.cdcTable + " WHERE S_INPUT_ID=" + process.inputId + " " + filter
    val enrWriteDf = spark.sql(query)
    enrWriteDf
      .withColumn("s_input_id",lit(process.inputId))
      .writeTo(process.enrTable)
      .overwrite(col("s_input_id") === lit(process.inputId))

    val enrQueryFrom = process.enrTable + " WHERE s_input_id = " + process.inputId

    //check row count
    val rowCount = checkCounts(enrQueryFrom, inputQueryFrom)

    //calculate watermark values
    val watermarkJson = if ((process.refreshType.get == "custom_refresh" || process.refreshType.get == "none") && (process.parameters \ "watermark_column").isDefined) {
          val watermarkCol = (process.parameters \ "watermark_column").as[String].toUpperCase
          // The name is upper-cased and matched case-insensitively, as Spark resolves columns.
          if (!enrWriteDf.columns.exists(_.equalsIgnoreCase(watermarkCol)))
              throw new Exception(s"""Watermark column `$watermarkCol` does not exist""")
          writeLog("Calculating values for watermark column " + watermarkCol)
          // An aggregate with no GROUP BY yields one row even when nothing matches, so head
          // succeeds and min and max come back null.
          val row = spark.sql(s"SELECT CAST(MIN($watermarkCol) as string), CAST(MAX($watermarkCol) as string) FROM " + enrQueryFrom).head
          val min = row.getString(0)
          val max = row.getString(1)
          if (min == null || max == null)
              writeLog(s"Null values detected in watermark column " + watermarkCol, "W")
          Json.obj("watermark" -> Json.obj("min_watermark" -> min, "max_watermark" -> max))
        } else Json.obj()

    //save counts
    val rowCountJson: JsObject = Json.obj("Total" -> rowCount)

    writeLog("Enrichment completed for input id: " + process.inputId)
    endProcess("P", rowCountJson, watermarkJson)
  }

}
