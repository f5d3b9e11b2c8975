/*
 * Ingests files matching a mask from an S3 or Azure Blob connection: it globs the connection path,
 * keeps entries whose directory status fits the configured source file type, registers each in
 * Postgres to obtain an input id, copies it into the data lake raw area under that id, then
 * optionally archives and deletes the source. Input ids accumulate through a fold over the
 * matches. If any file throws, the ids saved so far are passed to upsert_ingestion_process with
 * the flag true and the exception is rethrown. On success the full list is passed with false and
 * the process ends with status "P".
 */
package com.jalvavio.sparky.processes.Ingestion

import com.databricks.dbutils_v1.DBUtilsHolder
import com.jalvavio.sparky.CaseClasses.ProcessRecord
import org.apache.hadoop.fs._
import java.net.URI
import com.jalvavio.sparky.Main
import com.jalvavio.sparky.Main.spark
import org.apache.commons.io.FilenameUtils
import play.api.libs.json._
import anorm._
import org.apache.spark.sql.DataFrame

class IngestionFile(override val process: ProcessRecord) extends Ingestion {
  /**
   * Nothing is read into a DataFrame here; all work happens in start.
   */
  override def ingestDf: DataFrame = {
    spark.emptyDataFrame
  }
  override def start(): Unit = {
    // When delete_file is absent, sources are removed after copying unless it is explicitly false.
    val deleteFile = (process.parameters \ "delete_file").asOpt[Boolean].getOrElse(true)
    // For s3 the access key is set before file_path is used as the base path; any sub-type other
    // than s3 or azure_blob aborts before any file is touched.
    val connPath = (connectionParameters \ "connection_sub_type").as[String] match {
      case "s3" => {
        setS3FSaccessKey(connectionParameters)
        (connectionParameters \ "parameters" \ "file_path").as[String]
      }
      case "azure_blob" => {
        getAzureFSbaseUri(connectionParameters)
      }
      case sub_type: String => throw new Exception(s"Unknown connection sub-type $sub_type")
    }

    val fileMask: String = (process.parameters \ "file_mask").as[String]
    val archiveFolder = (process.parameters \ "archive_folder").asOpt[String].getOrElse("archive")
    val archiveFlag = (process.parameters \ "archive_file").asOpt[Boolean].getOrElse(false)

    val sourceFileType = (process.parameters \ "source_file_type").as[String]

    //file type decides whether the raw copy keeps its file extension
    val fileType = (process.parameters \ "file_type").as[String]

    val searchPath = new Path(connPath + addSlash(fileMask))
    val hdfs = FileSystem.get(URI.create(connPath), Main.sc.hadoopConfiguration)
    // The mask may contain glob wildcards, which globStatus expands against the connection path.
    val files = hdfs.globStatus(searchPath)
    // Hadoop returns null for a non-existent literal path and an empty array when a pattern
    // matches nothing, so both cases abort.
    if (files == null || files.isEmpty) throw new Exception(s"No files found in path ${searchPath}")

    //for each file
    val savedInputIds: Seq[Int] = files.foldLeft(Seq.empty[Int])((inputIds, file) => {
      try {
        val sourceFileName = file.getPath().getName()
        val sourceFileFullPath = file.getPath().toString
        val fileSize = file.getLen
        // multipart_file accepts only directories and single_file only plain files; a mismatch or
        // unknown type is logged, yields (false, 0L) and leaves the accumulated ids unchanged.
        val (foundFileFlag: Boolean, fileModificationTime: Long) = sourceFileType match {
          case "multipart_file" =>
            if (file.isDirectory) {
              writeLog(s"Found multi_part file $sourceFileFullPath")
              val firstFile = hdfs.globStatus(file.getPath()).headOption
              if (firstFile.isDefined) (true, firstFile.get.getModificationTime)
              else (false, 0L)
            }
            else {
              writeLog(s"Skipped matching single_part file $sourceFileFullPath")
              (false, 0L)
            }
          case "single_file" =>
            if (!file.isDirectory) {
              writeLog(s"Found single_part file $sourceFileFullPath", "I")
              (true, file.getModificationTime)
            }
            else {
              writeLog(s"Skipped matching multi_part file $sourceFileFullPath", "I")
              (false, 0L)
            }
          case _ =>
            writeLog(s"Unknown file type $sourceFileType Skipped file at $sourceFileFullPath isDirectory=${file.isDirectory}", "W")
            (false, 0L)
        }

        if (foundFileFlag) {

          // first_input_flag is true only for the first file registered in this run, because
          // inputIds is still empty then.
          val nextInputId = withPG { conn =>
            SQL(
              """SELECT sparky.upsert_input_record({process_id}, {first_input_flag}, {source_file_name}, {received_datetime},{file_size})"""
            )
              .on(
                "process_id" -> process.processId,
                "first_input_flag" -> inputIds.isEmpty,
                "source_file_name" -> sourceFileName,
                "received_datetime" -> fileModificationTime,
                "file_size" -> fileSize
              )
              .as(SqlParser.scalar[Int].single)(conn)
          }

          //copy to raw
          val locatedFileExtension = FilenameUtils.getExtension(sourceFileName)
          // For example, data.csv becomes raw_input_42.csv unless file_type is avro or parquet, in
          // which case it becomes raw_input_42; a name without an extension gets no suffix.
          val fileExtension = fileType match {
            case "avro" | "parquet" => ""
            case _ => {
              if (locatedFileExtension == "") ""
              else "." + locatedFileExtension
            }
          }
          val rawDestPath = Main.systemConfiguration.datalakePath + s"/source_${process.sourceId}/raw/raw_input_${nextInputId}" + fileExtension

          writeLog(s"Copying file ${sourceFileFullPath} to ${rawDestPath}")
          // The recursive flag follows isDirectory, so multipart directories are copied with their
          // contents.
          DBUtilsHolder.dbutils.fs.cp(sourceFileFullPath, rawDestPath, file.isDirectory)
          writeLog(s"Copied file ${sourceFileName} to ${rawDestPath}")

          //copy to archive
          if (archiveFlag) {
            // The archive copy sits under the connection root, e.g. archive/data.csv inside the
            // connection path.
            val archiveFolderPath = new Path(connPath + addSlash(archiveFolder) + addSlash(sourceFileName))
            if (DBUtilsHolder.dbutils.fs.cp(sourceFileFullPath, archiveFolderPath.toString, file.isDirectory)) {
              writeLog(s"Copied file ${sourceFileName} to archive path $archiveFolderPath folderFlag=${file.isDirectory}")
            }
            else writeLog(s"Could not archive file ${sourceFileFullPath} Check cluster logs for additional details", "W")
          }

          //delete file
          if (deleteFile) {
            // A false result from rm only logs a warning and does not stop the remaining files.
            if (DBUtilsHolder.dbutils.fs.rm(sourceFileFullPath, file.isDirectory))
              writeLog(s"Deleted file ${sourceFileFullPath}")
            else writeLog(s"Could not delete file ${sourceFileFullPath} Check cluster logs for additional details", "W")
          }

          // The id is appended only after the copy and cleanup steps finish without throwing.
          inputIds :+ nextInputId
        }
        else inputIds
      }
      catch {
        case e: Exception => {
          // For errors mentioning External Location, the log names the cluster identity: DB_USER
          // if set, else the value of the first cluster tag whose key contains Creator.
          if (e.toString.contains("External Location")) {
            val user = sys.env.get("DB_USER")
            val clusterTags = spark.conf.get("spark.databricks.clusterUsageTags.clusterAllTags")
            val creatorTags = Json.parse(clusterTags).as[JsArray].value.filter(ele => (ele \ "key").as[String] contains ("Creator"))
            val userResolved: String =
              if (user.isDefined) "User: " + user.get
              else if (creatorTags.nonEmpty) "Service Principal ID: " + (creatorTags.head \ "value").as[String]
              else "Unknown user or service principal"
            writeLog(s"Cluster is running as $userResolved. Please update the user permissions on the External Location to give access to the user" +
              " or service principal and try again." +
              " External Location permissions override Connection keys when configured on the same bucket/storage location")
          }

          // With no ids saved yet there is nothing to record; the rethrow below stops the
          // remaining files either way.
          if (inputIds.nonEmpty)
            withPG { conn =>
              SQL(
                """SELECT sparky.upsert_ingestion_process({processId}, true, ARRAY[{inputIds}])"""
              ).on(
                  "processId" -> process.processId,
                  "inputIds" -> inputIds
                ).execute()(conn)
            }
          throw e
        }
      }
    })

    // Reached when files matched the mask but none fit the source file type.
    if (savedInputIds.isEmpty)
      throw new Exception(s"No matching files found in path ${searchPath}")
    else {
      withPG { conn =>
        SQL(
          """SELECT sparky.upsert_ingestion_process({processId}, false, ARRAY[{inputIds}])"""
        ).on(
            "processId" -> process.processId,
            "inputIds" -> savedInputIds
          ).execute()(conn)
      }

      writeLog(s"File(s) ingested successfully. Created inputs: ${savedInputIds}")
      endProcess("P")
    }

  }

}
