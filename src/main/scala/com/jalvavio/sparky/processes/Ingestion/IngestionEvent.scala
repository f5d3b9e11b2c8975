/*
 * Loads one batch of Kafka events into a Spark DataFrame for an ingestion process. The sub-type
 * and broker settings come from the inherited connectionParameters, and the topic and offset
 * choices come from the process record's parameters. When the process asks for "deltas", starting
 * offsets are taken from the latest offsets stored in Postgres by sparky.get_latest_event_offsets
 * for this source. The loaded frame is cut down to partition and time columns plus the key and
 * value columns that setKeyAndValueColumns returns.
 */
package com.jalvavio.sparky.processes.Ingestion

import anorm.SqlParser._
import anorm._
import anorm.postgresql._
import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Main.spark
import play.api.libs.json._
import org.apache.spark.sql.DataFrame

class IngestionEvent(val process: ProcessRecord) extends Ingestion {

  def ingestDf(): DataFrame = {
    writeLog(s"Starting event ingestion for input id: ${process.inputId}")
    val connectionSubType = (connectionParameters \ "connection_sub_type").as[String]
    val connParams = (connectionParameters \ "parameters").as[JsValue]
    writeLog(s"Event ingestion type: $connectionSubType")
    // Only "kafka" is matched, so any other sub-type throws a MatchError.
    val df = connectionSubType match {
      case "kafka" =>
        val bootstrapServers = (connParams \ "kafka_bootstrap_servers").as[String]
        val topicName = (process.parameters \ "topic_name").as[String]
        val userDefinedStartingOffsets = (process.parameters \ "starting_offsets").asOpt[String]
        // Without a user value the read stops at the latest offsets.
        val userDefinedEndingOffsets = (process.parameters \ "ending_offsets").asOpt[String].getOrElse("latest")
        val numberOfTopicPartitions = (process.parameters \ "number_of_topic_partitions").asOpt[Int]
        // JsObject ++ keeps the right-hand value on duplicate keys, so connection sensitive
        // parameters beat connection parameters, which beat the process's own. The .get throws if
        // any value is not a JSON string.
        val kafkaParameters = ((process.parameters \ "kafka_parameters").asOpt[JsObject]
          .getOrElse(Json.obj()) ++ (process.parameters \ "kafka_sensitive_parameters").asOpt[JsObject]
          .getOrElse(Json.obj()) ++ (connParams \ "kafka_parameters").asOpt[JsObject]
          .getOrElse(Json.obj()) ++ (connParams \ "kafka_sensitive_parameters").asOpt[JsObject]
          .getOrElse(Json.obj())).validate[Map[String, String]].get
        val processOffsetsResult = withPG { implicit conn =>
          SQL(s"select sparky.get_latest_event_offsets(${process.sourceId})")
            .as(scalar[JsValue].single)
        }
        val processOffsets = (processOffsetsResult \ "event_offsets").asOpt[JsValue]
        val fillMissingPartitionOffsets = if (numberOfTopicPartitions.isDefined) {
          (0 until numberOfTopicPartitions.get)
            .foldLeft(Json.obj())((acc, ele) => acc ++ Json.obj(ele.toString -> -2))
        } else
          Json.obj()
        //Determine starting offsets
        val kafkaParametersWithOffsets =
        // "deltas" with no stored offsets falls through to the earliest fallback below.
        if (processOffsets.isDefined && userDefinedStartingOffsets.contains("deltas")) {
          val startingOffsetsResolved = Json.obj(topicName -> (fillMissingPartitionOffsets ++
            processOffsets.get.as[JsObject])).toString()
          writeLog(s"Using starting offsets from latest passed input: ${startingOffsetsResolved}")
          kafkaParameters ++ Map("startingOffsets" -> startingOffsetsResolved)
        } else {
          userDefinedStartingOffsets match {
            case Some(o: String) => {
              if (o == "deltas") { //fallback to earliest if no deltas found
                writeLog(s"Using starting offsets: earliest")
                kafkaParameters ++ Map("startingOffsets" -> "earliest")
              }
              else {
                writeLog(s"Using user defined starting offsets: ${userDefinedStartingOffsets.get}")
                kafkaParameters ++ Map("startingOffsets" -> userDefinedStartingOffsets.get)
              }
            }
            case None => {
              writeLog(s"Using starting offsets: earliest")
              kafkaParameters ++ Map("startingOffsets" -> "earliest")
            }
          }
        }

        writeLog(s"Using ending offsets: ${userDefinedEndingOffsets}")

        spark.read.format("kafka")
          .option("kafka.bootstrap.servers", bootstrapServers)
          .options(kafkaParametersWithOffsets)
          .option("endingOffsets", userDefinedEndingOffsets)
          .option("subscribe", topicName)
          .option("kafka.client.id", "Databricks")
          .load()
    }

    // Column selection depends on both the process and the connection parameters.
    val (keyColumn, valueColumn) = setKeyAndValueColumns(df, process.parameters, connParams, "ingestion")

    import spark.implicits._
    df.select($"partition", $"offset", $"timestamp", $"timestampType", keyColumn, valueColumn)
  }
}
