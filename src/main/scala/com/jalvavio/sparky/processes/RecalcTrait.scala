/*
 * Overwrites the hub table with a recalculation query, then compares row counts before and after;
 * on any mismatch it restores the prior table version and fails.
 */
package com.jalvavio.sparky.processes

import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.Utils.ProcessUtil
import java.time.Instant

trait RecalcTrait extends ProcessUtil {
  def runRecalc: Long = {
    val query = (process.parameters \ "query")
      .asOpt[String]
      .getOrElse(
        throw new Exception("Recalculation query is not defined")
      )
    // Full refresh expects as many rows as enrTable holds for this input; otherwise the current
    // hub count.
    val startCountDf = if (process.refreshType.get == "full") {
      val inputId = if (process.inputId != 0) {
        process.inputId
      } else {
        // Takes the id from the query, e.g. "WHERE T3.S_INPUT_ID=42" gives 42 when sourceId is 3.
        s"(?<=WHERE T${process.sourceId}\\.S_INPUT_ID=)\\d+".r
          .findFirstIn(query)
          .getOrElse(
            throw new Exception(
              "Unable to get current input_id form the query"
            )
          )
          .toInt
      }
      spark.table(process.enrTable).filter("S_INPUT_ID=" + inputId)
    } else spark.table(process.hubTable)
    writeLog(
      "Running Keep Current query and writing to table " + process.hubTable
    )
    val startCount = startCountDf.count()
    // Taken before the overwrite so the restore returns to this version.
    val startTs = Instant.now.toString

    spark.sql(query).write.mode("overwrite").saveAsTable(process.hubTable)

    val endCount = spark.table(process.hubTable).count()
    writeLog(
      s"Starting record count $startCount, resulting record count $endCount"
    )
    if (endCount != startCount) {
      spark.sql(
        s"RESTORE TABLE ${process.hubTable} TO TIMESTAMP AS OF '$startTs'"
      )
      writeLog("Hub table restored, recalculation results discarded")
      val errorType = if (endCount > startCount) "duplication" else "loss"
      throw new Exception(s"Data $errorType detected")
    }
    startCount
  }
}
