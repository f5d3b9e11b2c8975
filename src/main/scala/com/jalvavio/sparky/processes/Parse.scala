/*
 * Loads one input file into a Spark DataFrame and writes its rows to the process's parsed table,
 * tagged with the input id. start drives the whole run in order: it fetches the parsing
 * configuration as JSON from a Postgres function, resolves paths through getFileInfo, reads the
 * file with logic chosen by file_type, and stops early with status Z when there are no rows.
 * Otherwise it adds row ids, drops any leading rows to skip, writes the result, and calls
 * endProcess with status P and the row count. validateCorruptColumn and splitString are helpers
 * for the read branches.
 */
package com.jalvavio.sparky.processes

import anorm._
import anorm.SqlParser.scalar
import anorm.postgresql._
import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.Utils.{ProcessExecution, HubTableCheck, Util}
import org.apache.spark.sql._
import org.apache.commons.io.FilenameUtils
import play.api.libs.json.Json

/** Parses raw file and outputs data into parsed table
 *
 * @param process Input record
 */
class Parse(val process: ProcessRecord) extends ProcessExecution with HubTableCheck {

  /**
   * The whole configuration arrives as one JSON value, and `.single` throws unless the call
   * returns exactly one row.
   */
  def start(): Unit = {
    writeLog("Starting Sparky parsing")
    //get input parameters
    val result =
      withPG {
        implicit conn =>
          SQL("select meta.prc_n_start_parse({parameters})")
            .on("parameters" -> convertToObject(Json.obj("input_id" -> process.inputId)))
            .as(scalar[play.api.libs.json.JsValue].single)
      }

    // file_type and source_file_name are required, because `as[String]` throws when they are
    // missing, while source_file_type falls back to single_file.
    val fileType = (result \ "file_type").as[String]
    val sourceFileType = (result \ "source_file_type").asOpt[String].getOrElse("single_file")
    val sourceFileName = (result \ "source_file_name").as[String]
    //get extension only for non-structured formats
    val fileExtension =
      // For example, a delimited file named data.csv gives ".csv", while avro or parquet files, or
      // a name with no extension, give "".
      if (fileType != "avro" && fileType != "parquet" && FilenameUtils.getExtension(sourceFileName) != "")
        "." + FilenameUtils.getExtension(sourceFileName)
      else ""

    val (sourceFilePath, destFilePath, targetPartitionCount) = getFileInfo(fileExtension)

    val parsingParameters = (result \ "csv_parsing_parameters").as[play.api.libs.json.JsValue]
    //extract fixed width-specific parameters
    val lineLength = (parsingParameters \ "total_line_length").asOpt[Int]
    val rowsToSkip = (parsingParameters \ "rows_to_skip").asOpt[Int].getOrElse(0)
    val lineTerminator = (parsingParameters \ "line_terminator").asOpt[String]
    val srcSchema = (parsingParameters \ "schema").asOpt[Seq[play.api.libs.json.JsValue]]

    writeLog(s"Reading file $sourceFilePath")
    val df =
      //different logic depending on file type
      if (fileType == "delimited" || fileType == "json") {
        val sparkParsingParameters = (result \ "spark_parsing_parameters").as[play.api.libs.json.JsObject]
        val schema = (sparkParsingParameters \ "schema").asOpt[String]
        // The schema is applied through `.schema` rather than as an option, and the two flags are
        // removed so the reader never receives them as options.
        val parseParameters = sparkParsingParameters - "schema" - "force_case_insensitive" - "schema_evolution" //exclude for read options below
      val activeParams = Util.activeParameters(parseParameters)
        val fileFormat = if (fileType == "delimited") "csv" else "json"
        writeLog("Parsing parameters: " + activeParams.toString())
        val loadDf =
          if (schema.isDefined) //apply schema if it is set in configuration
            // The result is cached because it is scanned several times: for the corrupt-record
            // count, isEmpty, count and the write.
            spark.read.schema(schema.get).options(activeParams).format(fileFormat).load(sourceFilePath).cache()
          else
            spark.read.options(activeParams).format(fileFormat).load(sourceFilePath).cache()

        validateCorruptColumn(loadDf, activeParams, process)

        loadDf
      }
      else if (fileType == "fixed_width") {
        val textDf = spark.read.format("text").load(sourceFilePath)
        writeLog("File Read")
        val rowsDf =
          // Without a terminator, only the first text row is taken and cut into lineLength pieces;
          // for example, "ABCDEFGH" with length 3 becomes ABC, DEF and GH.
          if (lineTerminator.isEmpty) { //split file into rows based on line length
            if (lineLength.isEmpty)
              throw new Exception("Parsing parameters must have a line terminator or a line length!")
            writeLog("No Line Terminator. Parsing lines.")
            val fileString = textDf.select("value").first.getString(0)
            val rows = splitString(fileString, lineLength.get)
            import spark.implicits._
            rows.toDF("value")
          }
          else {
            writeLog("Line terminator present. Lines already parsed.")
            textDf
          }
        //cut rows using schema start positions
        writeLog("Parsing schema.")
        // `srcSchema.get` throws when no schema is configured, and sorting by start makes each
        // pair from `sliding(2)` neighbouring columns.
        val schemaOrdered = srcSchema.get.sortWith((t, s) => (t \ "start").as[Int] < (s \ "start").as[Int])
        val almostCompleteDf = rowsDf.select(
          schemaOrdered
            .sliding(2)
            .map(columns => {
              val columnName = (columns.head \ "name").as[String]
              val startPosition = (columns.head \ "start").as[Int]
              val endPosition = (columns.last \ "start").as[Int]
              writeLog(s"Selecting $columnName from position $startPosition to $endPosition")
              functions.substring(functions.col("value"), startPosition, endPosition - startPosition).as(columnName)
            }).toSeq ++ Seq(functions.col("value")): _*)
        writeLog("Adding final column.")
        val finalColumn = schemaOrdered.last
        val finalName = (finalColumn \ "name").as[String]
        val finalPosition = (finalColumn \ "start").as[Int]
        // Start positions are 1-based, so the last column takes the rest of the line: lineLength -
        // start + 1 characters, or all that is left when no line length is set.
        almostCompleteDf.withColumn(finalName, functions.substring(functions.col("value"), finalPosition, lineLength.map(_ - finalPosition + 1).getOrElse(Int.MaxValue))).drop(functions.col("value"))
      }
      else if (fileType == "xml") {
        val sparkParsingParameters = (result \ "spark_parsing_parameters").as[play.api.libs.json.JsObject]
        val schema = (sparkParsingParameters \ "schema").asOpt[String]
        val parseParameters = sparkParsingParameters - "schema" - "force_case_insensitive" - "schema_evolution" //exclude for read options below
      val activeParams = Util.activeParameters(parseParameters)
        writeLog("Parsing parameters: " + activeParams.toString())
        val loadDf =
          if (schema.isDefined) //apply schema if it is set in configuration
            spark.read.format("xml").schema(schema.get).options(activeParams).load(sourceFilePath).cache()
          else
            spark.read.format("xml").options(activeParams).load(sourceFilePath).cache()

        validateCorruptColumn(loadDf, activeParams, process)

        loadDf
      }
      else {
        writeLog("Reading file.")
        // Any other format name, such as avro or parquet, is read as is, and an empty listing
        // yields an empty DataFrame so that the zero-record branch runs.
        if (dbutils.fs.ls(sourceFilePath).nonEmpty)
          spark.read.format(fileType).load(sourceFilePath) //TODO: add avro schema
        else spark.emptyDataFrame
      }

    if (df.isEmpty) {
      //there is no data in the input
      writeLog("Zero record input identified, setting status code to Z and skipping parsed file write")
      // For multipart sources, file_size is the sum of the sizes that dbutils lists at the source
      // path; nothing is written in this case.
      endProcess(statusCode = "Z", recordCounts = Json.obj("Total" -> 0) ++ (if (sourceFileType == "multipart_file") Json.obj("file_size" -> dbutils.fs.ls(sourceFilePath).map(_.size).sum) else Json.obj()))
      return
    }
    val dfUpdate = AddRowID(normalizeSchema(df)).addRowId(result)
    val dfFinal =
      if (rowsToSkip > 0) {
        writeLog(s"Skipping $rowsToSkip rows.")
        // Rows whose id is at least rowsToSkip are kept, so with rowsToSkip 2 the rows with ids 0
        // and 1 are dropped.
        dfUpdate.withColumn("__s_row_id", functions.monotonically_increasing_id()).filter("__s_row_id > " + (rowsToSkip - 1)).drop("__s_row_id")
      }
      else dfUpdate

    // Counting after the skip makes Total match the rows actually written.
    val rowCount = dfFinal.count()
    writeLog("Writing file data")
    // `overwrite` with this condition replaces only rows carrying this input id, so rerunning the
    // same input replaces its earlier output.
    dfFinal.withColumn("s_input_id", functions.lit(process.inputId)).writeTo(process.parsedTable).overwrite(functions.col("s_input_id") === functions.lit(process.inputId))

    writeLog("Parsing complete")
    endProcess(statusCode = "P", recordCounts = Json.obj("Total" -> rowCount) ++ (if (sourceFileType == "multipart_file") Json.obj("file_size" -> dbutils.fs.ls(sourceFilePath).map(_.size).sum) else Json.obj()))
  }

  private def validateCorruptColumn(loadDf: DataFrame, activeParams: Map[String, String], process: ProcessRecord): Unit = {
    // The column name comes from the reader option, falling back to the session default; bad rows
    // are only logged at level E, and the run continues.
    val corruptColumn = activeParams.getOrElse("columnNameOfCorruptRecord", spark.conf.get("spark.sql.columnNameOfCorruptRecord"))
    if (loadDf.columns.contains(corruptColumn)) {
      val badCount = loadDf.filter(s"$corruptColumn IS NOT NULL").count
      if (badCount > 0)
        writeLog(s"$badCount parsing errors detected. Check $corruptColumn column for exceptions", "E")
    }
  }

  /**
   * Recursion adds one level per piece, and an input no longer than length, including "", returns
   * as a single piece.
   */
  def splitString(string: String, length: Int): Seq[String] = {
    //last remaining piece ends the recursion
    if (string.length <= length) return Seq(string)
    val keep = string.substring(0, length)
    val next = string.substring(length)
    List(keep) ++ splitString(next, length)
  }
}
