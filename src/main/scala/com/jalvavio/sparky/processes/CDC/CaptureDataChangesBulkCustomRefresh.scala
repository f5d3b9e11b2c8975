/*
 * Rebuilds a source's hub and enrichment tables from the inputs that a Postgres function reports
 * as usable, then records per-input counts and, for input deletes, removes input metadata. The
 * Postgres call supplies the input list, delete expression, append filter and metadata-only flag
 * that steer the rest of the run. The enrichment query runs over the CDC rows of those inputs, and
 * that result is replayed one input at a time to build the hub. The ENR write and the hub build
 * run as separate futures and are both awaited before counts are updated.
 */
package com.jalvavio.sparky.processes.CDC

import anorm.postgresql._
import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.Main
import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}
import org.apache.spark.sql.DataFrame
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.{Await, Future}
import scala.concurrent.duration.Duration

class CaptureDataChangesBulkCustomRefresh(val process: ProcessRecord) extends ProcessExecution with HubTableCheck {

  def start(): Unit = {
    // When this returns true the rebuild is skipped, but the input_delete metadata step and
    // endProcess below still run.
    if(!checkAndTruncate()) {
      val enrQuery = (this.process.parameters \ "query").as[String]
      val recalcQuery = (this.process.parameters \ "recalc_query").asOpt[String]
      val deleteInputIds = (this.process.parameters \ "input_ids").asOpt[JsValue]

      // delete_input_ids is sent as JSON null when the input_ids parameter is absent; a single
      // JSON value is expected back.
      val parameters = withPG { conn =>
        anorm.SQL(s"select sparky.cdc_get_params_custom_refresh_source({sourceId},{parameters})")
          .on("sourceId" -> process.sourceId,
            "parameters" -> convertToObject(Json.obj("delete_input_ids" -> deleteInputIds, "operation_type" -> process.operationType)
            )).as(anorm.SqlParser.scalar[JsValue].single)(conn)
      }
      val inputIdsCheck = (parameters \ "input_ids").asOpt[Seq[JsValue]]

      // Only a missing input_ids key aborts here; an empty array gives an empty sequence and
      // passes.
      if (inputIdsCheck.isEmpty)
        throw new Exception("No completed inputs exist in the source. At least one successfully completed input is required to complete this operation. Alternatively, you may delete all source data")

      val inputIds = inputIdsCheck.get
      val metadataOnlyFlag = (parameters \ "metadata_only_flag").as[Boolean]
      val deleteQuery = (parameters \ "delete_query").asOpt[String]
      // A missing filter becomes "true", which appends every row of each input; the "[This]."
      // prefix is dropped so columns resolve directly.
      val appendFilter = (parameters \ "append_filter").asOpt[String].getOrElse("true").replace("[This].", "")
      // With processId 42, "[Input]" becomes INPUT_BATCH_42; a missing delete query becomes
      // "false", so NOT(false) keeps every hub row.
      val customDeleteExpr = deleteQuery.getOrElse("false").replace("[This]", "HUB").replace("[Input]", s"INPUT_BATCH_${this.process.processId}")

      // The rebuild is skipped only for an input_delete whose metadata-only flag is true.
      if (this.process.operationType != "input_delete" || !metadataOnlyFlag) {
        hubTableCheck()

        //clean up hub and enr tables
        Main.spark.sql(s"TRUNCATE TABLE ${process.hubTable}")
        Main.spark.sql(s"TRUNCATE TABLE ${process.enrTable}")

        val inputIdsList = inputIds.map(row => (row \ "input_id").as[Int])

        //enrichment query
        writeLog("Running enrichment query")
        // For inputs 3 and 7 the CDC filter reads S_INPUT_ID IN(3,7).
        val enrichedDf = runQueryAndCheckCounts(enrQuery, Main.spark.sql(s"SELECT * FROM ${process.cdcTable} WHERE S_INPUT_ID IN(${inputIdsList.mkString(",")})")).df

        //write enriched data into ENR table
        val enrWriteFuture = Future {
          enrichedDf.write.mode("overwrite").saveAsTable(process.enrTable)
          writeLog("ENR table updated")
        }

        logger.info(s"Custom delete expression: ${customDeleteExpr}")

        val hubWriteFuture = Future[Long] {
          // With the default of 50, a counter value of 50, 100 and so on triggers localCheckpoint
          // on the accumulated DataFrame.
          val inputGroupSize = Main.spark.conf.get("dataforge.reset_cdc.input_group_size", "50").toInt //number of inputs to union at a time
          //iterate through all input ids
          val hubDf = inputIds.foldLeft[(DataFrame, Int)](enrichedDf.limit(0), 1) { (acc, input) => //acc._1 is the dataframe, acc._2 is the loop count
            val inputId = (input \ "input_id").as[Int]
            val currentInputDf = enrichedDf.filter(s"s_input_id = ${inputId}")
            currentInputDf.createOrReplaceTempView(s"INPUT_BATCH_${process.processId}")

            // Hub rows matching the delete expression are dropped, then the current input's rows
            // that pass the append filter are added.
            val keepDf = acc._1.as("HUB").filter(s"NOT(${customDeleteExpr})").unionByName(currentInputDf.filter(appendFilter))
            logger.info(s"Processed input_id ${inputId}")
            (if (acc._2 % inputGroupSize == 0)
            //break lineage to avoid optimization issues on a long lineage
              keepDf.localCheckpoint
            else
              keepDf, acc._2 + 1)
          }._1

          //recalc query
          val resultDf = if (recalcQuery.isDefined) {
            val runQuery = queryReplaced(recalcQuery.get, hubDf)
            writeLog("Running recalculation query.")
            Main.spark.sql(runQuery)
          } else hubDf

          //write Hub table
          writeLog("Writing hub table")
          resultDf.write.mode("overwrite").saveAsTable(process.hubTable)
          // The hub table's byte size becomes the future's result.
          getTableStats(process.hubTable).bytes
        }

        // flatMap waits for the ENR write to finish before yielding the hub size.
        val hubTableSize = Await.result(enrWriteFuture.flatMap(_ => hubWriteFuture), Duration.Inf)

        val recordCountJson = Main.spark.sql(s"""SELECT s_input_id, count(1) as total_record_count
            FROM ${process.hubTable}
            GROUP BY s_input_id""").toJSON.collect.map(Json.parse(_))

        // These totals cover every input in the CDC table, not only the inputs replayed above.
        val cdcCount = Main.spark.sql(s"SELECT s_input_id, count(1) total_record_count FROM ${this.process.cdcTable} GROUP BY s_input_id").toJSON.collect.map(Json.parse(_))

        writeLog("Updating record counts")
        updateEffectiveRecordCounts(Json.obj("effective_record_counts" -> recordCountJson, "hub_table_size" -> hubTableSize, "source_id" -> process.sourceId, "total_counts" -> cdcCount))
      } else
        writeLog(s"Deleting inputs ${deleteInputIds.get}. No inputs with effective records found - skipping hub table delete")
    }
    if(this.process.operationType == "input_delete")
      deleteInputMetadata
    this.endProcess("P")
  }
}
