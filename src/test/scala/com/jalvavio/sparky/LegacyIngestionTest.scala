/*
 * Runs the legacy api, event and file ingestions and the legacy stream on Hive sources through the
 * worker loop. The api, event and file tests check the parquet or raw files each input produces
 * and its metadata. The stream test keeps the loop running, sets the source's stop flag from
 * inside the loop once the hub holds both rows, then checks the hub and the input's record count.
 * Each test starts the S3, Kafka or API server it needs.
 */
package com.jalvavio.sparky

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

import java.nio.file.{Files, Paths}
import scala.util.Try

/** The legacy (Hive) api, event and file ingestions and the legacy stream, run from the loop. */
class LegacyIngestionTest {
  import Worker._
  import LegacyTest._

  @Test def apiIngestionWritesTheSalesforceRecordsToAParquetInput(): Unit = {
    val server = standin.SalesforceServer.start()
    // The server is stopped in finally, so it does not outlive a failed assertion.
    try {
      val connection = SalesforceIngestionTest.salesforce(server)
      val sourceId = hiveSource("none", "connection_type" -> "api", "source_query" -> "SELECT Name, NumberOfEmployees FROM Account WHERE NumberOfEmployees > 100")
      val inputId = newInput(sourceId)
      runEach("ingestion", sourceId, Seq(inputId), Json.obj("connection_id" -> connection, "query_all" -> false, "max_records" -> 1,
        "bulk_api_timeout" -> 60), "api")
      // Both accounts with more than 100 employees land, each with a trailing null column.
      assertEquals(Seq("Acme Corp|120|null", "Umbrella|3000|null"), parquet(s"/tmp/sparky/lake/source_$sourceId/parsed/parsed_input_$inputId"))
      assertEquals(Seq(2L), query("SELECT record_count FROM meta.input WHERE input_id = ?", inputId)(_.getLong(1)))
    } finally server.stop(0)
  }

  /**
   * Lazy: the broker and its connection are set up only when the event test first uses them.
   */
  private lazy val kafka = { started; standin.KafkaBroker.start(); newConnection("kafka", Json.obj("kafka_bootstrap_servers" -> "localhost:9092")) }

  private def produce(topic: String, value: String): Unit = {
    import Main.spark.implicits._
    EventsTest.produce(topic, Seq(value).toDF("value"))
  }

  @Test def eventIngestionWritesEachInputsNewMessagesToAParquetInput(): Unit = {
    // A nanoTime suffix gives each run a fresh topic whose offsets start at 0. With
    // starting_offsets deltas, each ingestion takes only the messages after the previous input's,
    // as the offset 0 and offset 1 checks show.
    val topic = s"legacy_in_${System.nanoTime}"
    val parameters = Json.obj("connection_id" -> kafka, "topic_name" -> topic, "starting_offsets" -> "deltas",
      "key_schema_type" -> "string", "value_schema_type" -> "json", "value_schema" -> "id INT, name STRING")
    val sourceId = hiveSource("none", "connection_type" -> "event")
    produce(topic, """{"id":1,"name":"Ada"}""")
    val first = newInput(sourceId)
    runEach("ingestion", sourceId, Seq(first), parameters, "event")
    produce(topic, """{"id":2,"name":"Bob"}""")
    val second = newInput(sourceId)
    runEach("ingestion", sourceId, Seq(second), parameters, "event")
    val lake = s"/tmp/sparky/lake/source_$sourceId/parsed"
    val read = (i: Int) => Main.spark.read.parquet(s"$lake/parsed_input_$i").selectExpr("`offset`", "value.id", "value.name").collect().map(_.mkString("|")).toSeq
    assertEquals(Seq("0|1|Ada"), read(first))
    assertEquals(Seq("1|2|Bob"), read(second))
  }

  @Test def fileIngestionCopiesEachFileToRawAsAnInput(): Unit = {
    started
    standin.S3Server.start()
    standin.S3Server.createBucket("legacy")
    // Both files under in/ match the mask, and each becomes its own passed input.
    Seq("a" -> "id\n1\n", "b" -> "id\n2\n").foreach { case (name, text) => FileIngestionTest.write(s"s3a://legacy/in/$name.csv", text) }
    val sourceId = hiveSource("none", "connection_type" -> "file")
    runEach("ingestion", sourceId, Seq(newInput(sourceId)), Json.obj("connection_id" -> newConnection("s3", Json.obj("file_path" -> "s3a://legacy"), "none"),
      "file_mask" -> "in/*.csv", "source_file_type" -> "single_file", "file_type" -> "delimited"), "file")
    val inputs = query("SELECT input_id, source_file_name FROM meta.input WHERE source_id = ? AND status_code = 'P' ORDER BY 2", sourceId)(rs => (rs.getInt(1), rs.getString(2)))
    assertEquals(Seq("a.csv", "b.csv"), inputs.map(_._2))
    // Each raw copy must equal the written text byte for byte.
    assertEquals(Seq("id\n1\n", "id\n2\n"), inputs.map(i => new String(Files.readAllBytes(Paths.get(s"/tmp/sparky/lake/source_$sourceId/raw/raw_input_${i._1}.csv")))))
  }

  @Test def streamWritesADeltaTableIntoTheHiveHubUntilItsStopFlag(): Unit = {
    started
    Main.spark.sql(s"CREATE SCHEMA IF NOT EXISTS $hive")
    Main.spark.sql(s"CREATE OR REPLACE TABLE $hive.stream_people USING DELTA AS SELECT * FROM VALUES (1, 'Ada'), (2, 'Bob') t(id, name)")
    val sourceId = hiveSource("none", "processing_type" -> "stream", "source_query" -> "hivedb.stream_people")
    val inputId = newInput(sourceId)
    val processId = queueProcess("stream", Json.obj("connection_id" -> hiveConnection, "source_query" -> "hivedb.stream_people",
      "trigger_type" -> "interval_micro_batch", "trigger_interval" -> "1 second"), sourceId, inputId, "none", "table", legacyFlag = true)
    // Each pass sets stop_stream_flag once the hub has both rows, then reports whether the process
    // ended. Try turns a hub table not yet created into a count of 0.
    runLoop(processId)({
      if (Try(Main.spark.table(s"$hive.hub_$sourceId").count()).getOrElse(0L) == 2)
        execute("UPDATE meta.source SET stop_stream_flag = true WHERE source_id = ?", sourceId)
      ended(processId)
    })
    assertEquals("P", status(processId), log(processId).toString)
    assertEquals(Seq(s"1|Ada|$inputId", s"2|Bob|$inputId"), rows(s"SELECT id, name, s_input_id FROM $hive.hub_$sourceId"))
    assertEquals(Seq(2L), query("SELECT record_count FROM meta.input WHERE input_id = ?", inputId)(_.getLong(1)))
  }
}
