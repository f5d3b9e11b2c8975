/*
 * Runs one enrichment step for a process record: it reads the source file, filters rows by record
 * status when the refresh type is key, runs the query from the parameters, writes the result as
 * parquet and ends the process with row counts and any watermark. The hub table check runs before
 * any parameter or file is read. The watermark comes from the unfiltered source rows, while the
 * query sees the filtered ones.
 */
package com.jalvavio.sparky.processes.legacy

import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}
import org.apache.spark.sql.SaveMode
import play.api.libs.json.{JsObject, Json}

class Enrichment(val process: ProcessRecord) extends ProcessExecution with HubTableCheck {

  def start(): Unit = {
    val processId = process.processId
    val inputId = process.inputId
    val sourceId = process.sourceId
    writeLog(s"starting enrichment for input id: $inputId", "I")

    hubTableCheck()

    val query = (process.parameters \ "query").as[String]

    val (sourceFilePath, destFilePath, targetPartitionCount) = getFileInfo()

    //read input file
    val df = getSourceDf(sourceFilePath)

    //if key refresh, keep only N and C records. If timestamp_rules exist, keep U as well
    val dfFiltered = if (process.refreshType.get == "key") {
      if ((process.parameters \ "timestamp_rules_exist").as[Boolean])
        df.filter("s_record_status_code IN ('N','C','U')")
      else
        df.filter("s_record_status_code IN ('N','C')")
    }
    else
      df

    //calculate watermark for custom and none refresh types
    val watermarkJson: JsObject =
      if (process.refreshType.get == "custom_refresh" || process.refreshType.get == "none") {
        val watermarkColOpt = (process.parameters \ "watermark_column").asOpt[String]
        if (watermarkColOpt.isDefined) {
          // The name is lowercased before the check, so it matches only a lowercase source column.
          val watermarkCol = watermarkColOpt.get.toLowerCase
          if (!df.columns.contains(watermarkCol))
            throw new Exception(s"Watermark column `${watermarkCol}` does not exist")

          writeLog(s"Calculating values for watermark column ${watermarkCol}", "I")

          // Casting both bounds to string lets any column type go into the JSON, and an empty
          // input gives null for both.
          val row = df.selectExpr(s"CAST(MIN(${watermarkCol}) as string)", s"CAST(MAX(${watermarkCol}) as string)").head()

          val min = row.getString(0)
          val max = row.getString(1)

          //check for null in watermark column
          if (min == null || max == null) {
            writeLog(s"Null values detected in watermark column ${watermarkCol}", "W")
          }

          Json.obj("watermark" -> Json.obj("min_watermark" -> min, "max_watermark" -> max))
        }
        else Json.obj()
      }
      else
        Json.obj()

    writeLog(s"File read complete. Running query", "I")
    val enrichedDfResult = runQueryAndCheckCounts(query, dfFiltered)

    writeLog(s"Query complete. Writing ENR file into $targetPartitionCount partitions", "I")

    //save as file
    enrichedDfResult.df.repartition(targetPartitionCount).write.format("parquet").mode(SaveMode.Overwrite).save(destFilePath)

    val rowCountJson = Json.obj("Total" -> enrichedDfResult.recordCount)
    writeLog(s"Enrichment complete for input id: $inputId Wrote file: $destFilePath", "I")
    // `extraParameters` is an empty object unless a custom or none refresh names a watermark
    // column.
    endProcess(statusCode = "P", recordCounts = rowCountJson, extraParameters = watermarkJson)
  }

}
