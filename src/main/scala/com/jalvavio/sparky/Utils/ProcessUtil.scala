/*
 * Gathers the shared Spark and Databricks helpers for a process job, whose abstract `process`
 * record supplies the source, input and process ids used in every path and SQL call. Connection
 * helpers turn stored JSON connection parameters into JDBC URLs and properties, Snowflake reader
 * options, Azure or S3 filesystem settings, and Kafka-style key and value columns. Sizing helpers
 * estimate output partition counts from datalake file sizes: getFileInfo calls partitionCount,
 * which calls getFileSize. The hub-table writers ask Postgres for a hub lock, retrying every 3
 * seconds, then write parquet, update the Hive metastore, and release the lock. State is shared
 * through Main.spark, Main.systemConfiguration and the Hadoop configuration of the SparkContext.
 */
package com.jalvavio.sparky.Utils

import anorm.{SQL, SqlParser}
import anorm.postgresql._
import com.amazonaws.services.s3.AmazonS3URI
import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.Main
import standin.avro.functions.{from_avro, to_avro}
import org.apache.spark.sql.functions.{col, length, lit}
import org.apache.spark.sql.types.{LongType, StringType}
import org.apache.spark.sql.{Column, DataFrame, functions}
import play.api.libs.json._

import java.io.FileNotFoundException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.{KeyFactory, PrivateKey}
import java.time.{LocalDate, LocalDateTime}
import java.time.format.DateTimeFormatter
import java.util.{Base64, Locale}
import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future}

trait ProcessUtil extends EndProcess with TypeChange {

  /**
   * Supplied by the class that mixes in this trait; its processId, sourceId, inputId, refreshType
   * and operationType feed the paths, table names and SQL parameters below.
   */
  val process: ProcessRecord
  /**
   * Makes the Json.reads macros in this trait map camelCase fields to snake_case keys, so
   * rawAttributeName is read from "raw_attribute_name".
   */
  implicit val config = JsonConfiguration(JsonNaming.SnakeCase)
  /**
   * Derived reader for NormalizedAttribute that follows the snake_case naming above; a missing
   * "upcast_expr" key reads as None.
   */
  implicit val NormalizedAttributeReads = Json.reads[NormalizedAttribute]

  def buildConnectionURLAndProperties(databaseType: String, connectionParameters: TableConnectionParameters): JDBCUrlProps = {
    val properties = new java.util.Properties
    // At least one of the two must be set; otherwise nothing below could form a URL.
    if (connectionParameters.hostName.isEmpty && connectionParameters.connectionString.isEmpty)
      throw new Exception("Connection string is blank and connection hostName is blank, please configure one of the two")

    // Each key is set only when present; the elasticsearch and snowflake branches below remove
    // some of them again.
    if (connectionParameters.port.isDefined) properties.setProperty("port", connectionParameters.port.get.toString)
    if (connectionParameters.databaseName.isDefined) properties.setProperty("database", connectionParameters.databaseName.get)
    if (connectionParameters.user.isDefined) properties.setProperty("user", connectionParameters.user.get)
    if (connectionParameters.password.isDefined) properties.setProperty("password", connectionParameters.password.get)

    // Only for generic_jdbc: Class.forName loads the named driver class so DriverManager can find
    // it, and throws ClassNotFoundException if it isn't on the classpath.
    if (databaseType == "generic_jdbc") {
      println(s"setting driver for $databaseType")
      val driver = (connectionParameters.rawParameters \ "driver").asOpt[String]
      if (driver.isDefined) {
        properties.setProperty("driver", driver.get)
        println(s"Using jdbc driver ${driver.get} for $databaseType")
        Class.forName(driver.get)
      }
    }

    // Applied after the standard keys, so a jdbcParameters entry such as "user" replaces them, but
    // the database-specific match below can still overwrite it.
    connectionParameters.jdbcParameters.foreach { case (key, value) =>
      println(s"Setting property ${key}")
      properties.setProperty(key, value)
    }

    // A supplied connection string takes precedence over hostName. Only sql_server, postgres and
    // snowflake strings are checked against a scheme prefix; any other type accepts the string as
    // given. The snowflake private-key and application settings are applied only on the hostName
    // path below.
    val connString = if (connectionParameters.connectionString.isDefined) {
      logger.info("Using provided connection string")

      databaseType match {
        case "sql_server" => if (!connectionParameters.connectionString.get.matches("^jdbc:(?:sqlserver)://.+"))
          throw new Exception("Invalid or unsupported connection string for SQL Server")

        case "postgres" => if (!connectionParameters.connectionString.get.matches("^jdbc:(?:postgresql)://.+"))
          throw new Exception("Invalid or unsupported connection string for Postgres")

        case "snowflake" => if (!connectionParameters.connectionString.get.matches("^jdbc:(?:snowflake)://.+"))
          throw new Exception("Invalid or unsupported connection string for snowflake")

        case _ =>
      }

      connectionParameters.connectionString.get
    }
    else {
      // Building from parts calls .get on hostName, and for most types on port and databaseName,
      // so a missing part throws NoSuchElementException. A type with no case here, such as
      // generic_jdbc or netsuite, throws MatchError, so those types work only with a connection
      // string.
      val connString = databaseType match {
        case "sql_server" => s"jdbc:sqlserver://${connectionParameters.hostName.get}"
        case "postgres" => s"jdbc:postgresql://${connectionParameters.hostName.get}:${connectionParameters.port.get}/${connectionParameters.databaseName.get}"
        // Redshift is reached with the same URL form as postgres.
        case "redshift" => s"jdbc:postgresql://${connectionParameters.hostName.get}:${connectionParameters.port.get}/${connectionParameters.databaseName.get}"
        case "snowflake" => {
          properties.setProperty("application", "DataForge_DataForgeCloud")
          // The decoded key is stored with put because it is a PrivateKey object, not a String.
          // Removing password leaves the key as the only credential sent.
          if (connectionParameters.privateKey.isDefined) {
            properties.put("privateKey", getPrivateKey(connectionParameters.privateKey.get))
            properties.remove("password")
          }
          s"jdbc:snowflake://${connectionParameters.hostName.get}"
        }
        case "pervasive_v11" => s"jdbc:pervasive://${connectionParameters.hostName.get}:${connectionParameters.port.get}/${connectionParameters.databaseName.get}"
        case "elasticsearch" => {
          // The prefix defaults to empty, so the URL then ends with a bare "/".
          val prefix = (connectionParameters.rawParameters \ "prefix").asOpt[String].getOrElse("")
          s"jdbc:es://${connectionParameters.hostName.get}:${connectionParameters.port.get}/${prefix}"
        }
        case "access" => s"jdbc:ucanaccess://${connectionParameters.hostName.get}" //C://Users/Public/Database1.accdb
        // useCursorFetch=true is always appended to the MySQL URL.
        case "mysql" => s"jdbc:mysql://${connectionParameters.hostName.get}:${connectionParameters.port.get}/${connectionParameters.databaseName.get}?useCursorFetch=true"
        case "oracle" => s"jdbc:oracle:thin:@//${connectionParameters.hostName.get}:${connectionParameters.port.get}/${connectionParameters.databaseName.get}"
        case "sap_hana" => s"jdbc:sap://${connectionParameters.hostName.get}:${connectionParameters.port.get}"
      }
      logger.info(s"Created connection string ${connString}")
      connString
    }

    logger.info("Setting named parameters")

    // Runs for both URL paths and adds driver options named by the database type.
    databaseType match {
      case "sql_server" => {
        // `as` throws JsResultException if rawParameters doesn't fit SqlServerParameters.
        val sqlServerParameters = connectionParameters.rawParameters.as[SqlServerParameters]
        properties.setProperty("encrypt", sqlServerParameters.encrypt.toString)
        properties.setProperty("trustServerCertificate", sqlServerParameters.trustServerCertificate.toString)
        // Trust-store settings are skipped when absent or empty. applicationIntent is passed
        // whenever it is defined, even when it is empty.
        if (sqlServerParameters.trustStore.exists(_ != "")) properties.setProperty("trustStore", sqlServerParameters.trustStore.get)
        if (sqlServerParameters.trustStorePassword.exists(_ != "")) properties.setProperty("trustStorePassword", sqlServerParameters.trustStorePassword.get)
        if (sqlServerParameters.hostNameInCertificate.exists(_ != "")) properties.setProperty("hostNameInCertificate", sqlServerParameters.hostNameInCertificate.get)
        if (sqlServerParameters.applicationIntent.isDefined) properties.setProperty("applicationIntent", sqlServerParameters.applicationIntent.get)
      }


      // The elasticsearch URL already holds the port, so the separate property is dropped.
      case "elasticsearch" => properties.remove("port")

      // Snowflake needs a warehouse. It takes the database under the key "db", so "database" is
      // removed; databaseName.get throws if it is absent.
      case "snowflake" => {
        if (connectionParameters.warehouse.isEmpty)
          throw new Exception("Connection warehouse is blank ")
        properties.remove("database")
        properties.setProperty("db", connectionParameters.databaseName.get)
        properties.setProperty("warehouse", connectionParameters.warehouse.get)
      }

      //zeroDateTimeBehavior=CONVERT_TO_NULL
      case "mysql" => val zeroDateTimeBehavior = (connectionParameters.rawParameters \ "zero_date_time_behavior").asOpt[String].getOrElse("exception")
        // Falls back to "exception" when zero_date_time_behavior isn't given.
        properties.setProperty("zeroDateTimeBehavior", zeroDateTimeBehavior)

      case "sap_hana" => {
        properties.setProperty("databaseName", connectionParameters.databaseName.get)
      }

      // Adds capitalised User and Password keys beside the lowercase ones; both .get calls throw
      // if the values are absent.
      case "netsuite" => {
        properties.setProperty("User", connectionParameters.user.get)
        properties.setProperty("Password", connectionParameters.password.get)
      }

      case _ =>
    }

    JDBCUrlProps(connString, properties)
  }

  //removes the PEM header and footer lines from a key
  def stripKeyHeaderFooter(key: String): String = key.replaceAll("-----BEGIN (.*)-----", "").replaceAll("-----END (.*)-----", "")

  /**
   * Removes the PEM header and footer and then all whitespace, including line breaks, before
   * Base64 decoding. The body must be an unencrypted PKCS#8 RSA key: bad Base64 throws
   * IllegalArgumentException, and other key encodings fail in generatePrivate with
   * InvalidKeySpecException.
   */
  private def getPrivateKey(key: String): PrivateKey = {
    val base64 = stripKeyHeaderFooter(key).replaceAll("\\s", "")
    val keyBytes = Base64.getDecoder.decode(base64)
    val keySpec = new PKCS8EncodedKeySpec(keyBytes)
    val keyFactory = KeyFactory.getInstance("RSA")
    keyFactory.generatePrivate(keySpec)
  }

  @tailrec
  final def overwriteTablePartition(df: DataFrame, tableName: String, partitionId: Int, targetPartitionCount: Int, retryCount: Int = 0): Unit = {
    val processId = process.processId
    val sourceId = process.sourceId
    // Asks for the lock with updateSchema = false.
    if (!requestHubTableLock(process.sourceId, processId, false)) {
      if (retryCount >= 10)
        throw new Exception(s"overwriteTablePartition is unable to obtain lock on hub table ${tableName}")
      Thread.sleep(3000)
      overwriteTablePartition(df, tableName, partitionId, targetPartitionCount, retryCount + 1)
    }
    else {
      val databricksDbName = Main.systemConfiguration.hiveSchemaName
      val datalakePath = Main.systemConfiguration.datalakePath
      val partitionTableName = s"enr_temp_${partitionId}"

      // `.get` throws if the process has no refresh type.
      val refreshType = process.refreshType.get
      // For example, tableName hub_history_5 with refresh type "key" writes under hub/history;
      // hub_5, or any other refresh type, writes under hub/current.
      val pathExt = if (refreshType == "key" && tableName.contains("history")) "history" else "current"

      // Only the schema of this SELECT is used, so no rows are read. s_input_id is dropped because
      // it is the partition column and is stored in the directory name.
      val hiveColumns = Main.spark.sql(s"SELECT * FROM hive_metastore.$databricksDbName.$tableName").schema.fields.filter(c => c.name != "s_input_id")
      // The select below follows the Hive column order. A column with the same name and type is
      // passed through, a name match with another type is cast, and a missing column becomes a
      // typed null. Columns that exist only in df are dropped.
      val dfColumns = df.schema.fields

      //cast all columns and make sure all hive columns are present
      val fullDf = castRowID(df.select(hiveColumns.map { column =>
        if (dfColumns.exists(c => c.name == column.name)) {
          if (dfColumns.exists(c => c.name == column.name && c.dataType == column.dataType)) col(column.name)
          else col(column.name).cast(column.dataType).as(column.name)
        } else {
          lit(null).cast(column.dataType).as(column.name)
        }
      }: _*))

      // For example, datalakePath /dl, source 5, pathExt current, process 77 and partition 3 give
      // /dl/source_5/hub/current/77/s_input_id=3.
      val filePath = s"${datalakePath}/source_${process.sourceId}/hub/${pathExt}/$processId/s_input_id=$partitionId"

      writeLog(s"Overwriting Hive table file to $filePath", "I")

      // Overwrite replaces the whole partition directory, and repartition sets how many parquet
      // files it holds.
      fullDf.repartition(targetPartitionCount)
        .write.format("parquet")
        .option("path", filePath)
        .mode("overwrite")
        .save()

      // ADD IF NOT EXISTS registers a new partition, and the SET LOCATION that follows repoints
      // one that already existed, so both new and existing partitions end up at filePath.
      Main.spark.sql(s"ALTER TABLE hive_metastore.$databricksDbName.$tableName ADD IF NOT EXISTS PARTITION (s_input_id=$partitionId) LOCATION '$filePath'")
      val alterStatement = s"ALTER TABLE hive_metastore.$databricksDbName.$tableName PARTITION (s_input_id=$partitionId) SET LOCATION '$filePath'"
      writeLog(alterStatement, "I")
      Main.spark.sql(alterStatement)

      // Releases the lock taken above; it is reached only after the write and both ALTER
      // statements complete.
      unlockHubTable(sourceId, processId)
    }
  }

  //makes sure s_row_id is typed as long
  private def castRowID(df: DataFrame): DataFrame = {
    // Indexing the schema throws IllegalArgumentException if df has no s_row_id column.
    if (df.schema("s_row_id").dataType != LongType)
      df.withColumn("s_row_id", col("s_row_id").cast(LongType))
    else df
  }

  /**
   * Calls the Postgres function with this process id and reads one JSON value; `single` throws
   * unless exactly one row comes back.
   */
  def calculateEffectiveRanges(): JsValue = {
        withPG { implicit conn =>
          val sql = SQL("select sparky.calculate_effective_ranges({process_id})").on(
            "process_id" -> process.processId)
          sql.as(SqlParser.scalar[JsValue].single)
        }
  }

  /**
   * Passes the JSON through convertToObject into the Postgres update function. The second log line
   * is written once AsyncSQL returns.
   */
  def updateEffectiveRanges(parameters: JsValue): Unit = {
    writeLog("Successfully updated hub table effective ranges. Updating database effective ranges to match.", "I")

    val sql = SQL("select sparky.update_effective_ranges({jsonObj})").on(
      "jsonObj" -> convertToObject(parameters))

    AsyncSQL(sql)

    writeLog("Database effective ranges updated.", "I")  }

  /**
   * Same call pattern as updateEffectiveRanges, for the record-count function, without logging.
   */
  def updateEffectiveRecordCounts(parameters: JsValue): Unit = {
    val sql = SQL("select sparky.update_effective_record_counts({jsonObj})").on(
      "jsonObj" -> convertToObject(parameters))

    AsyncSQL(sql)
  }

  /**
   * Uses integer arithmetic. For 8 partitions, minCount is 4: more than 12 cores warns "too
   * large", fewer than 4 warns "too small", and 4 to 12 cores passes quietly. For 1 partition,
   * 1*3/2 is 1 and 1/2 is 0, so any core count above 1 warns "too large" and "too small" can never
   * fire.
   */
  def checkClusterSize(partitionCount: Int) = {
    val minCount = Math.max(partitionCount / 2,1)
    if (totalClusterCores > partitionCount * 3 / 2)
      writeLog(s"Cluster size may be too large for $partitionCount partitions. Consider decreasing from $totalClusterCores to between $minCount and $partitionCount total worker cores", "W")
    else if (totalClusterCores < partitionCount / 2)
      writeLog(s"Cluster size too small for $partitionCount partitions. Consider increasing from $totalClusterCores to between $minCount and $partitionCount total worker cores", "W")
  }

  /**
   * Spark's default parallelism, used here as the cluster's core count.
   */
  def totalClusterCores = Main.spark.sparkContext.defaultParallelism

  /**
   * Without a prior target it sizes from the current source alone: a 300 MiB source with a target
   * file size of 128 gives ceil(2.34) = 3. With prior paths, it scales the current size by the
   * prior target/source ratio: 400 MiB × 100 MiB / 200 MiB = 200 MiB, and ceil(200/128) = 2. The
   * result is never below 1.
   */
  def partitionCount(currentSourcePath: String, priorSourcePath: String = null, priorTargetPath: String = null): Int = {
    val currentSourceSize = getFileSize(currentSourcePath)

    // 1024.00 turns the Long byte count into a Double before the MiB division, so ceil sees the
    // fraction.
    if (priorTargetPath == null) Math.max(Math.ceil(currentSourceSize / 1024.00 / 1024 / Main.systemConfiguration.targetParquetFileSize).toInt, 1)
    else {
      val priorSourceSize = getFileSize(priorSourcePath)
      val priorTargetSize = getFileSize(priorTargetPath)
      Math.max(Math.ceil(currentSourceSize.toDouble * priorTargetSize / priorSourceSize / 1024 / 1024 / Main.systemConfiguration.targetParquetFileSize).toInt, 1)
    }
  }

  /**
   * Tries the path and then the path with ".avro" appended; a second FileNotFoundException
   * propagates. It sums the sizes of the entries listed one level down by dbutils.fs.ls.
   */
  private def getFileSize(path: String): Long = {
    val files = try {
      dbutils.fs.ls(path)
    }
    catch {
      case e: java.io.FileNotFoundException => dbutils.fs.ls(path + ".avro")
    }
    files.map(_.size).sum
  }

  /**
   * Returns the source path, the target path and a partition estimate. The operation type chooses
   * the folders: for a parse with source 5 and input 9, the source is
   * <datalake>/source_5/raw/raw_input_9 and the target is
   * <datalake>/source_5/parsed/parsed_input_9. Any other operation type throws.
   */
  def getFileInfo(fileExtension: String = ""): (String, String, Int) = {
    val (sourceFolder, targetFolder) = process.operationType match {
      // Enrichment reads parsed data for custom_refresh and CDC output otherwise; refreshType.get
      // throws if there is none.
      case "enrichment" | "manual_reset_enrichment" => (process.refreshType.get match {
        case "custom_refresh" => "parsed"
        case _ => "cdc"
      }, "enr")
      case "capture_data_changes" | "manual_reset_capture_data_changes" => ("parsed", "cdc")
      case "parse" | "manual_reset_parse" => ("raw", "parsed")
      case _ => throw new Exception(s"Unable to determine source file location for operation type ${process.operationType}")
    }

    val path = Main.systemConfiguration.datalakePath + s"/source_${process.sourceId}/$sourceFolder/${sourceFolder}_input_${process.inputId}$fileExtension"

    // Only for a raw path ending in raw_input_<digits>, which requires an empty fileExtension. If
    // that path can't be listed, the returned source path is the same path with a trailing "."
    // appended.
    val currentSourcePath = if (sourceFolder == "raw" && path.matches(".+/raw/raw_input_\\d+$"))
      try {
        dbutils.fs.ls(path)
        path
      }
      catch {
        case e: FileNotFoundException => path + "."
      }
    else path

    val currentTargetPath = Main.systemConfiguration.datalakePath + s"/source_${process.sourceId}/$targetFolder/${targetFolder}_input_${process.inputId}"

    //get partition count
    val partitionCount = if (process.previousInputId.isDefined) {
      val priorInputId = process.previousInputId.get
      try {
        this.partitionCount(currentSourcePath, Main.systemConfiguration.datalakePath + s"/source_${process.sourceId}/$sourceFolder/${sourceFolder}_input_${priorInputId}" + fileExtension, Main.systemConfiguration.datalakePath + s"/source_${process.sourceId}/$targetFolder/${targetFolder}_input_${priorInputId}")
      }
      catch {
        // Any Exception lands here, including a missing prior file, and it is logged at info
        // level.
        case e:Exception => writeLog(s"Error while getting previous file size, using secondary method to estimate correct number of partitions to write: $e", "I")
          this.partitionCount(Main.systemConfiguration.datalakePath + s"/source_${process.sourceId}/$sourceFolder/${sourceFolder}_input_${process.inputId}" + fileExtension)*2
      }
    }
    else this.partitionCount(Main.systemConfiguration.datalakePath + s"/source_${process.sourceId}/$sourceFolder/${sourceFolder}_input_${process.inputId}" + fileExtension)*2

    (currentSourcePath, currentTargetPath, partitionCount)
  }

  /**
   * Writes the whole hub table to <table>_temp at a path named after the process, then drops the
   * old table or view and renames the temp table into place. Lock retries match
   * overwriteTablePartition: up to 11 requests. The retry call omits applyLockFlag, but it is
   * reached only when that flag is true, which is also the default.
   */
  @tailrec
  final def writeHubTable(processId: Int, targetPartitionCount: Int, sourceId: Int, refreshType: String, disableBucketing: Option[Boolean], df: DataFrame, historyFlag: Boolean, retryCount: Int = 0, applyLockFlag: Boolean = true): Unit = {

    if (applyLockFlag && !requestHubTableLock(sourceId, processId, false)) {
      if (retryCount >= 10)
        throw new Exception(s"Unable to obtain lock on hub table for source_id $sourceId")
      Thread.sleep(3000)
      writeHubTable(processId, targetPartitionCount, sourceId, refreshType, disableBucketing, df, historyFlag, retryCount + 1)
    }
    else {
      // A directory listing names subdirectories with a trailing slash, hence "_delta_log/". A
      // missing hub/current directory counts as not Delta.
      val deltaTable = try {
        dbutils.fs.ls(s"${Main.systemConfiguration.datalakePath}/source_$sourceId/hub/current").map(_.name).contains("_delta_log/")
      } catch {
        case e: java.io.FileNotFoundException => false
      }
      val tableName = if (historyFlag) s"hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_history_$sourceId"
      else s"hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_$sourceId"

      // When a Delta log is present, the entire hub/current tree is deleted recursively before the
      // parquet write, including any other process directories under it.
      if (deltaTable) {
        writeLog("Refresh type change from custom_refresh is detected. Deleting old hub table files.", "I")
        dbutils.fs.rm(s"${Main.systemConfiguration.datalakePath}/source_$sourceId/hub/current", true)
      }

      // Removes a temp table left by an earlier run so saveAsTable below can create it again.
      Main.spark.sql(s"DROP TABLE IF EXISTS ${tableName}_temp")

      val path = if (historyFlag) s"${Main.systemConfiguration.datalakePath}/source_$sourceId/hub/history/$processId"
      else s"${Main.systemConfiguration.datalakePath}/source_$sourceId/hub/current/$processId"

      // Keyed current tables are written bucketed or plain. History tables, and every other
      // refresh type, are partitioned by s_input_id.
      if (refreshType == "key" && !historyFlag) { //do not partition hub_history

        // Repartitioning by s_key with the same count as bucketBy puts each bucket's rows into the
        // same task.
        if (!disableBucketing.getOrElse(false) && targetPartitionCount >= 2) { //do not use bucketBy if target partition count=1
          writeLog(s"Writing Hub Keyed Table with $targetPartitionCount buckets", "I")
          df.repartition(targetPartitionCount, col("s_key"))
            .write.mode("overwrite")
            .bucketBy(targetPartitionCount, "s_key")
            .format("parquet")
            .option("path", path)
            .mode("overwrite")
            .saveAsTable(s"${tableName}_temp")
        }
        else {
          writeLog(s"Writing Hub Keyed Table with $targetPartitionCount partitions", "I")
          df.repartition(targetPartitionCount)
            .write.mode("overwrite")
            .format("parquet")
            .option("path", path)
            .mode("overwrite")
            .saveAsTable(s"${tableName}_temp")
        }
      }
      else {

        //write partitioned Hub Table
        writeLog(s"Writing Partitioned Hub Table using $targetPartitionCount dataframe partitions", "I")
        // Range partitioning on (s_input_id, s_row_id) keeps the rows of one input id together, so
        // each s_input_id=<n> directory written by partitionBy receives rows from few tasks.
        df.repartitionByRange(targetPartitionCount, col("s_input_id"), col("s_row_id"))
          .write
          .format("parquet")
          .partitionBy("s_input_id")
          .mode("overwrite")
          .option("path", path)
          .saveAsTable(s"${tableName}_temp")
      }

      // The name is passed without the catalog prefix because dropViewOrTableHive switches to
      // hive_metastore. Between the drop and the rename the final name doesn't exist, and the
      // rename leaves the data at the process-specific path.
      dropViewOrTableHive(tableName.stripPrefix("hive_metastore."))
      Main.spark.sql(s"ALTER TABLE ${tableName}_temp RENAME TO ${tableName}")
      writeLog(s"Hub Table $tableName Written.", "I")
      // Releases the lock only when this call took it.
      if (applyLockFlag) unlockHubTable(sourceId, processId)
    }
  }

  /**
   * Switches the session catalog to hive_metastore, which stays in effect for later unqualified
   * SQL. It then picks DROP VIEW or DROP TABLE from the catalog's table type; a missing name is a
   * no-op.
   */
  def dropViewOrTableHive(tableName: String) = {

    Main.spark.sql(s"USE CATALOG hive_metastore")

    if (Main.spark.catalog.tableExists(tableName)) {
      val tableType = Main.spark.catalog.getTable(tableName).tableType

      if (tableType == "VIEW") Main.spark.sql(s"DROP VIEW IF EXISTS $tableName")
      else Main.spark.sql(s"DROP TABLE IF EXISTS $tableName")
    }
  }

  /**
   * Sizes from the stored hub size in bytes when known (1 GiB with a target of 128 gives 8),
   * otherwise uses the cluster's cores. It then warns on a size mismatch and writes the current,
   * unpartitioned-by-history table with locking on.
   */
  def writeHubTable(df: DataFrame): Unit = {
    val targetPartitionCount = if (process.hubTableSize.isDefined) Math.max(Math.ceil(process.hubTableSize.get / 1024.00 / 1024 / Main.systemConfiguration.targetParquetFileSize).toInt, 1)
    else totalClusterCores

    val sourceId = process.sourceId

    val refreshType = process.refreshType.get

    checkClusterSize(targetPartitionCount)

    //main hub write
    writeHubTable(process.processId, targetPartitionCount, sourceId, refreshType, process.disableBucketing, df, false)
  }

  /**
   * Returns the Boolean from the Postgres lock function; false means the lock isn't granted, and
   * both writers then sleep and retry.
   */
  def requestHubTableLock(sourceId: Int, processId: Int, updateSchema: Boolean): Boolean = {
    withPG { implicit conn =>
      val sql = SQL("select meta.svc_get_hub_schema_lock({source_id},{process_id},{updateSchema})").on(
        "source_id" -> sourceId, "process_id" -> processId, "updateSchema" -> updateSchema)
      sql.as(SqlParser.scalar[Boolean].single)}
  }

  /**
   * Runs the unlock function; its result isn't read.
   */
  def unlockHubTable(sourceId: Int, processId: Int): Unit = {
    withPG {
      implicit conn =>
        val sql = SQL("select sparky.unlock_hub_schema({source_id},{process_id})").on(
          "source_id" -> sourceId, "process_id" -> processId)
        sql.execute
    }
  }

  /**
   * Resolves the path the same way getFileSize does, throwing if neither form exists. Only the
   * first level of the listing is checked: any .parquet file selects parquet, even when .avro
   * files are present too, and a listing with neither throws.
   */
  def readFile(path: String): DataFrame = {
    val (files, actualPath) = try {
      (dbutils.fs.ls(path), path)
    }
    catch {
      case e: java.io.FileNotFoundException => try {
        (dbutils.fs.ls(path + ".avro"), path + ".avro")
      }
      catch {
        case e: java.io.FileNotFoundException => throw new Exception("Error reading file " + path + " does not exist")
      }
    }

    if (files.exists(_.name.toLowerCase.endsWith(".parquet"))) Main.spark.read.format("parquet").load(actualPath)
    else if (files.exists(_.name.toLowerCase().endsWith(".avro"))) Main.spark.read.format("avro").load(actualPath)
    else throw new Exception(s"Unable to determined file type at path $path")
  }

  /**
   * Result of getFileType: the format name and the path that actually exists.
   */
  case class FileType(ext: String, path: String)

  /**
   * Same path resolution and format choice as readFile, but it returns the format and resolved
   * path instead of loading them.
   */
  def getFileType(path: String): FileType = {
    val (files, actualPath) = try {
      (dbutils.fs.ls(path), path)
    }
    catch {
      case e: java.io.FileNotFoundException => try {
        (dbutils.fs.ls(path + ".avro"), path + ".avro")
      }
      catch {
        case e: java.io.FileNotFoundException => throw new Exception("Error reading file " + path + " does not exist")
      }
    }

    if (files.exists(_.name.toLowerCase.endsWith(".parquet"))) FileType("parquet", actualPath)
    else if (files.exists(_.name.toLowerCase().endsWith(".avro"))) FileType("avro", actualPath)
    else throw new Exception(s"Unable to determined file type at path $path")
  }

  /**
   * Returns the JSON that coreApiCall gets for core/connection/<id>; both getJDBCurlProps
   * overloads start from it.
   */
  def getConnectionParameters(id: Int): JsValue = {
    //get Connection info
    writeLog(s"Reading connection parameters of connection id $id", "I")
    coreApiCall(s"core/connection/$id")
  }

  /**
   * Reads the source through readFile, so a path with a ".avro" fallback is accepted.
   */
  def getSourceDf(sourceFilePath: String): DataFrame = {
    readFile(sourceFilePath)
  }

  /**
   * Does nothing unless hub_<sourceId> exists. Otherwise it asks Postgres for the configured view
   * name and, when one is set, creates the schema and a view over the hub table.
   */
  def updateHubViewHive(sourceId: Int): Unit = {

    if (!Main.spark.catalog.tableExists(s"hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_$sourceId")) return

    val viewInfo = withPG {
      implicit conn =>
        val sql = SQL("select sparky.get_view_name({source_id})").on(
          "source_id" -> sourceId)
        sql.as(SqlParser.scalar[JsValue].single)
    }

    val viewName = (viewInfo \ "view_name").asOpt[String]
    // schema_name is read with `as`, so it must be present even when no view name is returned.
    val schemaName = (viewInfo \ "schema_name").as[String]

    if (viewName.isDefined) {
      writeLog(s"Updating user-defined hub view ${schemaName}.${viewName.get} for Source ID $sourceId.", "I")

      Main.spark.sql("USE CATALOG hive_metastore")
      Main.spark.sql("CREATE SCHEMA IF NOT EXISTS " + schemaName)
      Main.spark.sql(s"CREATE OR REPLACE VIEW hive_metastore.$schemaName.${viewName.get} AS select * from hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_$sourceId")
    }
  }

  /**
   * Registers df as a temp view named <viewName>_<processId> and rewrites only the exact text
   * "FROM <viewName> T". For example, "SELECT T.a FROM input T" with process 42 becomes "SELECT
   * T.a FROM input_42 T"; other spellings or aliases are left unchanged.
   */
  def queryReplaced(query: String, df: DataFrame, viewName: String = "input"): String = {
    //load to temp table
    val tempViewName = s"${viewName}_${process.processId}"
    df.createOrReplaceTempView(tempViewName)
    logger.info(s"Created temp view $tempViewName")
    query.replace(s"FROM $viewName T", s"FROM $tempViewName T")
  }

  /**
   * Each count is a one-row aggregate, and the union puts the start count before the result count,
   * so one collect returns both in that order. The returned df is still lazy, so the query runs
   * again when it is used later.
   */
  def runQueryAndCheckCounts(query: String, startDf: DataFrame): DuplicationCheckResult = {

    val runQuery = queryReplaced(query, startDf)
    val df = Main.spark.sql(runQuery)

    val dfCount = df.selectExpr("count(1) as cnt")
    val dfStartCount = startDf.selectExpr("count(1) as cnt")

    val Array(startingCount, endCount) = dfStartCount.union(dfCount).collect.map(_.getLong(0))

    writeLog(s"Starting record count $startingCount, resulting record count $endCount", "I")

    // Any difference in counts fails the step; only equal counts return the frame.
    if (endCount > startingCount) throw new Exception("Data duplication detected")
    else if (endCount < startingCount) throw new Exception("Data loss detected")
    else DuplicationCheckResult(df, startingCount)
  }

  /**
   * Both arguments are pasted after FROM, so each may be a table name or a parenthesised subquery.
   * The input count comes first, then the output count: input 100 with output 101 throws "Data
   * duplication detected".
   */
  def checkCounts(outputSqlFrom: String, inputSqlFrom: String): Long = {
    val Array(startingCount, endCount) =
      Main.spark.sql(s"SELECT (SELECT COUNT(1) FROM $inputSqlFrom) count UNION ALL SELECT (SELECT COUNT(1) FROM $outputSqlFrom)")
        .collect.map(_.getLong(0))

    writeLog(s"Starting record count $startingCount, resulting record count $endCount")

    if (endCount > startingCount) throw new Exception("Data duplication detected")
    else if (endCount < startingCount) throw new Exception("Data loss detected")
    else startingCount
  }

  /**
   * Drops hub_<id> and hub_history_<id>, each as a view or table to match its type, then deletes
   * the hub directory recursively. It returns dbutils.fs.rm's Boolean.
   */
  def dropHubTables(sourceId: Int): Boolean = {
    val databricksDbName = Main.systemConfiguration.hiveSchemaName
    Seq("hub_", "hub_history_").foreach { prefix =>
      val tableName = prefix + sourceId

      if (Main.spark.catalog.tableExists(databricksDbName, tableName)) {
        val tableType = Main.spark.catalog.getTable(databricksDbName, tableName).tableType
        val tableTypeName = if (tableType == "VIEW") "VIEW" else "TABLE"
        writeLog(s"$tableTypeName $tableName exists. Dropping.", "I")
        Main.spark.sql(s"DROP $tableTypeName IF EXISTS hive_metastore.$databricksDbName.$tableName")
      }
    }
    dbutils.fs.rm(s"${Main.systemConfiguration.datalakePath}/source_$sourceId/hub", true)
  }

  /**
   * A non-view hub_<id> is dropped first because CREATE OR REPLACE VIEW can't replace a table. The
   * view then exposes only the history rows of one input: for input 9, WHERE s_input_id = 9.
   */
  def updateHubViewFullRefresh(sourceId: Int, inputId: Int): Unit = {
    if (Main.spark.catalog.tableExists(Main.systemConfiguration.hiveSchemaName, "hub_" + sourceId)) {
      if (Main.spark.catalog.getTable(Main.systemConfiguration.hiveSchemaName, "hub_" + sourceId).tableType != "VIEW")
        Main.spark.sql(s"DROP TABLE hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_$sourceId")
    }
    Main.spark.sql(s"CREATE OR REPLACE VIEW hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_$sourceId AS SELECT * FROM hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_history_$sourceId WHERE s_input_id = $inputId")
  }

  def getAzureFSbaseUri(connectionParametersRaw: JsValue): String = {

    val accountName = (connectionParametersRaw \ "parameters" \ "account_name").as[String]
    val accountKey = (connectionParametersRaw \ "parameters" \ "account_key").as[String]
    val keyName = s"fs.azure.account.key.$accountName.blob.core.windows.net"
    val containerName = (connectionParametersRaw \ "parameters" \ "container_name").as[String]

    Main.spark.sparkContext.hadoopConfiguration.set(keyName, accountKey)
    s"wasbs://$containerName@$accountName.blob.core.windows.net"
  }

  /**
   * Acts only on the s3 sub-type and sets per-bucket s3a keys, so settings for other buckets stay
   * as they were. iam_access_keys sets keys and a regional endpoint, public_bucket switches to
   * anonymous credentials, and any other value, including the default "none", sets nothing.
   */
  def setS3FSaccessKey(connectionParametersRaw: JsValue) = {
    val connectionSubType = (connectionParametersRaw \ "connection_sub_type").as[String]
    val cloudCredentials = (connectionParametersRaw \ "cloud_credentials").asOpt[String].getOrElse("none")
    if (connectionSubType == "s3") {
      val pathRaw = (connectionParametersRaw \ "parameters" \ "file_path").as[String]
      val s3uri = new AmazonS3URI(pathRaw.replace("s3a://", "s3://"))
      val bucket = s3uri.getBucket
      if (cloudCredentials == "iam_access_keys") {
        val awsAccessKey = (connectionParametersRaw \ "parameters" \ "access_key").as[String]
        val awsSecretKey = (connectionParametersRaw \ "parameters" \ "secret_key").as[String]
        val awsRegion = (connectionParametersRaw \ "parameters" \ "aws_region").as[String]

        Main.spark.sparkContext.hadoopConfiguration.set(s"fs.s3a.bucket.$bucket.access.key", awsAccessKey)
        Main.spark.sparkContext.hadoopConfiguration.set(s"fs.s3a.bucket.$bucket.secret.key", awsSecretKey)
        Main.spark.sparkContext.hadoopConfiguration.set(s"fs.s3a.bucket.$bucket.endpoint", s"s3.$awsRegion.amazonaws.com")
        writeLog(s"Set fs.s3a.bucket.$bucket.access.key","I")
      }
      else if (cloudCredentials == "public_bucket") {
        writeLog(s"Set fs.s3a.bucket.$bucket.aws.credentials.provider to AnonymousAWSCredentialsProvider","I")
        Main.spark.sparkContext.hadoopConfiguration.set(s"fs.s3a.bucket.$bucket.aws.credentials.provider", "org.apache.hadoop.fs.s3a.AnonymousAWSCredentialsProvider")
      }
    }
  }

  /**
   * Reads the Provider row from DESCRIBE TABLE EXTENDED and compares it case-insensitively with
   * "delta"; a table without that row counts as not Delta.
   */
  def isDeltaTable(catalog: String, tableName: String): Boolean = {

    import Main.spark.implicits._
    val describeTable = Main.spark.sql(s"DESCRIBE TABLE EXTENDED $catalog.$tableName")
    val tableProvider = describeTable.filter($"col_name" === "Provider").select("data_type").collect().headOption

    tableProvider match {
      case Some(s) => s.getString(0).toLowerCase == "delta"
      case None => false
    }
  }

  /**
   * Fetches the stored connection JSON and hands it to the JsValue overload.
   */
  def getJDBCurlProps(connectionId: Int): JDBCUrlProps = {
    //get Connection info
    val connectionParametersRaw = getConnectionParameters(connectionId)
    getJDBCurlProps(connectionParametersRaw)
  }

  /**
   * connection_sub_type picks the database type. A "parameters" object that fails
   * connectionParametersReads throws with the validation errors included in the message.
   */
  def getJDBCurlProps(connectionParametersRaw: JsValue): JDBCUrlProps = {
    val databaseType = (connectionParametersRaw \ "connection_sub_type").as[String]
    val connectionParameters = (connectionParametersRaw \ "parameters").validate(OutputReads.connectionParametersReads).asEither match {
      case Right(conn) => conn
      case Left(e) => throw new Exception("Invalid Connection info " + e)
    }
    buildConnectionURLAndProperties(databaseType, connectionParameters)
  }

  /**
   * Read from snake_case JSON through NormalizedAttributeReads above.
   */
  case class NormalizedAttribute(rawAttributeName: String, columnAlias: String, hiveDdlType: String, upcastExpr: Option[String])

  /**
   * Lazy, single-pass iterator: each step calls next() and applies fn to the same ResultSet at its
   * current row. fn must copy out what it needs before the next element is pulled.
   */
  implicit class ResultSetIterator(val rs: java.sql.ResultSet) {
    def toIterator[T](fn: java.sql.ResultSet => T): Iterator[T] = Iterator.continually(rs).takeWhile(_.next()).map(fn)
  }

  /**
   * Returns new maps. Adding a None leaves the map unchanged, and an existing key is replaced.
   */
  implicit class StringMap(val currentMap: Map[String, String]) {
    def add(key: String, value: Option[String]) = if (value.isDefined) currentMap ++ Map(key -> value.get) else currentMap
    def add(key: String, value: String) = currentMap ++ Map(key -> value)
  }

  /**
   * When generate_row_id is true, ids are unique and increasing but not consecutive across
   * partitions. Otherwise s_row_id is a null long, so the column always exists with LongType.
   */
  implicit class AddRowID(val df: DataFrame) {
    def addRowId(parameters: JsValue): DataFrame = {
      if ((parameters \ "generate_row_id").asOpt[Boolean].getOrElse(false)) {
        logger.info("Added s_row_id to data.")
        df.withColumn("s_row_id", functions.monotonically_increasing_id)
      } else {
        logger.info("generate_row_id = false, added null s_row_id.")
        df.withColumn("s_row_id", functions.lit(null).cast(LongType))
      }
    }
  }

  /**
   * Builds decode expressions for the key and value in "ingestion" mode and encode expressions in
   * "output" mode, chosen by each schema type. An unlisted mode or type throws MatchError.
   */
  def setKeyAndValueColumns(df: DataFrame, parametersRaw: JsValue, connParams: JsValue, mode: String): (Column, Column) = {

    import Main.spark.implicits._

    val keySchemaType = (parametersRaw \ "key_schema_type").as[String]
    val valueSchemaType = (parametersRaw \ "value_schema_type").as[String]
    val keySchema = (parametersRaw \ "key_schema").asOpt[String]
    val valueSchema = (parametersRaw \ "value_schema").asOpt[String]
    val keySubject = (parametersRaw \ "key_subject").asOpt[String]
    val valueSubject = (parametersRaw \ "value_subject").asOpt[String]
    // Trace: with 5 and a 100-byte key, substr starts at 1-based position 5 and takes 99 bytes,
    // bytes 5 through 100.
    val stripLeadingBinaryBytes = (parametersRaw \ "strip_leading_binary_bytes").asOpt[Int].getOrElse(0)
    // Merges public and sensitive registry parameters; on a duplicate key the sensitive value
    // wins. `.get` throws if any value isn't a string.
    val schemaRegistryOptions = ((connParams \ "schema_registry_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++ (connParams \ "schema_registry_sensitive_parameters").asOpt[JsObject].getOrElse(Json.obj())).validate[Map[String, String]].get
    val schemaRegistryAddress  = (connParams \ "schema_registry_address").asOpt[String]

    val keyColumn = mode match {
      case "ingestion" =>  keySchemaType match {
        case "avro_from_registry" => if (schemaRegistryAddress.isEmpty) throw new Exception("Schema registry selected but no schema registry defined in Connection parameters")
                                     // The registry mode needs both a registry address on the
                                     // connection and a key subject in the source settings, and
                                     // throws otherwise.
                                     from_avro($"key".as("key"), keySubject.getOrElse(throw new Exception("Schema registry for key selected but no key subject defined in Source settings")), schemaRegistryAddress.get, schemaRegistryOptions.asJava).as("key")
        case "avro" => if (keySchema.isEmpty) throw new Exception("Schema needs to be defined for avro value")
                       writeLog(s"Using key schema: ${keySchema.get}","I")
                       if (stripLeadingBinaryBytes > 0) from_avro($"key".substr(lit(stripLeadingBinaryBytes),length($"key")-1), keySchema.get).as("key")
                       else from_avro($"key", keySchema.get).as("key")
        case "json" => if (keySchema.isEmpty) throw new Exception("Schema needs to be defined for json key")
                       if (stripLeadingBinaryBytes > 0) functions.from_json($"key".substr(lit(stripLeadingBinaryBytes),length($"key")-1).cast(StringType).as("key"), lit(keySchema.get))
                       else functions.from_json($"key".cast(StringType).as("key"), lit(keySchema.get))
        // A plain string key is the raw column cast to string.
        case "string" => df("key").cast(StringType).as("key")
      }
      case "output" => keySchemaType match {
        case "avro_from_registry" => if (schemaRegistryAddress.isEmpty) throw new Exception("Schema registry selected but no schema registry defined in Connection parameters")
                                      if (keySchema.isDefined)  {
                                        writeLog(s"Using key schema: ${keySchema.get}", "I")
                                        // When key_schema is set, it is passed to the registry
                                        // encoder along with the subject; otherwise the encoder is
                                        // called without a schema.
                                        to_avro(col("key").as("key"), lit(keySubject.getOrElse(throw new Exception("Schema registry for key selected but no key subject defined in Output settings"))), schemaRegistryAddress.get, schemaRegistryOptions.asJava, keySchema.get).as("key")
                                     }
                                      else to_avro(col("key").as("key"), lit(keySubject.getOrElse(throw new Exception("Schema registry for key selected but no key subject defined in Output settings"))), schemaRegistryAddress.get, schemaRegistryOptions.asJava).as("key")

        case "avro" => if (keySchema.isDefined) {
                       writeLog(s"Using key schema: ${keySchema.get}", "I")
                        to_avro(col("key").as("key"), keySchema.get).as("key")
                       }
                       else to_avro(col("key").as("key")).as("key")
        // JSON output serialises the key column with to_json and needs no schema.
        case "json" => functions.to_json(col("key")).as("key")
        case "string" => df("key").cast(StringType).as("key")

      }
    }

    // Mirrors the key logic for the value column; JSON ingestion additionally logs the value
    // schema.
    val valueColumn = mode match {
      case "ingestion" => valueSchemaType match {
        case "avro_from_registry" => if (schemaRegistryAddress.isEmpty) throw new Exception("Schema registry selected but no schema registry defined in Connection parameters")
                                     from_avro($"value".as("value"), valueSubject.getOrElse(throw new Exception("Schema registry for value selected but no value subject defined in Source settings")), schemaRegistryAddress.get, schemaRegistryOptions.asJava).as("value")
        case "avro" => if (valueSchema.isEmpty) throw new Exception("Schema needs to be defined for avro value")
                       writeLog(s"Using value schema: ${valueSchema.get}","I")
                       if (stripLeadingBinaryBytes > 0) from_avro($"value".substr(lit(stripLeadingBinaryBytes),length($"value")-1), valueSchema.get).as("value")
                       else from_avro($"value", valueSchema.get).as("value")
        case "json" => if (valueSchema.isEmpty) throw new Exception("Schema needs to be defined for json value")
                       writeLog(s"Using value schema: ${valueSchema.get}", "I")
                       if (stripLeadingBinaryBytes > 0) functions.from_json($"value".substr(lit(stripLeadingBinaryBytes),length($"value")-1).cast(StringType).as("value"), lit(valueSchema.get)).as("value")
                       else functions.from_json($"value".cast(StringType).as("value"), lit(valueSchema.get)).as("value")
        case "string" => df("value").cast(StringType).as("value")
      }
      case "output" => valueSchemaType match {
        case "avro_from_registry" => if (schemaRegistryAddress.isEmpty) throw new Exception("Schema registry selected but no schema registry defined in Connection parameters")
                                      if (valueSchema.isDefined) {
                                        writeLog(s"Using value schema: ${valueSchema.get}", "I")
                                        to_avro(col("value").as("value"), lit(valueSubject.getOrElse(throw new Exception("Schema registry for value selected but no value subject defined in Output settings"))), schemaRegistryAddress.get, schemaRegistryOptions.asJava, valueSchema.get).as("value")
                                      }
                                      else to_avro(col("value").as("value"), lit(valueSubject.getOrElse(throw new Exception("Schema registry for value selected but no value subject defined in Output settings"))), schemaRegistryAddress.get, schemaRegistryOptions.asJava).as("value")
        case "avro" => if (valueSchema.isDefined) {
                        writeLog(s"Using value schema: ${valueSchema.get}", "I")
                        to_avro(col("value").as("value"), valueSchema.get).as("value")
        }
                       else to_avro(col("value").as("value")).as("value")
        case "json" => functions.to_json(col("value")).as("value")
        case "string" => df("value").cast(StringType).as("value")
      }
    }

    (keyColumn, valueColumn)
  }

  /**
   * hive_metastore is checked through the Spark catalog. Any other catalog is checked by querying
   * its information_schema, and isEmpty runs that query.
   */
  def checkHiveTableExistence(catalog:String, schema: String, tableName: String): Boolean = {
    if (catalog == "hive_metastore") Main.spark.catalog.tableExists(schema, tableName)
    else {
      writeLog(s"Checking catalog: $catalog", "I")
      val unityTableExists = Main.spark.sql(s"select 1 from ${catalog}.information_schema.tables where table_name = '$tableName' and table_schema = '$schema'")
      if (unityTableExists.isEmpty) false else true
    }
  }

  /**
   * String columns are wrapped in the chosen trim function, for example "trim(`Name`) `Name`". An
   * unknown option leaves an empty function name, which yields the parenthesised column unchanged.
   * Backticks keep names with spaces valid.
   */
  def trimDf(rawIngestedDF:DataFrame, trimStringData:String):DataFrame = {
    val selectExpr = rawIngestedDF.schema.fields.map { field =>
      if (field.dataType.typeName == "string") {
        val trim = trimStringData match {
          case "leading_only" => "ltrim"
          case "trailing_only" => "rtrim"
          case "entire_string" => "trim"
          case _ => ""
        }
        s"${trim}(`${field.name}`) `${field.name}`"
      }
      else s"`${field.name}`"
    }

    rawIngestedDF.selectExpr(selectExpr: _*)
  }

  /**
   * A private key takes precedence over a password, and only its header and footer are stripped,
   * so line breaks stay. Host, user, warehouse and database are required, the schema defaults to
   * PUBLIC, and the query runs in Snowflake through the Spark connector.
   */
  def readSnowflakeDf(connectionParameters: JsValue, query: String):DataFrame = {
    val privateKeyOpt = (connectionParameters \ "parameters" \ "private_key").asOpt[String]
    val authOption = if (privateKeyOpt.isDefined) Map("pem_private_key"->stripKeyHeaderFooter(privateKeyOpt.get))
    else Map("password"-> (connectionParameters \ "parameters" \ "password").asOpt[String].getOrElse(throw new Exception("Neither private key nor password are defined")))

    val sfOptions = Map(
      "host"->(connectionParameters \ "parameters" \ "host_name").asOpt[String].getOrElse(throw new Exception("Host name is not defined")),
      "user"->(connectionParameters \ "parameters" \ "user").asOpt[String].getOrElse(throw new Exception("User is not defined")),
      "sfWarehouse"->(connectionParameters \ "parameters" \ "warehouse").asOpt[String].getOrElse(throw new Exception("Warehouse is not defined")),
      "database"->(connectionParameters \ "parameters" \ "database_name").asOpt[String].getOrElse(throw new Exception("Database name is not defined")),
      "schema"->(connectionParameters \ "parameters" \ "table_schema").asOpt[String].getOrElse("PUBLIC"),
      "query"->query,
      "keep_column_case"->"on",
      "APPLICATION" -> "DataForge_DataForgeCloud"
    ) ++ authOption

    Main.spark
      .read
      .format ("net.snowflake.spark.snowflake")
      .options(sfOptions)
      .load()
  }

  /**
   * Turns the format into a regex: one- or two-letter fields become 1–2 digits, yyyy becomes 4
   * digits, yy or y becomes 2–4 digits, S becomes one digit and a becomes AM|PM. The first match
   * anywhere in the name is taken. For example, yyyyMMdd becomes ([0-9]{4}[0-9]{1,2}[0-9]{1,2}),
   * which greedily takes eight digits when there are eight.
   */
  def extractDateFromFileName(dateFormatOpt: Option[String], sourceFileNameOpt: Option[String]): LocalDateTime = {
    if (sourceFileNameOpt.isEmpty) throw new Exception("Unable to extract datetime from file name: source file name is blank")
    if (dateFormatOpt.isEmpty) throw new Exception("Unable to extract datetime from file name: Date Format parameter value is blank")

    val fileName = sourceFileNameOpt.get
    val dateFormat = dateFormatOpt.get

    val doublePattern = "[MdhHkKhms]"
    val fileNameRegex = ("(" + dateFormat
      .replaceAll(s"${doublePattern}{1,2}","[0-9]{1,2}")
      .replaceAll("yyyy", "[0-9]{4}")
      .replaceAll("yy|y", "[0-9]{2,4}")
      .replaceAll("[S]{1}","[0-9]{1}")
      .replaceAll("a{1}","[AP]M") +")").r.unanchored

    val dateString = fileName match {
      case fileNameRegex(fileDate) => fileDate
      case _ => throw new Exception(s"Unable to extract datetime from file name ${fileName} using format $dateFormat with $fileNameRegex regex")
    }

    writeLog(s"Extracted datetime string from file name: $dateString", "I")

    // The English locale makes month names and AM/PM parse in English.
    val formatter = DateTimeFormatter.ofPattern(dateFormat, Locale.ENGLISH)

    // LocalDateTime.parse fails on a date-only format, so a format without time letters is parsed
    // as LocalDate and set to midnight.
    val timeRegex = new scala.util.matching.Regex("[AaHhKkmSsNnZz]")

    val parsedDt  = if (timeRegex.findFirstIn(dateFormat).isDefined) {
      writeLog("Time pattern exists in format. Trying LocalDateTime for parsing", "I")
      LocalDateTime.parse(dateString, formatter)
    } else {
      writeLog("No time pattern exists in format. Trying LocalDate for parsing", "I")
      LocalDate.parse(dateString, formatter).atStartOfDay()
    }

    writeLog(s"Parsed datetime from file name: $parsedDt", "I")
    parsedDt
  }

  /**
   * Comma-joined select and insert lists plus the raw column names.
   */
  case class ColumnList(select: String, insert: String, list: Seq[String])

  /**
   * Only a column named exactly S_INPUT_ID is replaced by the literal input id in the select list.
   * For example, columns A and S_INPUT_ID with input 9 give select "A,9" and insert
   * "A,S_INPUT_ID".
   */
  def getColumnList(table: String, inputId: Int = process.inputId): ColumnList = {
    val list = Main.spark.table(table).columns.toList
    val selectList = list.map(x => if (x == "S_INPUT_ID") inputId.toString else x)
    ColumnList(selectList.mkString(","), list.mkString(","), list)
  }

  /**
   * For example, "a/b" becomes "/a/b", and "/a/b" is returned unchanged.
   */
  def addSlash(str: String): String = {
    if (str.startsWith("/")) str else "/"+str
  }

  case class TableStatistics(rowCount: Long, bytes: Long)

  /**
   * Counts every row of the table and reads sizeInBytes from the first row of DESCRIBE DETAIL.
   */
  def getTableStats(table: String): TableStatistics= TableStatistics(
    Main.spark.table(table).count(),
    Main.spark.sql(s"DESCRIBE DETAIL ${table}").select("sizeInBytes").head.getLong(0)
  )

  /**
   * Pairs the row count with the write block's result.
   */
  case class WriteAndCount[T](count: Long, result: T)

  /**
   * writeBlock is by-name, so it runs only inside its Future, at the same time as the count, on
   * the global execution context. Await waits with no timeout and rethrows the first failure. An
   * uncached df is computed once for each job.
   */
  def writeAndCount[T](df: DataFrame, writeBlock: => T): WriteAndCount[T] = {
    import scala.concurrent.ExecutionContext.Implicits.global

    val countFuture = Future{df.count}
    val writeFuture = Future {writeBlock}
    val results = for{c <- countFuture
                      r <- writeFuture}
      yield WriteAndCount(c, r)
    Await.result(results, Duration.Inf)
  }
}
