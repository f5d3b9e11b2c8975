/*
 * Implements loopback ingestion: it registers an input record for the process in Postgres, looks
 * up the schema and view tied to the source, and returns that existing Spark table as the ingested
 * DataFrame.
 */
package com.jalvavio.sparky.processes.Ingestion

import anorm.SQL
import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.Main.systemConfiguration
import org.apache.spark.sql.DataFrame
import play.api.libs.json.Json

class IngestionLoopback(val process: ProcessRecord) extends Ingestion {
  

 override def ingestDf(): DataFrame = {
   writeLog("Creating input record for loopback ingestion", "I")
   
	 import com.jalvavio.sparky.Main.spark.implicits._
	 withPG { implicit conn =>
      SQL("select sparky.create_input({parameters})")
        .on("parameters" -> convertToObject(
              Json.obj(
                       "process_id" -> process.processId)))
             .execute()
    }

  writeLog(s"Starting Loopback ingestion input id: ${process.inputId}");

  // single fails unless the query returns exactly one row, so a source without loopback parameters
  // aborts ingestion.
  val loopbackParameters = withPG { implicit conn =>
      SQL("select sparky.get_loopback_parameters({parameters})")
        .on("parameters" -> convertToObject(
              Json.obj(
                       "source_id" -> process.sourceId)))
             .as(anorm.SqlParser.scalar[play.api.libs.json.JsValue](anorm.postgresql.jsValueColumn).single)
    }
   
   
   writeLog(s"Loopback parameters $loopbackParameters")
   
   // as[String] throws if the key is missing or not a string.
   val viewName = (loopbackParameters \ "view_name").as[String]
   
   val schemaName = (loopbackParameters \ "schema_name").as[String]
   
   writeLog(s"Reading view $schemaName.$viewName")
   // The name has three parts, e.g. dbName main, schema raw and view orders give main.raw.orders.
   spark.table(s"${systemConfiguration.dbName}.$schemaName.$viewName")

  }
}
