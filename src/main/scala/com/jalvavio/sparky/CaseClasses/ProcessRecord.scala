/*
 * Holds one process's settings as decoded by ProcessReads. It also derives four table names from
 * the configured database name and sourceId.
 */
package com.jalvavio.sparky.CaseClasses

import com.jalvavio.sparky.Main
import play.api.libs.json._

case class ProcessRecord(
                          processId: Int,
                          sourceId: Int,
                          inputId: Int,
                          operationType: String,
                          logId: Int,
                          parameters: JsValue,
                          refreshType: Option[String],
                          connectionType: Option[String],
                          disableBucketing: Option[Boolean],
                          hubTableSize: Option[Long],
                          previousInputId: Option[Int],
                          outputId: Option[Int],
                          outputSourceId: Option[Int],
                          legacyFlag: Boolean,
                          multiThreadFlag: Boolean
                        )
{
 /**
  * The names are computed at construction from Main.systemConfiguration, so that configuration
  * must be set before any record is built. For example, dbName "db" with sourceId 12 gives
  * "db.ingot._12".
  */
 val hubTable = s"${Main.systemConfiguration.dbName}.ingot._$sourceId"
 val enrTable = s"${Main.systemConfiguration.dbName}.alloy._$sourceId"
 val cdcTable = s"${Main.systemConfiguration.dbName}.mineral._$sourceId"
 val parsedTable = s"${Main.systemConfiguration.dbName}.ore._$sourceId"

 // Falls back to batch processing when the parameters carry no processing_type
 lazy val processingType: String = (parameters \ "processing_type").asOpt[String].getOrElse("batch")
}
