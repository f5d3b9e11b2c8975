/*
 * Refreshes a hub table from one input's rows in the enrichment table using Spark SQL, with one
 * RefreshTrait subclass per strategy. The custom strategy reads delete and append rules from
 * Postgres metadata, deletes the matching hub rows, then appends the input's rows. The key
 * strategy merges deduplicated rows on s_key and may then copy timestamps from the CDC table. The
 * full strategy overwrites the hub with the active input. The custom and key classes run
 * runRefresh before the inherited runRecalc.
 */
package com.jalvavio.sparky.processes

import com.jalvavio.sparky.CaseClasses.ProcessRecord
import play.api.libs.json.{JsValue, Json}
import anorm._
import anorm.postgresql.jsValueColumn
import com.jalvavio.sparky.Main

class RefreshCustom(val process: ProcessRecord) extends RefreshTrait {
  //get delete query
  private val cdcParams = withPG {implicit conn =>
    SQL("SELECT meta.svc_select1_source({source_id})->'cdc_refresh_parameters'")
      .on("source_id" -> sourceId)
      .as(SqlParser.scalar[JsValue].single)
  }

  private val deleteQuery = (cdcParams \ "delete_query").asOpt[String]
  /**
   * With no append_filter, "true" keeps every row; stripping "[This]." leaves bare column names,
   * since dfEnr is filtered without an alias.
   */
  private val appendFilter = (cdcParams \ "append_filter").asOpt[String].getOrElse("true").replace("[This].", "") //source filter to be applied to enr table

  writeLog("Using delete query " + deleteQuery + " for custom refresh")

  /**
   * Example: delete_query "[This].k IN (SELECT k FROM [Input])" with processId 7 and inputId 42
   * becomes "HUB.k IN (SELECT k FROM INPUT_BATCH_7) OR HUB.s_input_id = 42"; with no delete_query
   * it becomes "false OR HUB.s_input_id = 42".
   */
  private val customDeleteExpr = deleteQuery.getOrElse("false")
      .replace("[This]", "HUB")
      .replace("[Input]", "INPUT_BATCH_" + process.processId) +  " OR HUB.s_input_id = " + process.inputId //also remove hub rows already loaded from this input

  private lazy val enrColumns = getColumnList(process.enrTable).insert

  /**
   * Lazy, so the enrichment table is read only on first use.
   */
  private lazy val dfEnr = Main.spark.sql(s"SELECT * FROM ${process.enrTable} WHERE s_input_id = ${process.inputId}")

  override def addEffectiveJs = {
    // The expression may name the INPUT_BATCH view, which only effectiveRangeCounts registers, so
    // that must run first; if no hub row matches, COALESCE falls back to the current inputId.
    val minId = Main.spark.sql(s"SELECT COALESCE(min(s_input_id),${process.inputId}) FROM ${process.hubTable} HUB WHERE $customDeleteExpr").head().getInt(0)
    writeLog("Min input_id of the hub table being refreshed: " + minId)
    Json.obj("input_id" -> process.inputId, "min_input_id" -> minId)
  }

  override def effectiveRangeCounts: Array[JsValue] = {
    dfEnr.createOrReplaceTempView("INPUT_BATCH_"+process.processId)
    Array(Json.obj("s_input_id" -> process.inputId, "total_record_count" -> dfEnr.count()))
  }

  override def baseEffectiveJs(rangeCounts: Array[JsValue]) = {
        // Counts rows per s_input_id across the whole hub, giving one JSON object per input.
        val erCounts = Main.spark.sql("SELECT to_json(map('s_input_id',s_input_id,'total_record_count', COUNT(1))) FROM " + process.hubTable + " GROUP BY s_input_id")
          .collect
          .map { row => Json.parse(row.getString(0)) }

        Json.obj("effective_record_counts" -> erCounts,
          "hub_table_size" -> hubTableSize,
        "source_id" -> sourceId)
  }

  override def runRefresh: Unit = {
      logger.info(s"Custom delete expression: ${customDeleteExpr}")

      // The parentheses keep the appended OR inside the condition; deleting before the append
      // keeps the new rows from being removed.
      Main.spark.sql(s"DELETE FROM ${process.hubTable} HUB WHERE ($customDeleteExpr)")

      dfEnr
        .filter(appendFilter)
        .writeTo(process.hubTable).append()

      writeLog("hub table refresh complete")
  }

  override def runRecalc: Long = {
    runRefresh
    super.runRecalc
  }

}

class RefreshKey(val process: ProcessRecord) extends RefreshTrait {

  override def effectiveRangeCounts: Array[JsValue] = {
    // Counts rows per input by status code: N as new, C as changed, U as latest_timestamp_update.
    Main.spark.sql("SELECT to_json(map('s_input_id', s_input_id, 'total_record_count', COUNT(1),\n" +
      "              'new',SUM(CAST(S_RECORD_STATUS_CODE = 'N' as INTEGER)),\n" +
      "              'changed', SUM(CAST(S_RECORD_STATUS_CODE = 'C' as INTEGER)), \n" +
      "              'latest_timestamp_update', SUM(CAST(S_RECORD_STATUS_CODE = 'U' as INTEGER))))\n" +
      "              FROM " + process.hubTable + " GROUP BY s_input_id")
      .collect
      .map(_.getString(0))
      .map(json => Json.parse(json))
  }

  override def runRefresh: Unit = {
    //update hub table
    writeLog("Removing duplicates")
    // Keeping only s_duplicate_rank = 1 means each s_key should match at most one hub row in the
    // merge below.
    Main.spark.sql("SELECT * FROM " + process.enrTable + " WHERE s_input_id = " + process.inputId + " AND s_duplicate_rank = 1").createOrReplaceTempView("ENR_" + process.processId)

    val columns = getColumnList(process.hubTable).list
    // Every hub column is both updated and inserted from ENR, so the enrichment rows must carry
    // all hub columns.
    val updColumnList = columns
      .map(col => col + " = ENR." + col)
      .mkString(",")
    val enrColumnList = columns
      .map(col => "ENR." + col)
      .mkString(",")

    val mergeSql = "MERGE INTO " + process.hubTable + " H USING ENR_" + process.processId + " ENR ON ENR.s_key = H.s_key\n" +
      "      WHEN MATCHED THEN UPDATE SET " + updColumnList + "\n" +
      "      WHEN NOT MATCHED THEN INSERT (" + columns.mkString(",") + ") VALUES (" + enrColumnList + ")"

    logger.info(mergeSql)

    Main.spark.sql(mergeSql)

    //Update timestamp and input_id for unchanged records
    if (!(process.parameters \ "timestamp_rules_exist").as[Boolean]) {
      val timestampField: Option[String] = (process.parameters \ "timestamp_field").asOpt[String]

      writeLog("Updating unchanged record timestamps and input ids")
      // Example: timestamp_field "evt_ts" makes the columns s_update_timestamp, s_input_id,
      // s_record_status_code and evt_ts.
      val updColumns = List("s_update_timestamp", "s_input_id", "s_record_status_code") ++ (if (timestampField.isDefined) List(timestampField.get) else List())

      val updColumnList = updColumns
        .map(col => col + " = CDC." + col)
        .mkString(",")

      // Only matched keys are updated; CDC rows with no hub row are ignored.
      Main.spark.sql("WITH CDC as (SELECT * FROM " + process.cdcTable + "\n" +
        "                   WHERE s_input_id = " + process.inputId + " AND s_record_status_code = 'U' AND s_duplicate_rank = 1)\n" +
        "                   MERGE INTO " + process.hubTable + " H\n" +
        "                   USING CDC\n" +
        "                   ON CDC.S_KEY = H.S_KEY\n" +
        "                   WHEN MATCHED THEN UPDATE SET " + updColumnList
      )
    }
  }
  override def runRecalc: Long = {
    runRefresh
    super.runRecalc
  }
}

class RefreshFull(val process: ProcessRecord) extends RefreshTrait {

  /**
   * Lazy, so Postgres is queried only once, on first use.
   */
  private lazy val activeInputId: Int = withPG { implicit conn =>
    SQL(s"SELECT meta.prc_full_refresh_active_input(${process.processId})")
      .as(SqlParser.scalar[Int].single)
  }

  private lazy val enrDf = Main.spark.sql( s"SELECT * FROM ${process.enrTable} WHERE s_input_id = $activeInputId")

  override def effectiveRangeCounts: Array[JsValue] = Array(Json.obj("s_input_id" -> activeInputId, "total_record_count" -> enrDf.count))

  override def runRefresh: Unit = {
    // Overwrite mode replaces all existing hub rows with the active input's rows.
    enrDf
      .write.mode("overwrite")
      .saveAsTable(process.hubTable)

    writeLog(s"Refresh complete. Active input_id=$activeInputId")
  }
}

class RefreshTimestamp(val process: ProcessRecord) extends RefreshTrait {
  /**
   * .as throws if calculateEffectiveRanges does not return a JSON array.
   */
  override def inputRanges = calculateEffectiveRanges().as[Seq[JsValue]]
}

class RefreshSequence(val process: ProcessRecord) extends RefreshTrait {
  override def inputRanges: Seq[JsValue] = calculateEffectiveRanges().as[Seq[JsValue]]
}

class RefreshNone(val process: ProcessRecord) extends RefreshTrait {
  /**
   * A single range covering only the current input.
   */
  override def inputRanges: Seq[JsValue] = List(Json.obj("input_id" -> process.inputId))
}
