/*
 * Integration tests for event and stream processing against a local Kafka broker and schema
 * registry from the standin package. They cover batch ingestion of JSON and Avro topics with
 * resumed offsets, and streams from a topic or Delta tables that end by failure or stop flag. They
 * also cover stream and batch outputs and the missing-registry error. Topic names get a nanoTime
 * suffix so no test reads another run's messages. The block passed to runLoop is evaluated
 * repeatedly while processes run, as the flag guarding a one-off produce shows. Tests use it to
 * inject data, set stop flags and record state, returning a Boolean built from ended.
 */
package com.jalvavio.sparky

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.avro.{functions => avro}
import org.apache.spark.sql.functions.{coalesce, col, lit, struct}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

import scala.util.Try

class EventsTest {
  import EventsTest._
  import Worker._

  // JUnit creates a new instance per test method by default, so this and the broker start run
  // before each test.
  started
  standin.KafkaBroker.start()
  /**
   * Lazy, so the connection and the registry it names are created on first use.
   */
  private lazy val kafka = newConnection("kafka", Json.obj("kafka_bootstrap_servers" -> "localhost:9092", "schema_registry_address" -> registry))
  /**
   * Avro record schema with a non-null int id and string name.
   */
  private val person = """{"type":"record","name":"person","fields":[{"name":"id","type":"int"},{"name":"name","type":"string"}]}"""

  private val stream = Json.obj("trigger_type" -> "interval_micro_batch", "trigger_interval" -> "1 second")

  private def topic(name: String) = s"${name}_${System.nanoTime}"

  private def people(rows: (String, Int, String)*): DataFrame = {
    import Main.spark.implicits._
    rows.toDF("key", "id", "name")
  }

  /**
   * coalesce makes name non-null, since the schema's string field is not optional.
   */
  private val personStruct = struct(col("id"), coalesce(col("name"), lit("")).as("name"))

  /**
   * 0 while the table does not exist yet, so polling before a stream's first write doesn't throw.
   */
  private def count(table: String): Long = Try(Main.spark.table(table).count()).getOrElse(0L)

  /**
   * Given parameters override connection_id if they name it, since ++ keeps the right-hand value.
   */
  private def event(parameters: (String, Json.JsValueWrapper)*): JsObject = Json.obj("connection_id" -> kafka) ++ Json.obj(parameters: _*)

  @Test def eventIngestionReadsEachSchemaTypeAndResumesFromTheStoredOffsets(): Unit = {
    val jsonTopic = topic("in_json")
    val avroTopic = topic("in_avro")
    val subject = s"$avroTopic-value"
    val toJson = (df: DataFrame) => df.selectExpr("key", "to_json(named_struct('id', id, 'name', name)) value")
    produce(jsonTopic, toJson(people(("k1", 1, "Ada"), ("k2", 2, "Bob"))))
    // The key is Avro-encoded as a plain string. The value is encoded under a registry subject
    // named after the topic.
    produce(avroTopic, people(("k1", 1, "Ada")).select(avro.to_avro(lit("k1"), "\"string\"").as("key"),
      standin.avro.functions.to_avro(personStruct, lit(subject), registry, new java.util.HashMap[String, String](), person).as("value")))
    val jsonSource = newSource()
    val avroSource = newSource()
    // With starting_offsets deltas, the second run reads only the message produced after the first
    // run, as the assertions check.
    val json = event("topic_name" -> jsonTopic, "starting_offsets" -> "deltas", "key_schema_type" -> "string", "value_schema_type" -> "json", "value_schema" -> "id INT, name STRING")
    val (first, avroInput) = (newInput(jsonSource), newInput(avroSource))
    val firstProcess = queueProcess("ingestion", json, jsonSource, first, "full", "event")
    val avroProcess = queueProcess("ingestion", event("topic_name" -> avroTopic, "key_schema_type" -> "avro", "key_schema" -> "\"string\"",
      "value_schema_type" -> "avro_from_registry", "value_subject" -> subject), avroSource, avroInput, "full", "event")
    // Both first ingestions run together, before the third JSON message exists.
    runLoop(firstProcess, avroProcess)()
    produce(jsonTopic, toJson(people(("k3", 3, "Cy"))))
    val second = newInput(jsonSource)
    val secondProcess = queueProcess("ingestion", json, jsonSource, second, "full", "event")
    runLoop(secondProcess)()

    Seq(firstProcess, avroProcess, secondProcess).foreach(id => assertEquals("P", status(id), log(id).toString))
    assertEquals(Seq(s"k1|1|Ada|$first", s"k2|2|Bob|$first", s"k3|3|Cy|$second"), rows(s"SELECT key, value.id, value.name, s_input_id FROM lake.ore._$jsonSource"))
    // The Avro source keeps its Kafka offset, which is 0 for the only message.
    assertEquals(Seq("k1|1|Ada|0"), rows(s"SELECT key, value.id, value.name, `offset` FROM lake.ore._$avroSource"))
    // Offsets stored for partition 0 per input: 2 after two messages, 3 after the third.
    assertEquals(Seq(2L, 3L), query("SELECT (event_offsets ->> '0')::bigint FROM meta.input WHERE source_id = ? ORDER BY input_id", jsonSource)(_.getLong(1)))
  }

  @Test def streamIngestsATopicUntilItFailsAndADeltaTableUntilItsStopFlag(): Unit = {
    // a topic of avro values: the messages reach the hub, then a malformed one fails the stream
    val avroTopic = topic("stream_avro")
    // Values are Avro written without a registry; the process reads them with value_schema.
    produce(avroTopic, people(("k1", 1, "Ada"), ("k2", 2, "Bob")).select(col("key"), avro.to_avro(personStruct, person).as("value")))
    val topicSource = newSource("processing_type" -> "stream", "refresh_type" -> "none")
    val topicInput = newInput(topicSource)
    val topicProcess = queueProcess("stream", stream ++ event("topic_name" -> avroTopic, "key_schema_type" -> "string", "value_schema_type" -> "avro",
      "value_schema" -> person), topicSource, topicInput, "none", "event")
    var broken = false
    runLoop(topicProcess)({
      // Once the hub has both rows, one message whose value is not valid Avro is produced. broken
      // makes this happen only once.
      if (!broken && count(s"lake.ingot._$topicSource") == 2) { produce(avroTopic, people(("k3", 0, "")).selectExpr("key", "'x' value")); broken = true }
      ended(topicProcess)
    })
    assertEquals("F", status(topicProcess))
    assertTrue(log(topicProcess).exists(_._2.startsWith("Exception thrown from stream query termination")), log(topicProcess).toString)
    // The failure does not remove the rows already written.
    assertEquals(Seq(s"k1|Ada|$topicInput", s"k2|Bob|$topicInput"), rows(s"SELECT key, value.name, s_input_id FROM lake.ingot._$topicSource"))

    // a Delta table replaced before it is read by name, streamed until its source's stop flag is set
    Main.spark.sql("CREATE SCHEMA IF NOT EXISTS lake.events")
    Main.spark.sql("CREATE OR REPLACE TABLE lake.events.people (id int, name string) USING DELTA")
    Main.spark.sql("CREATE OR REPLACE TABLE lake.events.people USING DELTA AS SELECT * FROM VALUES (1, 'Ada'), (2, 'Bob') t(id, name)")
    val tableSource = newSource("processing_type" -> "stream", "refresh_type" -> "none")
    val tableInput = newInput(tableSource)
    val tableProcess = queueProcess("stream", stream ++ Json.obj("connection_id" -> newConnection("unity", Json.obj("catalog" -> "lake")),
      "source_query" -> "events.people"), tableSource, tableInput, "none", "table")
    runLoop(tableProcess)({
      val hubRows = count(s"lake.ingot._$tableSource")
      // The insert happens once: after it the table holds 3 rows.
      if (hubRows == 2 && count("lake.events.people") == 2) Main.spark.sql("INSERT INTO lake.events.people VALUES (3, 'Cy')")
      // The stop flag is set only once the new row has reached the hub.
      if (hubRows == 3) execute("UPDATE meta.source SET stop_stream_flag = true WHERE source_id = ?", tableSource)
      ended(tableProcess)
    })
    assertEquals("P", status(tableProcess), log(tableProcess).toString)
    assertEquals(Seq(s"1|Ada|$tableInput", s"2|Bob|$tableInput", s"3|Cy|$tableInput"), rows(s"SELECT id, name, s_input_id FROM lake.ingot._$tableSource"))
    // record_count is the stream's total over all its batches.
    assertEquals(Seq(3L), query("SELECT record_count FROM meta.input WHERE input_id = ?", tableInput)(_.getLong(1)))
  }

  @Test def twoStreamsAtOnceEachEndOnlyByTheirOwnStopFlagWithTheirOwnRowCount(): Unit = {
    Main.spark.sql("CREATE SCHEMA IF NOT EXISTS lake.events")
    val unity = newConnection("unity", Json.obj("catalog" -> "lake"))
    val streamOf = (source: Int, input: Int, table: String) =>
      queueProcess("stream", stream ++ Json.obj("connection_id" -> unity, "source_query" -> table), source, input, "none", "table")
    // Two Delta tables of 2 and 1 rows, each with its own source, input and stream process.
    val Seq((first, firstInput, firstProcess, firstTable), (second, secondInput, secondProcess, _)) = Seq(2, 1).map { rowCount =>
      val table = s"events.pair_${System.nanoTime}"
      // range gives ids 0 to rowCount - 1.
      Main.spark.sql(s"CREATE TABLE lake.$table USING DELTA AS SELECT CAST(id AS int) id, 'x' name FROM range($rowCount)")
      val source = newSource("processing_type" -> "stream", "refresh_type" -> "none")
      val input = newInput(source)
      (source, input, streamOf(source, input, table), table)
    }
    val stop = (source: Int) => execute("UPDATE meta.source SET stop_stream_flag = true WHERE source_id = ?", source)
    // firstEnded holds the time the first stream ended, 0 until then. secondStatus stays empty
    // until it is read.
    var (firstEnded, secondStatus) = (0L, "")
    runLoop(firstProcess, secondProcess)({
      // Only the first source's flag is set once both hubs are complete.
      if (count(s"lake.ingot._$first") == 2 && count(s"lake.ingot._$second") == 1) stop(first)
      if (firstEnded == 0 && ended(firstProcess)) firstEnded = System.currentTimeMillis
      // the second stream is still running a while after the first ended, until its own flag
      if (firstEnded > 0 && secondStatus.isEmpty && System.currentTimeMillis - firstEnded > 3000) { secondStatus = status(secondProcess); stop(second) }
      ended(firstProcess) && ended(secondProcess)
    })
    // The second stream was still running 3 seconds after the first one ended.
    assertEquals("R", secondStatus)
    Seq(firstProcess, secondProcess).foreach(id => assertEquals("P", status(id), log(id).toString))
    val recordCount = (input: Int) => query("SELECT record_count FROM meta.input WHERE input_id = ?", input)(_.getLong(1)).head
    // Each input's count is its own table's rows.
    assertEquals(Seq(2L, 1L), Seq(firstInput, secondInput).map(recordCount))

    // a later run of the first source resumes from its checkpoint, and leaves the first run as it ended
    val firstEnd = () => query("SELECT status_code, end_time::text FROM meta.process WHERE process_id = ?", firstProcess)(rs => (rs.getString(1), rs.getString(2)))
    val firstEndBefore = firstEnd()
    // Cleared, since the first run left it set.
    execute("UPDATE meta.source SET stop_stream_flag = false WHERE source_id = ?", first)
    Main.spark.sql(s"INSERT INTO lake.$firstTable VALUES (9, 'y')")
    val againInput = newInput(first)
    val again = streamOf(first, againInput, firstTable)
    // Stop once the new row arrives: 2 earlier hub rows plus 1.
    runLoop(again)({ if (count(s"lake.ingot._$first") == 3) stop(first); ended(again) })
    assertEquals("P", status(again))
    // The new input counts only the one new row, so the run resumed rather than re-reading the
    // table.
    assertEquals(Seq(2L, 1L), Seq(firstInput, againInput).map(recordCount))
    assertEquals(firstEndBefore, firstEnd())
  }

  @Test def outputStreamsTheHubToTopicsAndADeltaTableAndWritesABatchEvent(): Unit = {
    // one source (and hub) per output, as processes of one source race on its hub view; each hub
    // replaced once, so that it is read by name after a replace
    def hub(): Int = {
      val source = newSource("processing_type" -> "stream", "refresh_type" -> "none")
      execute("INSERT INTO meta.raw_attribute (source_id, raw_attribute_name, column_alias, data_type) VALUES (?, 'id', 'id', 'int'), (?, 'name', 'name', 'string')", source, source)
      Main.spark.sql(s"CREATE OR REPLACE TABLE lake.ingot._$source (id int, name string, s_row_id bigint, s_input_id int) USING DELTA")
      Main.spark.sql(s"CREATE OR REPLACE TABLE lake.ingot._$source USING DELTA AS SELECT * FROM VALUES (1, 'Ada', CAST(NULL AS bigint), 7), (2, 'Bob', NULL, 7) t(id, name, s_row_id, s_input_id)")
      source
    }
    Main.spark.sql("CREATE SCHEMA IF NOT EXISTS lake.events")
    val (jsonTopic, avroTopic, batchTopic) = (topic("out_json"), topic("out_avro"), topic("out_batch"))
    val subject = s"$avroTopic-value"
    val sources = Seq.fill(4)(hub())
    val Seq(jsonOut, avroOut, tableOut, batchOut) = sources
    // Queues a stream output over view output_<id>, building a key and a value struct with nulls
    // replaced. output_id is also set on the process row.
    def output(outputId: Int, parameters: JsObject) = {
      val id = queueProcess("output", Json.obj("processing_type" -> "stream", "output_id" -> outputId, "query" ->
        s"SELECT CAST(id AS string) key, named_struct('id', coalesce(id, 0), 'name', coalesce(name, '')) value FROM output_$outputId") ++ parameters, outputId)
      execute("UPDATE meta.process SET output_id = ? WHERE process_id = ?", outputId, id)
      id
    }
    // The first three are stream outputs. The fourth has no processing_type and queries the hub
    // table directly as a batch event output.
    val processes = Seq(
      output(jsonOut, event("output_type" -> "event", "topic_name" -> jsonTopic, "key_schema_type" -> "string", "value_schema_type" -> "json")),
      output(avroOut, event("output_type" -> "event", "topic_name" -> avroTopic, "key_schema_type" -> "avro", "value_schema_type" -> "avro_from_registry",
        "value_subject" -> subject, "value_schema" -> person)),
      output(tableOut, Json.obj("output_type" -> "table", "connection_id" -> newConnection("delta_lake", Json.obj("catalog" -> "lake")),
        "table_schema" -> "events", "table_name" -> s"out_$tableOut", "view_database" -> "events", "output_sub_type" -> "delta_lake",
        "schema" -> Json.arr(Json.obj("name" -> "id", "data_type" -> "int"), Json.obj("name" -> "name", "data_type" -> "string")),
        "query" -> (s"SELECT id, name, s_input_id, $tableOut s_output_source_id, CAST(NULL AS string) s_key, CAST(NULL AS timestamp) s_timestamp, " +
          s"CAST(NULL AS bigint) s_sequence FROM output_$tableOut"))),
      queueProcess("output", event("output_type" -> "event", "topic_name" -> batchTopic, "key_schema_type" -> "string", "value_schema_type" -> "json",
        "query" -> s"SELECT CAST(id AS string) key, named_struct('name', name) value FROM lake.ingot._$batchOut"), batchOut))
    runLoop(processes: _*)({
      // Stop flags are set for all four sources once both topics hold 2 messages and the Delta
      // table has 2 rows.
      if (Seq(jsonTopic, avroTopic).forall(messages(_).size == 2) && count(s"lake.events.out_$tableOut") == 2)
        sources.foreach(execute("UPDATE meta.source SET stop_output_stream_flag = true WHERE source_id = ?", _))
      processes.forall(ended)
    })

    processes.foreach(id => assertEquals("P", status(id), log(id).toString))
    assertEquals(Seq("""1|{"id":1,"name":"Ada"}""", """2|{"id":2,"name":"Bob"}"""), messages(jsonTopic))
    // Keys are read as a nullable Avro string union and values through the registry subject, then
    // flattened to key|id|name.
    assertEquals(Seq("1|1|Ada", "2|2|Bob"), consume(avroTopic).select(avro.from_avro(col("key"), """["string","null"]"""),
      standin.avro.functions.from_avro(col("value"), subject, registry, new java.util.HashMap[String, String]()).as("v")).select("*", "v.*").drop("v")
      .collect().map(_.mkString("|")).toSeq.sorted)
    // The table output keeps s_input_id 7 and stores the output source id from its query.
    assertEquals(Seq(s"1|Ada|7|$tableOut", s"2|Bob|7|$tableOut"), rows(s"SELECT id, name, s_input_id, s_output_source_id FROM lake.events.out_$tableOut"))
    assertEquals(Seq("""1|{"name":"Ada"}""", """2|{"name":"Bob"}"""), messages(batchTopic))
  }

  /**
   * An ingestion and an output that both ask for avro_from_registry, on a connection without
   * schema_registry_address, must fail with the same message.
   */
  @Test def registryTypesWithoutARegistryAddressFail(): Unit = {
    val noRegistry = newConnection("kafka", Json.obj("kafka_bootstrap_servers" -> "localhost:9092"))
    val registryValue = Json.obj("connection_id" -> noRegistry, "topic_name" -> topic("no_registry"), "key_schema_type" -> "string",
      "value_schema_type" -> "avro_from_registry", "value_subject" -> "people-value")
    val source = newSource("processing_type" -> "stream", "refresh_type" -> "none")
    val ingestion = queueProcess("ingestion", registryValue, source, newInput(source), "full", "event")
    val output = queueProcess("output", registryValue ++ Json.obj("output_type" -> "event", "processing_type" -> "stream", "output_id" -> 1,
      "query" -> "SELECT 'k' key, 'v' value FROM output_1"), source)
    runLoop(ingestion, output)()
    Seq(ingestion, output).foreach { id =>
      assertEquals("F", status(id))
      assertTrue(log(id).exists(_._2.contains("Schema registry selected but no schema registry defined in Connection parameters")), log(id).toString)
    }
  }
}

object EventsTest {
  /**
   * An object member, so the registry server starts once per JVM, on first use.
   */
  lazy val registry = s"http://localhost:${standin.SchemaRegistry.start().getAddress.getPort}"

  /** Writes key/value rows (strings or bytes) to a topic. */
  def produce(topic: String, df: DataFrame): Unit =
    // The Kafka sink writes the key and value columns; the topic comes from the option.
    df.write.format("kafka").option("kafka.bootstrap.servers", "localhost:9092").option("topic", topic).save()

  /**
   * Reads the whole topic from the earliest offset as a batch.
   */
  def consume(topic: String): DataFrame = Main.spark.read.format("kafka").option("kafka.bootstrap.servers", "localhost:9092")
    .option("subscribe", topic).option("startingOffsets", "earliest").load()

  def messages(topic: String): Seq[String] =
    // Empty when the read fails, e.g. before the topic exists; otherwise sorted key|value strings.
    Try(consume(topic).selectExpr("CAST(key AS string)", "CAST(value AS string)").collect().map(_.mkString("|")).toSeq.sorted).getOrElse(Nil)
}
