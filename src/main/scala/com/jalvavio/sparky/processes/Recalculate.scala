/*
 * Runs a recalculation for one process record when its parameters request a full reset and supply
 * a query, logging progress and ending the process with the row count.
 */
package com.jalvavio.sparky.processes

import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}
import play.api.libs.json.Json

class Recalculate(val process: ProcessRecord) extends ProcessExecution with HubTableCheck with RecalcTrait {
  def start(): Unit = {
    val sourceId = process.sourceId
    // as[Boolean] throws if reset_all_flag is missing or not a boolean, so that key must always be
    // present.
    if ((process.parameters \ "reset_all_flag").as[Boolean] && (process.parameters \ "query").isDefined) {
      writeLog("Starting recalculate for source id: " + sourceId)
      hubTableCheck()
      val recordCount = runRecalc
      // The same count fills both hub_rows and Total.
      endProcess("P", Json.obj("hub_rows" -> recordCount, "Total" -> recordCount))
    }
    else {
      writeLog(s"No recalculation needed.")
      endProcess("P")
    }
    // Runs on both branches, after endProcess.
    writeLog(s"Recalculation complete for source $sourceId")
  }

}
