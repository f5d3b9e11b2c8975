/*
 * Builds BigQuery access from a connection's JSON parameters: a spark-bigquery reader set up with
 * the connection's project, credential and dataset, and a client for statements, table lists and
 * schemas. The client is created lazily. The reader options and the client are both built from the
 * same credential text.
 */
package com.jalvavio.sparky.Utils

import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.bigquery.{BigQueryOptions, DatasetId, QueryJobConfiguration, TableId}
import com.jalvavio.sparky.CaseClasses.BigQueryParameters
import com.jalvavio.sparky.Main.spark
import org.apache.spark.sql.DataFrameReader
import play.api.libs.json.{JsString, JsValue}

import java.io.ByteArrayInputStream
import java.util.Base64
import scala.collection.JavaConverters._

/**
 * BigQuery access for a connection's parameters: the spark-bigquery reader options and a client
 * for DDL, DML and metadata.
 */
case class BigQuerySql(parameters: JsValue) {
  /**
   * Parsed at construction, so parameters that don't fit BigQueryParameters throw here.
   */
  val bigQueryParameters: BigQueryParameters = parameters.as[BigQueryParameters]

  /**
   * Entries from bigquery_parameters come after the fixed four in ++, so a key with the same name
   * replaces the fixed value.
   */
  val bigQueryOptions: Map[String, String] = Map(
    "parentProject" -> bigQueryParameters.project,
    "credentials" -> Base64.getEncoder.encodeToString(bigQueryParameters.credential.getBytes("UTF-8")),
    "viewsEnabled" -> "true",
    "materializationDataset" -> bigQueryParameters.dataset
  ) ++ bigQueryParameters.bigquery_parameters.fields.map {
    // Strings are unwrapped so they carry no quotes. Other JSON values pass as their JSON text,
    // e.g. true becomes "true".
    case (key, JsString(value)) => key -> value
    case (key, value) => key -> value.toString
  }

  private lazy val client = BigQueryOptions.newBuilder()
    .setProjectId(bigQueryParameters.project)
    .setCredentials(GoogleCredentials.fromStream(new ByteArrayInputStream(bigQueryParameters.credential.getBytes("UTF-8"))))
    .build().getService

  def dfReader: DataFrameReader = spark.read.format("bigquery").options(bigQueryOptions)

  def execSql(sql: String): Unit = client.query(QueryJobConfiguration.newBuilder(sql).setUseLegacySql(false).build())

  def listTables(dataset: String): Seq[String] =
    client.listTables(DatasetId.of(bigQueryParameters.project, dataset)).iterateAll().asScala.map(_.getTableId.getTable).toSeq

  /**
   * Whether the table exists, and its columns with their BigQuery types.
   */
  def tableColumns(dataset: String, table: String): (Boolean, Seq[BigQueryTableColumn]) =
    // getTable gives null for a missing table, which Option turns into (false, empty).
    Option(client.getTable(TableId.of(bigQueryParameters.project, dataset, table))) match {
      case Some(t) => (true, t.getDefinition[com.google.cloud.bigquery.TableDefinition].getSchema.getFields.asScala
        .map(f => BigQueryTableColumn(f.getName, f.getType.getStandardType.name())).toSeq)
      case None => (false, Seq())
    }
}
