package com.jalvavio.sparky

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

import java.nio.file.{Files, Paths}

class PipelineTest {
  import Worker._

  private val people = "id,name,updated,seq\n1,Ada,2024-01-02,5\n2,Bob,2024-01-03,7\n"

  private def text(content: String)(path: String): Unit = {
    Files.createDirectories(Paths.get(path).getParent)
    Files.write(Paths.get(path), content.getBytes)
  }

  private def sparkFile(format: String)(path: String): Unit =
    Main.spark.sql("SELECT 1 id, 'Ada' name UNION ALL SELECT 2, 'Bob'").write.format(format).save(path)

  /** A file source and an input whose raw file, as file ingestion leaves it, `write` makes. */
  private def fileInput(fileType: String, fileName: String, source: (String, Any)*)(write: String => Unit): (Int, Int) = {
    started // (it empties the lake folder)
    val sourceId = newSource(Seq("connection_type" -> "file", "file_type" -> fileType) ++ source: _*)
    val inputId = insert("meta.input", "source_id" -> sourceId, "status_code" -> "P", "source_file_name" -> fileName,
      "extract_datetime" -> java.sql.Timestamp.valueOf("2024-02-01 10:00:00"))
    val extension = if (Set("avro", "parquet").contains(fileType)) "" else fileName.substring(fileName.lastIndexOf('.'))
    write(s"/tmp/sparky/lake/source_$sourceId/raw/raw_input_$inputId$extension")
    (sourceId, inputId)
  }

  /** Runs one process per input, with its source's refresh type, in one loop. */
  private def runAll(operationType: String, inputs: Seq[(Int, Int)], parameters: Seq[JsObject] = Nil): Seq[Int] = {
    val processes = inputs.zipWithIndex.map { case ((s, i), n) =>
      queueProcess(operationType, parameters.lift(n).getOrElse(Json.obj()), s, i, query("SELECT refresh_type FROM meta.source WHERE source_id = ?", s)(_.getString(1)).head) }
    runLoop(processes: _*)()
    processes
  }

  /** Parsed csv inputs of new sources with the given settings. */
  private def parsed(sources: Seq[(String, Any)]*): Seq[(Int, Int)] = {
    val inputs = sources.map(s => fileInput("delimited", "people.csv", ("spark_parsing_parameters" -> Json.obj("header" -> true)) +: s: _*)(text(people)))
    runAll("parse", inputs)
    inputs
  }

  private def json(sql: String, id: Int): JsObject = query(sql, id)(rs => Json.parse(rs.getString(1)).as[JsObject]).head

  @Test def parseReadsEachFileTypeIntoOreAndAnEmptyFileEndsZ(): Unit = {
    val files = Seq(
      ("delimited", "people.csv", Json.obj("header" -> true), text("id,name\n1,Ada\n2,Bob\n") _),
      ("json", "people.json", Json.obj(), text("{\"id\":1,\"name\":\"Ada\"}\n{\"id\":2,\"name\":\"Bob\"}\n") _),
      ("xml", "people.xml", Json.obj("rowTag" -> "row"), text("<rows><row><id>1</id><name>Ada</name></row><row><id>2</id><name>Bob</name></row></rows>") _),
      ("avro", "people.avro", Json.obj(), sparkFile("avro") _),
      ("parquet", "people.parquet", Json.obj(), sparkFile("parquet") _),
      ("text", "people.txt", Json.obj(), text("1|Ada\n2|Bob\n") _)) // one `value` column, reading as the others do
    val inputs = files.map { case (fileType, fileName, options, write) => fileInput(fileType, fileName, "spark_parsing_parameters" -> options)(write) }
    // fixed width: cut by the line length when there is no terminator, the last column to the line's end
    val fixed = Seq(Json.obj("total_line_length" -> 6) -> "01Anna02Bert", Json.obj("line_terminator" -> "\n") -> "01Anna\n02Bert\n").map { case (parameters, content) =>
      fileInput("fixed_width", "people.txt", "csv_parsing_parameters" -> (parameters ++ Json.obj("schema" -> Json.arr(
        Json.obj("name" -> "id", "start" -> 1), Json.obj("name" -> "name", "start" -> 3)))))(text(content)) }
    val empty = fileInput("delimited", "empty.csv")(text(""))
    val processes = runAll("parse", inputs ++ fixed :+ empty)
    (inputs ++ fixed).zip(processes).foreach { case ((sourceId, inputId), processId) =>
      assertEquals("P", status(processId), log(processId).toString)
      assertEquals(if (fixed.contains((sourceId, inputId))) Seq(s"01|Anna|null|$inputId", s"02|Bert|null|$inputId") else Seq(s"1|Ada|null|$inputId", s"2|Bob|null|$inputId"),
        rows(s"SELECT * FROM lake.ore._$sourceId"))
    }
    assertEquals("Z", status(processes.last), log(processes.last).toString)
    assertEquals(Json.obj("Total" -> 0), json("SELECT record_counts FROM meta.process WHERE process_id = ?", processes.last))
  }

  @Test def captureDataChangesForEachRefreshTypeAndAKeySourceWithoutKeyColumnsFails(): Unit = {
    val cases = Seq(
      ("key", Seq("key_columns" -> Json.arr("id"), "range_columns" -> Json.arr("updated"), "date_format" -> "yyyy-MM-dd"),
        "s_key, s_update_timestamp, s_duplicate_rank, s_record_status_code", Seq("1|2024-01-02 00:00:00.0|1|N", "2|2024-01-03 00:00:00.0|1|N"),
        Json.obj("max_date" -> "2024-01-03 00:00:00", "min_date" -> "2024-01-02 00:00:00",
          "original_record_counts" -> Json.obj("total_record_count" -> 2, "new" -> 2, "changed" -> 0, "timestamp_updated" -> 0, "old" -> 0, "same" -> 0))),
      ("timestamp", Seq("range_columns" -> Json.arr("updated"), "date_format" -> "yyyy-MM-dd"), "s_timestamp", Seq("2024-01-02 00:00:00.0", "2024-01-03 00:00:00.0"),
        Json.obj("max_date" -> "2024-01-03 00:00:00", "min_date" -> "2024-01-02 00:00:00", "original_record_counts" -> Json.obj("total_record_count" -> 2))),
      ("sequence", Seq("range_columns" -> Json.arr("seq")), "s_sequence", Seq("5", "7"),
        Json.obj("max_sequence" -> 7, "min_sequence" -> 5, "original_record_counts" -> Json.obj("total_record_count" -> 2))),
      ("full", Seq("key_columns" -> Json.arr("id")), "s_key", Seq("1", "2"), Json.obj("original_record_counts" -> Json.obj("total_record_count" -> 2))),
      ("none", Nil, "name", Seq("Ada", "Bob"), Json.obj("original_record_counts" -> Json.obj("total_record_count" -> 2))))
    // a key source without key columns, and range columns that never parse as a timestamp or a sequence
    val failing = Seq(Seq("refresh_type" -> "key"), Seq("refresh_type" -> "timestamp", "range_columns" -> Json.arr("name")),
      Seq("refresh_type" -> "sequence", "range_columns" -> Json.arr("name")))
    val inputs = parsed(cases.map { case (refreshType, settings, _, _, _) => ("refresh_type" -> refreshType) +: settings } ++ failing: _*)
    val processes = runAll("capture_data_changes", inputs)
    cases.zip(inputs.zip(processes)).foreach { case ((_, _, columns, expectedRows, cdcStatus), ((sourceId, inputId), processId)) =>
      assertEquals("P", status(processId), log(processId).toString)
      assertEquals(expectedRows.map(_ + s"|$inputId"), rows(s"SELECT $columns, s_input_id FROM lake.mineral._$sourceId"))
      assertEquals(cdcStatus, json("SELECT cdc_status FROM meta.input WHERE input_id = ?", inputId))
    }
    processes.drop(cases.size).zip(Seq("Key column does not exist or is not defined", "null data present in the entire column",
      "null data present in the entire column")).foreach { case (processId, error) =>
      assertEquals("F", status(processId))
      assertTrue(log(processId).exists(_._2.contains(error)), log(processId).toString)
    }
  }

  @Test def enrichmentWritesAlloyWithTheWatermarkAndFailsWithoutTheWatermarkColumn(): Unit = {
    val inputs = parsed(Seq("refresh_type" -> "custom_refresh"), Seq("refresh_type" -> "none"))
    runAll("capture_data_changes", inputs)
    inputs.foreach { case (sourceId, _) =>
      insert("meta.enrichment", "source_id" -> sourceId, "attribute_name" -> "updated_at", "expression" -> "to_timestamp(updated)", "data_type" -> "timestamp") }
    val Seq(good, missing) = runAll("enrichment", inputs, Seq("updated_at", "missing").zip(inputs).map { case (watermark, (sourceId, inputId)) =>
      Json.obj("watermark_column" -> watermark,
        "query" -> s"SELECT T.*, to_timestamp(T.updated) AS UPDATED_AT FROM lake.mineral._$sourceId T WHERE T.s_input_id = $inputId") })
    val (sourceId, inputId) = inputs.head
    assertEquals("P", status(good), log(good).toString)
    assertEquals(Seq(s"1|2024-01-02 00:00:00.0|$inputId", s"2|2024-01-03 00:00:00.0|$inputId"), rows(s"SELECT id, updated_at, s_input_id FROM lake.alloy._$sourceId"))
    assertEquals(Json.obj("watermark" -> Json.obj("min_watermark" -> "2024-01-02 00:00:00", "max_watermark" -> "2024-01-03 00:00:00")),
      json("SELECT extra_parameters FROM meta.process WHERE process_id = ?", good))
    assertEquals("F", status(missing))
    assertTrue(log(missing).exists(_._2.contains("Watermark column `MISSING` does not exist")), log(missing).toString)
  }
}
