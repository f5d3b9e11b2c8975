/*
 * Runs one output process: it reads the process parameters JSON, runs the process's Spark SQL
 * query and sends the result to a file, a database table, a Kafka topic or a view, then reports
 * the outcome through endProcess. start is the entry point; it runs hubTableCheck first, then
 * branches on processing_type (batch by default) and on output_type. Batch runs finish with
 * endProcess carrying the record total, a reset_other_output_channels flag and, for files, the
 * written path. Stream runs start a structured streaming query, then block until it ends while a
 * listener and a once-a-minute task poll a Postgres stop flag.
 */
package com.jalvavio.sparky.processes.legacy

import anorm.SqlParser.scalar
import anorm._
import anorm.postgresql.jsValueColumn
import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import com.jalvavio.sparky.Main.{spark, systemConfiguration}
import com.jalvavio.sparky._
import com.jalvavio.sparky.CaseClasses.OutputReads._
import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.SqlServerBulkOutput.SqlServerOutput
import org.apache.spark.sql.streaming.{StreamingQueryListener, Trigger}
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.functions.{col,lit}
import com.jalvavio.sparky.Utils._
import net.snowflake.client.jdbc.SnowflakeStatement
import play.api.libs.json._

import java.sql._
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.{Executors, TimeUnit}
import scala.collection.convert.ImplicitConversions.`iterator asScala`
import scala.concurrent.duration._

/*
 * Process package job to write process output to a file, table, event stream or view
 */
class Output(val process: ProcessRecord) extends ProcessExecution with HubTableCheck with SchemaCheck
  with OutputUtil with SchemaCheckWrapper with SchemaCheckDelta {

  /**
   * Entry point. query and input_ids are read with as[...] before any branching, so every output
   * type, virtual and stream included, fails at once with a JsResultException if either is
   * missing. processing_type falls back to batch when absent.
   */
  def start(): Unit = {

    writeLog("Running hub table check", "I")
    // Runs before any parameter is read, so an exception from it stops the process before anything
    // is written.
    hubTableCheck()

    val parametersRaw: JsValue = process.parameters
    val processId: Int = process.processId

    val outputType = (parametersRaw \ "output_type").as[String]
    val processingType = (parametersRaw \ "processing_type").asOpt[String].getOrElse("batch")

    val query = (process.parameters \ "query").as[String]
    // Required for every output type, although only the custom refresh delete set in the table
    // branch reads it.
    val input_ids = (process.parameters \ "input_ids").as[Seq[Int]]

    processingType match {
      case "batch" => {
        // Each batch branch yields the record count, whether other output channels should be
        // reset, and an optional written file path; all three feed the endProcess call after this
        // match.
        val (recordCount, resetOtherOutputChannels, filePath): (Long, Boolean, Option[String]) = outputType match {

          case "file" => {

            //GET FILE CONNECTION PARAMETERS
            val connectionId = (parametersRaw \ "connection_id").as[Int]

            val connectionParametersRaw = getConnectionParameters(connectionId)
            val connectionSubType = (connectionParametersRaw \ "connection_sub_type").as[String]
            writeLog("Connection parameters received. Reading.", "I")

            val filePath = if (connectionSubType == "s3")
              ((connectionParametersRaw \ "parameters") \ "file_path").as[String] match {
                case path: String if path.endsWith("/") => path.dropRight(1)
                case path => path
              }
            else
              getAzureFSbaseUri(connectionParametersRaw)

            writeLog("Connection parameters read successfully. Reading file parameters.", "I")

            //GET FILE PARAMS
            val outputFileParametersValidate = parametersRaw.validate[OutputFileParameters].asEither
            // A failed validation drops the JsError details and throws a generic message.
            if (outputFileParametersValidate.isLeft)
              throw new Exception("Problem with output file params")

            // right.get is reached only when the check above found a Right, so it cannot fail
            // here.
            val fileParameters = outputFileParametersValidate.right.get

            writeLog("File parameters read successfully. Parsing file name.", "I")

            // Local clock time in yyyyMMdd_HHmmss form, substituted for every <ts> token in the
            // configured file name.
            val dtString = LocalDateTime.now.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
            // A leading slash is removed so the name joins onto filePath with a single separator.
            val fileNameParsed = fileParameters.fileName.replace("<ts>", dtString).stripPrefix("/")

            // For text output the extension comes from fileExtension and .get throws if it is
            // absent; any other sub type uses its own name, e.g. parquet gives .parquet.
            val fileType = if (fileParameters.outputSubType == "text") fileParameters.fileExtension.get else fileParameters.outputSubType

            // Single-file output is first written as a work directory without extension, e.g. file
            // name /daily, outputId 7, processId 42 gives output/7/daily_42; the process id keeps
            // each run's work directory distinct. Multi-file output goes straight to daily.csv,
            // which Spark also writes as a directory of part files.
            val fullFileName = if (fileParameters.singleFile) "output/" + fileParameters.outputId + "/" + fileNameParsed + "_" + process.processId else fileNameParsed + "." + fileType

            val destFilePath = filePath + "/" + fullFileName

            writeLog(s"File name parsed. Work files will be written to ${destFilePath}", "I")

            //RUN QUERY
            writeLog("Running output query", "I")

            // Cached because the frame is used twice, by count and by the write, so the query is
            // not computed again for the write.
            val outputDf = spark.sql(query).cache()

            val recordCount = outputDf.count()

            writeLog("Query ran successfully. Writing File.", "I")

            // coalesce(1) makes Spark write a single part file, which the move step below relies
            // on.
            val outputDfFinal = if (fileParameters.singleFile) outputDf.coalesce(1) else outputDf

            setS3FSaccessKey(connectionParametersRaw)

            fileParameters.outputSubType match {
              case "csv" =>
                // csv always writes a header row and quotes every field; Overwrite replaces
                // whatever is already at destFilePath.
                outputDfFinal.write
                  .format("csv")
                  .option("header", "true")
                  .option("quoteAll", "true")
                  .mode(SaveMode.Overwrite)
                  .save(destFilePath)

              case "json" =>
                // Only these Spark JSON writer options may be passed through; which of them are
                // active is decided by Util.activeParameters from the top-level process
                // parameters.
                val allowedOptions = Seq("timeZone", "dateFormat", "timestampFormat", "timestampNTZFormat", "encoding", "lineSep", "compression", "ignoreNullFields")
                val activeParams = Util.activeParameters(parametersRaw.as[JsObject], allowedOptions)

                writeLog(s"Json output parameters: $activeParams", "I")
                outputDfFinal.write
                  .options(activeParams)
                  .format("json")
                  .mode(SaveMode.Overwrite)
                  .save(destFilePath)

              // Any other sub type is handed to Spark as the format name, e.g. parquet or orc,
              // with no extra options.
              case _ =>
                outputDfFinal.write
                  .format(fileParameters.outputSubType)
                  .mode(SaveMode.Overwrite)
                  .save(destFilePath)
            }

            writeLog(s"Single File: ${fileParameters.singleFile}, connectionSubType${connectionSubType}", "I")

            val finalFilePath = if (fileParameters.singleFile) {

              writeLog("Moving files to final destination.", "I")

              // Lists the work directory and takes the first entry whose name contains part-; with
              // coalesce(1) that is the single data file. head throws if the listing holds no such
              // entry.
              val file_path = dbutils.fs.ls(destFilePath).filter(file => file.name.contains("part-")).head.path

              // The final file sits directly under filePath, e.g. <filePath>/daily.csv, not inside
              // the output/<outputId> work area.
              val finalDestPath = filePath + "/" + fileNameParsed + "." + fileType

              dbutils.fs.cp(file_path, finalDestPath)
              // The work directory is removed only after the copy succeeds, because a throwing cp
              // stops execution before rm.
              dbutils.fs.rm(destFilePath, recurse = true)

              writeLog("File moved to " + finalDestPath, "I")
              finalDestPath
            } else {
              destFilePath
            }
            (recordCount, false, Some(finalFilePath))
          }

          // Writes the query result into a table on one of four supported sub types, choosing
          // among truncate-reload, per-channel overwrite, merge, or stage-delete-append according
          // to the flags and the process refresh type.
          case "table" => {
            //GET TABLE CONNECTION PARAMETERS
            val connectionId = (parametersRaw \ "connection_id").as[Int]

            val connectionParametersRaw = getConnectionParameters(connectionId)

            val params = (connectionParametersRaw \ "parameters").as[JsValue]

            val sourceId = process.sourceId

            // .get throws if the process has no refresh type, so every table output needs one.
            val refreshType = process.refreshType.get

            val full_reload_flag = (parametersRaw \ "full_reload_flag").as[Boolean]

            writeLog("Connection parameters read. Reading table parameters.", "I")

            val outputTableParameters = parametersRaw.validate[TablePackageParameters].asEither match {
              case Left(e) => throw new Exception("Invalid TablePackageParameters " + e)
              case Right(param) => param
            }
            writeLog("Table parameters read successfully. Reading connection parameters.", "I")
            val connectionParameters = (connectionParametersRaw \ "parameters").validate[TableConnectionParameters].asEither match {
              case Left(e) => throw new Exception("Invalid TableConnectionParameters " + e)
              case Right(param) => param
            }

            logger.info("Schema: " + outputTableParameters.tableDdlSchema.toString())

            val connectionSubType = (connectionParametersRaw \ "connection_sub_type").as[String]

            // The output's declared sub type must match the connection's, e.g. a postgres output
            // on a snowflake connection is rejected before any connection is opened.
            if (outputTableParameters.outputSubType.get != connectionSubType) {
              throw new RuntimeException("Output is of type " + outputTableParameters.outputSubType.get +
                ", but connection is of type " + connectionSubType)
            }

            // Anything outside these four sub types stops here, before drivers are loaded or
            // queries run.
            if (!(List("sql_server", "delta_lake", "postgres", "snowflake") contains outputTableParameters.outputSubType.get)) {
              throw new RuntimeException("Unsupported table output type " + outputTableParameters.outputSubType.get)
            }

            // Delta lake writes go through the Spark catalog, so only the JDBC targets need a host
            // name or a connection string.
            if (connectionSubType != "delta_lake") {
              if (connectionParameters.hostName.isEmpty && connectionParameters.connectionString.isEmpty) {
                throw new RuntimeException("Connection string is blank and connection hostName is blank, please configure one of the two")
              }
            }

            // Loading the driver class makes it available to DriverManager before the connection
            // below is opened.
            outputTableParameters.outputSubType.get match {
              case "sql_server" => Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver")
              case "redshift" => Class.forName("com.amazon.redshift.jdbc42.Driver")
              case "postgres" => Class.forName("org.postgresql.ds.PGSimpleDataSource")
              case "snowflake" => Class.forName("net.snowflake.client.jdbc.SnowflakeDriver")
              case "delta_lake" =>
            }

            // Delta lake gets (None, None) and opens no JDBC connection, so code that calls
            // jdbc.get or copyInPrepStatement.get must stay in the JDBC branches. For other types
            // the connection is opened, the target schema is checked, and one Statement on that
            // connection is reused for every direct SQL call in this branch.
            val (jdbc: Option[JDBCUrlProps], copyInPrepStatement: Option[java.sql.Statement]) = if (outputTableParameters.outputSubType.get == "delta_lake") {
             (None, None)
            } else {

              writeLog("Driver acquired for database type " + outputTableParameters.outputSubType.get, "I")

            writeLog("Table Schema: " + outputTableParameters.tableSchema.get, "I")
            //GET DATABASE CONNECTION
            val jdbc = buildConnectionURLAndProperties(outputTableParameters.outputSubType.get, connectionParameters)
            // This connection is closed at the end of the branch through the statement's
            // getConnection.
            val jdbcConn = DriverManager.getConnection(jdbc.url, jdbc.properties)

            writeLog("JDBC connection created for " + outputTableParameters.outputSubType.get, "I")

            writeLog("Checking output table schema.", "I")
            //CHECK TABLE SCHEMA
            checkSchema(jdbcConn, connectionParameters, outputTableParameters)
            writeLog("Output table schema checked.", "I")

              (Some(jdbc), Some(jdbcConn.createStatement()))
            }

            //GET QUERIES
            val deleteQuery = (process.parameters \ "delete_query").as[String].replace("<process_id>", Integer.toString(processId))

            // Optional; when absent, deleteOldChannelData only logs that the orphan-channel delete
            // is skipped.
            val deleteOldChannelsQuery = (process.parameters \ "delete_old_channels_query").asOpt[String]

            //RUN QUERY
            writeLog("Running output query", "I")

            // Not cached, so count and the later write each run the query.
            val outputDf = spark.sql(query)

            val recordCount = outputDf.count()

            //CUSTOM REFRESH DELETE TEMP TABLE
            def customRefreshDeleteDf(): DataFrame = {
              // Rows to delete for custom refresh come from the enriched parquet of each input id,
              // e.g. input_ids [3, 5] reads .../source_<sourceId>/enr/enr_input_3 and enr_input_5.
              // The schema from getSchemaDDL is applied, so it is not inferred from the files.
              // Being a def, it is built only where it is called.
              val sourceFiles = input_ids.map(i => systemConfiguration.datalakePath + s"/source_${sourceId}/enr/enr_input_$i")
              val dfSchema = getSchemaDDL(sourceId, "enr")
              spark.read.format("parquet").schema(dfSchema).load(sourceFiles: _*)
            }

            val singleChannelFlag = (parametersRaw \  "single_channel_flag").as[Boolean]

            // Whole-table reload only when the output has a single channel and the run is a full
            // reload, by refresh type full or by the flag. E.g. single channel with refresh type
            // key and flag false keeps the incremental path.
            val truncateTableFlag = singleChannelFlag && ((refreshType == "full") || full_reload_flag)

            if (truncateTableFlag) {
              writeLog("Single channel truncate/reload detected. Loading the table directly", "I")
            }

            // Helper function to execute deleteOldChannelsQuery if provided
            def deleteOldChannelData() =
              // Calls copyInPrepStatement.get, so it is only used from the JDBC branches; for
              // delta lake the query goes to outputSchemaCheckWrapper instead.
              if (deleteOldChannelsQuery.isDefined){
                copyInPrepStatement.get.execute(deleteOldChannelsQuery.get)
                writeLog(s"Executed orphaned channel data delete", "I")
              } else {
                writeLog(s"Orphaned channel data delete is disabled, skipping", "I")
              }

            // Each branch returns whether other output channels should be reset; sql_server takes
            // the value from its writer, and delta lake, snowflake and postgres return false.
            val overwriteTable = outputTableParameters.outputSubType.get match {
              case "delta_lake" => {
                val catalog = connectionParameters.catalog
                writeLog("Checking if delta lake table exists.", "I")
                // Runs the existence and schema check before any write, and receives the
                // orphan-channel delete query.
                outputSchemaCheckWrapper(connectionParameters, outputTableParameters, outputDf, deleteOldChannelsQuery)
                if (truncateTableFlag) {
                  writeLog(s"Overwriting table ${catalog}.${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}","I")
                  // overwrite with saveAsTable replaces every row in the table with this run's
                  // output.
                  outputDf.write.mode("overwrite").saveAsTable(s"${catalog}.${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}")
                } else {
                  if (full_reload_flag) {
                    writeLog(s"Overwriting channel data in table ${catalog}.${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}")
                    // Replaces only rows whose s_output_source_id equals this process's
                    // outputSourceId and leaves other channels' rows in place; outputSourceId.get
                    // throws if it is unset.
                    outputDf.writeTo(s"${catalog}.${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}").overwrite(col("s_output_source_id") === lit(process.outputSourceId.get))
                  } else if (deleteQuery.toLowerCase().startsWith("merge into")) {
                    writeLog(s"Creating temp view: ${outputTableParameters.tableName.get}_temp_$processId","I")
                    outputDf.createOrReplaceTempView(s"${outputTableParameters.tableName.get}_temp_$processId")

                    writeLog("Temp view created.", "I")
                    writeLog(s"Running merge upsert query to write data from temp view to delta lake table ${deleteQuery}", "I")
                    spark.sql(deleteQuery)
                    writeLog("Merge upsert query ran!", "I")
                  } else {
                    // Drops temp tables left by inactive processes before this run creates its
                    // own, so stale ones do not pile up.
                    removeOldTempTables(process, outputTableParameters, connectionParameters)
                    if (refreshType == "custom_refresh") {
                      writeLog(s"Creating temp delete table: ${catalog}.${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}_temp_del_$processId", "I")
                      // Custom refresh stages the rows to delete in <table>_temp_del_<processId>;
                      // key refresh stages only the s_key column in <table>_temp_<processId>.
                      // Other refresh types stage nothing. Both tables are dropped after the
                      // append.
                      customRefreshDeleteDf().write.format("delta").mode("overwrite").saveAsTable(s"${catalog}.${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}_temp_del_$processId")
                    } else if (refreshType == "key") {
                      outputDf.select("s_key").write.format("delta").mode("overwrite").saveAsTable(s"${catalog}.${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}_temp_$processId")
                    }

                    // Spark SQL does not read double-quoted names as identifiers by default, so
                    // quotes are stripped, e.g. DELETE FROM "s"."t" becomes DELETE FROM s.t.
                    val updatedDeleteQuery = deleteQuery.replaceAll("\"" ,"")
                    writeLog(s"Running delete query: ${updatedDeleteQuery}","I")
                    spark.sql(updatedDeleteQuery)
                    writeLog(s"Delete query ran! Writing data to managed delta table ${catalog}.${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}","I")
                    // The append follows the delete, so rows the delete removed are replaced by
                    // the new output.
                    outputDf.write.mode("append").saveAsTable(s"${catalog}.${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}")
                    writeLog("Data written successfully.","I")
                    if (refreshType == "custom_refresh") {
                      spark.sql(s"DROP TABLE IF EXISTS ${catalog}.${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}_temp_del_$processId")
                    } else if (refreshType == "key") {
                      spark.sql(s"DROP TABLE IF EXISTS ${catalog}.${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}" + "_temp_" + processId)
                    }
                  }
                }
                false
              }

              case "snowflake" => {
                // Key-pair authentication is used when a private key is set; otherwise a password
                // is required, and its absence throws.
                val authOption = if (connectionParameters.privateKey.isDefined) {

                    Map("pem_private_key" -> stripKeyHeaderFooter(connectionParameters.privateKey.get))
                  }
                  else Map("password" -> connectionParameters.password.getOrElse(throw new Exception("Neither private key nor password are defined")))

                // The add calls take Option values from the connection and table parameters.
                // jdbcParameters and authOption are merged last, and with ++ a later key replaces
                // an earlier one, so connection extras can override the base options.
                val sfOptions = Map(
                  "host" -> connectionParameters.hostName.get,
                  "keep_column_case" -> "on",
                  "usestagingtable" -> "off",
                  "APPLICATION" -> "YOUR_APPLICATION_ID"
                )
                  .add("sfWarehouse", connectionParameters.warehouse)
                  .add("user", connectionParameters.user)
                  .add("database", connectionParameters.databaseName)
                  .add("schema", outputTableParameters.tableSchema) ++
                  connectionParameters.jdbcParameters ++
                  authOption

                //Select the columns in the target table's column order
                writeLog("Getting table schema", "I")
                // TOP 0 returns no rows, but its metadata lists the target's columns in table
                // order; the quoted names keep their case.
                val tableSchemaRaw = copyInPrepStatement.get.executeQuery(
                  s"""SELECT TOP 0 * FROM "${outputTableParameters.tableSchema.get}"."${outputTableParameters.tableName.get}"""").
                  getMetaData
                val colCount = tableSchemaRaw.getColumnCount()
                // JDBC metadata columns are numbered from 1, so the range runs 1 to colCount
                // inclusive.
                val columnNamesOrdered = for (i <- 1 to colCount) yield col(tableSchemaRaw.getColumnName(i))
                writeLog("Got table schema", "I")
                writeLog(columnNamesOrdered.mkString(","), "I")
                // Selecting by those names reorders the frame to the table's column order; a
                // target column missing from the query result fails here.
                val writableDf = outputDf.select(columnNamesOrdered: _*)

                if (truncateTableFlag) {
                  // truncate_table on with overwrite tells the Snowflake connector to empty the
                  // existing table and load it, keeping the table's definition.
                  val sfOptionsTruncate = sfOptions ++ Map("truncate_table" -> "on")
                  writableDf.write
                    .format("net.snowflake.spark.snowflake")
                    .mode("overwrite")
                    .options(sfOptionsTruncate)
                    .option("dbtable", s""""${outputTableParameters.tableName.get}"""")
                    .save
                  writeLog("Truncate/reload successful", "I")
                } else {
                  // Temp names are quoted and unqualified, so case is kept and they resolve in the
                  // schema from sfOptions. E.g. table SALES and process 42 give "SALES_temp_42"
                  // and "SALES_temp_del_42".
                  val tmpTableName = s""""${outputTableParameters.tableName.get}_temp_$processId""""
                  val delTableName = s""""${outputTableParameters.tableName.get}_temp_del_$processId""""
                  val mainTableName = s""""${outputTableParameters.tableSchema.get}"."${outputTableParameters.tableName.get}""""

                  val dfReader = spark.read.format("net.snowflake.spark.snowflake").options(sfOptions)

                  // Other overload of the cleanup, given a reader on the target and the open
                  // statement.
                  removeOldTempTables(process, dfReader, outputTableParameters, copyInPrepStatement.get)

                  writeLog("Creating temp table " + tmpTableName, "I")

                  writableDf.write
                    .format("net.snowflake.spark.snowflake")
                    .mode("overwrite")
                    .options(sfOptions)
                    .option("dbtable", s"""$tmpTableName""").save

                  if (refreshType == "custom_refresh") {
                    writeLog("Saving temp delete table: " + delTableName, "I")
                      customRefreshDeleteDf().write
                        .format("net.snowflake.spark.snowflake")
                        .mode("overwrite")
                        .options(sfOptions)
                        .option("dbtable", s"""$delTableName""").save
                  }

                  // The orphan-channel delete runs as its own statement before the transaction
                  // script below.
                  deleteOldChannelData

                  // The delete query, this insert and the temp drops are sent as one script
                  // wrapped in BEGIN TRANSACTION and COMMIT. USE SCHEMA comes first so the
                  // unqualified temp names resolve.
                  val insertQuery = s"""INSERT INTO $mainTableName SELECT * FROM $tmpTableName"""
                  //Set the schema explicitly before running the transaction
                  val transactionQuery = s"USE SCHEMA ${outputTableParameters.tableSchema.get}; " +
                    s"BEGIN TRANSACTION; ${deleteQuery}; ${insertQuery}; DROP TABLE ${tmpTableName}; DROP TABLE IF EXISTS ${delTableName}; COMMIT;"

                  writeLog("Running update transaction to copy data from temp table to final destination: " + transactionQuery, "I")
                  // MULTI_STATEMENT_COUNT 0 lets the Snowflake driver accept a script with any
                  // number of statements in one execute call.
                  copyInPrepStatement.get.unwrap(classOf[SnowflakeStatement]).setParameter("MULTI_STATEMENT_COUNT", 0)
                  copyInPrepStatement.get.execute(transactionQuery)
                }
                false
              }


              case "sql_server" => {

                // The writer's Boolean becomes overwriteTable and so reset_other_output_channels.
                // customRefreshDeleteDf() is built here for every refresh type, since Scala
                // evaluates arguments before the call.
                deleteOldChannelData

                SqlServerOutput(process).write(connectionParameters.jdbcParameters, outputDf, refreshType, truncateTableFlag, jdbc.get, outputTableParameters, copyInPrepStatement.get, deleteQuery, customRefreshDeleteDf(), full_reload_flag)
              }

              case "postgres" => {
                deleteOldChannelData

                // Schema and table are each double-quoted, so Postgres keeps their case.
                val targetTable = s""""${outputTableParameters.tableSchema.get}"."${outputTableParameters.tableName.get}""""

                // Spark JDBC options: connection extras from jdbcParameters, with url, driver and
                // credentials added on top.
                val jdbcOptions = connectionParameters.jdbcParameters.add("url",jdbc.get.url)
                  .add("driver","org.postgresql.Driver")
                  .add("user", connectionParameters.user)
                  .add("password", connectionParameters.password)

                // If the entire table truncation is required:
                if (truncateTableFlag) {
                  // truncate true with overwrite makes Spark empty the existing table instead of
                  // dropping and recreating it, so its definition is kept.
                  outputDf.write.format("jdbc")
                    .mode("overwrite").option("truncate", "true").option("dbtable", targetTable)
                    .options(jdbcOptions)
                    .save()
                } else if (refreshType == "key" || refreshType =="custom_refresh") {
                  // Collect destination columns from the target table
                  val columnList = spark.read.format("jdbc").options(jdbcOptions)
                    .option("dbtable", targetTable)
                    .load
                    .columns
                    .map(col => "\"" + col + "\"")
                    .mkString(",")

                  // columnList above comes from a JDBC load whose columns need only the target's
                  // schema, e.g. "id","name". The final INSERT names those columns on both sides,
                  // so temp columns map by name, not by position.
                  val dfReader = spark.read.format("jdbc").options(jdbcOptions)

                  //find and remove old temp tables
                  removeOldTempTables(process, dfReader, outputTableParameters, copyInPrepStatement.get)

                  // Form other temp and delete tables names
                  val tempTable = s""""${outputTableParameters.tableSchema.get}"."${outputTableParameters.tableName.get}_temp_$processId""""
                  // Both staging tables sit in the target's schema and carry the process id, e.g.
                  // "s"."orders_temp_42" and "s"."orders_temp_del_42".
                  val delTableName = s""""${outputTableParameters.tableSchema.get}"."${outputTableParameters.tableName.get}_temp_del_$processId""""

                  // Write FULL DF to the temp table
                  outputDf.write.format("jdbc")
                    .mode("overwrite").option("dbtable", tempTable)
                    .options(jdbcOptions)
                    .save()

                  writeLog(s"Temp table $tempTable created.", "I")

                  //Save subset of the DF with ID's to delete to the temp table if running custom refresh
                  if (refreshType == "custom_refresh" && !full_reload_flag) {
                    // Unlike the snowflake path, the delete set is not staged when
                    // full_reload_flag is set.
                    writeLog("Saving temp delete table: " + delTableName, "I")

                    customRefreshDeleteDf().write.format("jdbc")
                      .mode("overwrite")
                      .option("dbtable", s"""$delTableName""")
                      .options(jdbcOptions)
                      .save()
                  }

                  // Perform existing data delete and table drop
                  writeLog(s"Running delete query $deleteQuery", "I")
                  // Delete, insert and drops go through the same statement as separate execute
                  // calls, not as one transaction block like the snowflake script.
                  copyInPrepStatement.get.execute(deleteQuery)
                  writeLog(s"Delete query complete. Copying data into $targetTable", "I")

                  // Perform data copy from temp table to final destination, clean up medata
                  copyInPrepStatement.get.execute(s"INSERT INTO $targetTable ($columnList) SELECT $columnList FROM $tempTable")
                  writeLog(s"Data copied to final table. Dropping temp table.", "I")
                  copyInPrepStatement.get.execute(s"DROP TABLE $tempTable;")
                  // IF EXISTS covers runs where no delete table was staged, e.g. key refresh.
                  copyInPrepStatement.get.execute(s"DROP TABLE IF EXISTS $delTableName;")

                  writeLog(s"Temp table dropped.", "I")
                } else {
                  // Perform data delete and append to an existing table
                  writeLog(s"Running delete query", "I")
                  // Every other refresh type deletes and then appends directly, with no temp
                  // table.
                  copyInPrepStatement.get.execute(deleteQuery)
                  writeLog(s"Delete query ran. Writing data into $targetTable", "I")

                  outputDf.write.format("jdbc")
                    .mode("append")
                    .option("dbtable", targetTable)
                    .options(jdbcOptions)
                    .save()
                  writeLog(s"Data written successfully to $targetTable", "I")
                }

                false
              }

              case _ => throw new Exception("Unsupported table type " + outputTableParameters.outputSubType.get)
            }
            // Closes the JDBC connection opened for non-delta types; delta lake has None, so there
            // is nothing to close.
            copyInPrepStatement.foreach(_.getConnection.close())
            (recordCount, overwriteTable, None)
          }

          // One-off batch write of the query result to a Kafka topic.
          case "event" => {

            //GET KAFKA CONNECTION PARAMETERS
            val connectionId = (parametersRaw \ "connection_id").as[Int]
            val connectionParametersRaw = getConnectionParameters(connectionId)
            val connParams = (connectionParametersRaw \ "parameters").as[JsValue]
            val bootstrapServers = (connParams \ "kafka_bootstrap_servers").as[String]
            val topicName = (parametersRaw \ "topic_name").as[String]

            // Four optional JSON objects merged with ++, where a later key wins: connection
            // sensitive parameters over connection parameters over process ones. E.g. acks in both
            // process and connection kafka_parameters takes the connection value.
            // validate[Map[String,String]].get throws if any value is not a string.
            val kafkaParameters = ((parametersRaw \ "kafka_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
              (parametersRaw \ "kafka_sensitive_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
              (connParams \ "kafka_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
              (connParams \ "kafka_sensitive_parameters").asOpt[JsObject].getOrElse(Json.obj())
              ).validate[Map[String,String]].get

            // Not cached, so count and the Kafka write each run the query.
            val outputDf = spark.sql(query)

            //RECORD COUNT
            val recordCount = outputDf.count()

            // Determine Key/Value Column assignment and do any needed casting to a string.
            val (keyColumn, valueColumn) = setKeyAndValueColumns(outputDf, parametersRaw, connParams,"output")

            //WRITE TO KAFKA
            outputDf.select(keyColumn, valueColumn)
              .write
              .format("kafka")
              .option("kafka.bootstrap.servers", bootstrapServers)
              .options(kafkaParameters)
              .option("topic", topicName)
              .save()

            (recordCount, false, None)
          }

          // A view stores no rows, so the reported total is 0.
          case "virtual" => {
            createVirtualOutputView(process, parametersRaw, query)
            (0, false, None)
          }

          case _ => throw new Exception("Invalid output type " + outputType)
        }

        writeLog("Output complete.", "I")

        // Reported result, e.g. {"Total":120} and
        // {"reset_other_output_channels":false,"file_path":".../daily.csv"} for a file output.
        val recordCountJson = Json.obj("Total" -> recordCount)
        val extraJson = Json.obj("reset_other_output_channels" -> resetOtherOutputChannels) ++ (filePath match {
          case Some(p) => Json.obj("file_path" -> p)
          case None => Json.obj()
        })
        endProcess("P", recordCountJson, extraJson)
      }
      // Streaming path: endProcess is called from the listener on termination, not after a match
      // like the batch path.
      case "stream"=> {
        //check if virtual output type
        if (outputType == "virtual") {
          // A virtual stream output has no query to wait on, so it ends the process and returns at
          // once.
          createVirtualOutputView(process,parametersRaw,query)
          writeLog("Output complete.", "I")
          val recordCountJson = Json.obj("Total" -> 0)
          endProcess("P", recordCountJson,Json.obj("reset_other_output_channels" -> false))
          return
        }
        // Both writers return the started query, whose runId and stop method the listener and stop
        // task below use.
        val outputStreamQuery = outputType match {
          case "event" =>
            writeToKafkaOutputStream(process, parametersRaw, query)
          case "table" =>
            writeToTableOutputStream(process, parametersRaw, query)
          case _ => throw new Exception("Invalid output type for stream processing: " + outputType)
        }

        // Add a listener to detect when the streaming job is complete
        val queryListener = new StreamingQueryListener() {
          // The listener is registered on the whole session, so every callback first checks that
          // the event belongs to this query's runId.
          override def onQueryStarted(event: StreamingQueryListener.QueryStartedEvent): Unit = if (event.runId == outputStreamQuery.runId) {
            writeLog("Stream listener query started at " + event.timestamp, "I")
          }

          // After each micro-batch the Postgres stop flag for this source is read; true stops the
          // query, which then reaches onQueryTerminated. Errors are logged and swallowed so the
          // listener keeps running.
          override def onQueryProgress(event: StreamingQueryListener.QueryProgressEvent): Unit = if (event.progress.runId == outputStreamQuery.runId) {
            try {
              val stopStreamFlag = withPG { implicit conn =>
                SQL("select sparky.check_stop_stream_flag({source_id})").on(
                  "source_id" -> process.sourceId
                ).as(scalar[Boolean].single)
              }
              if (stopStreamFlag) {
                writeLog("Stop stream flag set to true, stopping stream", "I")
                outputStreamQuery.stop()
              }
            } catch {
              case e: Exception => writeLog("Error stopping stream: " + e.toString,"E")
            }
          }

          // Same check while the query is idle, so a stream with no new input can still be stopped
          // by the flag.
          override def onQueryIdle(event: StreamingQueryListener.QueryIdleEvent): Unit = if (event.runId == outputStreamQuery.runId) {
            try {
              val stopStreamFlag = withPG { implicit conn =>
                SQL("select sparky.check_stop_stream_flag({source_id})").on(
                  "source_id" -> process.sourceId
                ).as(scalar[Boolean].single)
              }
              if (stopStreamFlag) {
                writeLog("Stop stream flag set to true, stopping stream", "I")
                outputStreamQuery.stop()
              }
            } catch {
              case e: Exception => writeLog("Error stopping stream: " + e.toString,"E")
            }
          }

          // The process ends as F when the query stopped with an exception, otherwise P; a stop
          // caused by the flag has no exception and ends as P.
          override def onQueryTerminated(event: StreamingQueryListener.QueryTerminatedEvent): Unit = if (event.runId == outputStreamQuery.runId) {
            if (event.exception.isDefined) {
              writeLog("Stream listener query terminated: " + event.json,"E")
              writeLog(
                s"Exception thrown from stream query termination: ${event.exception.get}, error class: ${event.errorClassOnException.getOrElse("unknown")}",
                "E")
              endProcess("F")
            } else {
              writeLog("Stream listener query terminated: " + event.json,"I")
              writeLog("Stream ended successfully","I")
              endProcess("P")
            }
          }
        }

        // Must be added after the query started, since the callbacks read outputStreamQuery.
        spark.streams.addListener(queryListener)
        // define new java runnable stopstream flag that stops the stream when executed
        // Errors are only logged, as an exception would cancel all later runs of the task.
        val stopStreamTask = new Runnable {
          // Backup check of the same flag, independent of query events.
          override def run(): Unit = try {
            val stopStreamFlag = withPG { implicit conn =>
              SQL("select sparky.check_stop_stream_flag({source_id})").on(
                "source_id" -> process.sourceId
              ).as(scalar[Boolean].single)
            }
            if (stopStreamFlag) {
              writeLog("Stop stream flag set to true, stopping stream", "I")
              outputStreamQuery.stop()
            }
          } catch {
            case e: Exception => writeLog("Error stopping stream: " + e.toString,"E")
          }
        }
        // Schedule the task to run every minute
        val scheduler = Executors.newScheduledThreadPool(1)
        // First run immediately (0 ms delay), then every 60000 ms on a single thread.
        scheduler.scheduleAtFixedRate(stopStreamTask, 0.seconds.toMillis, 1.minute.toMillis, TimeUnit.MILLISECONDS)

        // Wait for the streaming job to finish
        try outputStreamQuery.awaitTermination() finally scheduler.shutdown()
      }
      case _ => throw new Exception("Invalid processing type: " + processingType )
    }
  }

  /**
   * Starts a streaming append from the source's hub delta table into a delta target and returns
   * the running query; any other connection sub type throws.
   */
  def writeToTableOutputStream(process: ProcessRecord, parametersRaw: JsValue, query: String) = {
    // get output id
    val outputId = (parametersRaw \ "output_id").as[Int]

    val connectionId = (parametersRaw \ "connection_id").as[Int]
    val connectionParametersRaw = getConnectionParameters(connectionId)
    val connectionSubType = (connectionParametersRaw \ "connection_sub_type").as[String]
    val connParams = (connectionParametersRaw \ "parameters").as[JsValue]
    val triggerDefinition = Some(Trigger.ProcessingTime("1 second"))

    val outputTableParameters = parametersRaw.validate[TablePackageParameters].asEither match {
      case Left(e) => throw new Exception("Invalid TablePackageParameters " + e)
      case Right(param) => param
    }
    writeLog("Table parameters read successfully. Reading connection parameters.", "I")
    val connectionParameters = (connectionParametersRaw \ "parameters").validate[TableConnectionParameters].asEither match {
      case Left(e) => throw new Exception("Invalid TableConnectionParameters " + e)
      case Right(param) => param
    }
    if (connectionSubType == "delta_lake") {
      // The catalog falls back to hive_metastore when the connection names none.
      val catalog = (connParams \ "catalog").asOpt[String].getOrElse("hive_metastore")
      val schema = (parametersRaw \ "table_schema").as[String]
      val tableName = (parametersRaw \ "table_name").as[String]
      writeLog(s"Writing to table: ${catalog}.${schema}.${tableName}", "I")

      // One checkpoint per output and source, e.g. output 7 and source 3 give
      // <datalake>/output/checkpoint/7/3; reusing it lets a restarted stream continue from its
      // recorded progress.
      val outputCheckpointFilePath = systemConfiguration.datalakePathResolved + s"/output/checkpoint/${outputId}/${process.sourceId}"

      // Delta's schemaTrackingLocation, kept under the checkpoint, records the schema of the hub
      // table the stream reads.
      val readDf = spark.readStream.format("delta")
        .option("schemaTrackingLocation", outputCheckpointFilePath + "/schematracking")
        .table(s"hive_metastore.${systemConfiguration.hiveSchemaName}.hub_${process.sourceId}")
      // Register view with output_id
      readDf.createOrReplaceTempView(s"output_${outputId}")
      // run the output query and check the target schema
      val outputDf = spark.sql(query)

      val deleteOldChannelsQuery = (parametersRaw \ "delete_old_channels_query").asOpt[String]
      // Runs the target schema check on the streaming frame before the write starts.
      outputSchemaCheckWrapper(connectionParameters, outputTableParameters, outputDf, deleteOldChannelsQuery)

      // append mode adds each micro-batch's new rows to the target.
      val queryToDeltaPreTrigger = outputDf.writeStream
        .format("delta")
        .option("checkpointLocation", outputCheckpointFilePath)
        .outputMode("append")

      // The trigger runs a micro-batch every second.
      val queryToDeltaWithTrigger = if (triggerDefinition.isDefined) queryToDeltaPreTrigger.trigger(triggerDefinition.get) else queryToDeltaPreTrigger

      writeLog(s"Streaming data into delta table ${catalog}.${schema}.${tableName} using checkpoint path ${outputCheckpointFilePath}","I")
      queryToDeltaWithTrigger.toTable(s"${catalog}.${schema}.${tableName}")
    } else {
      throw new Exception(connectionSubType + " driver is unsupported for stream processing type. Please switch to batch processing type or change connection driver to unity")
    }
  }

  /**
   * Starts a streaming write of the query over the source's hub table to a Kafka topic and returns
   * the running query.
   */
  def writeToKafkaOutputStream(process: ProcessRecord, parametersRaw: JsValue, query: String) = {
    // get output id
    val outputId = (parametersRaw \ "output_id").as[Int]
    // Same checkpoint layout as the table stream, keyed by output id and source id.
    val outputCheckpointFilePath = systemConfiguration.datalakePathResolved + s"/output/checkpoint/${outputId}/${process.sourceId}"

    try {
      val connectionId = (parametersRaw \ "connection_id").as[Int]
      val connectionParametersRaw = getConnectionParameters(connectionId)
      val connParams = (connectionParametersRaw \ "parameters").as[JsValue]
      val bootstrapServers = (connParams \ "kafka_bootstrap_servers").as[String]
      val topicName = (parametersRaw \ "topic_name").as[String]
      writeLog(s"writing to topic: ${topicName}", "I")

      // Same merge order as the batch Kafka write: later objects win, and non-string values make
      // get throw.
      val kafkaParameters = ((parametersRaw \ "kafka_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
        (parametersRaw \ "kafka_sensitive_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
        (connParams \ "kafka_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
        (connParams \ "kafka_sensitive_parameters").asOpt[JsObject].getOrElse(Json.obj())
        ).validate[Map[String, String]].get

      val outputDf = spark.readStream.format("delta")
        .option("schemaTrackingLocation", outputCheckpointFilePath + "/schematracking")
        .table(s"hive_metastore.${systemConfiguration.hiveSchemaName}.hub_${process.sourceId}")

      // The output query is expected to read this view, named output_<outputId>.
      outputDf.createOrReplaceTempView(s"output_${outputId}")
      writeLog(s"view created: output_${outputId}", "I")
      writeLog(s"Starting stream to kafka topic for output_id $outputId using checkpoint path $outputCheckpointFilePath","I")

      // Determine Key/Value Column assignment and do any needed casting to a string.
      val newDF = outputDf.sparkSession.sql(query)
      // The output query reads the view in the same session, so it sees the streaming source
      // registered above.
      val (keyColumn, valueColumn) = setKeyAndValueColumns(newDF, parametersRaw, connParams,"output")

      //WRITE TO KAFKA
      newDF.select(keyColumn, valueColumn)
        .writeStream
        .format("kafka")
        .option("kafka.bootstrap.servers", bootstrapServers)
        .options(kafkaParameters)
        .option("topic", topicName)
        .outputMode("append")
        .option("checkpointLocation",outputCheckpointFilePath)
        .trigger(Trigger.ProcessingTime("1 seconds"))
        .start()

    } catch {
      // Logs with the output id and rethrows wrapped, so start fails before any listener or
      // scheduler is created.
      case e: Exception =>
        writeLog(s"Failure setting up event stream for output_id $outputId: $e", "E")
        throw new Exception(e)
      }
  }

  /**
   * Drops temp tables for this output table whose names do not end in _<pid> of an active process,
   * e.g. active [42] keeps orders_temp_42 and drops orders_temp_del_17. Failures are only logged
   * as warnings, so cleanup never stops the write.
   */
  private def removeOldTempTables(process: ProcessRecord, outputTableParameters: TablePackageParameters, connectionParameters: TableConnectionParameters): Unit = {
    try {
      val checkProcesses = withPG { implicit conn =>
        SQL("select sparky.get_active_output_processes({process_id})").on(
          "process_id" -> process.processId
        ).as(scalar[JsValue].single)
      }
      // Active output process ids come from the sparky.get_active_output_processes function for
      // this process.
      val activeProcessList = (checkProcesses \ "active_processes").as[Seq[Int]]
      val catalog = connectionParameters.catalog
      val tableSchema = outputTableParameters.tableSchema.get
      val tableName = outputTableParameters.tableName.get
      writeLog(s"Running remove old temp tables check for temp tables related to ${catalog}.${tableSchema}.${tableName}", "I")
      // Underscores are escaped because _ is a single-character LIKE wildcard, so table my_tab
      // matches only names starting my_tab_temp_ in any case.
      if (catalog != "hive_metastore") {
        spark.sql(s"SELECT table_name FROM ${catalog}.information_schema.tables " +
          s"WHERE lower(table_schema)=lower('${tableSchema}') " +
          s"AND lower(table_name) LIKE lower('${tableName.replace("_", "\\_")}\\_temp\\_%')")
          .collect
          .map(row => row.getString(0))
          .filter(table => !activeProcessList.exists(pid=>table.endsWith("_"+pid)))
          .foreach(table => {
            spark.sql(s"DROP TABLE IF EXISTS ${catalog}.${tableSchema}.${table}")
            writeLog(s"Removed old temp table ${catalog}.${tableSchema}.${table}", "I")
          })
      } else {
          // SHOW TABLES returns database, tableName and isTemporary, so index 1 is the name; the
          // match here is case-sensitive and may occur anywhere in the name.
          spark.sql(s"SHOW TABLES IN hive_metastore.${tableSchema}")
            .toLocalIterator()
            .map(row => row.getString(1))
            .filter(table => table.contains(s"${tableName}_temp_"))
            .filter(table => !activeProcessList.exists(pid=>table.endsWith("_"+pid)))
            .foreach(table => {
              // Dropped by schema and table alone, without the hive_metastore prefix.
              spark.sql(s"DROP TABLE IF EXISTS ${tableSchema}.${table}")
              writeLog(s"Removed old temp table ${tableSchema}.${table}", "I")
            })
      }
    } catch {
      // The getOrElse calls keep the warning from throwing when schema or table name is unset.
      case e: Exception => writeLog(s"Failed to removed old temp tables in ${connectionParameters.catalog}.${outputTableParameters.tableSchema.getOrElse("")}.${outputTableParameters.tableName.getOrElse("")} " + e.toString, "W")
    }
  }

  /**
   * Creates or replaces a hive_metastore view over the output query; nothing is written, which is
   * why callers report 0 records. A missing viewName throws before the view is created.
   */
  private def createVirtualOutputView(process: ProcessRecord, parametersRaw: JsValue, query: String) = {
    writeLog("Virtual output detected. Reading parameters.", "I")

    val outputTableParameters = parametersRaw.validate[TablePackageParameters].asEither match {
      case Left(e) => throw new Exception("Invalid TablePackageParameters " + e)
      case Right(param) => param
    }
    if(outputTableParameters.viewName.isEmpty) throw new Exception("Output view name is not defined")

    writeLog(s"Parameters read. Updating View: ${outputTableParameters.viewDatabase}.${outputTableParameters.viewName.get} ", "I")

    spark.sql(s"CREATE OR REPLACE VIEW hive_metastore.${outputTableParameters.viewDatabase}.${outputTableParameters.viewName.get} AS " + query)

    writeLog("View updated successfully.", "I")
  }
}
