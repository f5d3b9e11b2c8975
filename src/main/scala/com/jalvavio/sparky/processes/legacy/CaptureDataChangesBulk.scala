/*
 * Rebuilds a source's change-data-capture (CDC), enriched (ENR) and hub data in bulk from its
 * stored per-input files. The rebuild is either key-based or custom refresh. start runs one of the
 * two reset paths, chosen by refreshType, between Spark setting changes, then deletes input
 * metadata for input_delete runs and ends the process. Both paths read their settings from a
 * PostgreSQL function and load all listed inputs into one dataframe tagged with s_input_id. They
 * derive an enriched dataframe from the stored query, then write files, hub history and the hub
 * table in parallel futures. Each path blocks until a final future has recorded table size and
 * per-input counts, then refreshes the hub view.
 */
package com.jalvavio.sparky.processes.legacy

import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.Main
import com.jalvavio.sparky.Main.systemConfiguration
import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types.TimestampType
import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import org.apache.spark.storage.StorageLevel
import play.api.libs.json.JsValue
import play.api.libs.json.Json
import anorm.postgresql.jsValueColumn
import scala.concurrent.Future
import scala.concurrent.ExecutionContext
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import java.io.FileNotFoundException

/**
 * The record's fields are imported, so sourceId, operationType, processId and parameters are used
 * unqualified throughout; helpers such as writeLog, withPG, ec and totalClusterCores are not
 * defined in this class.
 */
class CaptureDataChangesBulk(val process: ProcessRecord) extends ProcessExecution with HubTableCheck {
  import Main.spark.implicits._
  import process._

  /**
   * Storage level for the persisted CDC and enriched dataframes, taken from the Spark conf key
   * dataforge.reset_cdc.storage_level, else MEMORY_AND_DISK_SER; StorageLevel.fromString throws on
   * an unknown name, so a bad setting fails when the class is constructed.
   */
  val cachingStorageLevel = StorageLevel.fromString(Main.spark.conf.get("dataforge.reset_cdc.storage_level", "MEMORY_AND_DISK_SER"))

  def start(): Unit = {

    // The reset runs only when checkAndTruncateHive returns false; the input_delete metadata step
    // and endProcess run in both cases.
    if (!checkAndTruncateHive()) {

      // The vectorized Parquet reader is switched off and incompatible Avro schemas are allowed
      // only while the reset runs, and both are set back afterwards.
      Main.spark.conf.set("spark.sql.parquet.enableVectorizedReader", false)
      Main.spark.conf.set("spark.sql.legacy.avro.allowIncompatibleSchema", true)
      // refreshType is an Option, so .get throws when it is empty, and any value other than key or
      // custom_refresh raises a MatchError.
      refreshType.get match {
        case "key" => keyBulkResetCDC(process)
        case "custom_refresh" => customRefreshBulkReset(process)
      }
      Main.spark.conf.set("spark.sql.parquet.enableVectorizedReader", true)
      Main.spark.conf.set("spark.sql.legacy.avro.allowIncompatibleSchema", false)
    }

    if (operationType == "input_delete") {
      deleteInputMetadata()
    }

    endProcess("P")
  }

  /**
   * Counts source rows per s_input_id only for manual_reset_all_processing_from_cdc, returning one
   * parsed JSON object per input, shaped like {"s_input_id":3,"count":120}; every other operation
   * gets an empty Seq. The view name carries the process id, so different processes in one session
   * use distinct views.
   */
  private def totalCount(process: ProcessRecord, dfCount: Dataset[Row]): Seq[JsValue] = {

    if (process.operationType == "manual_reset_all_processing_from_cdc"){
      dfCount.createOrReplaceTempView(s"cdcCount_${process.processId}")
      val counts = Main.spark.sql(s"SELECT s_input_id, count(1) as count FROM cdcCount_${process.processId} GROUP BY s_input_id").toJSON.collect.toSeq.map(s => Json.parse(s))
      writeLog(s"Completed row count of source files", "I")
      counts
    } else Seq()
  }

  /**
   * Builds one dataframe over the stored files of the given inputs in the cdc or parsed folder,
   * read with the schema DDL from getSchemaDDL, and adds an integer s_input_id taken from each
   * row's file path.
   */
  private def bulkReadFiles(process: ProcessRecord, inputIds: Seq[JsValue], sourceId: Int, sourceFolder: String, ecOuter: ExecutionContext): Dataset[Row] = {
    implicit val ec: ExecutionContext = ecOuter
    
    // Each input's file path is this prefix plus its id; with sourceId 7 and folder cdc the prefix
    // ends in /source_7/cdc/cdc_input_, so input 12 maps to .../cdc_input_12.
    val pathPrefix = systemConfiguration.datalakePath + "/source_" + sourceId + s"/$sourceFolder/${sourceFolder}_input_"
    // Every input object must hold an integer input_id; as[Int] throws otherwise.
    val inputIdsInt = inputIds.map(row => (row \ "input_id").as[Int])
    // Files whose extension is neither avro nor parquet are left out by the two filters below.
    val filesToRead = inputIdsInt.map(inputId => getFileType(pathPrefix + inputId))
    // Only cdc and parsed are accepted, and the folder name is also the table type passed to the
    // schema lookup.
    val tableType = sourceFolder match {
      case "cdc" => "cdc"
      case "parsed" => "parsed"
      case _ => throw new Exception(s"Unknown sourceFolder $sourceFolder")
    }
    val dfSchema = getSchemaDDL(sourceId, tableType)
    logger.info("schema: " + dfSchema)
    val sourceFilesAvro = filesToRead.filter(f => f.ext == "avro").map(f => f.path)
    val sourceFilesParquet = filesToRead.filter(f => f.ext == "parquet").map(f => f.path)
     
    // Declared as a def so the Avro read is only built in the branches that use it.
    def readSourceAvroFiles = Main.spark.read
      .format("avro")
      .schema(dfSchema)
      .load(sourceFilesAvro: _*)      
 
    // The reader is chosen by which formats are present; with both, Avro and Parquet frames are
    // unioned by column name with allowMissingColumns true, so a column missing on one side
    // becomes null. No files at all is an error.
    val sourceDf=
      if (sourceFilesParquet.nonEmpty && sourceFilesAvro.isEmpty)
        Main.spark.read.format("parquet").schema(dfSchema).load(sourceFilesParquet: _*)
      else if(sourceFilesParquet.isEmpty && sourceFilesAvro.nonEmpty)
        readSourceAvroFiles
      else if (sourceFilesParquet.nonEmpty && sourceFilesAvro.nonEmpty){
        val parquetDf = Main.spark.read.format("parquet").schema(dfSchema).load(sourceFilesParquet: _*)
        readSourceAvroFiles.unionByName(parquetDf, true)
      }
      else
        throw new Exception("Source file list is empty")
        
    writeLog(s"Reading ${sourceFilesParquet.length} parquet and ${sourceFilesAvro.length} avro source files", "I")
    
    // The requested ids become a per-process temp view used as an IN-subquery, so rows from files
    // of other inputs are dropped. The regex strips the prefix from input_file_name() and keeps
    // the leading digits followed by .avro or a slash: prefix + 12/part-0.parquet and prefix +
    // 12.avro both give 12.
    inputIdsInt.toDF("input_id").createOrReplaceTempView(s"_input_filter_${process.processId}")

    // s_input_id is taken from the file path of each row
    sourceDf.selectExpr("*", s"CAST(regexp_extract(replace(input_file_name(),'${pathPrefix}',''),'^([0-9]+)(\\.avro|\\/)',1) as int) s_input_id")
      .filter(s"s_input_id IN (SELECT input_id FROM _input_filter_${process.processId})") 
  }

  /**
   * Key-based reset: recomputes every row's change status by key across all inputs, then rewrites
   * CDC files (not for input_delete), the hub_history table, per-input ENR copies and the hub
   * table, and updates metrics. A metadata-only input_delete just drops hub_history partitions.
   */
  private def keyBulkResetCDC(process: ProcessRecord): Unit = {
    import process._

    // threads is used only in the log line; it divides total cores by the executor info count
    // minus one, floored at 1, so 32 cores with 5 infos gives 32 / 4 = 8.
    val threads = totalClusterCores / Math.max(Main.sc.statusTracker.getExecutorInfos.length - 1, 1)

    try {
      // query is required, and as[String] throws if it is missing; recalc_query and input_ids are
      // optional.
      val enrQuery = (process.parameters \ "query").as[String]

      val recalcQuery = (process.parameters \ "recalc_query").asOpt[String]
      
      val deleteInputIds = (process.parameters \ "input_ids").asOpt[JsValue]

      // cdc_get_params_key_source returns one JSON object holding every setting read below;
      // anorm's single fails unless exactly one row comes back.
      val parameters : JsValue = withPG{ implicit conn =>
        anorm.SQL("select sparky.cdc_get_params_key_source({sourceId},{parameters})")
          .on("sourceId" -> sourceId, "parameters" -> convertToObject(Json.obj("delete_input_ids" -> deleteInputIds, "operation_type" -> operationType ))).as(anorm.SqlParser.scalar[JsValue].single)
      }
                      
      // A missing input_ids field stops the run before any table or file is touched.
      val inputIdsCheck = (parameters \ "input_ids").asOpt[Seq[JsValue]]
      
      if (inputIdsCheck.isEmpty)
        throw new Exception(s"No completed inputs exist in the source. At least one successfully completed input is required to complete this operation. Alternatively, you may delete all source data")
      
      val inputIds = inputIdsCheck.get

      val sourceMetadata = (parameters \ "raw_attributes").as[Seq[JsValue]]
      
      val metadataOnlyFlag = (parameters \ "metadata_only_flag").as[Boolean]
          
      val dateColumn = (parameters \ "date_column").asOpt[Vector[String]]
      
      val keyColumn = (parameters \ "key_columns").asOpt[Vector[String]]
      
      writeLog(s"Key Column(s): ${keyColumn.getOrElse(Vector.empty).mkString(", ")}", "I")
      
      val excludeFromCdc = (parameters \ "exclude_from_cdc").asOpt[Vector[String]]

      val dateFormat: Option[String] = (parameters \ "date_format").asOpt[String]

      val getDateFromFileName = (parameters \ "get_date_from_file_name").as[Boolean]
      
      // Write partitions default to the core count, and read partitions are never below it: on 16
      // cores, start_partition_count 4 gives 16 and 40 gives 40.
      val dfWritePartitionCount =  (parameters \ "save_partition_count").asOpt[Int].getOrElse(totalClusterCores)

      val readPartitionCount = Math.max((parameters \ "start_partition_count").asOpt[Int].getOrElse(1),totalClusterCores)

      // Metadata-only delete drops each deleted input's hub_history partition and writes nothing
      // else here; deleteInputIds.get throws if input_ids was not passed.
      if (operationType == "input_delete" && metadataOnlyFlag) {
        //DELETE METADATA ONLY
        deleteInputIds.get.as[Seq[Int]].foreach(inputId => {
          Main.spark.sql(s"ALTER TABLE hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_history_${sourceId}  DROP IF EXISTS PARTITION ( s_input_id = $inputId)")
          writeLog(s"Hub history partition s_input_id=$inputId  deleted", "I")
        })
        
      } else {
        // Hub tables for the source are dropped before the rebuild, and hub table state is then
        // checked again through the two check calls.
        dropHubTables(sourceId)
        forceHubTableCheck(sourceId)
        hubTableCheck()

        // 200 is Spark's default for this setting, so only an unchanged default is replaced and
        // any other session value is kept.
        if (Main.spark.conf.get("spark.sql.shuffle.partitions") == "200") // skip if set on session level
          Main.spark.conf.set("spark.sql.shuffle.partitions", readPartitionCount)

        writeLog(s"Using $readPartitionCount read and $dfWritePartitionCount write dataframe partitions. executing in $threads threads, on ${totalClusterCores} total cluster cores", "I")
        
        checkClusterSize(dfWritePartitionCount)

        val sourceFolder = operationType match {
          case "input_delete" => "cdc"  //re-calc the whole CDC after input deletion
          case "manual_reset_all_processing_from_cdc" => "parsed" //re-calc the whole CDC and enriched from initial parsed files
          case _ => throw new Exception(s"keyBulkResetCDC: ${process.operationType} is not supported")
        }      

        //cleanup old enr files
        val dropENRFilesFuture = Future {
          // The old enr folder is deleted in the background; the later copies into enr wait for
          // this future, so new copies cannot be removed with the old files.
          dbutils.fs.rm(s"${systemConfiguration.datalakePath}/source_$sourceId/enr", true)
          writeLog(s"Deleted old ENR files", "I")
        }
        
        val df = bulkReadFiles(process, inputIds, sourceId, sourceFolder, ec)

        // For input_delete the rows come from earlier cdc files, so the stored status code is
        // dropped and recomputed; those files must already hold s_key, s_hash, s_update_timestamp
        // and s_duplicate_rank, which the later steps use.
        val dfCount =
          if(operationType == "input_delete")
            df.drop("s_record_status_code")
          else {
            if (keyColumn.isEmpty)
              throw new Exception(s"Key column does not exist or is not defined")

            // Columns left out of the hash: exclusions, key columns, date columns and s_row_id.
            // With attributes id, name, price and updated, key id and date column updated, only
            // name and price are hashed.
            val combined = excludeFromCdc.getOrElse(Vector.empty) ++ keyColumn.get ++ dateColumn.getOrElse(Vector.empty) :+ "s_row_id"
            
            val filteredColumns = sourceMetadata.map(att => (att \ "name").as[String]).filter(!combined.contains(_))
            
            //build CDC columns
            val dsWithHash =
              // With no columns left to hash, every row gets the hash of a null literal, so status
              // then depends on timestamps alone.
              if (filteredColumns.nonEmpty)
                  df.withColumn("s_hash", hash(filteredColumns.map(col(_)): _*))
                else
                  df.withColumn("s_hash", hash(lit(null)))

            // s_key joins the key values with a pipe, so a=1, b=x gives 1|x; concat_ws skips
            // nulls, so a=1, b=null gives 1.
            val dsWithKey = dsWithHash.withColumn("s_key", concat_ws("|", keyColumn.get.map(col(_)): _*))
            
            val dsWithDateCol =
              if (dateColumn.isDefined) {
                        
                // With a date_format the joined date columns are parsed by to_timestamp; without
                // one they are cast straight to a timestamp.
                if (dateFormat.isDefined) 
                  dsWithKey.withColumn("s_update_timestamp", to_timestamp(concat_ws(" ", dateColumn.get.map(col(_)): _*), dateFormat.get))
                else
                  dsWithKey.withColumn("s_update_timestamp", concat_ws(" ", dateColumn.get.map(col(_)): _*).cast(TimestampType))
                
              } else { //get date from file or metadata
                // Without date columns each input gets one timestamp, parsed from its source file
                // name or taken from extract_datetime, and it is attached to rows by s_input_id.
                val extractDateDf =
                  inputIds.map(input => (
                      (input \ "input_id").as[Int],
                      if (getDateFromFileName)
                        extractDateFromFileName(dateFormat,(input \ "source_file_name").asOpt[String]).toString
                      else
                        (input \ "extract_datetime").as[String]
                  ))
                  .toDF("s_input_id","s_update_timestamp")
                  .withColumn("s_update_timestamp", col("s_update_timestamp").cast(TimestampType))
              
                dsWithKey.join(extractDateDf, Seq("s_input_id"), "left")          
              }
            
            // Ranks rows of one input that share a key by earliest timestamp, then s_row_id; only
            // rank 1 is kept, so rows for key 5 in input 3 at 10:00 and 09:00 keep the 09:00 one.
            val windowSpec = Window.partitionBy("s_input_id", "s_key").orderBy("s_update_timestamp", "s_row_id")
            dsWithDateCol.withColumn("s_duplicate_rank", row_number.over(windowSpec))
          }

        //remove duplicate keys within a single input, keeping the first row by timestamp and row id
        val dfCDC = dfCount
          .filter("s_duplicate_rank = 1")
          .repartition(totalClusterCores * 3, $"s_key") 

        writeLog(s"Source $sourceFolder files loaded", "I")

        // Counting starts in the background on dfCount, which still holds within-input duplicates,
        // so totals cover all source rows.
        val totalCountJsFuture = Future(totalCount(process, dfCount))

        val dfNoOld = 
          // last_max_timestamp is the highest timestamp for the key among inputs with a smaller
          // id; a row survives if there is none or it is not older. Times 10:00 in input 1 and
          // 09:00 in input 2 drop the input 2 row.
          if (dateColumn.isDefined){
            writeLog(s"Modified date column(s) configured - filtering out old records", "I")
            //remove records that are older than what was already processed
            dfCDC
              .selectExpr("*", "MAX(s_update_timestamp) OVER (PARTITION BY s_key ORDER BY s_input_id RANGE BETWEEN UNBOUNDED PRECEDING AND 1 PRECEDING) as last_max_timestamp")
              .filter("last_max_timestamp IS NULL OR last_max_timestamp <= s_update_timestamp")
          } else
            dfCDC

        // Status compares each row with the previous surviving row of its key by input id: N if
        // none, S for the same hash and timestamp, U for the same hash and a later timestamp, else
        // C. Hashes h, h, g at times 1, 2, 2 in inputs 1, 2, 3 give N, U, C. s_latest_flag marks
        // one row per key, preferring N, C or U over S, then latest timestamp, then highest input
        // id.
        val dfCDCWrite = dfNoOld
          .selectExpr("*", "LAG(named_struct('s_hash',s_hash,'s_update_timestamp',s_update_timestamp)) OVER (PARTITION BY s_key ORDER BY s_input_id) as __last__")
          .selectExpr("*", """CASE WHEN __last__.s_hash IS NULL THEN 'N'
            WHEN __last__.s_hash = s_hash AND s_update_timestamp = __last__.s_update_timestamp THEN 'S'
            WHEN __last__.s_hash = s_hash AND s_update_timestamp > __last__.s_update_timestamp THEN 'U' ELSE 'C' END as s_record_status_code""")
          .drop("__last__")
          .withColumn("s_latest_flag", expr("""ROW_NUMBER() OVER (PARTITION BY s_key
              ORDER BY s_record_status_code IN ('N','C','U') DESC, s_update_timestamp DESC, s_input_id DESC) = 1""".stripMargin))
          .repartitionByRange(dfWritePartitionCount, $"s_input_id", $"s_key")
          .persist(cachingStorageLevel) 

        // dfCDCWrite is persisted because the CDC write and the ENR query read it from separate
        // futures.
        writeLog("CDC df created", "I")

        // New CDC files go first to cdc/<processId>, one s_input_id=N subfolder per input, and are
        // moved to cdc_input_N afterwards.
        val cdcDestPath = systemConfiguration.datalakePath + "/source_" + sourceId + s"/cdc/$processId"
        
        //re-write cdc files
        val writeCdcFuture = 
          // input_delete keeps its existing cdc files, and this future completes at once with Nil.
          if (operationType == "input_delete"){
              Future(Nil)  //skip rewriting cdc files
          } else {
            val dropCDCFilesFuture = Future {
              // Only manual_reset_all_processing_from_cdc reaches this branch, and it reads from
              // the parsed folder, so removing all of cdc leaves the rows being read in place.
              dbutils.fs.rm(s"${systemConfiguration.datalakePath}/source_$sourceId/cdc", true)
              writeLog(s"Deleted old CDC files", "I")
            }

            // The new files go into a folder under cdc, so they are written only after the old
            // folder is deleted.
            val saveCDCdfFuture = dropCDCFilesFuture.map { _ =>
              // s_latest_flag is left out of the files; partitioning by s_input_id gives each
              // input the subfolder that the later move expects.
              dfCDCWrite
                .drop("s_latest_flag")
                .write
                .partitionBy("s_input_id")
                .format("parquet")
                .mode("overwrite")
                .save(cdcDestPath)
                
              writeLog(s"Re-wrote partitioned cdc files", "I")          
            }
            
            // Completes when both the delete and the write are done, and fails if either fails.
            Future.sequence(Seq(dropCDCFilesFuture,saveCDCdfFuture))
          }

        //run ENR query to get enriched dataframe
        val runQuery = queryReplaced(enrQuery, dfCDCWrite.filter("s_record_status_code IN ('N','C','U')")) //exclude SKIPPED records from enriched dataset
          
        // The ENR query only sees rows with status N, C or U, so S rows never reach hub_history,
        // enr or the hub table; its result must still carry s_latest_flag, s_input_id and s_key,
        // which are used below.
        val enrichedDf = Main.spark.sql(runQuery)
        
        writeLog(s"Made ENR df", "I")

        val writeHubHistoryFuture = Future {
          // saveAsTable re-creates hub_history over a processId-specific path partitioned by
          // s_input_id; those partition folders are what is copied into enr.
          Main.spark.sql(s"DROP TABLE IF EXISTS hive_metastore.${systemConfiguration.hiveSchemaName}.hub_history_${sourceId}")

          //re-write hub_history
          val destPath = systemConfiguration.datalakePath + "/source_" + sourceId + s"/hub/history/$processId"

          enrichedDf
            .drop("s_latest_flag")
            .repartitionByRange(dfWritePartitionCount, $"s_input_id", $"s_key")
            .write
            .format("parquet")
            .partitionBy("s_input_id")
            .mode("overwrite")
            .option("path", destPath)
            .saveAsTable(s"hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_history_${sourceId}")
          
          writeLog("Re-wrote hub_history table & files", "I")
        }

        //overwrite Hub table with latest state version
        val hubSavedFuture = Future {
         
          // The hub gets only each key's latest enriched row, with decimals cast by
          // castDecimals38, passed through the recalc query when one is set.
          val hubDf = castDecimals38(enrichedDf.filter("s_latest_flag").drop("s_latest_flag"))
          //RECALC query
          val resultDf =
            if (recalcQuery.isDefined) {
              val runQuery = queryReplaced(recalcQuery.get, hubDf)
              writeLog("Running recalculation query.", "I")
              Main.spark.sql(runQuery)
            } else hubDf

          writeHubTable(resultDf) 
          // The future's value is the qualified hub table name, used later for ANALYZE and
          // counting.
          s"hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_$sourceId" 
        }

        //copy new hub_history files to enr
        val enrAndHistoryFuture =      
          // Copies start only after both the hub_history write and the old enr delete have
          // finished.
          writeHubHistoryFuture.flatMap { hubHistorySaved =>
            dropENRFilesFuture.flatMap { enrFilesDeleted =>
              val copyHistoryFutures = for (input <- inputIds) yield Future{
                val inputId = (input \ "input_id").as[Int]
    
                val destPath = systemConfiguration.datalakePath + "/source_" + sourceId + s"/enr/enr_input_$inputId"
                val sourcePath =  systemConfiguration.datalakePath + "/source_" + sourceId + s"/hub/history/$processId/s_input_id=$inputId"
                
                try {
                  // Each input's hub_history partition is copied to enr_input_N; a false return is
                  // logged, not raised.
                  if (!dbutils.fs.cp(sourcePath, destPath, true)) {
                    writeLog(s"Error copying Hub History file to $destPath", "E")
                  }
                } catch {
                  // When the source folder is missing, such as for an input left with no enriched
                  // rows, an empty Parquet output with the enriched schema minus s_input_id and
                  // s_latest_flag is written to enr_input_N instead.
                  case _: FileNotFoundException => {
                    logger.info(s"Writing empty enriched file for partition s_input_id = $inputId")
                    enrichedDf.drop("s_latest_flag").drop("s_input_id").limit(0).write.format("parquet").save(destPath)
                  }
                }
                
                ()
              }

              val res = Future.sequence(copyHistoryFutures)
              // onComplete logs on success or failure, and the count is the number of inputs, not
              // of successful copies.
              res.onComplete{ x =>
                writeLog(s"Copied ${copyHistoryFutures.length} hub_history files to ENR", "I")
              }
              res
            }
          }
        
        val cdcWriteAndMoveFuture = 
          // Only manual reset moves CDC files; input_delete completes at once with Nil.
          if (process.operationType == "manual_reset_all_processing_from_cdc"){
            
            writeCdcFuture.flatMap { x => 
              
              val moveCDCfilesFutures = for (input <- inputIds) yield Future{
                val inputId = (input \ "input_id").as[Int]
    
                val destPath = systemConfiguration.datalakePath + "/source_" + sourceId + s"/cdc/cdc_input_$inputId"
                val srcPath = cdcDestPath  + s"/s_input_id=$inputId"
                // Moves cdc/<processId>/s_input_id=N to cdc/cdc_input_N; a false return is only
                // logged.
                if (!dbutils.fs.mv(srcPath, destPath, true)) {
                  writeLog(s"Error moving CDC file to $destPath", "E")
                } 
              
                ()
              }
              
              val res = Future.sequence(moveCDCfilesFutures)
              res.foreach{ x =>
                writeLog(s"Moved ${moveCDCfilesFutures.length} CDC files", "I")
                // The staging folder is removed only after every per-input move has succeeded.
                dbutils.fs.rm(cdcDestPath, true)
              }
              res
            }
          } else Future(Nil)
        
        //final steps, updating table stats and metadata
        val finalWriteFuture =
          // All futures are already running; the for-comprehension waits for hub save, ENR copy,
          // counts and CDC move in that order, so that order decides which failure surfaces when
          // several fail, before statistics are taken.
          for {
            hubSaved <- hubSavedFuture
            enrCopied <- enrAndHistoryFuture
            totalCountJs <- totalCountJsFuture
            cdcWriteAndMoveFinished <- cdcWriteAndMoveFuture
            analyzeUpdateMetadata <- Future{
              writeLog(s"Updating statistics and size of $hubSaved", "I")
              // NOSCAN refreshes size statistics without reading rows, and the size in bytes is
              // then read from the analyzed plan.
              Main.spark.sql(s"ANALYZE TABLE $hubSaved COMPUTE STATISTICS NOSCAN")
              Main.spark.read.table(hubSaved).queryExecution.analyzed.stats.sizeInBytes.toLong
              }.flatMap{ hubTableSize => {
              
                  for {recordCountJson <- {
                    Future{
                      writeLog(s"Counting records in $hubSaved", "I")
                      // Per-input totals and N, C, U counts come from the hub table, which holds
                      // only latest rows, so each input's counts cover keys whose latest version
                      // came from it.
                      Main.spark.sql("""SELECT s_input_id, count(1) as total_record_count, SUM(CAST(s_record_status_code = 'N' as int)) as new, SUM(CAST(s_record_status_code = 'C' as int)) as changed, SUM(CAST(s_record_status_code = 'U' as int)) as latest_timestamp_update
            FROM """ + hubSaved + """
            GROUP BY s_input_id""")
                        .toJSON.collect.map(s => Json.parse(s))
                    }
                    }
                    updateResult <- 
                      Future {
                        
                        writeLog("Updating record counts", "I")
                        
                        // The totals from totalCount are an empty list for input_delete runs.
                        updateEffectiveRecordCounts(
                          Json.obj(
                          "effective_record_counts" -> recordCountJson,
                          "hub_table_size" -> hubTableSize,
                          "source_id" -> sourceId,
                          "total_counts" -> totalCountJs
                          )
                        )
                      }} yield updateResult
                    
                }
            }
          } yield analyzeUpdateMetadata
        
        // Waits with no time limit; a failure in any chained future is rethrown here, and the hub
        // view update is then skipped.
        Await.result(finalWriteFuture, Duration.Inf)
        writeLog(s"Completed writes, updating hub view", "I")
        updateHubViewHive(sourceId)
      }
    } catch {
      case e: Exception => throw e
    }
  }

  /**
   * Custom refresh: rebuilds enr files and the hub table from parsed files with no CDC statuses.
   * The hub is built by replaying inputs in list order, each deleting hub rows that match
   * delete_query and appending its own rows that pass append_filter.
   */
  private def customRefreshBulkReset(process: ProcessRecord): Unit = {
    import process._

    // As in the key path, threads is used only in the log line.
    val threads = totalClusterCores / Math.max(Main.sc.statusTracker.getExecutorInfos.length - 1, 1)

    val enrQuery = (process.parameters \ "query").as[String]

    val recalcQuery = (process.parameters \ "recalc_query").asOpt[String]

    val deleteInputIds = (process.parameters \ "input_ids").asOpt[JsValue]

    val parameters : JsValue = withPG{ implicit conn =>
      // cdc_get_params_custom_refresh_source returns one JSON object, and single fails unless
      // exactly one row comes back.
      anorm.SQL("select sparky.cdc_get_params_custom_refresh_source({sourceId},{parameters})")
        .on("sourceId" -> sourceId, "parameters" -> convertToObject(Json.obj("delete_input_ids" -> deleteInputIds, "operation_type" -> operationType ))).as(anorm.SqlParser.scalar[JsValue].single)
    }
                    
    val inputIdsCheck = (parameters \ "input_ids").asOpt[Seq[JsValue]]
    
    if (inputIdsCheck.isEmpty)
      throw new Exception(s"No completed inputs exist in the source. At least one successfully completed input is required to complete this operation. Alternatively, you may delete all source data")
    
    val inputIds = inputIdsCheck.get
    
    val metadataOnlyFlag = (parameters \ "metadata_only_flag").as[Boolean]
        
    val deleteQuery = (parameters \ "delete_query").asOpt[String]
    
    // append_filter defaults to true and keeps every row; [This]. prefixes are removed so columns
    // refer to the input batch directly, so [This].amount > 0 becomes amount > 0.
    val appendFilter = (parameters \ "append_filter").asOpt[String].getOrElse("true").replaceAllLiterally("[This].", "")
    
    
    // delete_query defaults to false and deletes nothing; [This] becomes the HUB alias and [Input]
    // the per-input view, so for process 42 [Input] becomes INPUT_BATCH_42.
    val customDeleteExpr = deleteQuery.getOrElse("false").replaceAllLiterally("[This]", "HUB").replaceAllLiterally("[Input]", s"INPUT_BATCH_${process.processId}")
    
    val dfWritePartitionCount =  (parameters \ "save_partition_count").asOpt[Int].getOrElse(totalClusterCores)
    // Unlike the key path, start_partition_count is not raised to the core count here.
    val readPartitionCount = (parameters \ "start_partition_count").asOpt[Int].getOrElse(totalClusterCores)


    if (Main.spark.conf.get("spark.sql.shuffle.partitions") == "200") // skip if set on session level
      Main.spark.conf.set("spark.sql.shuffle.partitions", readPartitionCount)

    writeLog(s"Using $readPartitionCount read and $dfWritePartitionCount write dataframe partitions. executing in $threads threads, on ${totalClusterCores} total cluster cores", "I")
    
    checkClusterSize(dfWritePartitionCount)


    val sourceFolder = "parsed" //re-calc enriched data from initial parsed files

    // Kept as a function so nothing is dropped or read when the metadata-only delete path is
    // taken.
    def customRefreshBulkResetCDC() = {
      dropHubTables(sourceId)
      forceHubTableCheck(sourceId)
      hubTableCheck()

      //cleanup old enr files
      val dropENRFilesFuture = Future {
        dbutils.fs.rm(s"${systemConfiguration.datalakePath}/source_$sourceId/enr", true)
        writeLog(s"Deleted old ENR files", "I")
      }
      
      // Parsed rows, tagged with s_input_id, feed the ENR query directly.
      val dfENRWrite = bulkReadFiles(process, inputIds, sourceId, sourceFolder, ec)

      writeLog(s"Source $sourceFolder files loaded", "I")

      //run ENR query to get enriched dataframe
      val runQuery = queryReplaced(enrQuery, dfENRWrite)
        
      // The enriched result is range-partitioned by input and persisted, since the enr write, the
      // hub fold and its per-input filters all read it.
      val enrichedDf = Main.spark.sql(runQuery)
          .repartitionByRange(dfWritePartitionCount, $"s_input_id")
          .persist(cachingStorageLevel)
      
      writeLog(s"Made ENR df", "I")


      // Counts use the raw parsed rows.
      val totalCountJsFuture = Future(totalCount(process, dfENRWrite))

      val enrDestPath = systemConfiguration.datalakePath + "/source_" + sourceId + s"/enr/$processId"
      //re-write enr files

      val writeEnrFuture = 
        // The write waits for the old enr delete, since its staging folder enr/<processId> sits
        // inside the deleted folder.
        for (
          enrFilesDeleted <- dropENRFilesFuture
          ) yield {
            enrichedDf
              .write
              .partitionBy("s_input_id")
              .format("parquet")
              .mode("overwrite")
              .save(enrDestPath)
              
            writeLog(s"Re-wrote partitioned enr files to $enrDestPath", "I")
          }
   
      // Number of inputs between local checkpoints in the fold, default 50; a non-numeric value
      // throws NumberFormatException, and 0 makes the modulo throw ArithmeticException.
      val inputGroupSize = Main.spark.conf.get("dataforge.reset_cdc.input_group_size", "50").toInt

      //overwrite Hub table with latest state version
      val hubSavedFuture = Future {
    
        // Folds over inputs from an empty frame with the enriched schema and counter 1. Each step
        // repoints INPUT_BATCH_<processId> to the current input before the delete filter is built,
        // drops hub rows matching the delete expression and appends rows passing append_filter.
        // With group size 50, the frame is local-checkpointed after inputs 50, 100 and so on,
        // cutting the growing lineage.
        val hubDf = inputIds.foldLeft(enrichedDf.limit(0),1)((acc, input) => {
          val inputId = (input \ "input_id").as[Int]
          val currentInputDf = enrichedDf.filter(s"s_input_id = $inputId")
          currentInputDf.createOrReplaceTempView(s"INPUT_BATCH_${process.processId}")
          //run hub query
          val keepDf = acc._1.as("HUB").filter(s"NOT($customDeleteExpr)").unionByName(currentInputDf.filter(appendFilter))
          logger.info(s"Processed input_id $inputId")
          // checkpoint every inputGroupSize inputs to cut the lineage
          (if (acc._2 % inputGroupSize == 0) keepDf.localCheckpoint() else keepDf, acc._2 + 1)
        })._1
        
        
        val resultDf = 
          if (recalcQuery.isDefined) {
            val runQuery = queryReplaced(recalcQuery.get, hubDf)
            writeLog("Running recalculation query.", "I")
            Main.spark.sql(runQuery)
          } else hubDf

        writeLog("Writing hub table", "I")
        // overwriteSchema true lets the hub table's schema follow this run's result.
        resultDf.write.mode("overwrite").option("overwriteSchema", "true").saveAsTable(s"hive_metastore.${systemConfiguration.hiveSchemaName}.hub_$sourceId")

        // The input count is used only in log messages.
        inputIds.length
      }

      //move enr files to final location
      val enrWriteAndMoveFuture =     
        // After the enr write, each enr/<processId>/s_input_id=N folder is moved to enr_input_N in
        // parallel, and a false return is only logged.
        writeEnrFuture.flatMap { x => 

            val moveENRFilesFutures = for (input <- inputIds) yield Future{
            val inputId = (input \ "input_id").as[Int]

            val destPath = systemConfiguration.datalakePath + "/source_" + sourceId + s"/enr/enr_input_$inputId"
            val srcPath = enrDestPath  + s"/s_input_id=$inputId"
            if (!dbutils.fs.mv(srcPath, destPath, true)) {
              writeLog(s"Error moving ENR file to $destPath", "E")
              } 
        
              ()
            }
            
            val res = Future.sequence(moveENRFilesFutures)
            // The staging folder is removed only after every per-input move has succeeded.
            res.foreach{ x =>
              writeLog(s"Moved ${moveENRFilesFutures.length} ENR files", "I")
              dbutils.fs.rm(enrDestPath, true)
            }
            res
          }
          
      
      //final steps, updating table stats and metadata
      val finalWriteFuture =
        // Waits for hub save, counts and enr moves, then records hub size and per-input counts.
        for {
          hubSaved <- hubSavedFuture
          totalCountJs <- totalCountJsFuture
          enrWriteAndMoveFinished <- enrWriteAndMoveFuture
          analyzeUpdateMetadata <- Future{
            writeLog(s"Updating statistics and size of hub table with $hubSaved inputs", "I")
            Main.spark.sql(s"ANALYZE TABLE hive_metastore.${systemConfiguration.hiveSchemaName}.hub_$sourceId COMPUTE STATISTICS NOSCAN")
            Main.spark.read.table(s"hive_metastore.${systemConfiguration.hiveSchemaName}.hub_$sourceId").queryExecution.analyzed.stats.sizeInBytes.toLong
            }.flatMap{ hubTableSize => {
            
                for {recordCountJson <- {
                  Future{
                    writeLog(s"Counting records in with $hubSaved inputs", "I")
                    // This path counts only total rows per input, with no status breakdown.
                    Main.spark.sql(s"""SELECT s_input_id, count(1) as total_record_count
            FROM hive_metastore.${systemConfiguration.hiveSchemaName}.hub_$sourceId
            GROUP BY s_input_id""")
                      .toJSON.collect.map(s => Json.parse(s))
                  }
                  }
                  updateResult <- 
                    Future {
                      
                      writeLog("Updating record counts", "I")
                      
                      updateEffectiveRecordCounts(
                        Json.obj(
                        "effective_record_counts" -> recordCountJson,
                        "hub_table_size" -> hubTableSize,
                        "source_id" -> sourceId,
                        "total_counts" -> totalCountJs
                        )
                      )
                    }} yield updateResult
                  
              }
          }
        } yield analyzeUpdateMetadata
  
      // Returned unawaited; the caller blocks on it.
      finalWriteFuture
    }

    val future = {
      // Metadata-only delete does no Spark work here; start still deletes the input metadata
      // afterwards.
      if (operationType == "input_delete" && metadataOnlyFlag) {
        //DELETE METADATA ONLY
        writeLog(s"Deleting inputs ${deleteInputIds.get}. No inputs with effective records found - skipping hub table delete", "I")
        Future.successful(())
      } else {
        customRefreshBulkResetCDC()
      } 
    }

    // Blocks until every write finishes; the hub view is refreshed only on success.
    Await.result(future, Duration.Inf)
    updateHubViewHive(sourceId) 
    
  }

}
