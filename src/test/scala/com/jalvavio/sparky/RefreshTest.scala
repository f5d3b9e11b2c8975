/*
 * Tests each refresh type (key, custom_refresh, full, timestamp, sequence, none) and attribute
 * recalculation on the hub table. Each test makes a source with newRefreshSource and writes each
 * input's rows straight into the mineral and alloy lake tables. It then sets the input's captured
 * count and range in meta.input, runs refresh processes one input at a time, and compares the
 * sorted hub rows with each input's effective record count. The first input must be refreshed
 * before the second, because the second refresh merges into, deletes from or replaces what the
 * first left.
 */
package com.jalvavio.sparky

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

class RefreshTest {
  import Worker._

  /**
   * These connection parameters point at the same local database whose public schema holds
   * refresh_rows.
   */
  private val postgres = Json.obj("host_name" -> "localhost", "port" -> 5432, "database_name" -> "sparky", "user" -> "sparky", "password" -> "sparky")

  /**
   * A source with raw attributes id and name and its lake tables, made by a table ingestion of a
   * PostgreSQL table as its first input; the second input is added as a later ingestion leaves it.
   */
  private def newRefreshSource(refreshType: String, values: (String, Any)*): (Int, Int, Int) = {
    // The ingested row lands only in the ore table. Every hub row the tests expect comes from what
    // lake() writes.
    execute("DROP TABLE IF EXISTS public.refresh_rows; CREATE TABLE public.refresh_rows (id int, name text); INSERT INTO public.refresh_rows VALUES (1, 'Ada')")
    // Extra source columns, such as cdc_refresh_parameters, are added after the query and the
    // refresh type.
    val sourceId = newSource(Seq("source_query" -> "SELECT id, name FROM public.refresh_rows", "refresh_type" -> refreshType) ++ values: _*)
    val first = newInput(sourceId)
    val ingestion = queueProcess("ingestion", Json.obj("connection_id" -> newConnection("postgres", postgres)), sourceId, first, refreshType, "table")
    runLoop(ingestion)()
    assertEquals("P", status(ingestion), log(ingestion).toString)
    (sourceId, first, insert("meta.input", "source_id" -> sourceId, "status_code" -> "P"))
  }

  /** Writes an input's rows into a lake table (mineral or alloy) as capture data changes and enrichment would. */
  private def lake(table: String, sourceId: Int, inputId: Int, columns: String, rows: String*): Unit =
    // Worked example: lake("alloy", 5, 7, "id, name", "1, 'Ada'", "2, 'Bob'") inserts (1, 'Ada',
    // 7), (2, 'Bob', 7) into lake.alloy._5, with s_input_id last.
    Main.spark.sql(s"INSERT INTO lake.$table._$sourceId ($columns, s_input_id) VALUES ${rows.map(r => s"($r, $inputId)").mkString(", ")}")

  /** Sets the input's CDC result as capture data changes stores it. */
  private def captured(inputId: Int, recordCount: Long, ranges: JsObject = Json.obj()): Unit =
    // Worked example: captured(7, 2) sets record_count 2 and cdc_status
    // {"original_record_counts":{"total_record_count":2}}. Range keys passed in are merged beside
    // that count.
    execute("UPDATE meta.input SET record_count = ?, cdc_status = ?::json WHERE input_id = ?",
      recordCount, (ranges ++ Json.obj("original_record_counts" -> Json.obj("total_record_count" -> recordCount))).toString, inputId)

  private def refresh(sourceId: Int, inputId: Int, refreshType: String, parameters: JsObject = Json.obj()): Int = {
    // Every refresh runs on its own loop, which ends once this one process has ended.
    val processId = queueProcess("refresh", parameters, sourceId, inputId, refreshType)
    runLoop(processId)()
    processId
  }

  /**
   * The default columns end with s_input_id, so each expected row names the input that owns it.
   */
  private def hub(sourceId: Int, columns: String = "id, name, s_input_id"): Seq[String] = rows(s"SELECT $columns FROM lake.ingot._$sourceId")

  /** Input columns read once the asynchronous updates have landed. */
  private def inputs(sourceId: Int, column: String): Seq[String] = {
    Thread.sleep(1000)
    // Coalesce turns only an SQL NULL into '-'. A JSON null stored in a json column casts to the
    // text null, as the sequence case expects.
    query(s"SELECT input_id || ':' || coalesce($column::text, '-') FROM meta.input WHERE source_id = ? ORDER BY input_id", sourceId)(_.getString(1))
  }

  @Test def keyRefreshMergesChangedAndNewKeysAndMovesUnchangedOnes(): Unit = {
    val (sourceId, first, second) = newRefreshSource("key")
    // s_duplicate_rank and s_record_status_code carry the per-row CDC result: N new, C changed and
    // U unchanged, as the second input below uses them.
    val columns = "id, name, s_key, s_update_timestamp, s_duplicate_rank, s_record_status_code"
    // The first input writes the same two keys to both the mineral and the alloy table.
    Seq("mineral", "alloy").foreach(lake(_, sourceId, first, columns,
      "1, 'Ada', '1', TIMESTAMP'2024-01-01', 1, 'N'", "2, 'Bob', '2', TIMESTAMP'2024-01-01', 1, 'N'"))
    captured(first, 2)
    val parameters = Json.obj("timestamp_rules_exist" -> false)
    assertEquals("P", status(refresh(sourceId, first, "key", parameters)))
    // the second input changes key 2, adds key 3 (twice: the second rank is a duplicate) and brings key 1 unchanged, later
    lake("mineral", sourceId, second, columns, "1, 'Ada', '1', TIMESTAMP'2024-01-02', 1, 'U'", "2, 'Bobby', '2', TIMESTAMP'2024-01-02', 1, 'C'",
      "3, 'Cy', '3', TIMESTAMP'2024-01-02', 1, 'N'", "3, 'Cyril', '3', TIMESTAMP'2024-01-02', 2, 'N'")
    // The alloy lacks key 1. Its later, unchanged row exists only in the mineral table, yet the
    // hub below holds that row, so the key refresh also reads the mineral table.
    lake("alloy", sourceId, second, columns, "2, 'Bobby', '2', TIMESTAMP'2024-01-02', 1, 'C'",
      "3, 'Cy', '3', TIMESTAMP'2024-01-02', 1, 'N'", "3, 'Cyril', '3', TIMESTAMP'2024-01-02', 2, 'N'")
    // The count 4 matches the four mineral rows of the second input.
    captured(second, 4)
    val processId = refresh(sourceId, second, "key", parameters)
    assertEquals("P", status(processId), log(processId).toString)
    // Trace: key 3's rank-2 row Cyril is dropped and Cy stays. Key 2 becomes Bobby, and key 1
    // keeps Ada but takes the newer timestamp, status U and the second input.
    assertEquals(Seq(s"1|Ada|2024-01-02 00:00:00.0|U|$second", s"2|Bobby|2024-01-02 00:00:00.0|C|$second", s"3|Cy|2024-01-02 00:00:00.0|N|$second"),
      hub(sourceId, "id, name, s_update_timestamp, s_record_status_code, s_input_id"))
    // The first input ends with 0 rows because all of its keys moved. The second owns keys 1, 2
    // and 3.
    assertEquals(Seq(s"$first:0", s"$second:3"), inputs(sourceId, "effective_record_count"))
    // the stored size is the hub's own, not its ore table's
    assertEquals(Main.spark.sql(s"DESCRIBE DETAIL lake.ingot._$sourceId").head.getAs[Long]("sizeInBytes"),
      query("SELECT hub_table_size FROM meta.source WHERE source_id = ?", sourceId)(_.getLong(1)).head)
  }

  @Test def customRefreshDeletesWhatTheDeleteQueryFindsAndAppendsTheFilteredInput(): Unit = {
    val (sourceId, first, second) = newRefreshSource("custom_refresh",
      "cdc_refresh_parameters" -> Json.obj("delete_query" -> "[This].id IN (SELECT id FROM [Input])", "append_filter" -> "[This].name <> 'skip'"))
    // A custom refresh needs only id and name in the alloy, with no key or CDC columns.
    lake("alloy", sourceId, first, "id, name", "1, 'Ada'", "2, 'Bob'")
    captured(first, 2)
    assertEquals("P", status(refresh(sourceId, first, "custom_refresh")))
    // In the second input, id 2 is already in the hub, id 3 is new, and id 4 has the name the
    // append filter rejects.
    lake("alloy", sourceId, second, "id, name", "2, 'Bobby'", "3, 'Cy'", "4, 'skip'")
    captured(second, 3)
    val processId = refresh(sourceId, second, "custom_refresh")
    assertEquals("P", status(processId), log(processId).toString)
    // Trace: the delete query removes the hub row whose id appears in the input (2 Bob). The
    // filtered append then adds 2 Bobby and 3 Cy and leaves out 4 skip. 1 Ada stays with the first
    // input.
    assertEquals(Seq(s"1|Ada|$first", s"2|Bobby|$second", s"3|Cy|$second"), hub(sourceId))
    // The first input keeps 1 row (Ada) and the second has 2.
    assertEquals(Seq(s"$first:1", s"$second:2"), inputs(sourceId, "effective_record_count"))
  }

  @Test def fullRefreshReplacesTheHubWithTheActiveInputAndRefusesDuplicatedRows(): Unit = {
    val (sourceId, first, second) = newRefreshSource("full")
    lake("alloy", sourceId, first, "id, name, s_key", "1, 'Ada', '1'", "2, 'Bob', '2'")
    captured(first, 2)
    assertEquals("P", status(refresh(sourceId, first, "full")))
    lake("alloy", sourceId, second, "id, name, s_key", "2, 'Bobby', '2'", "3, 'Cy', '3'")
    captured(second, 2)
    val processId = refresh(sourceId, second, "full")
    assertEquals("P", status(processId), log(processId).toString)
    // The whole hub is replaced: 1 Ada is gone even though the second input has no id 1.
    assertEquals(Seq(s"2|Bobby|$second", s"3|Cy|$second"), hub(sourceId))
    assertEquals(Seq(s"$first:0", s"$second:2"), inputs(sourceId, "effective_record_count"))

    // an enrichment that duplicated the third input's rows
    val third = insert("meta.input", "source_id" -> sourceId, "status_code" -> "P")
    // Two identical rows for id 4 are written, while the captured count below is 1.
    lake("alloy", sourceId, third, "id, name, s_key", "4, 'Dan', '4'", "4, 'Dan', '4'")
    captured(third, 1)
    val failed = refresh(sourceId, third, "full")
    assertEquals("F", status(failed))
    assertTrue(log(failed).exists(_._2.contains("Data duplication detected")), log(failed).toString)
    // The failed full refresh leaves the hub exactly as the second input left it.
    assertEquals(Seq(s"2|Bobby|$second", s"3|Cy|$second"), hub(sourceId))
  }

  @Test def timestampSequenceAndNoneRefreshesKeepEachInputsEffectiveRange(): Unit = {
    // the second input's range lies inside the first's: the first keeps what is before and after it
    val (timestampSource, first, second) = newRefreshSource("timestamp")
    // These three rows fall on three different days, and the first input's range below spans all
    // of them.
    lake("alloy", timestampSource, first, "id, name, s_timestamp",
      "1, 'Ada', TIMESTAMP'2024-01-01'", "2, 'Bob', TIMESTAMP'2024-01-05'", "3, 'Cy', TIMESTAMP'2024-01-10'")
    captured(first, 3, Json.obj("min_date" -> "2024-01-01 00:00:00", "max_date" -> "2024-01-10 00:00:00"))
    assertEquals("P", status(refresh(timestampSource, first, "timestamp")))
    // Bobby shares Bob's timestamp, and Dan's lies inside the second range.
    lake("alloy", timestampSource, second, "id, name, s_timestamp", "2, 'Bobby', TIMESTAMP'2024-01-05'", "4, 'Dan', TIMESTAMP'2024-01-06'")
    captured(second, 2, Json.obj("min_date" -> "2024-01-05 00:00:00", "max_date" -> "2024-01-06 00:00:00"))
    val timestampProcess = refresh(timestampSource, second, "timestamp")
    assertEquals("P", status(timestampProcess), log(timestampProcess).toString)
    // Trace: Bob lies inside the second range and is replaced by Bobby. Ada and Cy lie outside it
    // and stay with the first input, and Dan is added.
    assertEquals(Seq(s"1|Ada|$first", s"2|Bobby|$second", s"3|Cy|$first", s"4|Dan|$second"), hub(timestampSource))
    // Each input ends with 2 rows: Ada and Cy, then Bobby and Dan.
    assertEquals(Seq(s"$first:2", s"$second:2"), inputs(timestampSource, "effective_record_count"))

    // the second input's range covers the first's: nothing of the first is left
    val (sequenceSource, one, two) = newRefreshSource("sequence")
    lake("alloy", sequenceSource, one, "id, name, s_sequence", "1, 'Ada', 1", "2, 'Bob', 3")
    captured(one, 2, Json.obj("min_sequence" -> 1, "max_sequence" -> 3))
    assertEquals("P", status(refresh(sequenceSource, one, "sequence")))
    lake("alloy", sequenceSource, two, "id, name, s_sequence", "2, 'Bobby', 2", "3, 'Cy', 4")
    // The range 1 to 4 is taken from cdc_status, not from the rows, whose smallest sequence is 2.
    // It still covers the first input's 1 to 3.
    captured(two, 2, Json.obj("min_sequence" -> 1, "max_sequence" -> 4))
    val sequenceProcess = refresh(sequenceSource, two, "sequence")
    assertEquals("P", status(sequenceProcess), log(sequenceProcess).toString)
    assertEquals(Seq(s"2|Bobby|$two", s"3|Cy|$two"), hub(sequenceSource))
    // The first input's effective range is JSON null. The second input's is one span from 1 to 4.
    assertEquals(Seq(s"$one:null", s"""$two:[{"start":1,"end":4}]"""), inputs(sequenceSource, "effective_range"))
    assertEquals(Seq(s"$one:0", s"$two:2"), inputs(sequenceSource, "effective_record_count"))

    // with no ranges every input adds its rows
    val (noneSource, a, b) = newRefreshSource("none")
    lake("alloy", noneSource, a, "id, name", "1, 'Ada'")
    captured(a, 1)
    assertEquals("P", status(refresh(noneSource, a, "none")))
    // The second input repeats 1 Ada.
    lake("alloy", noneSource, b, "id, name", "1, 'Ada'", "2, 'Bob'")
    captured(b, 2)
    assertEquals("P", status(refresh(noneSource, b, "none")))
    // Both copies of 1 Ada stay, one for each input, because no range or key removes either.
    assertEquals(Seq(s"1|Ada|$a", s"1|Ada|$b", s"2|Bob|$b"), hub(noneSource))
  }

  @Test def recalculationRewritesTheHubFromTheQueryOnlyWhenAskedAndNeverChangesItsRowCount(): Unit = {
    val (sourceId, first, _) = newRefreshSource("none")
    // The hub rows are written directly, so both belong to the first input and the hub starts with
    // two rows.
    Main.spark.sql(s"INSERT INTO lake.ingot._$sourceId (id, name, s_input_id) VALUES (1, 'Ada', $first), (2, 'Bob', $first)")
    // The query returns the hub's own rows with the name in upper case. It keeps s_row_id and
    // s_input_id, so the row count stays the same.
    val recalcQuery = s"SELECT id, upper(name) name, s_row_id, s_input_id FROM lake.ingot._$sourceId"

    // With reset_all_flag false this process leaves the hub as it is and only logs.
    val skipped = queueProcess("attribute_recalculation", Json.obj("reset_all_flag" -> false, "query" -> recalcQuery), sourceId, first, "none")
    runLoop(skipped)()
    assertEquals("P", status(skipped))
    assertTrue(log(skipped).exists(_._2 == "No recalculation needed."), log(skipped).toString)
    assertEquals(Seq(s"1|Ada|$first", s"2|Bob|$first"), hub(sourceId))

    // The manual type with reset_all_flag true rewrites the hub from the query.
    val recalc = queueProcess("manual_attribute_recalculation", Json.obj("reset_all_flag" -> true, "query" -> recalcQuery), sourceId, first, "none")
    runLoop(recalc)()
    assertEquals("P", status(recalc), log(recalc).toString)
    assertEquals(Seq(s"1|ADA|$first", s"2|BOB|$first"), hub(sourceId))
    // The record counts are stored as exactly this JSON text: 2 hub rows and a total of 2.
    assertEquals(Seq("""{"hub_rows":2,"Total":2}"""), query("SELECT record_counts::text FROM meta.process WHERE process_id = ?", recalc)(_.getString(1)))

    // UNION ALL doubles the rows, giving 4 against the hub's 2, so the process ends F.
    val duplicating = queueProcess("attribute_recalculation", Json.obj("reset_all_flag" -> true, "query" -> s"$recalcQuery UNION ALL $recalcQuery"), sourceId, first, "none")
    runLoop(duplicating)()
    assertEquals("F", status(duplicating))
    assertTrue(log(duplicating).exists(_._2.contains("Data duplication detected")), log(duplicating).toString)
    // The failed run leaves the upper-case rows of the previous recalculation.
    assertEquals(Seq(s"1|ADA|$first", s"2|BOB|$first"), hub(sourceId))
  }
}
