/*
 * Computes change-data-capture columns for one input and writes the result as parquet. It reads
 * the input's parameters as JSON from a PostgreSQL function, loads the raw file and the
 * hub_<sourceId> Hive table, and adds system columns chosen by the refresh type (key, timestamp,
 * sequence or full). For key refreshes, input rows are left-joined to the hub to get a record
 * status code and a duplicate rank. Range min/max, status counts and, for event connections, next
 * partition offsets go back through a second database function. The frame is then written to the
 * staging location and the process is ended, with start running every step in order through
 * inherited helpers.
 */
package com.jalvavio.sparky.processes.legacy

import anorm.SqlParser.scalar
import anorm.postgresql.jsValueColumn
import anorm.{SQL, sqlToSimple}
import com.jalvavio.sparky
import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{LongType, StringType, TimestampType}
import org.apache.spark.sql.{DataFrame, SaveMode}
import play.api.libs.json._

import java.sql.Timestamp

/**
 * The process record supplies inputId, which selects the parameters, and processId, which keeps
 * temp view names distinct per process.
 */
class CaptureDataChanges(val process: ProcessRecord) extends ProcessExecution with HubTableCheck {

  def start(): Unit = {
    
    val inputId = process.inputId

    writeLog("Starting Capture Data Changes - reading parameters","I")

    // The function returns one JSON value, and an "error" key in it means failure, so that check
    // runs before any field is read.
    val result = withPG { conn =>
      SQL(s"select sparky.cdc_get_params($inputId)")
        .as(scalar[JsValue].single)(conn)
    }
    //check for error
    val error: Option[String] = (result \ "error").asOpt[String]
    if (error.isDefined) {
      throw new Exception(error.get)
    }

    //expand result
    val sourceId = (result \ "source_id").as[Int]
    val refreshType = (result \ "refresh_type").as[String]
    // Optional arrays stay None when absent. The key refresh requires key_columns, while the
    // timestamp and sequence refreshes read range_columns.
    val keyColumn = (result \ "key_columns").asOpt[Vector[String]]
    writeLog(s"Key Column(s): ${keyColumn.getOrElse(Vector()).mkString(", ")}", "I")
    val rangeColumn = (result \ "range_columns").asOpt[Vector[String]]
    val excludeFromCdc = (result \ "exclude_from_cdc").asOpt[Vector[String]]
    val sourceMetaData = (result \ "source_metadata").as[Seq[JsValue]]
    val dateFormat = (result \ "date_format").asOpt[String]
    // When the ingestion already supplied a count, it is used in place of a Spark count action.
    val recordCount = (result \ "record_count").asOpt[Long]
    val getDateFromFileName = (result \ "get_date_from_file_name").as[Boolean]
    val sourceFileName = (result \ "source_file_name").asOpt[String]
    val connectionType = (result \ "connection_type").as[String]

    // The extract time is either parsed from the file name with dateFormat or read as a
    // LocalDateTime. It is used only as the fallback s_update_timestamp when no range column is
    // set.
    val extractDatetime = Timestamp.valueOf(getDateFromFileName match {
      case true => extractDateFromFileName(dateFormat, sourceFileName)
      case false => (result \ "extract_datetime").as[java.time.LocalDateTime]
    })

    //run extend raw attributes if is an agent ingestion
    if ((result \ "agent_flag").as[Boolean]) {
      extendRawAttributes
      logger.info("extendRawAttributes completed")
    } else logger.info("extendRawAttributes skipped")

    val resultFileType = "parquet"

    // Returns the raw file path, the staging output path and the partition count used for the
    // final write.
    val (rawFileLocation, stgFileLocation, targetPartitionCount) = getFileInfo()

    //get hub dataframe
    val hiveTable = s"hub_${sourceId}"
    hubTableCheck()
    val hubDs = spark.table(s"hive_metastore.${sparky.Main.systemConfiguration.hiveSchemaName}.${hiveTable}")

    val Ds = getSourceDf(rawFileLocation)

    // Keeps the null_cast expression of each hub attribute that the input file lacks. For example,
    // with metadata a, b, c and a file holding a and c, only b's expression remains, and only the
    // key branch appends it.
    val addNullsSelectExpr = sourceMetaData.map(att => {
      val name = (att \ "name").as[String]
      if (!Ds.columns.contains(name)) (att \ "null_cast").as[String] else ""
    }
    ).filter(_ != "")

    writeLog(s"${refreshType} refresh type detected.", "I")

    //add system columns
    val updatedDs = (
      refreshType match {
        case "key" => {
          if (keyColumn.isEmpty) throw new Exception(s"Key column does not exist or is not defined")
          writeLog(s"Checking exclude from cdc columns.", "I")

          // Key columns, range columns and s_row_id never feed s_hash, so a change in only those
          // columns does not mark a row as changed.
          val excludeFromCdcAdj = excludeFromCdc.getOrElse(Vector()) ++ keyColumn.get ++ rangeColumn.getOrElse(Vector()) :+ "s_row_id"

          writeLog(s"Excluding columns from CDC hash calculation: ${excludeFromCdcAdj.mkString(", ")}", "I")

          // Hash columns come from the file's own columns, so attributes added through null_cast
          // are not hashed.
          val filteredColumns = Ds.columns.filter(!excludeFromCdcAdj.contains(_))

          writeLog(s"Adding columns from Hub table not included in Input file: ${addNullsSelectExpr.mkString(", ")}", "I")

          val addMissingColumnDs = Ds.selectExpr(List("*") ++ addNullsSelectExpr: _*)

          writeLog(s"Adding system columns.", "I")

          val DsWithHash = if (filteredColumns.nonEmpty) {
            writeLog(s"Calculating and adding hash column", "I")
            addMissingColumnDs.withColumn("s_hash", hash(filteredColumns.map(col): _*))
          }
          else {
            writeLog(s"All columns are part of the key. Setting s_hash to null", "I")
            // Hashing a literal null gives the same value on every row, so matched rows can only
            // end up as S or U, never C.
            addMissingColumnDs.withColumn("s_hash", hash(lit(null)))
          }
          // concat_ws skips nulls, so key values ("A", null, "B") give s_key "A|B", the same as
          // ("A", "B").
          val DsWithKey = DsWithHash
            .withColumn("s_key", concat_ws("|", keyColumn.get.map(col): _*))

          writeLog(s"s_key has been set.", "I")

          // Range columns are joined with a space and parsed with dateFormat when given, otherwise
          // cast. Values that cannot be parsed become null.
          val DsWithDateCol = if (rangeColumn.isDefined) {
            if (dateFormat.isDefined)
              DsWithKey.withColumn("s_update_timestamp", to_timestamp(concat_ws(" ", rangeColumn.get.map(col): _*), dateFormat.get))
            else
              DsWithKey.withColumn("s_update_timestamp", concat_ws(" ", rangeColumn.get.map(col): _*).cast(TimestampType))
          }
          else DsWithKey.withColumn("s_update_timestamp", lit(extractDatetime).cast(TimestampType))

          DsWithDateCol

        }
        case "timestamp" => {

          writeLog(s"Adding system columns.", "I")

          if (dateFormat.isDefined)
            Ds
              .withColumn("s_timestamp", to_timestamp(concat_ws(" ", rangeColumn.get.map(col): _*), dateFormat.get))
          else
            Ds
              .withColumn("s_timestamp", concat_ws(" ", rangeColumn.get.map(col): _*).cast(TimestampType))
        }
        case "sequence" => {

          writeLog(s"Adding system columns.", "I")

          // Range values are concatenated with no separator before the cast, so "12" and "034"
          // give 12034.
          Ds
            .withColumn("s_sequence", concat_ws("", rangeColumn.get.map(col): _*).cast(LongType))
        }
        case "full" => {

          writeLog(s"Adding system columns.", "I")

          if (keyColumn.isDefined) {
            val DsWithKey = Ds
              .withColumn("s_key", concat_ws("|", keyColumn.get.map(col): _*))
            //check for duplicate keys
            DsWithKey.createOrReplaceTempView(s"keyCheck_${process.processId}")
            // Groups on s_key through the temp view and reports at most ten duplicate keys in the
            // exception.
            val duplicates = spark.sql(s"SELECT s_key FROM keyCheck_${process.processId} GROUP BY s_key HAVING COUNT(1) > 1 LIMIT 10").collect.map(_.getString(0))
            if (duplicates.length > 0)
              throw new Exception(s"Duplicate values found for key column(s): ${keyColumn.get.mkString(",")} Values: ${duplicates.mkString(",")}")
            DsWithKey
          }

          else Ds.withColumn("s_key", lit(null).cast(StringType))

        }
        // An unrecognised refresh type passes the frame through unchanged.
        case _ => Ds
      }
      )

    //Add s_record_status_code column

    val maybeAddRecordStatusCode: DataFrame = if (refreshType == "key") {
      val updatedDs_T = updatedDs.alias("T")
      // Renaming the hub key keeps the join condition unambiguous, and a null s_key_join after the
      // left join means the key is not in the hub.
      val hubDs_D = hubDs.alias("D").withColumnRenamed("s_key", "s_key_join") //rename join column
      writeLog(s"Applying record status codes.", "I")

      //join full and incremental dataframes on key
      val joinedDs = updatedDs_T
        .join(
          hubDs_D,
          updatedDs_T("s_key") === hubDs_D("s_key_join"),
          "left"
        )
        .withColumn("s_record_status_code",
          when(col("s_key_join").isNull, "N")
            .when(hubDs_D("s_input_id") === lit(inputId), hubDs_D("s_record_status_code"))
            .when(col("T.s_update_timestamp") < col("D.s_update_timestamp"), "O")
            .when(col("T.s_hash") === col("D.s_hash"),
              when(col("T.s_update_timestamp") === col("D.s_update_timestamp"), "S").otherwise("U"))
            .otherwise("C")
        )
      writeLog(s"Adding duplicate rank column.", "I")

      // Rows sharing a key are numbered by ascending s_update_timestamp, then s_row_id, so rank 1
      // is the earliest row.
      val windowSpec = Window.partitionBy("T.s_key").orderBy("T.s_update_timestamp", "T.s_row_id")

      val dupRank = joinedDs
        .sortWithinPartitions(desc("T.s_update_timestamp"))
        .withColumn("s_duplicate_rank", row_number.over(windowSpec))

      // Only the input's columns plus the two new ones are kept, which drops every hub column from
      // the output.
      dupRank.select(updatedDs_T("*"), col("s_record_status_code"), col("s_duplicate_rank"))
    }
    else updatedDs

    writeLog(s"Getting max/min tracking fields. (s_timestamp, s_sequence, s_update_timestamp)", "I")

    // Aggregates run on updatedDs before the join. Key refreshes are included only with range
    // columns, since otherwise s_update_timestamp is the constant extract time.
    val maxAndMin = refreshType match {
      case "timestamp" => Some(updatedDs.agg(max("s_timestamp"), min("s_timestamp")).first)
      case "sequence" => Some(updatedDs.agg(max("s_sequence"), min("s_sequence")).first)
      case "key" => if (rangeColumn.isDefined) Some(updatedDs.agg(max("s_update_timestamp"), min("s_update_timestamp")).first) else None
      case _ => None
    }

    val rowCount: Long = if (recordCount.isDefined) {
      writeLog("Record count acquired in Ingestion, skipping count", "I")
      recordCount.get
    } else {
      writeLog(s"Getting row count.", "I")
      updatedDs.count
    }

    // Aggregate max and min are null only when every value in the column is null, so this fires
    // only on a fully unparsed range.
    if (maxAndMin.isDefined && rangeColumn.isDefined && maxAndMin.get.anyNull) {
      throw new Exception(s"Range column defined but null data present in the entire column. Please check source data & make sure the datetime_format parameter on your Source Settings page is correct in order to parse the timestamp data. More info on datetime_format parameter can be found here: https://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html")
    }

    writeLog(s"Getting CDC Status record counts.", "I")
    maybeAddRecordStatusCode.createOrReplaceTempView(s"Df_${process.processId}")
    // Casting each boolean comparison to int and summing counts the rows with that status.
    val cdcStatusDf = refreshType match {
      case "key" => spark.sql(s"SELECT count(1) total_record_count, " +
        s"SUM(CAST(s_record_status_code = 'N' as int)) as new, " +
        s"SUM(CAST(s_record_status_code = 'C' as int)) as changed, " +
        s"SUM(CAST(s_record_status_code = 'U' as int)) as timestamp_updated, " +
        s"SUM(CAST(s_record_status_code = 'O' as int)) as old , " +
        s"SUM(CAST(s_record_status_code = 'S' as int)) as same " +
        s"FROM Df_${process.processId}")
      case _ => spark.sql(s"SELECT count(1) total_record_count FROM Df_${process.processId}")
    }

    // The single aggregate row becomes a JSON object. Sums over an empty frame are null, and
    // toJSON omits null fields.
    val cdcStatusCounts = Json.parse(cdcStatusDf.toJSON.head)

    val cdcTrackingFields = refreshType match {
      // For these refresh types maxAndMin was always set above, so get does not fail here.
      case "timestamp" => Json.obj("max_date" -> maxAndMin.get.getAs[Timestamp](0).toLocalDateTime,
        "min_date" -> maxAndMin.get.getAs[Timestamp](1).toLocalDateTime)
      case "sequence" => Json.obj("max_sequence" -> maxAndMin.get.getAs[Long](0),
        "min_sequence" -> maxAndMin.get.getAs[Long](1))
      case _ => if (maxAndMin.isDefined) Json.obj("max_date" -> maxAndMin.get.getAs[Timestamp](0).toLocalDateTime,
        "min_date" -> maxAndMin.get.getAs[Timestamp](1).toLocalDateTime)
      else Json.obj()
    }

    val eventOffsets: JsObject = connectionType match {
      case "event" =>
        // Stores, for each partition, its highest offset plus one. A partition 0 with a maximum
        // offset of 41 is stored as "0": 42.
        val offsets = maybeAddRecordStatusCode
          .groupBy("partition")
          .agg(max("offset"))
          .toJSON
          .collect()
          .foldLeft(Json.obj())((acc, ele) => {
            val parsed = Json.parse(ele)
            val partition = (parsed \ "partition").as[Int]
            val offset = (parsed \ "max(offset)").as[Long]
            acc ++ Json.obj(partition.toString -> (offset + 1))
          })

        val processOffsetsResult = withPG { conn =>
          SQL(s"select sparky.get_latest_event_offsets($sourceId)")
            .as(scalar[JsValue].single)(conn)
        }
        val processOffsets = (processOffsetsResult \ "event_offsets").asOpt[JsObject]
          .getOrElse(Json.obj())

        // Merging with ++ lets offsets from this batch replace stored ones for the same partition,
        // while partitions absent from the batch keep their stored values.
        val offsetsResolved = Json.obj(
          "event_offsets" -> (processOffsets ++ offsets)
        )

        writeLog(s"New latest offsets: $offsetsResolved", "I")

        offsetsResolved
      case _ => Json.obj()
    }

    writeLog(s"Updating input record with tracking fields.", "I")
    // cdc_status merges the tracking fields, the status counts under original_record_counts and,
    // for event connections, the offsets.
    val cdcStatus = (cdcTrackingFields ++ Json.obj("original_record_counts" -> cdcStatusCounts)) ++ eventOffsets
    val cdcParameters = Json.obj(
      "input_id" -> inputId,
      "cdc_status" -> cdcStatus,
      "record_count" -> rowCount
    )
    val sql = anorm.sqlToSimple(SQL("select sparky.cdc_update_cdc_status({cdcParameters})"))

    AsyncSQL(
      sql.on("cdcParameters" -> convertToObject(cdcParameters))
    )

    //result dataframe write to storage directory
    writeLog(s"Writing CDC file with $targetPartitionCount partitions", "I")

    // The data is repartitioned to the configured count, and Overwrite replaces any existing
    // output at the staging path.
    maybeAddRecordStatusCode
      .repartition(targetPartitionCount)
      .write.format(resultFileType).mode(SaveMode.Overwrite).save(stgFileLocation)

    writeLog(s"Capture Data Changes complete. File written at $stgFileLocation", "I")

    val recordCountJson = Json.obj("Total" -> rowCount)
    // Ends the process with status "P" and the row count under "Total".
    endProcess("P", recordCountJson)

  }

}
