/*
 * Refreshes a hub table from an ENR table for one source, then records its effective record counts
 * and size in PostgreSQL. start runs the steps in order: hubTableCheck; effectiveRangeCounts
 * rebuilds hub rows per input and counts them; a database function checks those counts for
 * duplication; then runRecalc runs if the parameters hold a query, otherwise runRefresh. Full, key
 * and custom_refresh types count again after that step. Finally the size and counts are stored and
 * the process ends with status "P".
 */
package com.jalvavio.sparky.processes

import org.apache.spark.sql.functions._
import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.Main.spark.implicits._
import anorm._
import anorm.SqlParser.scalar
import anorm.postgresql.jsValueColumn
import play.api.libs.json._
import com.jalvavio.sparky.Utils.HubTableCheck
import com.jalvavio.sparky.Utils.ProcessExecution

trait RefreshTrait extends ProcessExecution with HubTableCheck with RecalcTrait {

  lazy val sourceId = process.sourceId

  /**
   * Empty by default, which sends effectiveRangeCounts down the branch that only counts existing
   * hub rows.
   */
  def inputRanges: Seq[JsValue] = Seq()

  private case class Range(inputId:Int, filter:String)

  /**
   * Returns one JSON object per input id holding s_input_id and total_record_count, after
   * rewriting hub rows for every input listed in inputRanges.
   */
  def effectiveRangeCounts: Array[JsValue] = {
    val refreshType = process.refreshType.get
    val ranges = inputRanges.map{inputRange =>
      val inputId = (inputRange \ "input_id").as[Int]
      
      // With refresh type none, every ENR row of the input is copied, with no range filter.
      if(refreshType == "none") { //No New Effective Records
          writeLog("Input has effective records. Reading ENR table.")
          Range(inputId, s"s_input_id = $inputId")
      } else {  //Has New Effective Records
        val effectiveRangeRaw = (inputRange \ "new_effective_range").as[JsValue]
        writeLog(s"Updating input $inputId")

        if(effectiveRangeRaw != JsNull) { //Has New Effective Records and effective range
          //create filter with effective ranges
          val effectiveRange = effectiveRangeRaw.as[List[JsValue]]
          val effectiveRangesParsed = effectiveRange.map { range => 
            // Each range becomes a BETWEEN clause: on s_timestamp for timestamp refreshes,
            // otherwise on s_sequence with Long bounds. For example, ranges 1–10 and 20–30 give
            // "(s_sequence BETWEEN 1 AND 10) OR (s_sequence BETWEEN 20 AND 30)".
            if (refreshType == "timestamp") {
              s"(s_timestamp BETWEEN CAST('${(range \ "start").as[String]}' as TIMESTAMP) AND CAST('${(range \ "end").as[String]}' as TIMESTAMP))"
            } else {
              s"(s_sequence BETWEEN ${(range \ "start").as[Long]} AND ${(range \ "end").as[Long]})"
            }
          }
          val effectiveRangeFilter = effectiveRangesParsed.mkString(" OR ")
          writeLog(s"Input: $inputId, Filter: $effectiveRangeFilter")
          Range(inputId, s"s_input_id = $inputId AND ($effectiveRangeFilter)") 
        } else {  //Has New Effective Records, No effective range
          writeLog("Input has no effective range. Removing input data in hub table")
          updateEffectiveRecordCounts(Json.obj(
            "source_id" -> sourceId, 
            "effective_record_counts" -> List(Json.obj(
              "input_id" -> inputId,
              "count" -> 0
            ))))
          // A filter ending in AND false selects no rows, so the overwrite below empties this
          // input's hub rows, matching the count of 0 stored just above.
          Range(inputId, s"s_input_id = $inputId AND false") 
        }
        
      }      
    }

    val effectiveRecordCount = if(!ranges.isEmpty) {
      val inputIdList = ranges.map(_.inputId)
      writeLog("Updating data in hub table")
      // Filters are parenthesised and joined with OR so one query reads all inputs. The overwrite
      // replaces only rows whose s_input_id is in the list, which leaves other inputs' rows
      // untouched.
      val insertFilter = ranges.map(r => s"(${r.filter})").mkString(" OR ")
      //Write to hub table
      spark.sql(s"SELECT * FROM ${process.enrTable} WHERE $insertFilter")
        .writeTo(process.hubTable).overwrite(col("s_input_id").isin(inputIdList:_*))
      //selectively read updated hub table to get row count for updated inputs
      inputIdList.toDF("input_id").createOrReplaceTempView(s"INPUTS_${process.processId}")

      // The union adds a zero row for each updated input, so an input emptied by the overwrite
      // still reports 0. For example, input 7 gives {"s_input_id":7,"total_record_count":0}.
      // Inputs already in the hub table are counted as well.
      spark.sql(s"""WITH c AS (
             |SELECT input_id, 0 total_record_count
             |FROM INPUTS_${process.processId}
             |UNION ALL
             |SELECT s_input_id, count(1)
             |FROM ${process.hubTable}
             |GROUP BY s_input_id
             |)
             |SELECT to_json(map('s_input_id', input_id, 'total_record_count', SUM(total_record_count)))
             |FROM c
             |GROUP BY input_id""".stripMargin)
        .collect.map(_.getString(0)).map(Json.parse(_))
    } else { //No new ranges, hub table is current
      writeLog("Effective ranges unchanged, Hub table is current")
        // Counts every input present in the hub table; an input with no hub rows gets no entry.
        spark.sql(s"""WITH c AS (
             |SELECT s_input_id input_id, count(1) total_record_count
             |FROM ${process.hubTable}
             |GROUP BY s_input_id
             |)
             |SELECT to_json(map('s_input_id', input_id, 'total_record_count', SUM(total_record_count)))
             |FROM c
             |GROUP BY input_id""".stripMargin)
        .collect.map(_.getString(0)).map(Json.parse(_))
    }
    // Stores the incoming ranges whichever branch ran, including when the list is empty.
    updateEffectiveRanges(Json.obj("effective_ranges" -> inputRanges))
    writeLog("Hub Table refresh completed")
    effectiveRecordCount
  }

  /**
   * Hook that does nothing by default; start calls it when the parameters have no query.
   */
  def runRefresh: Unit = None

  def hubTableSize: Long = {
    val stats = getTableStats(process.hubTable)
    stats.bytes
  }

  /**
   * Extra fields that start merges over baseEffectiveJs; its keys win on a clash.
   */
  def addEffectiveJs: JsObject = JsObject.empty

  def baseEffectiveJs(rangeCounts: Array[JsValue]) = {
    Json.obj("effective_record_counts" -> rangeCounts
    , "hub_table_size" -> hubTableSize
    , "source_id" -> sourceId
    )
  }

  override def start() {
    hubTableCheck()

    writeLog(s"starting ${process.refreshType.get} refresh for source id: $sourceId")

    //counts and dupe detection
    writeLog("Counting Records and checking for data duplication")
    val rangeCounts = effectiveRangeCounts
    val updateEffectiveJs = addEffectiveJs

    //check counts for errors
    val checkCounts = withPG{ implicit conn =>
      SQL("select sparky.check_effective_record_counts({jsonObj})")
      .on("jsonObj" -> convertToObject(Json.obj(
        "source_id" -> sourceId
        , "effective_record_counts" -> rangeCounts
      ))).as(scalar[JsValue].single)
    }
    val checkError = (checkCounts \ "errors").asOpt[String]
    if (checkError.isDefined)
      // Throws before runRecalc or runRefresh, but only after effectiveRangeCounts has already
      // overwritten the hub table.
      throw new Exception(s"Data duplication detected during refresh. Details: ${checkError.get}")
    writeLog("Record counts checked.")

    if ((process.parameters \ "query").isDefined) {
      runRecalc
    } else {
      runRefresh
    }

    // These types recount after the step above; other types reuse the counts taken before it.
    val rangeCountsUpdated = if (Vector("full", "key", "custom_refresh").contains(process.refreshType.get)) 
      effectiveRangeCounts
    else
      rangeCounts

    writeLog("Updating hub table size and effective record counts")
    updateEffectiveRecordCounts(baseEffectiveJs(rangeCountsUpdated) ++ updateEffectiveJs)

    val totalCount = getTableStats(process.hubTable).rowCount
    writeLog(s"Refresh complete")
    endProcess("P", Json.obj("Total" -> totalCount))
  }
}
