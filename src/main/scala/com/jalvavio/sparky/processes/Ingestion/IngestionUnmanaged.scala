/*
 * Reads an existing table, named by the process's table_name parameter, as the ingested DataFrame.
 */
package com.jalvavio.sparky.processes.Ingestion

import com.jalvavio.sparky.CaseClasses.ProcessRecord
import org.apache.spark.sql.DataFrame
import com.jalvavio.sparky.Main.spark

class IngestionUnmanaged(val process: ProcessRecord) extends Ingestion {
  override def ingestDf(): DataFrame = {
    val table = (process.parameters \ "table_name").as[String]
    // spark.table resolves the name through the session catalog, so the table must already exist
    // there.
    spark.table(table)
  }
}
