// Stand-in for the Databricks runtime's from_avro/to_avro forms that take a schema-registry subject and
// address. They look the schema up in the registry, handle its wire header (a zero byte and the 4-byte
// schema id before each record) and hand on to spark-avro. The plain forms forward to spark-avro as they are.
package standin.avro

import org.apache.spark.sql.Column
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.functions.{concat, lit, substring}
import org.apache.spark.sql.{avro => sparkAvro}
import play.api.libs.json.{JsValue, Json}

import java.net.{HttpURLConnection, URL}
import java.nio.ByteBuffer
import scala.io.Source

object functions {
  def from_avro(data: Column, jsonFormatSchema: String): Column = sparkAvro.functions.from_avro(data, jsonFormatSchema)

  def to_avro(data: Column): Column = sparkAvro.functions.to_avro(data)

  def to_avro(data: Column, jsonFormatSchema: String): Column = sparkAvro.functions.to_avro(data, jsonFormatSchema)

  /** Decodes records written with the subject's latest schema, skipping the wire header. */
  def from_avro(data: Column, subject: String, schemaRegistryAddress: String, options: java.util.Map[String, String]): Column = {
    val schema = (registryCall(schemaRegistryAddress, s"subjects/$subject/versions/latest", None) \ "schema").as[String]
    sparkAvro.functions.from_avro(substring(data, 6, Int.MaxValue), schema, options)
  }

  /** Encodes with the subject's latest schema, behind the wire header. */
  def to_avro(data: Column, subject: Column, schemaRegistryAddress: String, options: java.util.Map[String, String]): Column = {
    val latest = registryCall(schemaRegistryAddress, s"subjects/${literal(subject)}/versions/latest", None)
    withHeader((latest \ "id").as[Int], sparkAvro.functions.to_avro(data, (latest \ "schema").as[String]))
  }

  /** Registers the schema under the subject (the registry keeps one version per distinct schema) and encodes with it. */
  def to_avro(data: Column, subject: Column, schemaRegistryAddress: String, options: java.util.Map[String, String], jsonFormatSchema: String): Column = {
    val registered = registryCall(schemaRegistryAddress, s"subjects/${literal(subject)}/versions", Some(Json.obj("schema" -> jsonFormatSchema)))
    withHeader((registered \ "id").as[Int], sparkAvro.functions.to_avro(data, jsonFormatSchema))
  }

  private def literal(column: Column): String = column.expr match {
    case Literal(value, _) => value.toString
    case other => throw new IllegalArgumentException(s"The subject must be a literal, got ${other.sql}")
  }

  private def withHeader(schemaId: Int, avro: Column): Column =
    concat(lit(ByteBuffer.allocate(5).put(0.toByte).putInt(schemaId).array()), avro)

  private def registryCall(address: String, route: String, body: Option[JsValue]): JsValue = {
    val connection = new URL(s"${address.stripSuffix("/")}/$route").openConnection.asInstanceOf[HttpURLConnection]
    connection.setRequestProperty("Content-Type", "application/vnd.schemaregistry.v1+json")
    body.foreach { json =>
      connection.setRequestMethod("POST")
      connection.setDoOutput(true)
      connection.getOutputStream.write(json.toString.getBytes("UTF-8"))
    }
    if (connection.getResponseCode != 200)
      throw new Exception(s"Schema registry call $route failed with HTTP ${connection.getResponseCode}")
    Json.parse(Source.fromInputStream(connection.getInputStream, "UTF-8").mkString)
  }
}
