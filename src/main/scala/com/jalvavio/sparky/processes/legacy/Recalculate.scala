/*
 * Rebuilds one source's hub data by running a recalculation query over the current hub table and
 * writing the result back. start first checks the hub table and ends early with status "P" when
 * reset_all_flag is false. Otherwise it reads the hub table and passes it, with the query, to
 * runQueryAndCheckCounts. It then writes the result according to the refresh type: the latest
 * input partition of the history table for "full", a repartitioned hub table for "custom_refresh",
 * or writeHubTable for any other type. The row count is passed to endProcess as JSON.
 */
package com.jalvavio.sparky.processes.legacy

import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Main
import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}
import play.api.libs.json.{Json, _}
import anorm._
import anorm.postgresql._

class Recalculate(val process: ProcessRecord) extends ProcessExecution with HubTableCheck {
  def start(): Unit = {

    hubTableCheck()

    val sourceId: Int = process.sourceId
    // refreshType must be present, because .get throws on None.
    val refreshType: String = process.refreshType.get

    // as[Boolean] throws if reset_all_flag is missing or not a boolean.
    if (!(process.parameters \ "reset_all_flag").as[Boolean]) {
      writeLog("No recalc needed.", "I")
      endProcess("P")
    }
    else {
      writeLog("Starting recalculate for source id: " + sourceId, "I")

      val hubTableName = s"hub_$sourceId"

      // Only the "full" branch reads this name.
      val baseTable: String = process.refreshType.get match {
        case "full" => s"hub_history_${sourceId}"
        case _ => s"hub_${sourceId}"
      }

      val query: Option[String] = (process.parameters \ "query").asOpt[String]
      //recalculate hub table and update
      val recordCountJson = if (query.isDefined) {
        hubTableCheck()

        writeLog("Schema check complete", "I")

        writeLog("Reading hub table.", "I")

        val hubDf = Main.spark.table(s"hive_metastore.${Main.systemConfiguration.hiveSchemaName}.$hubTableName")

        writeLog("Hub table read. Running recalculation query.", "I")

        val recalculatedResult = runQueryAndCheckCounts(query.get, hubDf)

        writeLog("Query complete. Replacing Table.", "I")

        if (refreshType == "full") {
          // The latest input id of the source selects which history partition is overwritten.
          val processInputId = withPG { implicit conn =>
            SQL("SELECT sparky.get_last_source_input({source_id})")
              .on("source_id" -> sourceId)
              .as(SqlParser.scalar[Int].single)
          }

          // The storage location of that partition is what partitionCount uses to size the
          // rewrite.
          val sourceFilePath = Main.spark.sql(s"DESCRIBE TABLE EXTENDED hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_history_${sourceId} PARTITION (s_input_id=$processInputId)")
            .filter("col_name = 'Location'")
            .select("data_type")
            .first
            .getString(0)

          val targetPartitionCount = partitionCount(sourceFilePath)

          writeLog(s"Writing data to history table using $targetPartitionCount partitions", "I")
          overwriteTablePartition(recalculatedResult.df, baseTable, processInputId, targetPartitionCount)
        }
        else if (refreshType == "custom_refresh") {
          val partitionSpec = withPG { implicit conn =>
            SQL("SELECT meta.svc_select1_source({source_id})->'cdc_refresh_parameters'->'partition_columns'")
              .on("source_id" -> sourceId)
              .as(SqlParser.scalar[JsValue].single)
              .asOpt[Seq[String]].getOrElse(Seq[String]())
          }
          // custom refresh.  Re-create table using partition spec
          recalculatedResult.df.write.mode("overwrite").option("overwriteSchema", "true").partitionBy(partitionSpec: _*)
            .saveAsTable(s"hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_$sourceId");
        } else {
          writeHubTable(recalculatedResult.df)
        }
        writeLog("Table partitions updated successfully.", "I")
        Json.obj("hub_rows" -> recalculatedResult.recordCount, "Total" -> recalculatedResult.recordCount)
      }
      else {
        writeLog("No recalc needed.", "I")
        Json.obj("Total" -> 0)
      }
      endProcess("P",recordCountJson)
    }
    // This runs on both paths, including after the early endProcess.
    writeLog("Recalculation complete for source " + sourceId, "I")
  }
}
