/*
 * Writes Spark rows into a SQL Server table through the driver's bulk copy API, one partition per
 * call. savePartition opens a JDBC connection using the Spark dialect for the URL, turns off
 * auto-commit, sets bulk copy options from the table parameters, and passes the rows to bulkWrite.
 * bulkWrite maps every DataFrame column to the destination column of the same name and streams the
 * rows. The partition is committed only if the write completes; otherwise it is rolled back, and
 * SQL errors get their next-exception chain attached before they are rethrown.
 */
package com.jalvavio.sparky.SqlServerBulkOutput

import com.jalvavio.sparky.CaseClasses.TablePackageParameters
import com.microsoft.sqlserver.jdbc.{SQLServerBulkCopy, SQLServerBulkCopyOptions}
import com.microsoft.sqlserver.jdbc.spark.{ColumnMetadata, DataFrameBulkRecord}
import org.apache.spark.sql.Row
import org.apache.spark.sql.execution.datasources.jdbc.JDBCOptions
import org.apache.spark.sql.jdbc.JdbcDialect

object BulkCopyUtils extends Serializable with com.jalvavio.sparky.Utils.Logging {

  def createConnection(options: JDBCOptions) = {
    val dialect: JdbcDialect = org.apache.spark.sql.jdbc.JdbcDialects.get(options.url)
    // The factory takes a partition id, and -1 is passed here instead of a real partition.
    dialect.createConnectionFactory(options)(-1)
  }

  /**
   * Perform bulk write operation on a partition and close connection.
   */
  def savePartition(iterator: Iterator[Row],
                    tableName: String,
                    dfColMetadata: Array[ColumnMetadata],
                    sqlServerOptions:Map[String,String],
                    outputTableParameters: TablePackageParameters): Unit =
  {
    val conn = createConnection(new JDBCOptions(sqlServerOptions ++ Map("dbtable" -> tableName)))
    conn.setAutoCommit(false)
    // Set only after commit() returns, so a failure in the write or in the commit itself leads the
    // finally block to roll back before closing.
    var committed = false
    try {
      val sqlServerBulkCopy = new SQLServerBulkCopy(conn)
      //set bulk copy options
      val bulkCopyOptions = new SQLServerBulkCopyOptions()
      bulkCopyOptions.setBatchSize(outputTableParameters.batchSize)
      // A timeout of 0 means the bulk copy has no time limit.
      bulkCopyOptions.setBulkCopyTimeout(0)
      bulkCopyOptions.setTableLock(outputTableParameters.tableLock)
      sqlServerBulkCopy.setBulkCopyOptions(bulkCopyOptions)

      bulkWrite(iterator, tableName, sqlServerBulkCopy, dfColMetadata)

      conn.commit()
      committed = true

    } catch {
      // Only SQLExceptions are enriched before the rethrow; any other exception still reaches the
      // rollback in finally.
      case e: java.sql.SQLException => handleException(e)
        throw e
    } finally {
      if (committed) {
        try {
          conn.close()
        } catch {
          case e: Exception => logger.warn(s"Bulk write table $tableName Transaction succeeded, but closing failed", e)
        }
      } else {
        try conn.rollback() catch { case e: Exception => logger.warn(s"Bulk write table $tableName rollback failed", e) }
        finally conn.close()
      }
    }
  }

  /**
   * Perform bulkcopy write operation
   */
  private def bulkWrite(iterator: Iterator[Row],
                        tableName: String,
                        sqlServerBulkCopy:SQLServerBulkCopy,
                        dfColMetadata: Array[ColumnMetadata])={

    sqlServerBulkCopy.setDestinationTableName(tableName)
    val bulkCopyOptions: SQLServerBulkCopyOptions = sqlServerBulkCopy.getBulkCopyOptions
    logger.info(s"START bulkWrite table $tableName")
    for(i <- 0 to dfColMetadata.length - 1) {
      // Columns are mapped by name, so their order in the table does not matter, but each name
      // must exist there.
      sqlServerBulkCopy.addColumnMapping(dfColMetadata(i).getName, dfColMetadata(i).getName)
    }
    val bulkRecord = new DataFrameBulkRecord(iterator, dfColMetadata)
    sqlServerBulkCopy.writeToServer(bulkRecord)
    logger.info(s"END bulkWrite table $tableName")
  }

  /**
   * Attempt to clean up after an exception:
   *  - use the getNextException() chain as the cause
   *  - otherwise add it as a suppressed exception
   */
  private def handleException(e: java.sql.SQLException): Unit = {
    val cause = e.getNextException
    // Does nothing when there is no chained exception or when it is already the cause.
    if (cause != null && e.getCause != cause) {
      // If 'cause' is not set as the cause of the exception, set it as such.
      if (e.getCause == null) {
        try {
          e.initCause(cause)
        } catch {
          case _: java.lang.IllegalStateException =>
            // That fails if cause is already set.
            e.addSuppressed(cause)
        }
      } else {
        e.addSuppressed(cause)
      }
    }
  }

}
