/*
 * Loads a Spark DataFrame into a PostgreSQL table over JDBC, choosing one of three paths from the
 * flags and refresh type. Truncate mode empties the table and rewrites it. Key and custom
 * refreshes first stage the rows in a temp table, then delete and copy them with SQL through the
 * caller's open statement. Any other refresh runs the delete query and then appends the rows.
 */
package com.jalvavio.sparky.processes.Output

import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.Utils.{OutputUtil, PgLogging, SchemaCheck}
import org.apache.spark.sql.DataFrame

object OutputTablePostgres {
  /**
   * The type parameter T is not used; the writer is built from the process record alone.
   */
  def apply[T](process: ProcessRecord) = new OutputTablePostgres(process = process)
}

class OutputTablePostgres(val process: ProcessRecord) extends SchemaCheck with OutputUtil with PgLogging {

  def write(connectionParameters: TableConnectionParameters, outputTableParameters: TablePackageParameters, outputDf: DataFrame,
            tableSchema: String, tableName: String, copyInPrepStatement: java.sql.Statement, deleteQuery: String,
            truncateTableFlag: Boolean, customRefreshDeleteDf: DataFrame, refreshType: String, jdbc: JDBCUrlProps, fullReloadFlag: Boolean):
            Boolean = {
    // Each part is double-quoted so that case and special characters survive, e.g. schema sales
    // and table Orders become "sales"."Orders".
    val targetTable = "\"" + tableSchema + "\".\"" + tableName + "\""
    val jdbcOptions = connectionParameters.jdbcParameters
      .add("url", jdbc.url)
      .add("driver", "org.postgresql.Driver")
      .add("user", connectionParameters.user)
      .add("password", connectionParameters.password)

    if(truncateTableFlag) {
      // truncate keeps the table, its indexes, constraints, grants and column types.
      outputDf
        .write
        .format("jdbc")
        .mode("overwrite")
        .option("truncate", "true")
        .option("dbtable", targetTable)
        .options(jdbcOptions)
        .save()
    }
    else
      // Staging keeps the target table untouched until the delete and insert run, both as plain
      // SQL on the same statement.
      if(refreshType == "key" || refreshType == "custom_refresh") { //write to temp first then do delete/insert

        // Only the target's column names are taken, quoted and comma-joined, so the INSERT below
        // matches columns by name rather than by the temp table's order.
        val columnList = spark
          .read
          .format("jdbc")
          .options(jdbcOptions)
          .option("dbtable", targetTable)
          .load()
          .columns.map(m => "\"" + m + "\"")
          .mkString(",")

        val dfReader = spark.read.format("jdbc").options(jdbcOptions)
        // This runs before the new temp tables are written, using the same reader and statement.
        removeOldTempTables(process, dfReader, outputTableParameters, copyInPrepStatement)
        // The process id suffix gives each process its own tables, e.g. table orders with process
        // 42 gives orders_temp_42 and orders_temp_del_42.
        val tempTable = "\"" + tableSchema + "\".\"" + tableName + s"_temp_${process.processId}" + "\""
        val delTableName = "\"" + tableSchema + "\".\"" + tableName + s"_temp_del_${process.processId}" + "\""
        outputDf
          .write
          .format("jdbc")
          .mode("overwrite")
          .option("dbtable", tempTable)
          .options(jdbcOptions)
          .save()

        writeLog(s"Temp table $tempTable created.")

        if(refreshType == "custom_refresh" && !fullReloadFlag) { //custom refresh - write delete keyset
          writeLog(s"Saving temp delete table: $delTableName")
          customRefreshDeleteDf.write
            .format("jdbc")
            .mode("overwrite")
            .option("dbtable", delTableName)
            .options(jdbcOptions)
            .save()
        }

        writeLog(s"Running delete query $deleteQuery")
        // The delete runs before the insert, so freshly copied rows are not removed by it.
        copyInPrepStatement.execute(deleteQuery)

        writeLog(s"Delete query complete. Copying data into $targetTable")
        copyInPrepStatement.execute(s"INSERT INTO $targetTable ($columnList) SELECT $columnList FROM $tempTable")
        writeLog(s"Data copied to final table. Dropping temp table.")
        copyInPrepStatement.execute(s"DROP TABLE $tempTable;")
        // IF EXISTS is needed because the delete-key table is only created for a custom refresh
        // that is not a full reload.
        copyInPrepStatement.execute(s"DROP TABLE IF EXISTS $delTableName;")
        writeLog(s"Temp table dropped.")

      } else {
        writeLog(s"Running delete query")
        copyInPrepStatement.execute(deleteQuery)

        writeLog(s"Delete query ran. Writing data into $targetTable")
        // Append mode keeps the rows that the delete query left in place.
        outputDf.write.format("jdbc")
          .mode("append")
          .option("dbtable", targetTable)
          .options(jdbcOptions)
          .save()

        writeLog(s"Data written successfully to $targetTable")

    }
    false
  }

}
