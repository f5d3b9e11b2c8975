/*
 * Runs the change-data-capture step for one input. It reads its parameters as JSON from a Postgres
 * function and, where the connection or parser calls for it, loads parsed avro or parquet files
 * into the parsed table. It then builds a Spark SQL select that adds system columns chosen by the
 * refresh type and overwrites this input's rows in the CDC table. For key refreshes a join to the
 * hub table gives each row a status code. Tracking values, row count and status counts are then
 * sent back to Postgres. The steps run in a fixed order: parsed rows must be written before the
 * CDC query reads them, and CDC rows before they are counted.
 */
package com.jalvavio.sparky.processes.CDC

import java.sql.Timestamp
import java.time.LocalDateTime

import com.jalvavio.sparky.CaseClasses.{ColumnExpression, ProcessRecord}
import com.jalvavio.sparky.Main
import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.Row
import play.api.libs.json.{JsNull, JsNumber, JsObject, JsString, JsValue, Json}
import anorm._
import anorm.postgresql.jsValueColumn
import com.jalvavio.sparky.CaseClasses.TableColumnReads._

class CaptureDataChanges(val process: ProcessRecord) extends ProcessExecution with HubTableCheck {

  def start(): Unit = {

    val result = withPG {
      implicit conn =>
        // The function returns one JSON value; `single` throws unless exactly one row comes back.
        SQL(s"select sparky.cdc_get_params(${process.inputId})")
          .as(SqlParser.scalar[JsValue].single)
    }

    val error = (result \ "error").asOpt[String]
    // An "error" field aborts the run before any table is written.
    if (error.isDefined) throw new Exception(error.get)
    // Fields read with `as` throw if missing or mistyped, while `asOpt` fields become None.
    val sourceId = (result \ "source_id").as[Int]
    val refreshType = (result \ "refresh_type").as[String]
    val keyColumn = (result \ "key_columns").asOpt[Vector[String]]
    writeLog(s"Key Column(s): ${keyColumn.getOrElse(Vector.empty).mkString(", ")}");
    val rangeColumn = (result \ "range_columns").asOpt[Vector[String]]
    val excludeFromCdc = (result \ "exclude_from_cdc").asOpt[Vector[String]]
    val sourceMetaData = (result \ "source_metadata").as[Seq[JsValue]]
    val dateFormat = (result \ "date_format").asOpt[String]
    val recordCount = (result \ "record_count").asOpt[Long]
    val getDateFromFileName = (result \ "get_date_from_file_name").as[Boolean]
    val sourceFileName = (result \ "source_file_name").asOpt[String]
    val agentFlag = (result \ "agent_flag").as[Boolean]
    val connectionType = (result \ "connection_type").as[String]
    // extractDatetime comes from the file name when the flag is set, otherwise from
    // extract_datetime. It is only used by key refreshes that have no range column.
    val extractDatetime = Timestamp.valueOf(if (getDateFromFileName) extractDateFromFileName(dateFormat, sourceFileName)
    else (result \ "extract_datetime").as[LocalDateTime]
    )
    // Using orNull lets the `==` string checks below work; a missing parser matches neither "core"
    // nor "custom_parse".
    val parser = (result \ "parser").asOpt[String].orNull
    //extend _raw_attributes column for agent sources
    if (agentFlag)
      extendRawAttributes

    //check and perform hub table restructure if necessary
    hubTableCheck()

    // s_row_id has an empty expression and is carried into the select list; key refreshes leave it
    // out of the hash.
    val inputColumns = sourceMetaData.map(_.as[ColumnExpression]) :+ new ColumnExpression("", "s_row_id")

    //load parsed avro data into the parsed table
    if (agentFlag && connectionType == "table" || parser == "core") {
      // Reached when the source is an agent table connection or the parser is "core", since &&
      // binds before ||. The overwrite filter replaces only rows carrying this input id.
      val path = Main.systemConfiguration.datalakePath + s"/source_${sourceId}/parsed/parsed_input_${process.inputId}.avro"
      val writeDf = castDecimals38(Main.spark.read.format("avro").load(path))
        .withColumn("s_input_id", lit(process.inputId))
      writeDf.writeTo(process.parsedTable).overwrite(col("s_input_id") === lit(process.inputId))
      writeLog(s"Data loaded into ${process.parsedTable} from ${path}")
    }

    // Both load blocks can run for one input, for example an agent table with parser
    // "custom_parse". The second overwrite then replaces the rows the first wrote.
    if (connectionType == "custom_ingestion" || parser == "custom_parse") {
      val path = Main.systemConfiguration.datalakePath + s"/source_${sourceId}/parsed/parsed_input_${process.inputId}"
      val writeDf = Main.spark.read.format("parquet").load(path)
        .withColumn("s_input_id", lit(process.inputId))
      castDecimals38(writeDf)
        .writeTo(process.parsedTable).overwrite(col("s_input_id") === lit(process.inputId))
      writeLog(s"Data loaded into ${process.parsedTable} from ${path}")
    }

    // An unrecognised refresh type adds no system columns, so only s_input_id is appended.
    var systemColumns: Seq[ColumnExpression] = refreshType match {
      case "key" => {
        if (keyColumn.isEmpty)
          throw new Exception("Key column does not exist or is not defined")
        //exclude key, range, and specified columns from hash calculation
        val excludeFromCdcLower = excludeFromCdc.getOrElse(Vector.empty).map(_.toLowerCase)
        val keyColumnLower = keyColumn.get.map(_.toLowerCase)
        val rangeColumnLower = rangeColumn.getOrElse(Vector.empty).map(_.toLowerCase)
        // Example: key ID, range DT, exclude Notes gives Vector(notes, id, dt, s_row_id). Aliases
        // are compared as they stand, not lowercased, so an alias "ID" would still be hashed.
        val excludeFromHash = (excludeFromCdcLower ++ keyColumnLower ++ rangeColumnLower) :+ "s_row_id"
        writeLog("Excluding columns from CDC hash calculation: " + excludeFromHash.mkString(", "));
        val filteredColumns = inputColumns.filter(c => !excludeFromHash.contains(c.alias))
        //add hash column to the list of columns
        writeLog(s"Adding system columns.");
        val hashExpression =
          if (filteredColumns.nonEmpty) {
            writeLog(s"Calculating and adding hash column");
            val filteredList = filteredColumns.map(_.alias).mkString(",")
            // With remaining aliases name and amount this yields "HASH(name,amount)".
            s"HASH($filteredList)"
          }
          else {
            writeLog(s"All columns are part of the key. Setting s_hash to null");
            "HASH(null)"
          }

        // Keys ID and REGION give CONCAT_WS('|', ID,REGION), so values 7 and EU become "7|EU".
        val keyExpression = s"CONCAT_WS('|', ${keyColumn.get.mkString(",")})"
        writeLog("S_KEY has been set to " + keyExpression)
        //timestamp
        val tsExpression = if (rangeColumn.isDefined) {
          // Range columns are joined with a space before parsing. Single quotes in the format are
          // backslash-escaped so the SQL string literal stays closed.
          if (dateFormat.isDefined) s"TO_TIMESTAMP(CONCAT_WS(' ',${rangeColumn.get.mkString(",")}), '${dateFormat.get.replace("'", "\\'")}')" //custom dateFormat
          else s"TO_TIMESTAMP(CONCAT_WS(' ',${rangeColumn.get.mkString(",")}))" //no dateFormat
        }
        else {
          // Timestamp.toString yields the JDBC escape form, which TO_TIMESTAMP parses without a
          // format.
          s"TO_TIMESTAMP('${extractDatetime}')" //use extract datetime if no range column is defined
        }

        Seq(ColumnExpression(hashExpression, "s_hash"),
          ColumnExpression(keyExpression, "s_key"),
          ColumnExpression(tsExpression, "s_update_timestamp"))
      }
      // Timestamp refreshes need range columns, because `rangeColumn.get` throws
      // NoSuchElementException when none are defined.
      case "timestamp" => {
        //timestamp
        val tsExpression = if (dateFormat.isDefined) s"TO_TIMESTAMP(CONCAT_WS(' ',${rangeColumn.get.mkString(",")}), '${dateFormat.get.replace("'", "\\'")}')" //custom dateFormat
        else s"TO_TIMESTAMP(CONCAT_WS(' ',${rangeColumn.get.mkString(",")}))" //no dateFormat

        Seq(ColumnExpression(tsExpression, "s_timestamp"))
      }
      case "sequence" => {
        val seqExpression =
          // Only the first range column is used; any others are ignored.
          s"CAST(${rangeColumn.get(0)} as bigint)"

        Seq(ColumnExpression(seqExpression, "s_sequence"))
      }
      case "full" => {
        //key
        val keyExpression =
          if (keyColumn.isDefined) {
            val keyExpression = s"CONCAT_WS('|', ${keyColumn.get.mkString(",")})"
            // Scans this input's parsed rows and lists at most 10 duplicated key strings in the
            // error. Without key columns s_key is the SQL literal null.
            val duplicates = Main.spark.sql(
              s"""WITH KC AS(SELECT $keyExpression s_key FROM ${process.parsedTable} WHERE s_input_id=${process.inputId})
                           SELECT s_key FROM KC GROUP BY s_key HAVING COUNT(1) > 1 LIMIT 10""")
              .collect().map(_.getString(0))
            if (duplicates.nonEmpty)
              throw new Exception(s"Duplicate values found for key column(s): ${keyColumn.get.mkString(",")} Values: ${duplicates.mkString(",")}")
            else keyExpression
          }
          else "null"

        Seq(ColumnExpression(keyExpression, "s_key"))
      }

      case _ => Seq()
    }

    //add remaining system columns
    systemColumns = systemColumns :+ ColumnExpression(s"${process.inputId}", "s_input_id")

    val selectList = (inputColumns ++ systemColumns).map(_.toString).mkString(",")
    val sql = if (refreshType == "key")
      // Status codes: N has no hub row; a hub row from this same input keeps its code on rerun; O
      // means the hub row is newer; S means same hash and timestamp; U means same hash, new
      // timestamp; otherwise C. s_duplicate_rank is 1 for the earliest row of each key.
      s"""WITH I AS (SELECT $selectList FROM ${process.parsedTable} WHERE s_input_id=${process.inputId})
          SELECT I.*, ROW_NUMBER() OVER(PARTITION BY I.S_KEY ORDER BY I.S_UPDATE_TIMESTAMP) s_duplicate_rank,
          CASE WHEN H.S_KEY IS NULL THEN 'N'
          WHEN H.s_input_id = ${process.inputId} THEN H.S_RECORD_STATUS_CODE
          WHEN H.S_UPDATE_TIMESTAMP > I.S_UPDATE_TIMESTAMP THEN 'O'
          WHEN H.S_HASH = I.S_HASH THEN CASE WHEN H.S_UPDATE_TIMESTAMP = I.S_UPDATE_TIMESTAMP THEN 'S' ELSE 'U' END
          ELSE 'C' END s_record_status_code
          FROM I LEFT JOIN ${process.hubTable} H ON H.S_KEY = I.S_KEY"""
    else s"SELECT $selectList FROM ${process.parsedTable} WHERE s_input_id=${process.inputId}"

    logger.info(s"CDC query: $sql")
    // Only this input's rows in the CDC table are replaced.
    Main.spark.sql(sql).writeTo(process.cdcTable).overwrite(col("s_input_id") === lit(process.inputId))

    writeLog("Getting max/min tracking fields. (S_TIMESTAMP, S_SEQUENCE, S_UPDATE_TIMESTAMP)", severity = "I")

    //check new data content
    val cdcTrackingFields: JsObject =
      // Play JSON writes a None option as JsNull, so a null MAX or MIN shows up as JsNull for the
      // check below.
      refreshType match {
        case "timestamp" =>
          val res = Main.spark.sql(
            s"""SELECT CAST(MAX(S_TIMESTAMP) as string), CAST(MIN(S_TIMESTAMP) as string)
                     FROM ${process.cdcTable} WHERE s_input_id = ${process.inputId}""")
            .head
          Json.obj("max_date" -> Option(res.getString(0)),
            "min_date" -> Option(res.getString(1)))
        case "sequence" =>
          val res = Main.spark.sql(
          s"""SELECT MAX(S_SEQUENCE), MIN(S_SEQUENCE)
                     FROM ${process.cdcTable} WHERE s_input_id = ${process.inputId}""")
            .head
          // Reading as java.lang.Long lets a null MAX become None instead of failing on unboxing.
          Json.obj("max_sequence" -> Option(res.getAs[java.lang.Long](0)).map(_.longValue),
            "min_sequence" -> Option(res.getAs[java.lang.Long](1)).map(_.longValue))
        case "key" if (rangeColumn.isDefined) =>
          //if key and range column is defined get min and max datetime
          val res = Main.spark.sql(s"""SELECT CAST(MAX(S_UPDATE_TIMESTAMP) as string), CAST(MIN(S_UPDATE_TIMESTAMP) as string)
                     FROM ${process.cdcTable} WHERE s_input_id = ${process.inputId}""")
            .head
          Json.obj("max_date" -> Option(res.getString(0)),
            "min_date" -> Option(res.getString(1)))
        case _ => Json.obj()
      }

    //calculate row count if needed
    val rowCount =
      // A count supplied by ingestion is used as is, which skips a scan of the CDC table.
      if (recordCount.isDefined) {
        writeLog("Record count acquired in Ingestion, skipping count")
        recordCount.get
      }
      else {
        writeLog("Getting row count.")
        Main.spark.sql(s"SELECT COUNT(1) CNT FROM ${process.cdcTable} WHERE s_input_id = ${process.inputId}").head.getLong(0)
      }

    // A JsNull means the aggregate found no non-null value. That happens when the range column
    // never parsed or when the input has zero rows. Key refreshes without a range column and full
    // refreshes give an empty object and skip this check.
    if (cdcTrackingFields.values.exists(_ == JsNull))
      throw new Exception("Range column defined but null data present in the entire column. Please check source data & make sure the datetime_format parameter on your Source Settings page is correct in order to parse the timestamp data. More info on datetime_format parameter can be found here: https://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html")

    writeLog("Getting CDC Status record counts.", severity = "I")

    val cdcStatusSql = if (refreshType == "key")
      // Each status is counted by summing a boolean cast to integer. to_json(map(...)) returns one
      // JSON string, which is parsed next.
      s"""SELECT to_json(map('total_record_count', count(1) , 'new', SUM(CAST(S_RECORD_STATUS_CODE = 'N' as INTEGER)) , 'changed', SUM(CAST(S_RECORD_STATUS_CODE = 'C' as INTEGER)), 'timestamp_updated', SUM(CAST(S_RECORD_STATUS_CODE = 'U' as INTEGER)), 'old', SUM(CAST(S_RECORD_STATUS_CODE = 'O' as INTEGER)), 'same', SUM(CAST(S_RECORD_STATUS_CODE = 'S' as INTEGER))))""" +
        s" FROM ${process.cdcTable} WHERE s_input_id = ${process.inputId}"
    else s"SELECT to_json(map('total_record_count',count(1))) FROM ${process.cdcTable} WHERE s_input_id = ${process.inputId}"

    val cdcStatusCounts = Json.parse(Main.spark.sql(cdcStatusSql).head.getString(0))

    //push tracking fields back to Postgres
    writeLog(s"Updating input record with tracking fields.", severity = "I")

    // `++` merges the tracking fields and original_record_counts into one cdc_status object.
    val cdcStatus = cdcTrackingFields ++ Json.obj("original_record_counts" -> cdcStatusCounts)
    val cdcParameters = Json.obj(
      "input_id" -> process.inputId,
      "cdc_status" -> cdcStatus,
      "record_count" -> rowCount
    )

    withPG { //TODO: validate that input was actually updated
      implicit conn =>
        // The JSON is bound as the named parameter cdcParameters rather than spliced into the SQL.
        anorm.SQL("select sparky.cdc_update_cdc_status({cdcParameters})")
          .on("cdcParameters" -> convertToObject(cdcParameters))
          .execute()
    }

    writeLog("Capture Data Changes complete")
    val recordCountJson: JsObject = Json.obj("Total" -> rowCount)
    // Ends the process with "P" and the same row count sent to Postgres.
    endProcess("P", recordCountJson)

  }

  /**
   * Returns JsNull for None. Otherwise dataType selects getString or getLong at index, and any
   * other type name throws. Because dataType has a default before index, callers pass index by
   * name.
   */
  def optRow(row: Option[Row], dataType: String = "String", index: Int): JsValue = {
    if (row.isDefined)
      dataType match {
        case "String" => JsString(row.get.getString(index))
        case "Long" => JsNumber(row.get.getLong(index))
        case unknownType => throw new Exception(s"Unsupported type ${unknownType}")
      }
    else JsNull
  }
}
