/*
 * Plain data holders describe how output is written: file targets, SQL Server, BigQuery and JDBC
 * connection settings, table-loading options, column schemas and Delta Lake column actions. Only
 * the SQL Server and BigQuery settings have JSON readers here; they map snake_case keys onto the
 * fields, filling in defaults where keys are absent. The schema-check holder carries a live JDBC
 * statement and connection rather than settings, so it cannot come from JSON.
 */
package com.jalvavio.sparky.CaseClasses

import java.sql.{Connection, Statement}

import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class OutputFileParameters(
                                 fileName: String,
                                 inputIds: Seq[Int],
                                 outputSubType: String,
                                 outputId: Int,
                                 singleFile: Boolean,
                                 fileExtension: Option[String]
                               )

case class SqlServerParameters(
                                encrypt: Boolean,
                                trustServerCertificate: Boolean,
                                trustStore: Option[String],
                                trustStorePassword: Option[String],
                                hostNameInCertificate: Option[String],
                                applicationIntent: Option[String]
                              )

object SqlServerParameters {
  /**
   * The reads are combined positionally into apply, so their order must match the constructor
   * fields. The two booleans fall back to false when the key is missing, but a present non-boolean
   * value still fails. The four strings become None when absent or null. For example, {"encrypt":
   * true} yields SqlServerParameters(true, false, None, None, None, None).
   */
  implicit val sqlServerOptionsReads: Reads[SqlServerParameters] = (
    (JsPath \ "encrypt").readWithDefault[Boolean](false) and
      (JsPath \ "trust_server_certificate").readWithDefault[Boolean](false) and
      (JsPath \ "trust_store").readNullable[String] and
      (JsPath \ "trust_store_password").readNullable[String] and
      (JsPath \ "host_name_in_certificate").readNullable[String] and
      (JsPath \ "application_intent").readNullable[String]
    ) (SqlServerParameters.apply _)

}

object BigQueryParameters {
  /**
   * The project, credential and dataset keys are required, and a missing one makes validation
   * return a JsError. A missing bigquery_parameters key becomes an empty JSON object, so later
   * code always receives a JsObject.
   */
  implicit val bigQueryOptionsReads: Reads[BigQueryParameters] = (
    (JsPath \ "project").read[String] and
      (JsPath \ "credential").read[String] and
      (JsPath \ "dataset").read[String] and
      (JsPath \ "bigquery_parameters").readWithDefault[JsObject](Json.obj())
    ) (BigQueryParameters.apply _)

}

case class BigQueryParameters(
                               project: String,
                               credential: String,
                               dataset: String,
                               bigquery_parameters: JsObject
                             )

/**
 * Every connection detail is optional except catalog and the JDBC parameter map. The raw JSON is
 * kept alongside the parsed fields.
 */
case class TableConnectionParameters(
                                      port: Option[Int],
                                      user: Option[String],
                                      password: Option[String],
                                      privateKey: Option[String],
                                      hostName: Option[String],
                                      databaseName: Option[String],
                                      connectionString: Option[String],
                                      warehouse: Option[String],
                                      catalog: String,
                                      jdbcParameters: Map[String, String],
                                      rawParameters: JsValue
                                    )

/**
 * The batch sizes, concurrency, fetch size and timeout are plain Ints with no defaults of their
 * own. Several flags are Option[Boolean], so an unset value stays distinct from false.
 */
case class TablePackageParameters(
                                   batchSize: Int,
                                   tableName: Option[String],
                                   manageTable: Boolean,
                                   tableSchema: Option[String],
                                   viewName: Option[String],
                                   deleteBatchSize: Int,
                                   sqlServerConcurrency: Int,
                                   deleteTempFile: Option[Boolean],
                                   fetchSize: Int,
                                   createCciFlag: Option[Boolean],
                                   keyHistoryFlag: Option[Boolean],
                                   bulkLoadTimeout: Int,
                                   postProcessingCommand: Option[String],
                                   outputSubType: Option[String],
                                   outputSourceIdPartition: Option[Boolean],
                                   viewDatabase: String,
                                   resetChannelsOnDeltaOverwrite: Option[Boolean],
                                   tableLock: Boolean,
                                   tableDdlSchema: Seq[ColumnSchema]
                                 )

/**
 * A column with no scale-and-precision flag is treated as not having one: hasScale is false for
 * None and for Some(false), and true only for Some(true).
 */
case class ColumnSchema(name: String, priorName: Option[String], dataType: String, scaleAndPrecisionFlag: Option[Boolean]) {
  def hasScale = scaleAndPrecisionFlag.getOrElse(false)
}

/**
 * The statement and connection are live JDBC objects, so an instance is only usable while they
 * remain open.
 */
case class TableSchemaCheckParameters(databaseType: String,
                                      manageTable: Boolean,
                                      databaseName: String,
                                      createCciFlag: Boolean,
                                      destinationStatement: Statement,
                                      jdbcConn: Connection
                                     )

/**
 * Scale and precision are optional and independent of each other, and the action is held as free
 * text.
 */
case class DeltaLakeInsertActions(name: String, dataType: String, scale: Option[Int], precision: Option[Int], action: String)
