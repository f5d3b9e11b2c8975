/*
 * Validates a process's JSON parameters against its connection settings, runs the process query
 * through Spark, and writes the result to a Delta Lake, BigQuery, Snowflake, SQL Server or
 * Postgres table. JDBC targets get a connection and statement opened up front; a schema check runs
 * under a lock held in the metadata database, and an orphaned-channel delete may run before the
 * write. The chosen writer receives the query result plus a DataFrame of enriched rows for the
 * process's inputs. The process ends with status "P" and the total record count.
 */
package com.jalvavio.sparky.processes.Output

import anorm.SQL
import com.jalvavio.sparky.CaseClasses.{ProcessRecord, TableConnectionParameters, TablePackageParameters}
import com.jalvavio.sparky.SqlServerBulkOutput.SqlServerOutput
import com.jalvavio.sparky.Utils.SchemaCheck
import com.jalvavio.sparky.Main
import play.api.libs.json.Json

import java.sql.{Connection, DriverManager, Statement}

class OutputTable(val process: ProcessRecord) extends Output with SchemaCheck{

  def start(): Unit = {
    //implicits

    import com.jalvavio.sparky.CaseClasses.OutputReads._
    import play.api.libs.functional.syntax._

    // Lazy, so the key is read only when forced. The && and || in truncateTableFlag can skip it,
    // but the Delta, BigQuery, SQL Server and Postgres writers all receive it, which forces it; a
    // missing key then throws.
    lazy val fullReloadFlag = (process.parameters \ "full_reload_flag").as[Boolean]

    process.parameters.validate[TablePackageParameters].asEither match {
      case Left(e) => throw new RuntimeException(s"Invalid TablePackageParameters $e")
      case Right(outputTableParameters) => {
        writeLog("Output table parameters read successfully")
        val outputSubType = outputTableParameters.outputSubType.get
        // The package's schema wins, then the connection's table_schema, then "PUBLIC".
        val tableSchema: String = outputTableParameters.tableSchema.getOrElse((connectionParametersRaw \ "parameters" \ "table_schema").asOpt[String].getOrElse("PUBLIC"))

        //validate output type
        val connectionSubType = (connectionParametersRaw \ "connection_sub_type").as[String]
        // The writer is picked by outputSubType, so it must agree with the connection it will use.
        if (outputSubType != connectionSubType)
          throw new RuntimeException(s"Output is of type $outputSubType, but connection is of type $connectionSubType")

        //validate and extract connection parameters
        val connectionParameters: TableConnectionParameters = (connectionParametersRaw \ "parameters").validate[TableConnectionParameters].asEither match {
          case Left(e) => throw new RuntimeException(s"Invalid TableConnectionParameters: $e")
          case Right(param) => param
        }

        // Delta Lake and BigQuery are reached without a host; every other type needs a host name
        // or a connection string.
        if (!List("delta_lake","bigquery").contains(connectionSubType) && connectionParameters.hostName.isEmpty && connectionParameters.connectionString.isEmpty )
          throw new RuntimeException("Connection string is blank and connection hostName is blank, please configure one of the two")

          writeLog("Connection parameters read successfully")

          // For example, "... WHERE process_id = <process_id>" with processId 42 becomes "...
          // WHERE process_id = 42".
          val deleteQuery = (process.parameters \ "delete_query").as[String].replace("<process_id>", process.processId.toString)
          val deleteOldChannelsQuery: Option[String] = (process.parameters \ "delete_old_channels_query").asOpt[String]
          val singleChannelFlag = (process.parameters \ "single_channel_flag").as[Boolean]
          // Truncation requires a single channel and either a "full" refresh or a full reload
          // request. For example, single channel true, refresh "incremental" and full reload true
          // gives true.
          val truncateTableFlag =  singleChannelFlag && (refreshType == "full" || fullReloadFlag)
          if (truncateTableFlag){
            writeLog("Single channel truncate/reload detected. Loading the table directly")
          }
          val tableName = outputTableParameters.tableName.get
          // For example, input_ids [3,7] becomes "3,7", so the filter reads "s_input_id IN(3,7)".
          val inputIdStr = (process.parameters \ "input_ids").as[Seq[Int]].mkString(",")
          val customRefreshDeleteDf = Main.spark.table(process.enrTable).filter(s"s_input_id IN($inputIdStr)")
          // Delta Lake and BigQuery get (None, None). Other types get the URL and properties plus
          // a statement on a new connection, which stays open for the writer and is closed after
          // the write.
          val (jdbc,copyInPrepStatement: Option[Statement]) = {
              if (outputSubType == "delta_lake" || outputSubType == "bigquery") (None, None)
              else {
                writeLog(s"Driver acquired for database type $outputSubType")
                writeLog(s"Table Schema: $tableSchema")

                val jdbc = buildConnectionURLAndProperties(outputSubType, connectionParameters)
                val jdbcConn = DriverManager.getConnection(jdbc.url, jdbc.properties)
                writeLog(s"JDBC connection created for $outputSubType")
                // The schema is checked before any delete touches the target table.
                outputSchemaCheckWrapperJdbc(jdbcConn,connectionParameters, outputTableParameters )
                val stmt = jdbcConn.createStatement()

                // The orphaned-channel delete is skipped when truncating, since the whole table is
                // reloaded anyway.
                if (deleteOldChannelsQuery.isDefined && !truncateTableFlag) {
                  stmt.execute(deleteOldChannelsQuery.get)
                  writeLog(s"Executed orphaned channel data delete")
                }
                (Some(jdbc), Some(stmt))
              }
          }
          writeLog("Running output query")
          val outputDf = Main.spark.sql(query)


          // Only the count is kept from the writer's result; the second element is ignored.
          val WriteAndCount(recordCount, _) = writeAndCount(outputDf, {
            outputSubType match {
              case "delta_lake" => OutputTableDelta(process, connectionParameters)
                .write(outputTableParameters, outputDf, tableSchema, tableName, deleteOldChannelsQuery, query, deleteQuery, truncateTableFlag
                  , fullReloadFlag, customRefreshDeleteDf, refreshType)

              // Double quotes are stripped from the delete query before it reaches BigQuery.
              case "bigquery" => OutputTableBigQuery(process, connectionParameters, outputTableParameters).write(outputDf, tableName
                , deleteOldChannelsQuery, deleteQuery.replaceAll("\"","")
                , truncateTableFlag, fullReloadFlag, customRefreshDeleteDf, refreshType)

              // The .get calls here and below hold because these sub types took the JDBC branch,
              // which returns Some for both values.
              case "snowflake" => OutputTableSnowflake(process)
                .write(connectionParameters, outputTableParameters, outputDf, tableSchema, tableName, copyInPrepStatement.get, deleteQuery
                  , truncateTableFlag, customRefreshDeleteDf, refreshType)

              case "sql_server" => SqlServerOutput(process).write(connectionParameters.jdbcParameters, outputDf, refreshType
                , truncateTableFlag, jdbc.get, outputTableParameters, copyInPrepStatement.get, deleteQuery, customRefreshDeleteDf, fullReloadFlag)

              case "postgres" => OutputTablePostgres(process).write(connectionParameters, outputTableParameters, outputDf
                , tableSchema, tableName, copyInPrepStatement.get, deleteQuery, truncateTableFlag
                , customRefreshDeleteDf, refreshType, jdbc.get, fullReloadFlag)

              case other: String => throw new Exception("Unsupported table type " + other)

            }
          })

          // Closes the JDBC connection behind the statement; for Delta Lake and BigQuery there is
          // nothing to close.
          copyInPrepStatement.foreach(_.getConnection.close())
          writeLog("Output complete.")
          val recordCountJson = Json.obj("Total" -> recordCount)
          endProcess("P", recordCountJson)

      }
    }

  }

  import anorm.SqlParser.scalar
  /**
   * Tries to take the output schema lock without waiting, runs checkSchema while holding it, then
   * releases it. When the lock is busy, it sleeps 3000 ms and recurses. Retries 0 through 99
   * sleep, and retry 100 throws, so there are at most 101 lock attempts and about 300 seconds of
   * waiting.
   */
  @scala.annotation.tailrec
  final private def outputSchemaCheckWrapperJdbc(jdbcConn : Connection, connectionParameters: TableConnectionParameters, outputTableParameters: TablePackageParameters, retryNumber: Int = 0): Unit = {
    val outputId = process.outputId.get
    logger.info(s"Locking output table ${outputTableParameters.tableName} for output_id=$outputId schema check retry $retryNumber")
    //get lock, no wait
    val lockGranted =
      withPG { implicit connPG =>
        // The database function returns a single boolean telling whether the lock was granted.
        SQL("SELECT meta.svc_get_output_schema_lock({outputId},{process_id})")
          .on("outputId" -> outputId, "process_id" -> process.processId)
          .as(scalar[Boolean].single)
      }
    // The schema is checked only while the lock is held, and the lock is released once
    // checkSchema returns or throws.
    if (lockGranted) {
      try checkSchema(jdbcConn, connectionParameters, outputTableParameters) finally withPG { implicit connPG =>
        SQL("SELECT sparky.unlock_output_schema({outputId},{process_id})")
          .on("outputId" -> outputId, "process_id" -> process.processId)
          .execute()
      }
    }
    else if (retryNumber >= 100) {
      throw new Exception(s"Failed to obtain lock to check Output table schema")
    }
    else {
      //sleep and retry
      logger.info(s"Output table for output_id=$outputId locked. Retrying")
      Thread.sleep(3000)
      outputSchemaCheckWrapperJdbc(jdbcConn, connectionParameters, outputTableParameters, retryNumber + 1)
    }
  }

}
