/*
 * Copies a source's parsed, cdc and enr data and its hub table from the hive metastore and data
 * lake into Unity tables. The input ids and refresh type are read from the process record when the
 * object is built. start first creates the Unity schema and hub table, then converts each data
 * table through convertTable, which uses bulkReadFiles to read the per-input avro or parquet
 * files. Finally it overwrites the Unity hub table, compares row counts and ends the process with
 * "P".
 */
package com.jalvavio.sparky.processes

import com.jalvavio.sparky.Main
import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}
import org.apache.spark.sql.{Dataset, Row}

class ConvertToUnity(val process: ProcessRecord) extends ProcessExecution with HubTableCheck {
  //get input ids
  private val inputIds =  (process.parameters \ "input_ids").asOpt[Seq[Int]].getOrElse(Seq[Int]())
  /**
   * This is evaluated at construction, so a record with no refresh type fails before start logs
   * anything.
   */
  private val refreshType = process.refreshType.getOrElse(throw new Exception("Source refresh type is undefined"))

  def start(): Unit = {
    writeLog("Started conversion process")

    processSchemaUnity(process.sourceId) //create unity schema and hub table

    writeLog("Unity hub tables created")

    if (inputIds.nonEmpty) { // skip data movement if no inputs
      // Non-batch sources skip only the data tables; their hub table is still copied and
      // count-checked below.
      if (process.processingType == "batch") { // skip non-batch sources
        try {
          // The finally resets the avro flag even when a conversion throws. Parsed must run before
          // cdc, because custom_refresh cdc copies from the parsed table.
          spark.conf.set("spark.sql.legacy.avro.allowIncompatibleSchema", value = true)
          Seq("parsed", "cdc", "enr").foreach(t => convertTable(t))
        } finally {
          spark.conf.set("spark.sql.legacy.avro.allowIncompatibleSchema", value = false)
        }
      }

      writeLog("Converting HUB table")

      Main.spark.table(s"hive_metastore.${Main.systemConfiguration.hiveSchemaName}" +
        s".hub_${process.sourceId}")
        .write
        .mode("overwrite")
        .saveAsTable(process.hubTable)

      // validate counts
      val hiveCount = Main.spark.table(s"hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_${process.sourceId}")
        .count()
      val unityCount = Main.spark.table(process.hubTable).count()

      // A count mismatch throws here, so endProcess("P") is never reached.
      if (hiveCount != unityCount)
        throw new Exception(s"Hub table counts mismatch. hiveCount=$hiveCount unityCount=$unityCount")

      writeLog(s"Hub Table converted. Hub table count: $unityCount")

    } else writeLog("Source has 0 inputs. Data conversion skipped")

    writeLog("Conversion complete")
    endProcess("P")
  }

  //#############################################  FUNCTIONS ##############################################

  private def convertTable(tableType: String): Unit = {
    //convert parsed, cdc, and ENR tables to UC
    writeLog(s"Converting $tableType table")
    // For custom_refresh, cdc is copied from process.parsedTable instead of being read from files.
    if (refreshType == "custom_refresh" && tableType == "cdc")
      spark.table(process.parsedTable).write.mode("overwrite").saveAsTable(process.cdcTable)  //special logic for custom source with no cdc and cdc table equals to parsed
    else {
      try {
        val targetSchema = schemaMap(tableType)
        bulkReadFiles(tableType)
          .write
          .mode("overwrite")
          .saveAsTable(s"${Main.systemConfiguration.dbName}" +
            s".${targetSchema}._${process.sourceId}")
      } catch {
        // The cases are tried in order. An enr failure under custom_refresh becomes a
        // RuntimeException, any other enr failure is only logged as a warning and leaves the table
        // unwritten, and every other table type rethrows.
        case e: Exception if refreshType == "custom_refresh" && tableType == "enr" =>
          writeLog(s"Error converting table $tableType converted", "E")
          e.printStackTrace()
          throw new RuntimeException("Error converting ENR table. Reset all CDC first")
        case e: Throwable if tableType == "enr" =>
          writeLog(s"Error reading table $tableType. Conversion skipped", "W")
        case e: Throwable => throw e
      }
    }

    // This is also logged after an enr table was skipped.
    writeLog(s"Table $tableType converted")
  }

  private def bulkReadFiles(tableType: String): Dataset[Row] = {
    //bulk read files with spark
    val pathPrefix =
    // With datalakePath "/lake", sourceId 7, tableType "cdc" and input 12, getFileType gets
    // "/lake/source_7/cdc/cdc_input_12".
    s"${Main.systemConfiguration.datalakePath}/source_${process.sourceId}/$tableType" +
      s"/${tableType}_input_"

    val filesToRead = inputIds
      .map(i => getFileType(pathPrefix + i))

    val dfSchema = getSchemaDDL(process.sourceId, tableType)
    logger.info(s"$tableType schema: " + dfSchema)

    val sourceFilesAvro = filesToRead.filter(_.ext == "avro").map(f => f.path) //avro files
    val sourceFilesParquet = filesToRead.filter(_.ext == "parquet").map(f => f.path)

    def readSourceAvroFiles() = {
      spark.read.format("avro").schema(dfSchema)
        .load(sourceFilesAvro: _*)
    }

    val sourceDf = {
      // At least one format must have files. If neither has any, the final branch throws.
      if (sourceFilesParquet.nonEmpty && sourceFilesAvro.isEmpty)
        spark.read.format("parquet").schema(dfSchema)
          .load(sourceFilesParquet: _*)
      else if (sourceFilesParquet.isEmpty && sourceFilesAvro.nonEmpty)
        readSourceAvroFiles()
      else if (sourceFilesParquet.nonEmpty && sourceFilesAvro.nonEmpty) {
        val parq = spark.read.format("parquet").schema(dfSchema)
          .load(sourceFilesParquet: _*)
        // When both formats are present, columns are matched by name and missing ones are filled
        // with null.
        readSourceAvroFiles().unionByName(parq, allowMissingColumns = true)
      }
      else throw new Exception("Source file list is empty")
    }

    writeLog(s"Reading ${sourceFilesParquet.length} parquet and ${sourceFilesAvro.length} avro source files", "I")

    //filter only relevant inputs
    import Main.spark.implicits._

    // The temp view is named by process id and holds the ids that the filter below subquery checks
    // against.
    inputIds.toDF("input_id").createOrReplaceTempView(s"_input_filter_${process.processId}")

    // The prefix is stripped from each row's file name, so "12.avro" or "12/part-..." yields 12.
    // Rows whose path gives no listed id are dropped by the filter.
    val selectExpr = Seq("*", s"CAST(regexp_extract(replace(input_file_name(),'$pathPrefix',''),'^([0-9]+)(\\.avro|\\/)',1) as int) s_input_id")

    sourceDf.selectExpr(selectExpr: _*)
      .filter(s"s_input_id IN (SELECT input_id FROM _input_filter_${process.processId})")
  }

}
