/*
 * Drives the legacy bulk rebuilds on Hive sources: a reset from CDC on a key source, and input
 * deletes on key and custom_refresh sources. Each test builds its inputs with LegacyTest's
 * ingestion, capture, enrichment and refresh helpers, then runs one bulk process with the shared
 * enrichment query merged in. It checks the CDC and enrichment parquet files, the Hive hub and
 * hub_history tables and each input's effective record count.
 */
package com.jalvavio.sparky

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

/** The legacy bulk CDC rebuilds (legacy.CaptureDataChangesBulk) of key and custom_refresh Hive sources. */
class LegacyBulkTest {
  import Worker._
  import LegacyTest._

  /**
   * Every bulk run gets this query, which adds upper as the upper-cased name.
   */
  private val enrichment = Json.obj("query" -> "SELECT T.*, upper(T.name) upper FROM input T")

  /** Runs a legacy bulk process to its end; fails the test unless it passed. */
  private def runBulk(operationType: String, sourceId: Int, parameters: JsObject): Int = {
    val processId = runOne(operationType, sourceId, enrichment ++ parameters)
    assertEquals("P", status(processId), log(processId).toString)
    processId
  }

  /**
   * Each input as id|effective_record_count, with a missing count shown as 0, in input id order.
   */
  private def inputs(sourceId: Int): Seq[String] =
    query("SELECT input_id || '|' || coalesce(effective_record_count, 0) FROM meta.input WHERE source_id = ? ORDER BY input_id", sourceId)(_.getString(1))

  @Test def resetFromCdcOfAKeySourceRebuildsCdcEnrichedAndTheHiveHubFromTheParsedInputs(): Unit = {
    val sourceId = hiveSource("key", "key_columns" -> Json.arr("id"))
    // the second input changes key 1's name
    val Seq(a, b) = Seq("Ada", "Cy").map { name =>
      execute("UPDATE meta.source SET source_query = ? WHERE source_id = ?", s"SELECT 1 id, '$name' name UNION ALL SELECT 2, 'Bob'", sourceId)
      runEach("ingestion", sourceId, Seq(newInput(sourceId)), Json.obj("connection_id" -> hiveConnection), "table")
      query("SELECT max(input_id) FROM meta.input WHERE source_id = ?", sourceId)(_.getInt(1)).head
    }
    // The rule is added after both ingestions and before the reset, so the rebuilt enrichment
    // includes upper.
    insert("meta.enrichment", "source_id" -> sourceId, "attribute_name" -> "upper", "expression" -> "upper(name)", "data_type" -> "string")
    runBulk("manual_reset_all_processing_from_cdc", sourceId, Json.obj())
    val lake = s"/tmp/sparky/lake/source_$sourceId"
    assertEquals(Seq("1|Ada|N", "2|Bob|N"), rows(s"SELECT id, name, s_record_status_code FROM parquet.`$lake/cdc/cdc_input_$a`"))
    // Against input a, key 1's changed name is marked C and key 2's unchanged row U; the first
    // input's rows are all N.
    assertEquals(Seq("1|Cy|C", "2|Bob|U"), rows(s"SELECT id, name, s_record_status_code FROM parquet.`$lake/cdc/cdc_input_$b`"))
    assertEquals(Seq("1|CY|C", "2|BOB|U"), rows(s"SELECT id, upper, s_record_status_code FROM parquet.`$lake/enr/enr_input_$b`"))
    // The hub keeps only the latest row per key, both from b, while the history keeps all four
    // rows.
    assertEquals(Seq(s"1|CY|C|$b", s"2|BOB|U|$b"), rows(s"SELECT s_key, upper, s_record_status_code, s_input_id FROM $hive.hub_$sourceId"))
    assertEquals(Seq(s"1|ADA|N|$a", s"1|CY|C|$b", s"2|BOB|N|$a", s"2|BOB|U|$b"),
      rows(s"SELECT s_key, upper, s_record_status_code, s_input_id FROM $hive.hub_history_$sourceId"))
    assertEquals(Seq(s"$a|0", s"$b|2"), inputs(sourceId))
  }

  @Test def inputDeleteOfAKeySourceRebuildsTheHiveHubFromTheRemainingCdcFiles(): Unit = {
    val sourceId = hiveSource("key", "key_columns" -> Json.arr("id"))
    insert("meta.enrichment", "source_id" -> sourceId, "attribute_name" -> "upper", "expression" -> "upper(name)", "data_type" -> "string")
    // Each input goes through capture, enrichment and refresh in its own processes before the next
    // input starts.
    val Seq(a, b) = ingested(sourceId)
    Seq(a, b).foreach { i =>
      runEach("capture_data_changes", sourceId, Seq(i))
      runEach("enrichment", sourceId, Seq(i), enrichment ++ Json.obj("timestamp_rules_exist" -> false))
      runEach("refresh", sourceId, Seq(i), Json.obj("input_ids" -> Seq(i), "timestamp_rules_exist" -> false))
    }
    runBulk("input_delete", sourceId, Json.obj("input_ids" -> Seq(b)))
    assertEquals(Seq(s"1|ADA|N|$a", s"2|BOB|N|$a"), rows(s"SELECT s_key, upper, s_record_status_code, s_input_id FROM $hive.hub_$sourceId"))
    assertEquals(Seq(s"1|ADA|N|$a", s"2|BOB|N|$a"), rows(s"SELECT s_key, upper, s_record_status_code, s_input_id FROM $hive.hub_history_$sourceId"))
    assertEquals(Seq("1|ADA|N", "2|BOB|N"), rows(s"SELECT id, upper, s_record_status_code FROM parquet.`/tmp/sparky/lake/source_$sourceId/enr/enr_input_$a`"))
    assertEquals(Seq(s"$a|2"), inputs(sourceId))
  }

  @Test def inputDeleteOfACustomRefreshSourceRefoldsTheHiveHubFromTheRemainingParsedInputs(): Unit = {
    // The delete query drops hub rows whose id the new input also has, so each input replaces the
    // earlier rows. Deleting b must refold the hub from a alone.
    val sourceId = hiveSource("custom_refresh", "cdc_refresh_parameters" -> Json.obj("delete_query" -> "[This].id IN (SELECT id FROM [Input])"))
    val Seq(a, b) = refreshed(sourceId)
    runBulk("input_delete", sourceId, Json.obj("input_ids" -> Seq(b)))
    assertEquals(Seq(s"1|ADA|$a", s"2|BOB|$a"), rows(s"SELECT id, upper, s_input_id FROM $hive.hub_$sourceId"))
    assertEquals(Seq("1|Ada|null|ADA", "2|Bob|null|BOB"), parquet(s"/tmp/sparky/lake/source_$sourceId/enr/enr_input_$a"))
    assertEquals(Seq(s"$a|2"), inputs(sourceId))
  }
}
