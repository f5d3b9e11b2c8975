/*
 * Holds the output error type, the settings for file outputs, and a Play JSON reader that builds
 * those settings from snake_case keys.
 */
package com.jalvavio.sparky.processes.Output

case class OutputException(message: String) extends RuntimeException(message)

case class OutputFileParameters (fileName: String, inputIds: Seq[Int], outputSubType: String, outputId: Int, singleFile: Boolean, fileExtension: Option[String])

object OutputReads {
  import play.api.libs.json._
  import play.api.libs.functional.syntax._

  implicit val outputFileParametersReads: Reads[OutputFileParameters] = (
    (JsPath \ "file_name").read[String] and
      (JsPath \ "input_ids").read[Seq[Int]] and
      (JsPath \ "output_sub_type").read[String] and
      (JsPath \ "output_id").read[Int] and
      (JsPath \ "single_file").readWithDefault[Boolean](true) and
      (JsPath \ "file_extension").readNullable[String]
    )(OutputFileParameters.apply _)

}
