/*
 * Removes rows of the given input IDs from the parsed, CDC, enriched and hub tables, then deletes
 * input metadata and ends the process with status "P".
 */
package com.jalvavio.sparky.processes

import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}

class DeleteInput(val process: ProcessRecord) extends ProcessExecution with HubTableCheck{
  def start(): Unit = {
    // The input_ids array becomes the SQL IN list, e.g. [3, 7] gives "3,7".
    val inputList = (process.parameters \ "input_ids").as[Seq[Int]].mkString(",")
    // Row deletes run only when checkAndTruncate() returns false; the metadata delete and
    // endProcess below run either way.
    if (!checkAndTruncate()) {
      // A single check on the parsed table decides whether all four table deletes run.
      if (unityHubTableExists(process.parsedTable)) {
        writeLog(s"Starting input delete for input id(s): $inputList")
        spark.sql(s"DELETE FROM ${process.parsedTable} WHERE S_INPUT_ID IN ($inputList)")
        spark.sql(s"DELETE FROM ${process.cdcTable} WHERE S_INPUT_ID IN ($inputList)")
        spark.sql(s"DELETE FROM ${process.enrTable} WHERE S_INPUT_ID IN ($inputList)")
        spark.sql(s"DELETE FROM ${process.hubTable} WHERE S_INPUT_ID IN ($inputList)")
      }
      else writeLog("Hub table doesn't exist. Delete data skipped")
    }
    writeLog("Delete complete")
    deleteInputMetadata()
    writeLog("Deleted metadata")
    // Complete process with status "P"
    endProcess("P")
  }

}
