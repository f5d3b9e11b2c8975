/*
 * Runs the process's Spark SQL query and writes the result as a file to an S3 path or an Azure
 * base URI taken from the connection parameters. The file name comes from the output parameters,
 * with "<ts>" replaced by the current time. With singleFile set, the data is coalesced to one
 * partition and written into a temporary folder. The part file is then copied to the final name
 * and the folder is deleted. The process ends with status "P", the record count and the final
 * path.
 */
package com.jalvavio.sparky.processes.Output

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import com.jalvavio.sparky.Main
import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Utils.Util
import org.apache.spark.sql.SaveMode
import play.api.libs.json.{JsObject, Json}
import play.api.libs.json.Reads._

class OutputFile(override val process: ProcessRecord) extends Output {

  def start(): Unit = {
    writeLog("Connection parameters read successfully. Reading file parameters.")

    // Invalid output parameters throw here, before any query runs or anything is written.
    val outputFileParametersValidate = process.parameters.validate[OutputFileParameters](OutputReads.outputFileParametersReads).asEither
    if (outputFileParametersValidate.isLeft) throw new Exception("Problem with output file params")
    val fileParameters = outputFileParametersValidate.right.get
    val outputSubType = fileParameters.outputSubType

    val connectionSubType = (connectionParametersRaw \ "connection_sub_type").as[String]

    //parse file path, handle trailing slashes
    val filePath = (if (connectionSubType == "s3") {
      val pathRaw = (connectionParametersRaw  \ "parameters" \ "file_path").as[String]
      // Only one trailing slash is removed, so "bucket/out/" becomes "bucket/out" and later joins
      // with "/" do not double it.
      if (pathRaw.reverse.startsWith("/")) pathRaw.dropRight(1)
      else pathRaw
    } else { //azure
      getAzureFSbaseUri(connectionParametersRaw)
    })

    //parse file name
    writeLog("File parameters read successfully. Parsing file name.")
    val dtString = LocalDateTime.now.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
    // "<ts>" becomes a yyyyMMdd_HHmmss stamp. The leading slash is stripped because the name is
    // later joined after "/".
    val fileNameParsed = fileParameters.fileName.replace("<ts>", dtString).stripPrefix("/")

    //prepare dest path
    val fileType = if (outputSubType == "text") fileParameters.fileExtension.get else outputSubType
    val fullFileName = if (fileParameters.singleFile) { //write to temp file first to extract single file
      // Spark writes a folder of part files, so this temp folder, keyed by outputId and processId,
      // has no extension.
      s"output/${fileParameters.outputId}/${fileNameParsed}_${process.processId}" // temp folder + file name so we can move part file out of it
    }
    else {
      s"${fileNameParsed}.${fileType}" //direct file path, no moving required
    }
    val destFilePath = s"${filePath}/${fullFileName}"
    writeLog(s"File name parsed. Work files will be written to $destFilePath")

    writeLog(s"Running output query")
    val outputDf = Main.spark.sql(query)

    writeLog(s"Query ran successfully. Writing File.")

    //repartition output to a single file if specified
    val outputDfFinal = if (fileParameters.singleFile) outputDf.coalesce(1) else outputDf

    // Storage credentials are set before any write touches the destination.
    setS3FSaccessKey(connectionParametersRaw)

    try {
      val recordCount = writeAndCount(outputDfFinal, {

        outputSubType match {
          case "csv" => {
            outputDfFinal.write.format("csv")
              .option("header", "true")
              .option("quoteAll", "true")
              .mode(SaveMode.Overwrite)
              .save(destFilePath)
          }
          case "json" => {
            val jsonParameterNames = Seq("timeZone","dateFormat","timestampFormat","timestampNTZFormat","encoding"
              ,"lineSep","compression","ignoreNullFields")
            // Only the listed JSON writer option names are offered to Util.activeParameters, and
            // the options it returns are passed to the writer.
            val activeParams = Util.activeParameters(process.parameters.as[JsObject], jsonParameterNames)
            writeLog(s"Json output parameters: $activeParams")
            outputDfFinal.write
              .options(activeParams)
              .format("json")
              .mode(SaveMode.Overwrite)
              .save(destFilePath)
          }
          // Other subtypes, such as text, go straight to the format name with no extra options.
          case _ => {
            outputDfFinal.write.format(outputSubType)
              .mode(SaveMode.Overwrite)
              .save(destFilePath)
          }
        }
      }).count

      writeLog(s"Single File: ${fileParameters.singleFile}, connectionSubType${connectionSubType}")

      //handle single file extract via temp location
      val finalFilePath = if (fileParameters.singleFile) { //copy part file out of temp folder to normal location, delete temp folder

        writeLog("Moving files to final destination.")
        // The first listed entry with "part-" in its name is taken. With coalesce(1) there is
        // exactly one data part file.
        val partFilePath = dbutils.fs.ls(destFilePath).filter(file => file.name.contains("part-")).head.path
        val finalDestPath = s"${filePath}/${fileNameParsed}.${fileType}"
        dbutils.fs.cp(partFilePath, finalDestPath)

        //cleanup: delete temp directory
        dbutils.fs.rm(destFilePath, true)
        writeLog(s"File moved to ${finalDestPath}")

        finalDestPath
      } else {
        destFilePath
      }

      writeLog(s"Output complete.")

      val recordCountJson = Json.obj(
        "Total" -> recordCount
      )

      val extraJson = Json.obj(
        "file_path" -> finalFilePath
      )

      endProcess("P", recordCountJson, extraJson)
    }
  }
}
