package com.jalvavio.sparky.processes

import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Main._
import com.jalvavio.sparky.Utils._
import anorm._
import anorm.SqlParser._
import anorm.postgresql._
import play.api.libs.json.{JsObject, Json}

/**
 * Runs data profile for a hub table
 */
class DataProfile(override val process: ProcessRecord) extends ProcessExecution with HubTableCheck {
  def start(): Unit = {
    writeLog("Starting data profile for source id: " + process.sourceId)

    val profileConfig = withPG { implicit conn =>
      SQL(
        """select sparky.get_data_profile_query({source_id})"""
      )
        .on("source_id" -> process.sourceId)
        .as(scalar[play.api.libs.json.JsValue].single)
    }

    val hubTable = if (process.legacyFlag) "hive_metastore." + systemConfiguration.hiveSchemaName + ".hub_" + process.sourceId else process.hubTable

    //read column profile configuration
    val columnList = (profileConfig \ "column_list").as[String]
    val countsList = (profileConfig \ "counts_list").as[String]
    val aggregatesSelect = (profileConfig \ "agg_select").as[String]

    hubTableCheck()
    //get column profiles and total record count
    val aggDF = spark.sql(s"SELECT $aggregatesSelect FROM $hubTable T")
    val countsDF = spark.sql(s"SELECT $countsList FROM $hubTable T")
    val countsJs = Json.parse(countsDF.toJSON.head).as[JsObject]
    val totalCount = (countsJs \ "total").as[Long]
    val minCount: Long = (totalCount * 0.9).toLong

    //get frequent items
    val freqItemsDF = spark.sql(s"SELECT $columnList FROM $hubTable T")
    val freqItems = try {
      writeLog(s"Frequent items profile complete")
      Json.parse(freqItemsDF.stat.freqItems(freqItemsDF.columns).toJSON.head).as[JsObject]
    }
    catch {
      case e: Throwable =>
        writeLog(s"Frequent items profile failed: ${e.getMessage}")
        Json.obj()
    }

    //merge profiles and frequent items
    val aggregatesJs = Json.parse(aggDF.toJSON.head).as[JsObject]

    val columnsJs = Json.toJson(
      for (key <- aggregatesJs.keys) yield {
        val freq = (freqItems \ (key + "_freqItems")).asOpt[play.api.libs.json.JsValue]
        val aggregates = (aggregatesJs \ key).as[JsObject]
        if (freq.isEmpty) aggregates
        else aggregates ++ Json.obj("frequent_items" -> freq.get)
      }
    )
    val columnsJsSanitized = Json.parse(columnsJs.toString().replace("\\u0000", ""))

    val resultJs = Json.obj(
      "scope" -> "source",
      "record_counts" -> countsJs,
      "column_profiles" -> columnsJsSanitized,
      "source_id" -> process.sourceId,
      "process_id" -> process.processId
    )

    //persist aggregates
    val sql = SQL("select sparky.update_data_profile({parameters})").on("parameters" -> convertToObject(resultJs))
    AsyncSQL(sql)

    writeLog("Data profile complete for source_id " + process.sourceId)
    endProcess("P", countsJs)
  }

}
