/*
 * Decodes snake_case JSON configuration into output-related parameter case classes using Play JSON
 * `Reads`. Missing optional keys are filled with fixed defaults, and keys read without a default
 * make the whole read fail with a `JsError`. Each combinator list is matched to its case class
 * `apply` by position. `columnSchemaReads` is declared before `outputPackageParametersReads`,
 * which takes it in during object initialisation to read `schema`.
 */
package com.jalvavio.sparky.CaseClasses

import play.api.libs.json.Reads._
import play.api.libs.json.{JsBoolean, JsNull, JsNumber, JsObject, JsPath, JsString, JsValue, Json, JsonConfiguration, Reads}
import play.api.libs.json.JsonNaming.SnakeCase
import play.api.libs.functional.syntax._

object OutputReads {

  /**
   * The snake-case naming lets the `Json.reads` macro map a `ColumnSchema` field like `columnName`
   * to the JSON key `column_name`.
   */
  implicit val columnSchemaConfig: JsonConfiguration = JsonConfiguration(SnakeCase)
  implicit val columnSchemaReads: Reads[ColumnSchema] = Json.reads[ColumnSchema]

  /**
   * Only `view_database` and `schema` are required. `readNullableWithDefault` gives
   * `Some(default)` only when the key is absent, so `{"create_cci_on_table": null}` yields `None`,
   * not `Some(true)`.
   */
  implicit val outputPackageParametersReads: Reads[TablePackageParameters] = (
      (JsPath \ "batch_size").readWithDefault[Int](5000) and
      (JsPath \ "table_name").readNullable[String] and
      (JsPath \ "manage_table").readWithDefault[Boolean](false) and
      (JsPath \ "table_schema").readNullable[String] and
      (JsPath \ "view_name").readNullable[String] and
      (JsPath \ "delete_batch_size").readWithDefault[Int](1000) and
      (JsPath \ "sql_server_concurrency").readWithDefault[Int](1) and
      (JsPath \ "delete_temp_file").readNullable[Boolean] and
      (JsPath \ "fetch_size").readWithDefault[Int](5000) and
      (JsPath \ "create_cci_on_table").readNullableWithDefault[Boolean](Some(true)) and
      (JsPath \ "key_history").readNullableWithDefault[Boolean](Some(false)) and
      (JsPath \ "bulk_load_timeout").readWithDefault[Int](600) and
      (JsPath \ "post_processing_command").readNullable[String] and
      (JsPath \ "output_sub_type").readNullable[String] and
      (JsPath \ "output_source_id_partition").readNullableWithDefault[Boolean](Some(true)) and
      (JsPath \ "view_database").read[String] and
      (JsPath \ "reset_channels_on_delta_overwrite").readNullableWithDefault[Boolean](Some(true)) and
      (JsPath \ "table_lock").readWithDefault[Boolean](false) and
      (JsPath \ "schema").read[Seq[ColumnSchema]]
    )(TablePackageParameters.apply _)

  /**
   * The final `JsPath.read[JsValue]` keeps the entire input object as raw JSON alongside the
   * parsed fields.
   */
  implicit val connectionParametersReads: Reads[TableConnectionParameters] = (
    (JsPath \ "port").readNullableWithDefault[Int](Some(1433)) and
      (JsPath \ "user").readNullable[String] and
      (JsPath \ "password").readNullable[String] and
      (JsPath \ "private_key").readNullable[String] and
      (JsPath \ "host_name").readNullable[String] and
      (JsPath \ "database_name").readNullable[String] and
      (JsPath \ "connection_string").readNullable[String] and
      (JsPath \ "warehouse").readNullable[String] and
      (JsPath \ "catalog").readWithDefault[String]("hive_metastore") and
      // merge regular and sensitive JDBC parameters, rendering every value as a string
      ((JsPath \ "jdbc_parameters").readWithDefault[JsObject](Json.obj()) and
        (JsPath \ "jdbc_sensitive_parameters").readWithDefault[JsObject](Json.obj())
        ).tupled.map { case (jp, jsp) =>
        // `++` keeps the right-hand value on duplicate keys, so `{"ssl":"false"}` merged with a
        // sensitive `{"ssl":"true"}` gives `"true"`.
        val ja = jp ++ jsp
        ja.value.collect {
          // Strings are unwrapped directly because `JsString.toString` would keep the JSON quotes.
          case (k, JsString(v)) => k -> v
          case (k, JsNumber(n)) => k -> n.toString
          case (k, JsBoolean(b)) => k -> b.toString
          // A JSON null keeps its key and becomes the literal text `"null"`.
          case (k, JsNull) => k -> "null"
          // Arrays and objects become their compact JSON text, e.g. `[1,2]` becomes `"[1,2]"`.
          case (k, v) => k -> v.toString
        }.toMap
      } and
      JsPath.read[JsValue])(TableConnectionParameters.apply _)

  /**
   * Every key is required except `single_file`, which defaults to true, and `file_extension`.
   */
  implicit val outputFileParametersReads: Reads[OutputFileParameters] = (
    (JsPath \ "file_name").read[String] and
      (JsPath \ "input_ids").read[Seq[Int]] and
      (JsPath \ "output_sub_type").read[String] and
      (JsPath \ "output_id").read[Int] and
      (JsPath \ "single_file").readWithDefault[Boolean](true) and
      (JsPath \ "file_extension").readNullable[String])(OutputFileParameters.apply _)

}
