/*
 * Writes a Spark DataFrame into a Snowflake table through the Snowflake Spark connector, signing
 * in with a private key when one is set and with a password otherwise. It first reads the target
 * table's column order over the given JDBC statement and reorders the DataFrame to match. With the
 * truncate flag it overwrites the table directly. Otherwise it stages rows in per-process temp
 * tables and moves them with one multi-statement transaction that runs the supplied delete query,
 * inserts the rows and drops the staging tables.
 */
package com.jalvavio.sparky.processes.Output

import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.Main
import com.jalvavio.sparky.Utils._
import net.snowflake.client.jdbc.SnowflakeStatement
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

import java.sql.Statement

object OutputTableSnowflake {
  def apply[T](process:ProcessRecord): OutputTableSnowflake = new OutputTableSnowflake(process)
}

class OutputTableSnowflake(override val process: ProcessRecord) extends SchemaCheck with OutputUtil with PgLogging {

  def write(connectionParameters: TableConnectionParameters, outputTableParameters: TablePackageParameters, outputDf: DataFrame
            , tableSchema: String, tableName: String
            , copyInPrepStatement: Statement, deleteQuery: String
            , truncateTableFlag: Boolean, customRefreshDeleteDf: DataFrame, refreshType: String): Boolean = {

    // The private key takes precedence over the password; if neither is set, this throws before
    // any query or write runs.
    val authOption =
      if(connectionParameters.privateKey.isDefined)
        Map("pem_private_key" -> stripKeyHeaderFooter(connectionParameters.privateKey.get))
      else
        Map("password" -> connectionParameters.password.getOrElse(throw new Exception("Neither private key nor password are defined")))

    val sfOptions = Map(
      "host" -> connectionParameters.hostName.get,
      "keep_column_case" -> "on",
      "usestagingtable" -> "off",
      "APPLICATION" -> "APPLICATION_NAME_PLACEHOLDER"
    ).add("sfWarehouse", connectionParameters.warehouse)
      .add("user", connectionParameters.user)
      .add("database", connectionParameters.databaseName.getOrElse(throw new Exception("Database name is not defined in connection")))
      .add("schema", tableSchema)  ++ connectionParameters.jdbcParameters ++ authOption

    writeLog("Getting table schema")

    // TOP 0 returns no rows, but its metadata still lists the table's columns in declared order.
    // The quoted identifiers keep their case.
    val tableSchemaRaw = copyInPrepStatement.executeQuery(s"""SELECT TOP 0 * FROM "${tableSchema}"."${tableName}"""").getMetaData
    val colCount = tableSchemaRaw.getColumnCount()
    val columnNamesOrdered = (1 to colCount).map(i => col(tableSchemaRaw.getColumnName(i)))
    writeLog("Got table schema")

    writeLog(columnNamesOrdered.mkString(","))

    // Ordering columns like the target lets the positional INSERT ... SELECT * line up; a column
    // missing from outputDf fails here.
    val writableDf = outputDf.select(columnNamesOrdered: _*)

    //write the dataframe to output table
    if (truncateTableFlag) { // overwrite
      val sfOptionsTruncate = sfOptions ++ Map("truncate_table"->"on")
      writableDf.write
        .format("net.snowflake.spark.snowflake")
        .mode("overwrite")
        .options(sfOptionsTruncate)
          .option("dbtable", s""""${tableName}"""")//--case sensitive. Must be in quotes.
        .save()
      writeLog("Truncate/reload successful")
    }
    else {
      //write data to temp table
      val tmpTableName = s""""${tableName + "_temp_" + process.processId}""""
      val delTableName = s""""${tableName}_temp_del_${process.processId}""""
      val mainTableName = s""""${tableSchema}"."${tableName}""""

      val dfReader = Main.spark.read
        .format("net.snowflake.spark.snowflake")
        .options(sfOptions)

      // Leftover temp tables are cleared before new ones are written.
      removeOldTempTables(process, dfReader, outputTableParameters, copyInPrepStatement)

      writeLog(s"Creating temp table ${tmpTableName}")
      writableDf.write
        .format("net.snowflake.spark.snowflake")
        .mode("overwrite")
        .options(sfOptions)
        .option("dbtable", tmpTableName)
        .save()

      if(refreshType == "custom_refresh") {
        writeLog(s"Saving temp delete table: $delTableName")
        customRefreshDeleteDf.write
          .format("net.snowflake.spark.snowflake")
          .mode("overwrite")
          .options(sfOptions)
          .option("dbtable", delTableName)
          .save()
      }

      //run "update" transaction to copy data from temp table to target and drop temp table
      val insertQuery = s"INSERT INTO $mainTableName SELECT * FROM $tmpTableName"
      // The delete and insert share one transaction, so the target is never seen half-refreshed.
      val transactionQuery = s"""USE SCHEMA "${tableSchema}"; BEGIN TRANSACTION; $deleteQuery; $insertQuery; DROP TABLE $tmpTableName; DROP TABLE IF EXISTS $delTableName; COMMIT;"""
      writeLog(s"Running update transaction to copy data from temp table to final destination: $transactionQuery")


      // allow several statements in one execute call
      copyInPrepStatement.unwrap(classOf[SnowflakeStatement]).setParameter("MULTI_STATEMENT_COUNT", 0)
      copyInPrepStatement.execute(transactionQuery)
    }
    // Returns false on both branches; failures surface only as exceptions.
    false
  }

}
