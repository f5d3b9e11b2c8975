/*
 * Loads a Spark DataFrame into a SQL Server table, choosing among three refresh strategies:
 * truncate and reload, delete then append, or staging through a temporary table. The write method
 * reads the target's column order from the database and prepares the connector options. It then
 * delegates each bulk load to writeTable. writeTable optionally creates the destination, reads its
 * column metadata on the driver and bulk-copies each partition on the executors. One shared JDBC
 * Statement runs all the plain SQL, including truncates, deletes, inserts and drops.
 */
package com.jalvavio.sparky.SqlServerBulkOutput

import com.jalvavio.sparky.CaseClasses.{JDBCUrlProps, ProcessRecord, TablePackageParameters}
import com.jalvavio.sparky.Main
import com.jalvavio.sparky.Utils.{OutputUtil, PgLogging}
import org.apache.spark.sql.DataFrame
import com.microsoft.sqlserver.jdbc.spark.ColumnMetadata

import java.sql.Statement
import scala.collection.JavaConverters._

class SqlServerOutput(val process: ProcessRecord) extends Serializable with PgLogging with OutputUtil{

  /**
   * Runs the chosen strategy against outputTableParameters' schema and table, which must both be
   * defined, and always returns false.
   */
  def write(jdbcParams: Map[String,String],
            outputDf: DataFrame,
            refreshType: String,
            truncateTableFlag: Boolean,
            jdbc: JDBCUrlProps,
            outputTableParameters: TablePackageParameters,
            copyInPrepStatement: Statement,
            deleteQuery: String,
            customRefreshDeleteDf: DataFrame,
            fullReloadFlag: Boolean): Boolean = {

    val outputTableName = outputTableParameters.tableSchema.get + "." + outputTableParameters.tableName.get

    val propMap = jdbc.properties.stringPropertyNames.asScala.map(name => name -> jdbc.properties.getProperty(name)).toMap
    // Later maps win on key clashes, so the JDBC properties override jdbcParams, and url and
    // schemaCheckEnabled override both.
    val sqlServerOptions= jdbcParams ++ propMap ++ Map("url" -> jdbc.url, "schemaCheckEnabled" -> "false")
    // A TOP 0 select returns no rows but exposes the destination's columns, so the DataFrame can
    // be reordered to match them.
    val tableSchemaRaw = copyInPrepStatement.executeQuery(s"SELECT TOP 0 * FROM ${outputTableName}").getMetaData
    val colCount = tableSchemaRaw.getColumnCount
    val columnNamesOrdered = ( 1 to colCount).map(i => tableSchemaRaw.getColumnName(i))

    if(truncateTableFlag){
      copyInPrepStatement.execute(s"TRUNCATE TABLE $outputTableName")
      writeLog(s"Truncated table $outputTableName","I")
      // selectExpr projects the DataFrame into table column order; a table column missing from the
      // DataFrame makes this fail before any copy.
      writeTable(outputDf.selectExpr(columnNamesOrdered:_*),outputTableName, createTable = false, sqlServerOptions, outputTableParameters, copyInPrepStatement)
    }
    else if(refreshType != "key" && refreshType != "custom_refresh"){
      writeLog("Running delete query", "I")
      copyInPrepStatement.execute(deleteQuery)
      writeLog(s"Delete query ran. Copying data into ${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}", "I")
      val writableDf = outputDf.selectExpr(columnNamesOrdered:_*)
      writeTable(writableDf, outputTableParameters.tableSchema.get + "." + outputTableParameters.tableName.get, createTable = false, sqlServerOptions, outputTableParameters,
        copyInPrepStatement)
    }
    else {
      val dfReader = Main.spark.read.format("jdbc").options(sqlServerOptions)
      removeOldTempTables(process, dfReader, outputTableParameters, copyInPrepStatement)

      // With schema dbo, table orders and processId 7, this yields [dbo].[orders_temp_7], and the
      // next line yields [dbo].[orders_temp_del_7].
      val tempTable = s"[${outputTableParameters.tableSchema.get}].[${outputTableParameters.tableName.get}_temp_${process.processId}]"
      val delTableName = s"[${outputTableParameters.tableSchema.get}].[${outputTableParameters.tableName.get}_temp_del_${process.processId}]"
      // The staging table is created from the full DataFrame in its own column order; the INSERT
      // below names columns explicitly, so that order does not matter.
      writeTable(outputDf,tempTable,createTable = true, sqlServerOptions, outputTableParameters, copyInPrepStatement)

      // Trimmed and lower-cased, so " TRUE " deletes every row, "false" deletes none, and any
      // other text runs as written.
      val query = deleteQuery.toLowerCase.trim match {
        case "false" =>  s"DELETE FROM $outputTableName WHERE 1 = 0"
        case "true" =>  s"DELETE FROM $outputTableName WHERE 1 = 1"
        case _ =>     deleteQuery
      }

      if(refreshType == "custom_refresh" && ! fullReloadFlag) {
        // The delete table is loaded before the delete query executes, so the query can reference
        // it.
        writeTable(customRefreshDeleteDf,delTableName,createTable = true, sqlServerOptions, outputTableParameters, copyInPrepStatement)
      }
      writeLog(s"Running delete query $query","I")
      copyInPrepStatement.execute(query)
      writeLog(s"Delete query complete. Copying data into ${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}", "I")
      // Copies only the destination's columns, in its order, from the staging table into the final
      // table.
      copyInPrepStatement.execute(s"INSERT INTO ${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}" +
        s"(${columnNamesOrdered.mkString(", ")}) SELECT ${columnNamesOrdered.mkString(", ")} FROM $tempTable")
      writeLog("Data copied to final table. Dropping temp table.", "I")
      copyInPrepStatement.execute(s"DROP TABLE ${tempTable};")
      copyInPrepStatement.execute(s"DROP TABLE IF EXISTS ${delTableName};") //the delTableName only exists for custom refresh, and we need to remove it for both full and incremental loads.
      writeLog("Temp tables dropped.", "I")
    }
    false
  }

  private def writeTable(df: DataFrame,
                         tableName: String,
                         createTable: Boolean,
                         sqlServerOptions: Map[String, String],
                         outputTableParameters: TablePackageParameters,
                         copyInPrepStatement: Statement) = {
    if(createTable){
      // limit(0) with overwrite mode has Spark drop or create the table from the DataFrame schema
      // without writing rows; the data then goes through bulk copy.
      df.limit(0).write.format("jdbc").mode("overwrite")
        .options(sqlServerOptions)
        .option("dbtable",tableName)
        .save()
      writeLog(s"Created table $tableName", "I")
    }

    // Metadata is read from the real table on the driver, so the bulk copy matches database types
    // rather than Spark types.
    val colMetaData = defaultColMetadataMap(tableName, copyInPrepStatement)

      // The closure captures colMetaData and the options, so they are serialized to each executor,
      // and every partition is copied independently.
      df.rdd.foreachPartition(iterator => {
        BulkCopyUtils.savePartition(
          iterator, tableName, colMetaData, sqlServerOptions, outputTableParameters
        )
      } )

    writeLog(s"Table $tableName updated.", "I")
  }

  private def defaultColMetadataMap(tableName: String, copyInPrepStatement: Statement): Array[ColumnMetadata] = {
    val metadata = copyInPrepStatement.executeQuery(s"SELECT TOP 0 * FROM $tableName").getMetaData
    val result = new Array[ColumnMetadata](metadata.getColumnCount)

    (0 to metadata.getColumnCount - 1)
      .foreach(idx => {
        // JDBC metadata is 1-based, while ColumnMetadata stores the 0-based position, so column 1
        // gets index 0.
        result(idx) = new ColumnMetadata(
          metadata.getColumnName(idx + 1),
          metadata.getColumnType(idx + 1),
          metadata.getPrecision(idx + 1),
          metadata.getScale(idx + 1),
          idx
        )
      })
    result
  }

}

object SqlServerOutput extends Serializable {
  def apply[T](process: ProcessRecord): SqlServerOutput = new SqlServerOutput(process)
}
