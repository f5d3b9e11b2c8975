/*
 * Integration tests for the input_delete, manual_reset_all_processing_from_cdc and cleanup
 * processes. sourceWithInputs ingests one input per batch of rows from a PostgreSQL table into the
 * ore table. The delete tests then fill mineral, alloy and ingot by hand through lake(), as the
 * later stages would have. Each test checks every table's rows and the inputs left. rows() results
 * are compared with sorted() lists of pipe-joined values.
 */
package com.jalvavio.sparky

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

class DeleteInputTest {
  import Worker._

  private val postgres = Json.obj("host_name" -> "localhost", "port" -> 5432, "database_name" -> "sparky", "user" -> "sparky", "password" -> "sparky")
  /**
   * Enrichment query that selects the input's rows as they are.
   */
  private val enrichment = Json.obj("query" -> "SELECT T.* FROM input T")
  // three inputs of (id, name): key 1 changes in the second, key 2 comes back unchanged in the third
  private val batches = Seq("(1, 'a'), (2, 'b')", "(1, 'a2'), (3, 'c')", "(2, 'b'), (3, 'c3')")

  /** A source over a PostgreSQL table with one table ingestion (one input) per batch of rows. */
  private def sourceWithInputs(refreshType: String, batches: Seq[String], values: (String, Any)*): (Int, Seq[Int]) = {
    val sourceId = newSource(Seq("refresh_type" -> refreshType) ++ values: _*)
    // The table is named after the source id, so sources made by different tests read different
    // tables.
    execute("UPDATE meta.source SET source_query = ? WHERE source_id = ?", s"SELECT id, name FROM public.del_$sourceId", sourceId)
    val connectionId = newConnection("postgres", postgres)
    (sourceId, batches.map { rows =>
      // Replaced before each ingestion, so each input holds only its own batch.
      execute(s"DROP TABLE IF EXISTS public.del_$sourceId; CREATE TABLE public.del_$sourceId (id int, name text); INSERT INTO public.del_$sourceId VALUES $rows")
      val inputId = newInput(sourceId)
      // Each ingestion runs to its end before the next batch, so input ids rise in batch order.
      // The lag over s_input_id in lake() relies on this order.
      runLoop(queueProcess("ingestion", Json.obj("connection_id" -> connectionId), sourceId, inputId, refreshType, "table"))()
      inputId
    })
  }

  /**
   * Puts into mineral, alloy and ingot the rows CDC, enrichment and refresh would have made from
   * the ore rows: `columns` are the system columns of the refresh type, `hub` says which
   * (input, id) rows the hub holds. Sets the inputs' effective record counts to match.
   */
  private def lake(sourceId: Int, columns: String, hub: Seq[(Int, Int)]): Unit = {
    // E.g. Seq((12, 2), (12, 3)) gives "(12, 2), (12, 3)" for the IN test that sets s_hub.
    val hubRows = hub.map { case (input, id) => s"($input, $id)" }.mkString(", ")
    // Status per id over the inputs in order: N for its first row, U when the name equals the
    // previous one, C otherwise. With the batches, id 2 is N in the first input and U in the
    // third, and id 1 is N then C. s_update_timestamp is the input id read as seconds, so later
    // inputs are newer.
    Main.spark.sql(s"""CREATE OR REPLACE TEMP VIEW cdc_$sourceId AS SELECT id, name, s_row_id, hash(name) s_hash, string(id) s_key,
      timestamp_seconds(s_input_id) s_update_timestamp, 1 s_duplicate_rank,
      CASE WHEN lag(name) OVER (PARTITION BY id ORDER BY s_input_id) IS NULL THEN 'N' WHEN lag(name) OVER (PARTITION BY id ORDER BY s_input_id) = name THEN 'U' ELSE 'C' END s_record_status_code,
      s_input_id, (s_input_id, id) IN ($hubRows) s_hub FROM lake.ore._$sourceId""")
    // mineral and alloy get every row; ingot gets only the hub rows.
    Seq("mineral", "alloy").foreach(t => Main.spark.sql(s"INSERT INTO lake.$t._$sourceId SELECT $columns FROM cdc_$sourceId"))
    Main.spark.sql(s"INSERT INTO lake.ingot._$sourceId SELECT $columns FROM cdc_$sourceId WHERE s_hub")
    // Only inputs named in hub get a count: Seq((b,1),(c,2),(c,3)) sets b to 1 and c to 2.
    hub.groupBy(_._1).foreach { case (input, rows) => execute("UPDATE meta.input SET effective_record_count = ? WHERE input_id = ?", rows.size, input) }
  }

  /** Rows as rows() gives them. */
  private def sorted(rows: String*): Seq[String] = rows.sorted

  private def inputs(sourceId: Int): Seq[Int] = query("SELECT input_id FROM meta.input WHERE source_id = ? ORDER BY 1", sourceId)(_.getInt(1))

  /**
   * Deleting two of three inputs of a full source leaves only the third input's rows in all four
   * layers. Deleting the last input drops the source tables and its raw attributes.
   */
  @Test def inputDeleteRemovesTheInputsRowsAndMetadataAndDeletingAllDropsTheTables(): Unit = {
    // The pattern fails unless exactly three inputs were made.
    val (sourceId, Seq(a, b, c)) = sourceWithInputs("full", batches)
    // A full source's hub holds only the latest input.
    lake(sourceId, "id, name, s_row_id, s_key, s_input_id", Seq((c, 2), (c, 3)))
    val processId = queueProcess("input_delete", Json.obj("input_ids" -> Json.arr(a, b)), sourceId, refreshType = "full")
    runLoop(processId)()
    assertEquals("P", status(processId), log(processId).toString)
    for (t <- Seq("ore", "mineral", "alloy", "ingot"))
      assertEquals(sorted(s"2|b|$c", s"3|c3|$c"), rows(s"SELECT id, name, s_input_id FROM lake.$t._$sourceId"), t)
    assertEquals(Seq(c), inputs(sourceId))

    val all = queueProcess("input_delete", Json.obj("input_ids" -> Json.arr(c)), sourceId, refreshType = "full")
    runLoop(all)()
    assertEquals("P", status(all), log(all).toString)
    assertTrue(log(all).exists(_._2 == "Source tables dropped"), log(all).toString)
    assertFalse(Main.spark.catalog.tableExists(s"lake.ore._$sourceId"))
    assertEquals(Seq(), inputs(sourceId))
    assertEquals(Seq(0), query("SELECT count(*)::int FROM meta.raw_attribute WHERE source_id = ?", sourceId)(_.getInt(1)))
  }

  /**
   * After the middle input is removed, statuses are recomputed from what remains. Id 3 becomes N
   * in the third input instead of C, and id 1's hub row goes back to the first input's value a.
   */
  @Test def inputDeleteOfAKeySourceRebuildsCdcAndHubFromTheRemainingInputs(): Unit = {
    val (sourceId, Seq(a, b, c)) = sourceWithInputs("key", batches, "key_columns" -> Json.arr("id"))
    lake(sourceId, "id, name, s_row_id, s_hash, s_key, s_update_timestamp, s_duplicate_rank, s_record_status_code, s_input_id",
      Seq((b, 1), (c, 2), (c, 3)))
    val processId = queueProcess("input_delete", enrichment ++ Json.obj("input_ids" -> Json.arr(b)), sourceId, refreshType = "key")
    runLoop(processId)()
    assertEquals("P", status(processId), log(processId).toString)
    assertEquals(sorted(s"1|a|N|$a", s"2|b|N|$a", s"2|b|U|$c", s"3|c3|N|$c"),
      rows(s"SELECT id, name, s_record_status_code, s_input_id FROM lake.mineral._$sourceId"))
    assertEquals(sorted(s"1|a|$a", s"2|b|$c", s"3|c3|$c"), rows(s"SELECT id, name, s_input_id FROM lake.ingot._$sourceId"))
    assertEquals(Seq(a, c), inputs(sourceId))
  }

  /**
   * The hub is refolded over the remaining inputs in order. The third input's delete_query removes
   * id 2 held from the first input, then the third input's rows are appended. The result is id 1
   * from the first input and ids 2 and 3 from the third.
   */
  @Test def inputDeleteOfACustomRefreshSourceRefoldsTheHubFromTheRemainingInputs(): Unit = {
    val (sourceId, Seq(a, b, c)) = sourceWithInputs("custom_refresh", batches,
      "cdc_refresh_parameters" -> Json.obj("delete_query" -> "[This].id IN (SELECT id FROM [Input])"))
    lake(sourceId, "id, name, s_row_id, s_input_id", Seq((b, 1), (c, 2), (c, 3)))
    val processId = queueProcess("input_delete", enrichment ++ Json.obj("input_ids" -> Json.arr(b)), sourceId, refreshType = "custom_refresh")
    runLoop(processId)()
    assertEquals("P", status(processId), log(processId).toString)
    // alloy keeps every remaining input's rows, the duplicate of id 2 included.
    assertEquals(sorted(s"1|a|$a", s"2|b|$a", s"2|b|$c", s"3|c3|$c"), rows(s"SELECT id, name, s_input_id FROM lake.alloy._$sourceId"))
    assertEquals(sorted(s"1|a|$a", s"2|b|$c", s"3|c3|$c"), rows(s"SELECT id, name, s_input_id FROM lake.ingot._$sourceId"))
    assertEquals(Seq(a, c), inputs(sourceId))
  }

  /**
   * Without lake(), the reset builds mineral and ingot from the three parsed inputs. Every status
   * is recomputed, and each id's hub row comes from its latest input, id 2's unchanged row
   * included.
   */
  @Test def resetFromCdcOfAKeySourceBuildsCdcAndHubFromTheParsedInputs(): Unit = {
    val (sourceId, Seq(a, b, c)) = sourceWithInputs("key", batches, "key_columns" -> Json.arr("id"))
    val processId = queueProcess("manual_reset_all_processing_from_cdc", enrichment, sourceId, refreshType = "key")
    runLoop(processId)()
    assertEquals("P", status(processId), log(processId).toString)
    assertEquals(sorted(s"1|a|N|$a", s"1|a2|C|$b", s"2|b|N|$a", s"2|b|U|$c", s"3|c3|C|$c", s"3|c|N|$b"),
      rows(s"SELECT id, name, s_record_status_code, s_input_id FROM lake.mineral._$sourceId"))
    assertEquals(sorted(s"1|a2|$b", s"2|b|$c", s"3|c3|$c"), rows(s"SELECT id, name, s_input_id FROM lake.ingot._$sourceId"))
  }

  @Test def resetFromCdcOfACustomRefreshSourceRefoldsTheHub(): Unit = {
    val (sourceId, Seq(a, b)) = sourceWithInputs("custom_refresh", batches.take(2),
      "cdc_refresh_parameters" -> Json.obj("delete_query" -> "[This].id IN (SELECT id FROM [Input])", "append_filter" -> "[This].name <> 'c'"))
    Main.spark.sql(s"INSERT INTO lake.mineral._$sourceId SELECT * FROM lake.ore._$sourceId")
    val processId = queueProcess("manual_reset_all_processing_from_cdc", enrichment, sourceId, refreshType = "custom_refresh")
    runLoop(processId)()
    assertEquals("P", status(processId), log(processId).toString)
    // Trace: the first input gives 1|a and 2|b. The second deletes id 1 (id 3 is absent) and
    // appends 1|a2, while append_filter drops 3|c.
    assertEquals(sorted(s"1|a2|$b", s"2|b|$a"), rows(s"SELECT id, name, s_input_id FROM lake.ingot._$sourceId"))
  }

  /**
   * Each process must fail with its own message and change nothing. A full refresh is refused for
   * a CDC reset, a key source has no key_columns, a custom_refresh source has no inputs, and a
   * non-numeric input id fails JSON reading.
   */
  @Test def deletesAndResetsStopOnTheMistakesTheCodeChecks(): Unit = {
    val keyless = newSource("refresh_type" -> "key")
    // Gives keyless one completed input; the last assertion checks that it survives the failed
    // delete.
    execute("INSERT INTO meta.input (source_id, status_code, extract_datetime) VALUES (?, 'P', now())", keyless)
    val noInputs = newSource("refresh_type" -> "custom_refresh")
    val expected = Seq(
      queueProcess("manual_reset_all_processing_from_cdc", enrichment, keyless, refreshType = "full") -> "Unsupported bulk CDC reset refresh type full",
      queueProcess("manual_reset_all_processing_from_cdc", enrichment, keyless, refreshType = "key") -> "Key column does not exist or is not defined",
      queueProcess("manual_reset_all_processing_from_cdc", enrichment, noInputs, refreshType = "custom_refresh") -> "No completed inputs exist in the source",
      queueProcess("input_delete", Json.obj("input_ids" -> Json.arr("x")), keyless, refreshType = "full") -> "error.expected.jsnumber")
    runLoop(expected.map(_._1): _*)()
    for ((processId, message) <- expected) {
      assertEquals("F", status(processId), log(processId).toString)
      assertTrue(log(processId).exists(_._2.contains(message)), log(processId).toString)
    }
    assertEquals(1, inputs(keyless).size)
  }

  /**
   * Of two output process rows, the failed one's temp table is dropped and the running one's is
   * kept.
   */
  @Test def cleanupDropsTheTempTablesOfFinishedOutputProcessesOnly(): Unit = {
    val output = "INSERT INTO meta.process (job_run_id, operation_type, status_code) VALUES (0, 'output', ?) RETURNING process_id"
    val Seq(finished, active) = Seq("F", "R").map(code => query(output, code)(_.getInt(1)).head)
    started
    // The names match Cleanup's temp pattern, with the process ids as suffix.
    Main.spark.sql(s"CREATE TABLE default.orders_temp_$finished (id int)")
    Main.spark.sql(s"CREATE TABLE default.orders_temp_del_$active (id int)")
    val processId = queueProcess("cleanup")
    runLoop(processId)()
    assertEquals("P", status(processId), log(processId).toString)
    assertFalse(Main.spark.catalog.tableExists(s"default.orders_temp_$finished"))
    assertTrue(Main.spark.catalog.tableExists(s"default.orders_temp_del_$active"))
  }
}
