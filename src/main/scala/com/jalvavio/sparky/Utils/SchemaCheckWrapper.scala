/*
 * Lets only one process at a time check the schema of a given output, using a lock kept in
 * PostgreSQL. outputSchemaCheckWrapper asks a database function for the lock. If the lock is
 * granted, it runs the abstract checkSchema, which a mixin such as SchemaCheckDelta provides, and
 * then releases the lock. If it is refused, it sleeps and calls itself again.
 */
package com.jalvavio.sparky.Utils

import anorm._
import com.jalvavio.sparky.CaseClasses._
import org.apache.spark.sql.DataFrame

import scala.annotation.tailrec

trait SchemaCheckWrapper extends ProcessUtil {
  def checkSchema(connectionParameters: TableConnectionParameters, outputTableParameters: TablePackageParameters, outputDf: DataFrame, deleteOldChannelsQuery: Option[String]): Boolean

  @tailrec
  final def outputSchemaCheckWrapper(connectionParameters: TableConnectionParameters, outputTableParameters: TablePackageParameters, outputDf: DataFrame, deleteOldChannelsQuery: Option[String], retryNumber: Int = 0): Boolean = {
    // process.outputId must be defined, or .get throws before any lock is requested.
    val outputId = process.outputId.get
    logger.info(s"Locking output table ${outputTableParameters.tableName} for output_id=${outputId} schema check retry $retryNumber")
    val lockGranted = withPG {
      conn =>
        val sql: SimpleSql[Row] = SQL("SELECT meta.svc_get_output_schema_lock({outputId},{process_id})")
        sql.on("outputId" -> outputId, "process_id" -> process.processId).as(SqlParser.scalar[Boolean].single)(conn)
    }

    if (lockGranted) {
      // The lock is released once checkSchema returns or throws.
      try checkSchema(connectionParameters, outputTableParameters, outputDf, deleteOldChannelsQuery) finally withPG {
        conn =>
          val sql: SimpleSql[Row] = SQL("SELECT sparky.unlock_output_schema({outputId},{process_id})")
          sql.on("outputId" -> outputId, "process_id" -> process.processId).execute()(conn)
      }
    }
    else {
      // Retries 0 to 599 each sleep 3 seconds, so about 30 minutes of waiting (600 × 3 s) pass
      // before this throws.
      if(retryNumber >= 600)
      {
        throw new Exception("Failed to obtain lock to check Output table schema")
      }
      // At one attempt per 3 seconds, this logs roughly every 30 seconds.
      if(retryNumber % 10 == 0){
        logger.info(s"Output table for output_id=${outputId} locked. Retrying")
      }
      Thread.sleep(3000)
      // @tailrec turns this self-call into a loop, so waiting for the full 600 retries does not
      // grow the stack.
      outputSchemaCheckWrapper(connectionParameters, outputTableParameters, outputDf, deleteOldChannelsQuery, retryNumber + 1)
    }
  }
}
