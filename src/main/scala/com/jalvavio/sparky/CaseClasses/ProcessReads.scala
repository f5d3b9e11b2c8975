/*
 * Play JSON readers that turn incoming JSON into ProcessRecord and the response case classes.
 * Importing ProcessReads._ brings them all into scope. ProcessRecord uses hand-written paths so
 * that snake_case keys map onto camelCase fields. The other types use the Json.reads macro, which
 * needs JSON keys spelled exactly like the constructor parameters.
 */
package com.jalvavio.sparky.CaseClasses

import play.api.libs.functional.syntax._
import play.api.libs.json._

object ProcessReads {
  /**
   * Paths are combined positionally into ProcessRecord.apply, so their order must match the
   * constructor's. For {"process_id":5,"operation_type":"x","log_id":9}, sourceId and inputId
   * become 0, parameters becomes {}, every Option becomes None and both flags become false. A
   * missing process_id, operation_type or log_id makes the read fail.
   */
  implicit val processRecordReads: Reads[ProcessRecord] = (
    (JsPath \ "process_id").read[Int] and
      (JsPath \ "source_id").readWithDefault[Int](0) and
      (JsPath \ "input_id").readWithDefault[Int](0) and
      (JsPath \ "operation_type").read[String] and
      (JsPath \ "log_id").read[Int] and
      (JsPath \ "parameters").readWithDefault[JsValue](JsObject.empty) and
      (JsPath \ "refresh_type").readNullable[String] and
      (JsPath \ "connection_type").readNullable[String] and
      (JsPath \ "disable_bucketing").readNullable[Boolean] and
      (JsPath \ "hub_table_size").readNullable[Long] and
      (JsPath \ "previous_input_id").readNullable[Int] and
      (JsPath \ "output_id").readNullable[Int] and
      (JsPath \ "output_source_id").readNullable[Int] and
      (JsPath \ "legacy_flag").readWithDefault[Boolean](false) and
      (JsPath \ "multi_thread_flag").readWithDefault[Boolean](false)
  )(ProcessRecord.apply _)

  implicit val waitResponseReads = Json.reads[WaitResponse]
  implicit val cancelProcessReads = Json.reads[CancelProcess]
  /**
   * Needs cancelProcessReads in scope for the list elements; it is declared above because an
   * implicit without a type annotation is not found before its own definition.
   */
  implicit val cancelResponseReads = Json.reads[CancelResponse]
  implicit val stopResponseReads = Json.reads[StopResponse]
  implicit val dataQueryResponseReads = Json.reads[DataQuery]
}
