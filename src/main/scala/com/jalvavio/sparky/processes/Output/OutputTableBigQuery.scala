/*
 * Writes a Spark DataFrame into a BigQuery table after bringing the table's columns in line with
 * the output. The constructor builds a BigQuerySql client from the raw connection parameters and
 * resolves the dataset and the qualified target name, which every later statement uses. write
 * first calls outputSchemaCheckWrapper with the same arguments that checkSchema takes. It then
 * loads the data by one of four routes: full overwrite, delete then append, staging through a temp
 * table, or a plain delete then append. The temp-table route first drops stale temp tables, judged
 * against a list of active processes read from Postgres.
 */
package com.jalvavio.sparky.processes.Output

import com.jalvavio.sparky.CaseClasses.{ProcessRecord, TableConnectionParameters, TablePackageParameters}
import com.jalvavio.sparky.Utils.{BigQuerySql, PgLogging, SchemaCheckWrapper}
import org.apache.spark.sql.DataFrame
import anorm.{SQL, SqlParser}
import anorm.postgresql._
import play.api.libs.json._

class OutputTableBigQuery(val process: ProcessRecord, val connectionParameters: TableConnectionParameters, outputTableParameters: TablePackageParameters)
  extends SchemaCheckWrapper with PgLogging {
  val bigQuery = BigQuerySql(connectionParameters.rawParameters)
  /**
   * Uses the package's table schema when one is given, and otherwise the dataset from the BigQuery
   * connection parameters.
   */
  val dataset = outputTableParameters.tableSchema.getOrElse(bigQuery.bigQueryParameters.dataset)
  logger.info(s"bigQueryOptions\n${bigQuery.bigQueryOptions}")
  /**
   * tableName must be set, because .get throws NoSuchElementException when it is None.
   */
  val targetTableName = s"${dataset}.${outputTableParameters.tableName.get}"

  /**
   * Returns false when the table did not exist and has just been created empty. Returns true when
   * an existing table was altered to match, and only then runs deleteOldChannelsQuery.
   */
  override def checkSchema(connectionParameters: TableConnectionParameters, outputTableParameters: TablePackageParameters, outputDf: DataFrame, deleteOldChannelsQuery: Option[String]): Boolean = {
    val (tableExists, targetSchemaFields) = bigQuery.tableColumns(dataset, outputTableParameters.tableName.get)
    writeLog(s"Table ${dataset}.${outputTableParameters.tableName.get} existence: ${tableExists}")
    if (!tableExists) { //create table
      // limit(0) creates the table with the DataFrame's schema but writes no rows.
      outputDf.limit(0).write.format("bigquery").options(bigQuery.bigQueryOptions).mode("overwrite").save(targetTableName)
      false
    }
    else {
      writeLog(s"Checking for schema changes")
      // For each declared column: a type mismatch drops and re-adds the column, so its existing
      // values are lost. A missing column is renamed from priorName when the target has that
      // column, and is added otherwise.
      outputTableParameters.tableDdlSchema.foreach {
        att =>
          val column = targetSchemaFields.find(_.name == att.name)
          if (column.isDefined) {
            if (column.get.dataType != att.dataType) {
              writeLog(s"Column datatype mismatch - ${column.get.dataType} in target table versus ${att.dataType} in output query. Replacing column.")
              bigQuery.execSql(s"""ALTER TABLE ${targetTableName} DROP COLUMN `${column.get.name}`""")
              bigQuery.execSql(s"""ALTER TABLE ${targetTableName} ADD COLUMN `${att.name}` ${att.dataType}""")
            }
          }
          else { //new column, let's check if it's a rename
            val priorName = att.priorName
            if (priorName.isDefined && targetSchemaFields.exists(_.name == priorName.get)) {
              writeLog(s"Renaming column ${priorName.get} TO ${att.name} on table ${targetTableName}")
              bigQuery.execSql(s"""ALTER TABLE ${targetTableName} RENAME COLUMN `${priorName.get}` TO `${att.name}`""")
            }
            else {
              writeLog(s"Adding column ${att.name} ${att.dataType} to table ${targetTableName}")
              bigQuery.execSql(s"""ALTER TABLE ${targetTableName} ADD COLUMN `${att.name}` ${att.dataType}""")
            }
          }
      }

      // Re-reads the target columns so that the renames and additions above are included. It drops
      // any column that is absent from outputDf's schema rather than from the DDL list.
      bigQuery.tableColumns(dataset, outputTableParameters.tableName.get)._2.foreach { //drop columns
        targetColumn =>
          if (!outputDf.schema.exists(sourceField => sourceField.name == targetColumn.name)) {
            writeLog(s"Dropping column ${targetColumn.name} on table ${targetTableName}")
            bigQuery.execSql(s"""ALTER TABLE ${targetTableName} DROP COLUMN `${targetColumn.name}`""")
          }
      }
      if (deleteOldChannelsQuery.isDefined)  {
        // Every double-quote character is removed from the query before it runs.
        bigQuery.execSql(deleteOldChannelsQuery.get.replaceAll("\"",""))
        writeLog(s"Executed old channel delete")
      }
      true
    }
  }

  /**
   * The flags are checked in order, and truncateTableFlag wins over fullReloadFlag, which wins
   * over refreshType. Any other refreshType falls through to a delete followed by an append.
   */
  def write(outputDf: DataFrame, tableName: String, deleteOldChannelsQuery: Option[String],
            deleteQuery: String, truncateTableFlag: Boolean, fullReloadFlag: Boolean, customRefreshDeleteDf: DataFrame, refreshType: String): Unit = {

    outputSchemaCheckWrapper(connectionParameters, outputTableParameters, outputDf, deleteOldChannelsQuery)
    if (truncateTableFlag) {
      writeLog(s"Single-channel output, overwriting table ${dataset}.${tableName}")
      outputDf
        .write
        .format("bigquery")
        .options(bigQuery.bigQueryOptions)
        .mode("overwrite")
        .save(s"${dataset}.${tableName}")
    }
    else if (fullReloadFlag) {
      writeLog(s"Overwriting channel data in table ${dataset}.${tableName}")
      bigQuery.execSql(deleteQuery)
      outputDf
        .write
        .format("bigquery")
        .options(bigQuery.bigQueryOptions)
        .mode("append")
        .save(s"${dataset}.${tableName}")
    }
    else if (refreshType == "key" || refreshType == "custom_refresh") {
      // Builds a backtick-quoted list, for example columns a and b give `a`,`b`. The same list is
      // used on both sides of the INSERT, so the columns line up by position.
      val columnList = (for (col <- outputTableParameters.tableDdlSchema) yield "`" + col.name + "`").mkString(",")

      //delete temp tables from old runs
      removeOldTempTables(outputTableParameters)

      // Each temp name ends in the process id, for example orders_temp_42 and orders_temp_del_42.
      // removeOldTempTables relies on that suffix to tell which temp tables are live.
      val tempTable = dataset + "." + tableName + "_temp_" + process.processId
      val delTableName = dataset + "." + tableName + "_temp_del_" + process.processId
      outputDf.write
        .format("bigquery")
        .options(bigQuery.bigQueryOptions)
        .mode("overwrite")
        .save(tempTable)

      writeLog(s"Temp table ${tempTable} created.")
      if (refreshType == "custom_refresh" && !fullReloadFlag) {
        writeLog("Saving temp delete table: " + delTableName)
        // Stages the rows to delete in their own table before deleteQuery runs.
        customRefreshDeleteDf.write
          .format("bigquery")
          .options(bigQuery.bigQueryOptions)
          .mode("overwrite")
          .save(delTableName)
      }
      writeLog("Running delete query " + deleteQuery)
      // The delete must run before the INSERT, or the freshly copied rows could be removed too.
      bigQuery.execSql(deleteQuery)
      writeLog(s"Delete query complete. Copying data into ${dataset}.${tableName}")
      bigQuery.execSql(s"""INSERT INTO ${dataset}.${tableName} (${columnList}) SELECT ${columnList} FROM ${tempTable}""")
      writeLog(s"Data copied to final table. Dropping temp table.")
      // IF EXISTS is needed because the delete table exists only on the custom_refresh path.
      bigQuery.execSql(s"DROP TABLE IF EXISTS ${tempTable};")
      bigQuery.execSql(s"DROP TABLE IF EXISTS ${delTableName};")
      writeLog(s"Temp table dropped.")
    }
    else {
      writeLog("Running delete query")
      bigQuery.execSql(deleteQuery)
      writeLog(s"Delete query ran. Writing data into ${dataset}.${tableName}")
      outputDf
        .write
        .format("bigquery")
        .options(bigQuery.bigQueryOptions)
        .mode("append")
        .save(s"${dataset}.${tableName}")
      writeLog("Data written successfully")
    }
  }

  /**
   * Any failure is only logged as a warning ("W"), so the write continues even when cleanup fails.
   */
  private def removeOldTempTables(outputTableParameters: TablePackageParameters): Unit = try {
    val checkProcesses = withPG {
      implicit conn =>
        SQL(s"""select sparky.get_active_output_processes({process_id})""").on("process_id" -> process.processId)
          .as(SqlParser.scalar[JsValue].single)
    }
    // Expects a JSON object whose active_processes field is an array of integers.
    val activeProcessList = (checkProcesses \ "active_processes").as[Seq[Int]]
    val tableName = outputTableParameters.tableName.get
    writeLog(s"Running remove old temp tables check for temp tables related to ${dataset}.${tableName}")
    // The name check ignores case. For example, with table sales and active process 7,
    // sales_temp_7 is kept while sales_temp_3 and sales_temp_del_3 are dropped.
    bigQuery.listTables(dataset)
      .filter(r => r.toLowerCase.startsWith(tableName.toLowerCase + "_temp_")
        && !activeProcessList.exists(pid => r.endsWith(s"_${pid}")))
      .foreach(badTable => {
        bigQuery.execSql(s"DROP TABLE ${dataset}.${badTable}")
        writeLog(s"Removed old temp table ${dataset}.${badTable}")
      })
  } catch {
    case e: Exception =>
      writeLog(s"Failed to removed old temp tables in ${dataset}.${outputTableParameters.tableName.get} " + e.toString, "W")
  }
}

object OutputTableBigQuery {
  /**
   * Factory that only forwards its arguments to the constructor.
   */
  def apply[T](process: ProcessRecord, connectionParameters: TableConnectionParameters, outputTableParameters: TablePackageParameters) =
    new OutputTableBigQuery(process, connectionParameters, outputTableParameters)
}
