/*
 * Parses one input's source file into Parquet. `start` asks Postgres for the input's parsing
 * settings through a stored function. It reads the source with Spark according to the file type:
 * delimited and JSON through the csv/json readers, fixed-width by slicing text lines, XML, or any
 * other format by its name. It then normalizes the schema, adds row ids, optionally drops leading
 * rows and overwrites the destination with Parquet. Empty input ends the process with status Z,
 * otherwise status P with the row count; multipart inputs also report their total byte size.
 */
package com.jalvavio.sparky.processes.legacy

import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import play.api.libs.json._
import org.apache.spark.sql.functions._
import org.apache.commons.io.FilenameUtils
import anorm._
import anorm.SqlParser.scalar
import anorm.postgresql._
import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.Utils._
import org.apache.spark.sql.{DataFrame, SaveMode}

class Parse(override val process: ProcessRecord) extends ProcessExecution with HubTableCheck {
  def start(): Unit = {
    val processId = process.processId
    val inputId = process.inputId
    val sourceId = process.sourceId

    writeLog(s"Starting Sparky parsing for input id: $inputId", "I")

    writeLog(s"Reading Parsing params from API.", "I")

    // The stored function gets a JSON object holding only input_id and must return exactly one
    // row, because anorm's `single` throws on zero or several rows.
    val result: JsValue = withPG {
      implicit conn =>
        SQL("select meta.prc_n_start_parse({parameters})").on(
          "parameters" -> convertToObject(Json.obj(
            "input_id" -> inputId
          ))).as(scalar[JsValue].single)

    }
    val fileType = (result \ "file_type").as[String]
    val sourceFileType: String = (result \ "source_file_type").asOpt[String].getOrElse("single_file")
    val sourceFileName = (result \ "source_file_name").as[String]
    val fileExt = FilenameUtils.getExtension(sourceFileName)
    // The extension keeps its dot and is passed to getFileInfo. For example, "data.csv" of type
    // delimited gives ".csv", while any avro or parquet input, or a name with no extension, gives
    // "".
    val fileExtension = if (fileType != "avro" && fileType != "parquet" && fileExt != "") "."+fileExt else ""
    var (sourceFilePath: String, destFilePath: String, targetPartitionCount: Int) = getFileInfo(fileExtension)

    // A manual reset recursively deletes earlier output before the new read, so no old part files
    // stay next to the new ones.
    if (process.operationType.equals("manual_reset_parse")){
      writeLog(s"Clearing existing parsed files from $destFilePath", "I")
      val clearStatus = dbutils.fs.rm(destFilePath, true)
      writeLog(s"Existing files cleanup status: $clearStatus", "I")
    }

    val parsingParameters = (result \ "csv_parsing_parameters").as[JsValue]
    val caseInsensitive = (parsingParameters \ "force_case_insensitive").as[Boolean]
    val lineLength = (parsingParameters \ "total_line_length").asOpt[Int]
    val rowsToSkip = (parsingParameters \ "rows_to_skip").asOpt[Int].getOrElse(0)
    val lineTerminator = (parsingParameters \ "line_terminator").asOpt[String]
    var srcSchema = (parsingParameters \ "schema").asOpt[Seq[JsValue]]

    writeLog(s"Reading file $sourceFilePath", "I")

    var df =
      if (fileType == "delimited" || fileType == "json") {
        val sparkParsingParameters = (result \ "spark_parsing_parameters").as[JsObject]
        val schema = (sparkParsingParameters \ "schema").asOpt[String]

        // These keys are removed before the rest become Spark reader options; the schema is
        // applied separately through `.schema`.
        val parseParameters = sparkParsingParameters - "schema" - "force_case_insensitive" - "schema_evolution"

        val activeParams = Util.activeParameters(parseParameters)
        val fileFormat = if (fileType == "delimited"){
          "csv"
        } else {
          "json"
        }
        writeLog(s"Parsing parameters: $activeParams", "I")

        val readDf = if (schema.isDefined) spark.read.schema(schema.get) else spark.read

        val loadDf = readDf
          .options(activeParams)
          .format(fileFormat)
          .load(sourceFilePath)
          .cache()

        // Only logs malformed rows; parsing carries on regardless of their count.
        validateCorruptColumn(loadDf, activeParams, process)

        loadDf
      } else if (fileType == "fixed_width") {
        val textDf = spark.read.format("text").load(sourceFilePath)

        writeLog("File Read", "I")

        val rowsDf =
          if (lineTerminator.isEmpty) {
            // Fixed-width input needs a line terminator or a line length, since without either no
            // record boundary is known.
            if (!lineLength.isDefined)
              throw new Exception("Parsing parameters must have a line terminator or a line length!")

            writeLog("No Line Terminator. Parsing lines.", "I")

            // Only the first line Spark read is taken; it is cut into records of lineLength
            // characters each.
            val fileString = textDf
              .select("value")
              .first()
              .getString(0)

            val rows: Seq[String] = splitString(fileString, lineLength.get)

            import spark.implicits._
            rows.toDF("value")
          } else {
            writeLog("Line terminator present. Lines already parsed.", "I")
            textDf
          }

        writeLog("Parsing schema.", "I")

        // Columns are ordered by start position. `.get` throws if the parameters carry no schema.
        val schemaOrdered = srcSchema.get.sortWith((t, s) => (t \ "start").as[Int] < (s \ "start").as[Int])

        // Each column's width is the next column's start minus its own start. For example, starts
        // 1, 5 and 12 give substring(1, 4) and substring(5, 7); Spark's substring counts from 1.
        // The last column is added below, and `value` is kept until then.
        var almostCompleteDf = rowsDf.select(
          schemaOrdered.sliding(2).map(columns => {
            val columnName = (columns.head \ "name").as[String]
            val startPosition = (columns.head \ "start").as[Int]
            val endPosition = (columns.last \ "start").as[Int]

            writeLog(s"Selecting $columnName from position $startPosition to $endPosition", "I")

            substring(col("value"), startPosition, endPosition - startPosition).as(columnName)
          }).toSeq
            ++
            Seq(col("value")): _*
        )

        writeLog("Adding final column.", "I")

        val finalColumn = schemaOrdered.last
        val finalName = (finalColumn \ "name").as[String]
        val finalPosition = (finalColumn \ "start").as[Int]

        // The last column takes the rest of the line: lineLength - start + 1 characters, or all
        // that is left when no line length is set.
        almostCompleteDf.withColumn(finalName, substring(col("value"), finalPosition, lineLength.map(_ - finalPosition + 1).getOrElse(Int.MaxValue))).drop(col("value"))
      } else if (fileType == "xml"){
        val sparkParsingParameters = (result \ "spark_parsing_parameters").as[JsObject]
        val schema = (sparkParsingParameters \ "schema").asOpt[String]
        
        val parseParameters = sparkParsingParameters - "schema" - "force_case_insensitive" - "schema_evolution"
        val activeParams = Util.activeParameters(parseParameters)
        writeLog(s"Parsing parameters: $activeParams", "I")

        val readDf = if (schema.isDefined) spark.read.format("xml").schema(schema.get) else spark.read.format("xml")

        val loadDf = readDf.options(activeParams)
          .load(sourceFilePath)
          .cache()

        validateCorruptColumn(loadDf, activeParams, process)

        loadDf        
      } else {
        // Other types, such as avro or parquet, are read by their format name; a path that lists
        // no entries gives an empty DataFrame instead of a read.
        writeLog(s"Reading file.")
        if (dbutils.fs.ls(sourceFilePath).nonEmpty)
          spark.read.format(fileType).load(sourceFilePath)
        else spark.emptyDataFrame
      }

    // An empty result still closes the process, with status Z and a total of 0, and nothing is
    // written.
    if (df.isEmpty) {
      writeLog("Zero record input identified, setting status code to Z and skipping parsed file write", "I")

      var status_code = "Z"
      var rowCountJson = Json.obj("Total" -> 0)

      if (sourceFileType == "multipart_file") {
        rowCountJson += ("file_size" -> JsNumber(dbutils.fs.ls(sourceFilePath).map(_.size).sum))
      }
      endProcess(status_code, rowCountJson)
    }
    else {

      df = normalizeSchema(df)
      val dfUpdate = AddRowID(df).addRowId(result)

      val dfFinal = if (rowsToSkip > 0) {
        writeLog(s"Skipping $rowsToSkip rows.", "I")

        // With rowsToSkip = 2, rows whose generated id is 0 or 1 are filtered out and ids from 2
        // on are kept; the helper column is then dropped.
        dfUpdate.withColumn("__s_row_id",monotonically_increasing_id())
          .filter(s"__s_row_id > ${rowsToSkip - 1}")
          .drop("__s_row_id")
      } else {
        dfUpdate
      }

      // The row count is taken before the write so it can be reported with status P.
      val rowCount = dfFinal.count

      writeLog(s"Writing file into $targetPartitionCount partitions.", "I")

      // Overwrite mode replaces whatever is already at destFilePath.
      dfFinal
        .repartition(targetPartitionCount)
        .write
        .format("parquet")
        .mode(SaveMode.Overwrite)
        .save(destFilePath)

      writeLog(s"Wrote file $destFilePath", "I")
      writeLog(s"Parsing complete for input id: $inputId Wrote file: $destFilePath", "I")
      var status_code = "P"
      var rowCountJson = Json.obj("Total" -> rowCount)

      if (sourceFileType == "multipart_file") {
        // The reported file_size is the sum of the sizes of the entries listed directly under the
        // source path.
        rowCountJson += ("file_size" -> JsNumber(dbutils.fs.ls(sourceFilePath).map(_.size).sum))
      }
      endProcess(status_code, rowCountJson)
    }
  }

  private def validateCorruptColumn(loadDf: DataFrame, activeParams: Map[String, String], process: ProcessRecord): Unit = {
    // Uses the reader's own corrupt-record column name if one was set, otherwise the session
    // default.
    val corruptColumn = activeParams.getOrElse("columnNameOfCorruptRecord", spark.conf.get("spark.sql.columnNameOfCorruptRecord"))
    if (loadDf.columns.contains(corruptColumn)) {
      val badCount = loadDf.filter(s"$corruptColumn IS NOT NULL").count
      if (badCount > 0) {
        writeLog(s"$badCount parsing errors detected. Check $corruptColumn column for exceptions", "E")
      }
    }
  }

  /**
   * Cuts a string into consecutive pieces of `length` characters, the last possibly shorter. For
   * example, ("abcdefg", 3) gives "abc", "def", "g", and an empty string gives Seq("").
   */
  def splitString(string: String, length: Int): Seq[String] = {
    //last remaining piece ends the recursion
    if (string.length <= length) return Seq(string)
    val keep = string.substring(0, length)
    val next = string.substring(length)

    Seq(keep) ++ splitString(next, length)
  }
}
