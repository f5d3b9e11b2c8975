/*
 * Tests the legacy output job on one Hive source shared by every test, built from two refreshed
 * inputs by LegacyOutputTest's lazy value. runOutput queues an output process with legacy_flag,
 * writes the output id onto its meta.process row, runs the loop to the end and requires a pass.
 * The tests then check Delta and Postgres tables, one S3 csv file and Kafka topics. The event test
 * also streams a stream source's hub, inserting rows once the stream has started and raising the
 * stop flag once both messages arrive.
 */
package com.jalvavio.sparky

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

/** The legacy output job (legacy_flag) writing a refreshed Hive source's hub to tables, files and topics. */
class LegacyOutputTest {
  import LegacyOutputTest._
  import LegacyTest._
  import OutputTest.{columns, tableOutput}
  import EventsTest.messages
  import Worker._

  /**
   * Expected rows as s_input_id|id|upper: for inputs 3 and 4, sorting gives 3|1|ADA, 3|2|BOB,
   * 4|1|ADA, 4|2|BOB.
   */
  private val hubRows = (inputs.map(i => s"$i|1|ADA") ++ inputs.map(i => s"$i|2|BOB")).sorted

  @Test def deltaTableOutputCreatesTheHiveTableAndReplacesItsInputsRows(): Unit = {
    val table = s"$hive.dout_$source"
    // A leftover table with the _temp_ suffix, which the output must remove, as the last assertion
    // checks.
    Main.spark.sql(s"CREATE TABLE ${table}_temp_999999 (s_key string) USING DELTA")
    val parameters = tableOutput(newConnection("delta_lake", Json.obj("catalog" -> "hive_metastore")), "delta_lake", "hivedb", s"dout_$source",
      s"SELECT 1 AS s_output_source_id, s_input_id, CAST(NULL AS string) AS s_key, CAST(NULL AS timestamp) AS s_timestamp, " +
        s"CAST(NULL AS bigint) AS s_sequence, id, upper FROM $hive.hub_$source", s"DELETE FROM $table WHERE s_input_id IN (${inputs.mkString(", ")})",
      0, columns("id int", "upper string")) ++ Json.obj("input_ids" -> inputs)
    // Running twice with the delete statement for the inputs' rows must still leave exactly one
    // copy of hubRows.
    Seq.fill(2)(runOutput(parameters, 81))
    assertEquals(hubRows, rows(s"SELECT s_input_id, id, upper FROM $table"))
    assertTrue(new java.io.File(s"/tmp/sparky/lake/output/hivedb/delta/dout_$source/_delta_log").isDirectory)
    assertFalse(Main.spark.catalog.tableExists(s"${table}_temp_999999"))
  }

  @Test def postgresTableOutputCreatesTheTableAndReplacesItsInputsRows(): Unit = {
    // CASCADE drops any earlier table, so the output must create lout_pg.people itself.
    execute("DROP SCHEMA IF EXISTS lout_pg CASCADE; CREATE SCHEMA lout_pg")
    val connection = newConnection("postgres", Json.obj("host_name" -> "localhost", "port" -> 5432, "database_name" -> "sparky", "user" -> "sparky", "password" -> "sparky"))
    val parameters = tableOutput(connection, "postgres", "lout_pg", "people", s"SELECT s_input_id, id, upper FROM $hive.hub_$source",
      s"DELETE FROM lout_pg.people WHERE s_input_id IN (${inputs.mkString(", ")})", 0, columns("s_input_id integer", "id integer", "upper text")) ++
      Json.obj("input_ids" -> inputs)
    Seq.fill(2)(runOutput(parameters, 82))
    // Each row is read as its three columns joined with | and sorted to match hubRows.
    assertEquals(hubRows, query("SELECT s_input_id, id, upper FROM lout_pg.people")(rs => (1 to 3).map(i => rs.getString(i)).mkString("|")).sorted)
  }

  @Test def fileOutputWritesASingleCsvFileToS3(): Unit = {
    standin.S3Server.start()
    standin.S3Server.createBucket("legacyout")
    val processId = runOutput(Json.obj("output_type" -> "file", "connection_id" -> newConnection("s3", Json.obj("file_path" -> "s3a://legacyout/exports/"), "none"),
      "output_sub_type" -> "csv", "file_name" -> "people_<ts>", "output_id" -> 83, "input_ids" -> inputs,
      "query" -> s"SELECT id, upper FROM $hive.hub_$source WHERE s_input_id = ${inputs.head}"), 83)
    // The final path and the Total count are read back from the process row's extra_parameters and
    // record_counts JSON.
    val (path, total) = query("SELECT extra_parameters ->> 'file_path', record_counts ->> 'Total' FROM meta.process WHERE process_id = ?", processId)(
      rs => (rs.getString(1), rs.getString(2))).head
    // The <ts> placeholder becomes eight digits, an underscore and six digits, with .csv appended.
    assertTrue(path.matches("s3a://legacyout/exports/people_\\d{8}_\\d{6}\\.csv"), path)
    assertEquals("2", total)
    assertTrue(log(processId).exists(_._2 == s"File moved to $path"), log(processId).toString)
    // Values are quoted and a header is written. Sorting puts the header last, because after the
    // shared quote, 1 and 2 sort before i.
    assertEquals(Seq("\"1\",\"ADA\"", "\"2\",\"BOB\"", "\"id\",\"upper\""), rows(s"SELECT * FROM text.`$path`"))
    val work = new org.apache.hadoop.fs.Path("s3a://legacyout/exports/output/83")
    val fs = work.getFileSystem(Main.sc.hadoopConfiguration)
    // The work folder output/83 under the export path must be gone or empty.
    assertFalse(fs.exists(work) && fs.listFiles(work, true).hasNext)
  }

  @Test def eventOutputWritesTheHubToATopicAndStreamsAHiveStreamHubUntilItsStopFlag(): Unit = {
    standin.KafkaBroker.start()
    val kafka = newConnection("kafka", Json.obj("kafka_bootstrap_servers" -> "localhost:9092"))
    val (batchTopic, streamTopic) = (s"legacy_batch_${System.nanoTime}", s"legacy_stream_${System.nanoTime}")
    val event = Json.obj("output_type" -> "event", "connection_id" -> kafka, "key_schema_type" -> "string", "input_ids" -> inputs)
    val batch = runOutput(event ++ Json.obj("topic_name" -> batchTopic, "value_schema_type" -> "json",
      "query" -> s"SELECT CAST(id AS string) key, named_struct('upper', upper) value FROM $hive.hub_$source WHERE s_input_id = ${inputs.head}"), 84)
    assertEquals(Seq("""1|{"upper":"ADA"}""", """2|{"upper":"BOB"}"""), messages(batchTopic))
    assertEquals(Seq("2"), query("SELECT record_counts ->> 'Total' FROM meta.process WHERE process_id = ?", batch)(_.getString(1)))

    // a stream source's Hive hub is a Delta table, made by the output's hub check; rows put in it reach the topic
    val streamSource = hiveSource("none", "processing_type" -> "stream")
    // Raw attributes give the stream source's hub its id and name columns.
    execute("INSERT INTO meta.raw_attribute (source_id, raw_attribute_name, column_alias, data_type) VALUES (?, 'id', 'id', 'int'), (?, 'name', 'name', 'string')",
      streamSource, streamSource)
    val stream = queueOutput(event ++ Json.obj("processing_type" -> "stream", "output_id" -> 85, "topic_name" -> streamTopic, "value_schema_type" -> "json",
      "query" -> "SELECT CAST(id AS string) key, named_struct('id', id, 'name', name) value FROM output_85"), 85, streamSource)
    // Guards the insert so the two rows go into the hub only once.
    var inserted = false
    runLoop(stream)({
      // Rows go in only after the stream logs its start, so they reach the topic as new data.
      if (!inserted && log(stream).exists(_._2.startsWith("Starting stream to kafka topic"))) {
        Main.spark.sql(s"INSERT INTO $hive.hub_$streamSource VALUES (1, 'Ada', NULL, 7), (2, 'Bob', NULL, 7)")
        inserted = true
      }
      // Once both messages are on the topic, the stop flag ends the stream; the block then reports
      // whether the process has ended.
      if (messages(streamTopic).size == 2) execute("UPDATE meta.source SET stop_output_stream_flag = true WHERE source_id = ?", streamSource)
      ended(stream)
    })
    assertEquals("P", status(stream), log(stream).toString)
    assertEquals(Seq("""1|{"id":1,"name":"Ada"}""", """2|{"id":2,"name":"Bob"}"""), messages(streamTopic))
  }
}

object LegacyOutputTest {
  import LegacyTest._
  import Worker._

  /** One Hive source, refreshed from two inputs, that every output reads. */
  lazy val (source, inputs) = {
    // Lazy, so the shared source and its two refreshed inputs are built once, on first use by any
    // test.
    val sourceId = hiveSource("none")
    (sourceId, refreshed(sourceId))
  }

  /** Queues a legacy output process of the source for an output. */
  def queueOutput(parameters: JsObject, outputId: Int, sourceId: Int = source): Int = {
    // No input id is given, and the refresh type is read from the source's row.
    val processId = queueProcess("output", parameters, sourceId, refreshType = refreshType(sourceId), legacyFlag = true)
    execute("UPDATE meta.process SET output_id = ? WHERE process_id = ?", outputId, processId)
    processId
  }

  /** Runs one legacy output process to its end; fails the test unless it passed. */
  def runOutput(parameters: JsObject, outputId: Int): Int = {
    val processId = queueOutput(parameters, outputId)
    runLoop(processId)()
    assertEquals("P", status(processId), log(processId).toString)
    processId
  }
}
