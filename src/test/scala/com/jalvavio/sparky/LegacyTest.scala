/*
 * Builds Hive sources, walks their inputs through the legacy jobs and tests those jobs one at a
 * time. The object's helpers build on each other. ingested makes two inputs from the source's
 * two-row query, enriched adds capture_data_changes and an enrichment that adds upper, and
 * refreshed refreshes both into the Hive hub. runEach runs one process per input in turn and
 * requires a pass, while runOne runs one process and leaves the status check to its caller. The
 * class checks parsing, the refresh types, recalculation, input delete, outputs, profiling and
 * conversion to the lake tables.
 */
package com.jalvavio.sparky

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

/** Sources and inputs brought through the legacy jobs, for the legacy tests. */
object LegacyTest {
  import Worker._

  val hive = "hive_metastore.hivedb"

  /**
   * Lazy, so one Hive connection row is created and shared by every caller.
   */
  lazy val hiveConnection = newConnection("hive", Json.obj())

  /** A Hive source whose table ingestion reads two rows. */
  def hiveSource(refreshType: String, values: (String, Any)*): Int =
    // Defaults whose key the caller also passes are dropped, and the caller's pairs are appended.
    // For example, hiveSource("none", "connection_type" -> "file") keeps the default query, but
    // connection_type becomes file.
    newSource(Seq("hive_catalog_flag" -> true, "refresh_type" -> refreshType, "connection_type" -> "table",
      "source_query" -> "SELECT 1 id, 'Ada' name UNION ALL SELECT 2, 'Bob'").filterNot(d => values.exists(_._1 == d._1)) ++ values: _*)

  def refreshType(sourceId: Int) = query("SELECT refresh_type FROM meta.source WHERE source_id = ?", sourceId)(_.getString(1)).head

  /** Runs one legacy process per input, one after the other (they share the source's tables), and checks that each passed. */
  def runEach(operationType: String, sourceId: Int, inputIds: Seq[Int], parameters: JsObject = Json.obj(), connectionType: String = null): Seq[Int] =
    // Each process is run to its end before the next is queued, so the inputs never overlap. A
    // failure stops the test, with the process log in the message.
    inputIds.map { i =>
      val processId = queueProcess(operationType, parameters, sourceId, i, refreshType(sourceId), connectionType, legacyFlag = true)
      runLoop(processId)()
      assertEquals("P", status(processId), s"$operationType: ${log(processId)}")
      processId
    }

  /**
   * inputId defaults to 0; the status is not asserted here, so callers check it.
   */
  def runOne(operationType: String, sourceId: Int, parameters: JsObject = Json.obj(), inputId: Int = 0): Int = {
    val processId = queueProcess(operationType, parameters, sourceId, inputId, refreshType(sourceId), legacyFlag = true)
    runLoop(processId)()
    processId
  }

  /** Two inputs of the source, ingested by the legacy table ingestion. */
  def ingested(sourceId: Int): Seq[Int] = {
    // `started` is forced before any input is made.
    started
    val inputs = Seq(newInput(sourceId), newInput(sourceId))
    runEach("ingestion", sourceId, inputs, Json.obj("connection_id" -> hiveConnection), "table")
    inputs
  }

  /** Two inputs ingested, captured and enriched (an enrichment adding `upper`). */
  def enriched(sourceId: Int): Seq[Int] = {
    val inputs = ingested(sourceId)
    runEach("capture_data_changes", sourceId, inputs)
    // The enrichment rule is inserted after capture and before the enrichment processes run.
    insert("meta.enrichment", "source_id" -> sourceId, "attribute_name" -> "upper", "expression" -> "upper(name)", "data_type" -> "string")
    runEach("enrichment", sourceId, inputs, Json.obj("query" -> "SELECT T.*, upper(T.name) upper FROM input T"))
    inputs
  }

  /** Two inputs enriched and refreshed into the Hive hub. */
  def refreshed(sourceId: Int): Seq[Int] = {
    val inputs = enriched(sourceId)
    // A single refresh covers both inputs and is queued under the last one.
    val processId = runOne("refresh", sourceId, Json.obj("input_ids" -> inputs, "timestamp_rules_exist" -> false), inputs.last)
    assertEquals("P", status(processId), log(processId).toString)
    inputs
  }

  /**
   * Rows are joined with | and sorted, so comparisons ignore the order of the files.
   */
  def parquet(path: String): Seq[String] = Main.spark.read.parquet(path).collect().map(_.mkString("|")).toSeq.sorted
}

/** The legacy (Hive) jobs: processes with legacy_flag on sources whose hive_catalog_flag is set. */
class LegacyTest {
  import Worker._
  import LegacyTest._

  @Test def anUnknownHiveProcessTypeEndsF(): Unit = {
    // Only the operation type and the legacy flag are given; relation_profile has no Hive handler,
    // so the process ends F.
    val processId = queueProcess("relation_profile", legacyFlag = true)
    runLoop(processId)()
    assertEquals("F", status(processId))
    assertTrue(log(processId).exists(_._2.contains("Unknown hive process type relation_profile")), log(processId).toString)
  }

  @Test def tableIngestionWritesParquetInputsAndCreatesTheHiveHub(): Unit = {
    // hub_view_name also makes the hub readable as hivedb.people.
    val sourceId = hiveSource("none", "hub_view_name" -> "people")
    val inputs = ingested(sourceId)
    inputs.foreach(i => assertEquals(Seq("1|Ada|null", "2|Bob|null"), parquet(s"/tmp/sparky/lake/source_$sourceId/parsed/parsed_input_$i")))
    // The hub's columns are the query's columns followed by s_row_id and s_input_id.
    assertEquals(Seq("id", "name", "s_row_id", "s_input_id"), Main.spark.table(s"$hive.hub_$sourceId").columns.toSeq)
    assertTrue(Main.spark.catalog.tableExists(s"$hive.people"))
  }

  @Test def parseReadsTheRawFileIntoAParquetInput(): Unit = {
    started
    // a csv file, and a fixed-width file without line terminator, cut by its line length
    val files = Seq(("delimited", "people.csv", Json.obj(), "id,name\n1,Ada\n2,Bob\n", Seq("1|Ada|null", "2|Bob|null")),
      ("fixed_width", "people.txt", Json.obj("total_line_length" -> 6, "schema" -> Json.arr(Json.obj("name" -> "id", "start" -> 1), Json.obj("name" -> "name", "start" -> 3))),
        "01Anna02Bert", Seq("01|Anna|null", "02|Bert|null")))
    for ((fileType, fileName, parameters, content, expected) <- files) {
      val sourceId = hiveSource("none", "connection_type" -> "file", "file_type" -> fileType,
        "csv_parsing_parameters" -> (Json.obj("force_case_insensitive" -> false) ++ parameters), "spark_parsing_parameters" -> Json.obj("header" -> true))
      // The input is inserted as already passed, with a file name whose extension is reused for
      // the raw file.
      val inputId = insert("meta.input", "source_id" -> sourceId, "status_code" -> "P", "source_file_name" -> fileName)
      // For people.csv the suffix is .csv, so the file is raw_input_<id>.csv under the source's
      // raw folder.
      val raw = java.nio.file.Paths.get(s"/tmp/sparky/lake/source_$sourceId/raw/raw_input_$inputId${fileName.substring(fileName.lastIndexOf('.'))}")
      java.nio.file.Files.createDirectories(raw.getParent)
      java.nio.file.Files.write(raw, content.getBytes)
      runEach("parse", sourceId, Seq(inputId))
      assertEquals(expected, parquet(s"/tmp/sparky/lake/source_$sourceId/parsed/parsed_input_$inputId"))
    }
  }

  @Test def captureEnrichAndRefreshWriteEachInputIntoItsHivePartition(): Unit = {
    val sourceId = hiveSource("none")
    val inputs = refreshed(sourceId)
    val lake = s"/tmp/sparky/lake/source_$sourceId"
    inputs.foreach { i =>
      assertEquals(Seq("1|Ada|null", "2|Bob|null"), parquet(s"$lake/cdc/cdc_input_$i"))
      assertEquals(Seq("1|Ada|null|ADA", "2|Bob|null|BOB"), parquet(s"$lake/enr/enr_input_$i"))
    }
    // The hub holds every input's rows, each tagged with its input id.
    assertEquals(inputs.flatMap(i => Seq(s"1|Ada|null|$i|ADA", s"2|Bob|null|$i|BOB")).sorted,
      rows(s"SELECT id, name, s_row_id, s_input_id, upper FROM $hive.hub_$sourceId"))
  }

  /** A full-refresh source with two inputs, each refreshed by its own process (its range columns unused). */
  private def fullRefreshed(): (Int, Seq[Int]) = {
    // Each input is refreshed by its own process, so under full refresh the hub ends up showing
    // only the last input.
    val sourceId = hiveSource("full", "key_columns" -> Json.arr("id"), "range_columns" -> Json.arr("id"))
    val inputs = enriched(sourceId)
    inputs.foreach { i =>
      val processId = runOne("refresh", sourceId, Json.obj("input_ids" -> Seq(i)), i)
      assertEquals("P", status(processId), log(processId).toString)
    }
    (sourceId, inputs)
  }

  @Test def fullRefreshRecalculationRewritesTheLatestInputAndDeletingItRepointsTheHubView(): Unit = {
    val (sourceId, inputs) = fullRefreshed()
    assertEquals(Seq(s"1|ADA|${inputs.last}", s"2|BOB|${inputs.last}"), rows(s"SELECT id, upper, s_input_id FROM $hive.hub_$sourceId"))
    // reset_all_flag recomputes upper with lower(name), so the hub shows ada and bob.
    val recalc = runOne("attribute_recalculation", sourceId, Json.obj("reset_all_flag" -> true,
      "query" -> "SELECT id, name, s_row_id, s_key, s_input_id, lower(name) upper FROM input T"))
    assertEquals("P", status(recalc), log(recalc).toString)
    assertEquals(Seq(s"1|ada|${inputs.last}", s"2|bob|${inputs.last}"), rows(s"SELECT id, upper, s_input_id FROM $hive.hub_$sourceId"))
    // Deleting the last input points the hub back at the first input, whose enriched upper is
    // still ADA and BOB, and removes the last input's meta.input row.
    val delete = runOne("input_delete", sourceId, Json.obj("input_ids" -> Seq(inputs.last)))
    assertEquals("P", status(delete), log(delete).toString)
    assertEquals(Seq(s"1|ADA|${inputs.head}", s"2|BOB|${inputs.head}"), rows(s"SELECT id, upper, s_input_id FROM $hive.hub_$sourceId"))
    assertEquals(Seq(inputs.head), query("SELECT input_id FROM meta.input WHERE source_id = ?", sourceId)(_.getInt(1)))
  }

  @Test def timestampRefreshEmptiesTheInputWhoseRangeALaterInputCovers(): Unit = {
    // Both inputs read the same single row with the same ts, so the later input's range covers the
    // earlier one and the hub keeps only the last input's row.
    val sourceId = hiveSource("timestamp", "range_columns" -> Json.arr("ts"), "source_query" -> "SELECT 1 id, 'Ada' name, timestamp'2024-01-01 10:00:00' ts")
    val Seq(_, last) = refreshed(sourceId)
    assertEquals(Seq(s"1|$last"), rows(s"SELECT id, s_input_id FROM $hive.hub_$sourceId"))
  }

  @Test def customRefreshReplacesEachPartitionItUpdatesAlsoOneLeftEmpty(): Unit = {
    val sourceId = hiveSource("custom_refresh", "cdc_refresh_parameters" -> Json.obj("partition_columns" -> Json.arr("id")))
    val Seq(a, b) = enriched(sourceId)
    def refresh(inputId: Int): Unit = {
      val processId = runOne("refresh", sourceId, Json.obj("input_ids" -> Seq(inputId)), inputId)
      assertEquals("P", status(processId), log(processId).toString)
    }
    // After a, partition id=1 holds a's Ada row and partition id=2 holds a's Bob row.
    refresh(a)
    // the second input deletes Bob, the only row of partition id=2, and appends to partition id=1 only
    execute("UPDATE meta.source SET cdc_refresh_parameters = ?::json WHERE source_id = ?",
      Json.obj("partition_columns" -> Json.arr("id"), "delete_query" -> "[This].name = 'Bob'", "append_filter" -> "[This].id = 1").toString, sourceId)
    refresh(b)
    // Partition id=2 ends empty instead of keeping a's Bob, while id=1 holds Ada from both inputs.
    assertEquals(Seq(s"1|Ada|$a", s"1|Ada|$b"), rows(s"SELECT id, name, s_input_id FROM $hive.hub_$sourceId"))
  }

  @Test def virtualOutputCreatesAHiveView(): Unit = {
    val sourceId = hiveSource("none")
    val inputs = refreshed(sourceId)
    val processId = runOne("output", sourceId, Json.obj("output_type" -> "virtual", "input_ids" -> inputs,
      "query" -> s"SELECT id, upper FROM $hive.hub_$sourceId", "view_database" -> "hivedb", "view_name" -> s"out_$sourceId", "schema" -> Json.arr()))
    assertEquals("P", status(processId), log(processId).toString)
    // Each input contributes 1|ADA and 2|BOB, four rows in all.
    assertEquals((inputs.map(_ => "1|ADA") ++ inputs.map(_ => "2|BOB")).sorted, rows(s"SELECT * FROM $hive.out_$sourceId"))
  }

  @Test def dataProfileProfilesTheHiveHub(): Unit = {
    val sourceId = hiveSource("none")
    refreshed(sourceId)
    val processId = runOne("data_profile", sourceId)
    assertEquals("P", status(processId), log(processId).toString)
    // Two rows from each of two inputs give a total of 4.
    assertEquals(Json.obj("total" -> 4, "inputs" -> 2), query("SELECT record_counts FROM meta.process WHERE process_id = ?", processId)(rs => Json.parse(rs.getString(1))).head)
  }

  @Test def keyRefreshKeepsTheLatestRowOfEachKeyAndItsHistory(): Unit = {
    val sourceId = hiveSource("key", "key_columns" -> Json.arr("id"))
    // Here the enrichment rule exists before ingestion, unlike in enriched.
    insert("meta.enrichment", "source_id" -> sourceId, "attribute_name" -> "upper", "expression" -> "upper(name)", "data_type" -> "string")
    val inputs = ingested(sourceId)
    inputs.foreach { i =>
      runEach("capture_data_changes", sourceId, Seq(i))
      runEach("enrichment", sourceId, Seq(i), Json.obj("query" -> "SELECT T.*, upper(T.name) upper FROM input T", "timestamp_rules_exist" -> false))
      runEach("refresh", sourceId, Seq(i), Json.obj("input_ids" -> Seq(i), "timestamp_rules_exist" -> false))
    }
    // The hub keeps each key's latest row, marked U, from the last input; the history keeps the
    // first input's N rows.
    assertEquals(Seq(s"1|ADA|U|${inputs.last}", s"2|BOB|U|${inputs.last}"), rows(s"SELECT s_key, upper, s_record_status_code, s_input_id FROM $hive.hub_$sourceId"))
    assertEquals(Seq(s"1|N|${inputs.head}", s"2|N|${inputs.head}"), rows(s"SELECT s_key, s_record_status_code, s_input_id FROM $hive.hub_history_$sourceId"))
  }

  @Test def convertToUnityMovesTheHiveDataIntoTheUnityLakeTables(): Unit = {
    val sourceId = hiveSource("none")
    val inputs = refreshed(sourceId)
    val processId = runOne("convert_to_unity", sourceId, Json.obj("input_ids" -> inputs))
    assertEquals("P", status(processId), log(processId).toString)
    val expected = inputs.flatMap(i => Seq(s"1|Ada|$i", s"2|Bob|$i")).sorted
    // Each of the four lake schemas must get both inputs' rows in the source's table.
    Seq("ore", "mineral", "alloy", "ingot").foreach(t => assertEquals(expected, rows(s"SELECT id, name, s_input_id FROM lake.$t._$sourceId"), t))
  }
}
