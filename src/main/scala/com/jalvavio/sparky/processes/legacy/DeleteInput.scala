/*
 * Deletes loaded inputs of a source by dropping their partitions from the Hive hub table, then
 * rebuilds effective record counts and purges the input metadata in Postgres. The refresh type
 * picks the table name and how counts are rebuilt. For full refreshes, a Postgres function decides
 * whether the hub view is dropped or repointed. Metadata deletion and endProcess run last, even
 * when the Hive work is skipped.
 */
package com.jalvavio.sparky.processes.legacy

import com.jalvavio.sparky.Main
import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Main.spark.sqlContext.implicits._
import play.api.libs.json.{JsObject, Json}
import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}
import anorm.SQL
import anorm.SqlParser.scalar
import anorm.postgresql.jsValueColumn

class DeleteInput(val process: ProcessRecord) extends ProcessExecution with HubTableCheck {

  override def start(): Unit = {
    // Throws if the record has no refresh type.
    val refreshType: String = process.refreshType.get
    val sourceId = process.sourceId
    // The parameters must hold an integer array under input_ids, or the JSON read throws.
    val inputIds = (process.parameters \ "input_ids").as[Seq[Int]]

    //check hub table schema
    if (!checkAndTruncateHive()) {

      writeLog(s"Starting input delete for input id(s): ${inputIds.mkString(",")}." , "I")
      //determine hub table name

      val hiveTable = refreshType match {
        case "full" => s"hub_history_$sourceId"
        case _ => s"hub_$sourceId"
      }
      val hiveTableExists = Main.spark.catalog.tableExists(Main.systemConfiguration.hiveSchemaName, hiveTable)
      writeLog(s"Refresh type is : $refreshType", "I")
      if (hiveTableExists) {
        //hub table exists
        writeLog("Hub table exists. Deleting data.", "I")
        //delete input based on input id
        inputIds.foreach(inputId => {
          // IF EXISTS lets an id with no partition pass without error.
          Main.spark.sql(s"ALTER TABLE hive_metastore.${Main.systemConfiguration.hiveSchemaName}.$hiveTable DROP IF EXISTS PARTITION ( s_input_id = $inputId)")
        })

        writeLog("Data deleted. Redoing effective ranges and such.", "I")

        val recordCountJson: Seq[JsObject] = refreshType match {
          case "none" | "timestamp" | "sequence" => //no update necessary
            writeLog(s"Not needed for refresh type: $refreshType", "I")
            // These types get one entry covering all ids under input_ids with a count of zero.
            Seq(Json.obj("input_ids" -> inputIds, "total_record_count" -> 0))

          case "full" =>
            //update view to next in chain
            writeLog(s"Updating view for full data.", "I")
            val nextFullInputJson = withPG { implicit conn =>
              SQL("select sparky.get_next_full_input_id({parameters})")
                .on("parameters" -> convertToObject(Json.obj("input_ids" -> inputIds)))
                .as(scalar[play.api.libs.json.JsValue].single)
            }

            // The Postgres function's result must carry drop_view_flag, or this read throws.
            val dropViewFlag = (nextFullInputJson \ "drop_view_flag").as[Boolean]

            if (dropViewFlag) {
              //drop view
              writeLog(s"No replacement input. Dropping View", "I")
              Main.spark.sql(s"DROP VIEW IF EXISTS hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_$sourceId")
              // For inputs [3,4] this yields two objects, each with count zero.
              inputIds.foldLeft(Seq.empty[JsObject])((res, inputId) => {
                res ++ Seq(Json.obj("s_input_id" -> inputId, "total_record_count" -> 0))
              })
            } else {
              //update view
              val newInputIdOpt = (nextFullInputJson \ "new_input_id").asOpt[Int]
              if (newInputIdOpt.isDefined) {
                val newInputId = newInputIdOpt.get
                writeLog(s"Updating view to use input id $newInputId", "I")
                updateHubViewFullRefresh(sourceId, newInputId)
              }
              else
                writeLog(s"View already contains up to date data", "I")
              // Counts come from the view after any repointing, one row per s_input_id still
              // visible.
              Main.spark.sql(s"SELECT s_input_id, count(*) FROM hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_$sourceId GROUP BY s_input_id")
                .map(r => (r.getInt(0), r.getLong(1)))
                .collect
                .toSeq
                .map(count => Json.obj("s_input_id" -> count._1, "total_record_count" -> count._2))
            }
          // Reached after partitions were already dropped, so those deletions stay in place.
          case _ => throw new Exception(s"Invalid refersh type $refreshType")
        }

        //update effective record counts
        updateEffectiveRecordCounts(Json.obj("source_id" -> sourceId, "effective_record_counts" -> recordCountJson))
        writeLog("Updated effective record counts.", "I")
      } else //hive table does not exist
        writeLog("No hub table exists.", "I")

      writeLog(s"Delete and update complete for input id(s): ${inputIds.mkString(",")} Deleting metadata from postgres.", "I")
    }
    //purge input on postgres
    deleteInputMetadata()
    endProcess("P")
  }
}
