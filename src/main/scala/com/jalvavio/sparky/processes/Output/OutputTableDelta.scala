/*
 * Writes a Spark DataFrame into a catalog table after running the inherited schema check. It picks
 * one of four write paths: overwrite the whole table, overwrite one output source's rows, run a
 * MERGE query over a temp view, or delete then append. Before delete-then-append it drops leftover
 * temp tables of processes that Postgres no longer reports as active. It then stages a key or
 * custom delete table, runs the delete SQL, appends the rows and drops its staging table.
 */
package com.jalvavio.sparky.processes.Output

import anorm.SQL
import anorm.SqlParser.scalar
import anorm.postgresql._
import com.jalvavio.sparky.CaseClasses.{ProcessRecord, TableConnectionParameters, TablePackageParameters}
import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.Utils.{PgLogging, SchemaCheckDelta, SchemaCheckWrapper}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit}

import java.sql.Connection
import scala.collection.convert.ImplicitConversions._

object OutputTableDelta {
  def apply[T](process: ProcessRecord, connectionParameters: TableConnectionParameters): OutputTableDelta = new OutputTableDelta(process, connectionParameters)
}

class OutputTableDelta(val process: ProcessRecord, val connectionParameters: TableConnectionParameters)
                      extends SchemaCheckWrapper with SchemaCheckDelta with PgLogging {

  /**
   * The flags are checked in order, so truncateTableFlag wins over fullReloadFlag. deleteQuery
   * chooses between merge and delete-append only when both flags are false.
   */
  def write(outputTableParameters: TablePackageParameters, outputDf: DataFrame, tableSchema: String, tableName: String, deleteOldChannelsQuery: Option[String],
                      query: String, deleteQuery: String, truncateTableFlag: Boolean, fullReloadFlag: Boolean,
                      customRefreshDeleteDf: DataFrame, refreshType: String): Unit = {
    val catalog: String = connectionParameters.catalog
    //Schema check
    writeLog(s"Checking if delta lake table exists.")
    outputSchemaCheckWrapper(connectionParameters, outputTableParameters, outputDf, deleteOldChannelsQuery)

    if (truncateTableFlag) { // if single channel overwrite entire table
      writeLog(s"Single-channel output, overwriting table $catalog.$tableSchema.$tableName")
      outputDf.write
        .mode("overwrite")
        .saveAsTable(s"$catalog.$tableSchema.$tableName")
    } else if (fullReloadFlag) { // if full reload overwrite channel partition
      writeLog(s"Overwriting channel data in table $catalog.$tableSchema.$tableName")
      // The conditional overwrite replaces only rows whose s_output_source_id equals this
      // process's id. outputSourceId.get throws if it is None.
      outputDf.writeTo(s"$catalog.$tableSchema.$tableName")
        .overwrite(col("s_output_source_id") === lit(process.outputSourceId.get))
    } else { // delete/merge-append
      // Only case is normalised, so "MERGE INTO t" selects the merge path but " merge into t" with
      // leading whitespace falls through to delete-append.
      val isMergeUpsert: Boolean = deleteQuery.toLowerCase.startsWith("merge into")
      if (isMergeUpsert) {
        //create temp view
        writeLog(s"Creating temp view: ${tableName}_temp_${process.processId}")
        // deleteQuery is run unchanged, so to read the new rows it has to name this view, e.g.
        // orders_temp_42 for table orders and process 42.
        outputDf.createOrReplaceTempView(s"${tableName}_temp_${process.processId}")
        writeLog(s"Temp view created.")
        writeLog(s"Running merge upsert query to write data from temp view to delta lake table $deleteQuery")
        spark.sql(deleteQuery)
        writeLog(s"Merge upsert query ran!")
      } else {
        //remove old temp tables
        removeOldTempTables(outputTableParameters, connectionParameters)
        // custom_refresh stages customRefreshDeleteDf as <table>_temp_del_<pid>, and key stages
        // only the s_key column as <table>_temp_<pid>. Any other refreshType stages nothing.
        if(refreshType == "custom_refresh") {
          writeLog(s"Creating temp delete table: $catalog.$tableSchema.${tableName}_temp_del_${process.processId}")
          customRefreshDeleteDf.write.format("delta").mode("overwrite").saveAsTable(s"$catalog.$tableSchema.${tableName}_temp_del_${process.processId}")
        } else if(refreshType == "key") {
          outputDf.select("s_key").write.format("delta").mode("overwrite").saveAsTable(s"$catalog.$tableSchema.${tableName}_temp_${process.processId}")
        }
        //run delete query
        val updatedDeleteQuery: String = deleteQuery.replaceAll("\"", "")
        // Every double quote is stripped before running, so a quoted identifier like "s_key"
        // reaches Spark as s_key.
        writeLog(s"Running delete query: $updatedDeleteQuery")
        spark.sql(updatedDeleteQuery)
        // The delete must finish before the append; reversed, the delete could remove the rows
        // just written.
        writeLog(s"Delete query ran! Writing data to managed delta table $catalog.$tableSchema.$tableName")

        // write to managed delta table
        outputDf.write
          .mode("append")
          .saveAsTable(s"$catalog.$tableSchema.$tableName")
        writeLog(s"Data written successfully.")
        // Staging tables are dropped only after a successful append. If the delete or append
        // throws, they stay until a later cleanup finds their process inactive.
        if(refreshType == "custom_refresh") {
          spark.sql(s"DROP TABLE IF EXISTS $catalog.$tableSchema.${tableName}_temp_del_${process.processId}")
        } else if(refreshType == "key") {
          spark.sql(s"DROP TABLE IF EXISTS $catalog.$tableSchema.${tableName}_temp_${process.processId}")
        }
      }
    }
  }

  /**
   * Asks Postgres for the active process ids, lists this table's temp tables, and drops every one
   * whose name does not end in _<active pid>.
   */
  private def removeOldTempTables(outputTableParameters: TablePackageParameters, connectionParameters: TableConnectionParameters) = {
    // Any Exception from the lookup, JSON parsing, Option.get or the drops is logged as a warning
    // ("W"), so a failed cleanup does not stop write.
    try {
      //get all active output processes
      val checkProcesses =
        withPG { conn: Connection =>
          SQL("select sparky.get_active_output_processes({process_id})")
            .on("process_id" -> process.processId)
            .as(scalar[play.api.libs.json.JsValue].single)(conn)
        }

      // as[Seq[Int]] throws if active_processes is missing or not a list of integers; the catch
      // below handles that.
      val activeProcessList = (checkProcesses \ "active_processes").as[Seq[Int]]

      //get all tables in channel schema
      val catalog: String = connectionParameters.catalog
      val tableSchema: String = outputTableParameters.tableSchema.get
      val tableName: String = outputTableParameters.tableName.get

      writeLog(s"Running remove old temp tables check for temp tables related to $catalog.$tableSchema.$tableName")
      // In LIKE, "_" matches any single character, so each one in the pattern is escaped to match
      // only the literal "<tableName>_temp_" prefix.
      if(catalog != "hive_metastore") {
        // Matching is case-insensitive. For table orders the pattern orders\_temp\_% matches both
        // orders_temp_42 and orders_temp_del_42, so both staging kinds are cleaned.
        spark.sql(s"SELECT table_name FROM $catalog.information_schema.tables " +
          s"WHERE lower(table_schema)=lower('$tableSchema') " +
          s"AND lower(table_name) LIKE lower('${tableName.replace("_", "\\_")}\\_temp\\_%')")
          .collect()
          .map(_.getString(0))
          .filter(table => !activeProcessList.exists(pid => table.endsWith(s"_$pid")))
          .foreach(table => {
            spark.sql(s"DROP TABLE IF EXISTS $catalog.$tableSchema.$table")
            writeLog(s"Removed old temp table $catalog.$tableSchema.$table")
          })
      } else {
        // SHOW TABLES rows are (database, tableName, isTemporary), hence index 1. This path uses a
        // case-sensitive substring test instead of a prefix.
        spark.sql(s"SHOW TABLES IN hive_metastore.$tableSchema")
          .toLocalIterator()
          .map(_.getString(1))
          .filter(_.contains(s"${tableName}_temp_"))
          .filter(table => !activeProcessList.exists(pid => table.endsWith(s"_$pid")))
          .foreach(table => {
            spark.sql(s"DROP TABLE IF EXISTS $tableSchema.$table")
            writeLog(s"Removed old temp table $tableSchema.$table")
          })
      }
    } catch {
      //Swallow all exceptions
      case e: Exception => writeLog(s"Failed to removed old temp tables in ${connectionParameters.catalog}" +
        s".${outputTableParameters.tableSchema.getOrElse("")}.${outputTableParameters.tableName.getOrElse("")} " + e.toString, "W")
    }
  }

}
