/*
 * Keeps hub tables in Spark in step with schema metadata held in PostgreSQL, and normalizes
 * incoming DataFrames against that metadata. The no-argument hubTableCheck asks the database which
 * sources to check or refresh. Each check goes through processSchemaWrapper, which keeps retrying
 * while processSchema reports that the hub table lock was not granted. processSchema reads the
 * source record and takes either the Hive metastore path or the Unity path; both send the current
 * table schema as JSON to a database function, run the scripts and select expressions it returns
 * under a hub table lock, then rebuild the hub view and release the lock. normalizeSchema renames
 * and upcasts input columns from database metadata and can trigger the same check.
 */
package com.jalvavio.sparky.Utils

import org.apache.spark.sql.types.{ArrayType, DecimalType, StructField, StructType}
import org.apache.spark.sql.{Column, DataFrame, functions}
import com.jalvavio.sparky.Main.{spark, systemConfiguration}
import spark.sqlContext.implicits._
import scala.annotation.tailrec
import com.jalvavio.sparky.Main
import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import anorm._
import anorm.postgresql._
import play.api.libs.json._

/*
contains functions for hub table check
 */

trait HubTableCheck extends ProcessUtil {
  /**
   * Macro-derived JSON reader, picked up implicitly by `.as[Seq[AttributeSchema]]` in
   * getSchemaDDL.
   */
  implicit val AttributeSchemaReads: Reads[AttributeSchema] = Json.reads[AttributeSchema]

  /**
   * Maps a stage name to the schema name the metadata function expects, e.g. "hub" -> "ingot";
   * lookups use apply, so an unlisted stage throws NoSuchElementException.
   */
  val schemaMap: Map[String, String] = Map(
    "parsed" -> "ore",
    "cdc" -> "mineral",
    "enr" -> "alloy",
    "hub" -> "ingot")

  /**
   * run hub table check for the given data_source
   */
  def hubTableCheck(sourceId: Int): Unit = {
    // Returns only once processSchema reports that no retry is needed.
    processSchemaWrapper(sourceId)
  }

  /**
   * run hub table check for all required data_sources
   */
  def hubTableCheck(): Unit = {
    // The flag goes to the database function, which decides which source ids come back under each
    // key.
    val forceFlag = process.operationType == "manual_attribute_recalculation" || process.operationType == "manual_reset_all_processing_from_cdc"
    val result = withPG { pgConn =>
      // The result is a JSON object that may hold "hub_check" and "refresh" arrays of source ids.
      SQL("SELECT meta.u_get_required_hub_table_sources({process_id},{forceFlag})")
        .on("process_id" -> process.processId, "forceFlag" -> forceFlag)
        .as(SqlParser.scalar[JsValue].single)(pgConn)
    }
    // asOpt gives None when a key is absent or is not an integer array, and that step is then
    // skipped.
    val requiredSourceIds = (result \ "hub_check").asOpt[Seq[Int]]
    val refreshSourceIds = (result \ "refresh").asOpt[Seq[Int]]

    if (requiredSourceIds.isDefined) {
      logger.info(s"Performing hub table check for sources: ${requiredSourceIds.get} process: ${process.processId}")

      // Sources are checked one after another, and each check may wait on its lock before the next
      // one starts.
      requiredSourceIds.get.foreach(sourceId => hubTableCheck(sourceId))
    }
    if (refreshSourceIds.isDefined) {
      logger.info(s"Refreshing hive catalog tables ${refreshSourceIds.get} process: ${process.processId}")
      // Refreshing invalidates Spark's cached metadata for hub_<id> in hive_metastore, so later
      // reads see files written elsewhere.
      refreshSourceIds.get.foreach(sourceId => spark.catalog.refreshTable(s"hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_$sourceId"))
    }

    logger.info(s"hub table check completed for process: ${process.processId}")
  }

  @tailrec
  final private def processSchemaWrapper(sourceId: Int, retryNumber: Int = 0): Unit = {
    logger.info(s"Checking hub table for source $sourceId")

    // true means the hub table lock was not granted; false means the work finished or nothing
    // needed changing.
    val repeat = processSchema(sourceId)
    if (repeat) {
      writeLog(s"Table locked. Retrying hub table check for source_id=$sourceId", "I")
      // Waits ten seconds between attempts; retryNumber only grows and does not stop the loop.
      Thread.sleep(10 * 1000)
      processSchemaWrapper(sourceId, retryNumber + 1)
    }
  }
  /**
   * Updates destination schema according to input schema
   */
  private def processSchema(sourceId: Int): Boolean = {
    //fetching source metadata
    val sourceParameters = withPG { conn =>
      // refresh_type, processing_type and hive_catalog_flag are read with `as`, so a missing key
      // throws JsResultException.
      SQL("SELECT meta.svc_select1_source({source_id})").on("source_id" -> sourceId).as(SqlParser.scalar[JsValue].single)(conn)
    }

    val refreshType = (sourceParameters \ "refresh_type").as[String]
    val processingType = (sourceParameters \ "processing_type").as[String]

    // The Hive path needs both refresh and processing types, while the Unity path works from the
    // source id alone.
    if ((sourceParameters \ "hive_catalog_flag").as[Boolean])
      processSchemaHive(sourceId, refreshType, processingType)
    else
      processSchemaUnity(sourceId)
  }

  /**
   * Returns true only when the lock request fails, which makes the wrapper retry. Returns false
   * when nothing changed, and also after changes are applied and the lock is released.
   */
  private def processSchemaHive(sourceId: Int, refreshType: String, processingType: String): Boolean = {
    val databricksDbName = systemConfiguration.hiveSchemaName
    // false only when this process's own source is under attribute recalculation; then select
    // expressions alone do not rewrite stream or custom_refresh tables.
    val overwriteTable = process.sourceId != sourceId || !List("attribute_recalculation", "manual_attribute_recalculation").contains(process.operationType)

    // Full refresh checks the history table. For example, source 7 with refresh type "key" checks
    // hub_7, and with "full" it checks hub_history_7.
    val tableName = refreshType match {
      case "full" => s"hub_history_$sourceId"
      case "key" | "timestamp" | "sequence" | "none" | "custom_refresh" => s"hub_$sourceId" //Key, seq, none, ts tables
      case _ => throw new Exception(s"unsupported refresh type $refreshType for hubTableCheck")
    }

    // Switching catalog lets the two-part database.table names below resolve in hive_metastore.
    spark.sql("USE CATALOG hive_metastore")

    //drop hub table if all data deleted from hub
    if (process.operationType == "manual_reset_capture_data_changes" && process.sourceId == sourceId && (process.parameters \ "reset_all_flag").asOpt[Boolean].getOrElse(false))
      // Dropping before the existence test means a full reset sends "{}" as the current schema, so
      // the table is built from scratch.
      dropHubTables(sourceId)

    val tableExists = spark.catalog.tableExists(databricksDbName, tableName)
    // The existing schema is sent as Spark's JSON form; an absent table is sent as the empty
    // object "{}".
    val hubTableSchema = if (tableExists) {
      //Refreshing table
      spark.catalog.refreshTable(s"${databricksDbName}.${tableName}")
      //getting current table schema
      spark.table(s"${databricksDbName}.${tableName}").schema.json
    }
    else {
      writeLog(s"Hub table ${tableName} does not exist.", "I")
      "{}"
    }

    // For an existing custom_refresh table this reads the current partition columns from DESCRIBE:
    // it skips the "# Partition Information" row and the header row after it. For example, [...,
    // "# Partition Information", "# col_name", "dt"] gives Seq("dt"). Every other table gives an
    // empty list.
    val partSpec =
      if (tableExists && refreshType == "custom_refresh") {
        val describeColumns = spark.sql(s"DESCRIBE ${databricksDbName}.${tableName}").map(r => r.getString(0)).collect.toSeq
        val partitionsPos = describeColumns.indexOf("# Partition Information")
        if (partitionsPos > -1) describeColumns.drop(partitionsPos + 2) else Seq()
      }
      else
        Seq()

    val schemaChanges = withPG { conn =>
      SQL("SELECT sparky.get_source_schema_changes({source_id},{process_id},{schema})")
        .on("source_id" -> sourceId, "process_id" -> process.processId, "schema" -> convertToObject(hubTableSchema))
        .as(SqlParser.scalar[JsValue].single)(conn)
    }

    // Each missing key falls back to "no change", so an empty response leads to the early return
    // below.
    val dropTableFlag = (schemaChanges \ "drop_table_flag").asOpt[Boolean].getOrElse(false)
    val partitionSpec = (schemaChanges \ "partitions").asOpt[Seq[String]].getOrElse(Seq[String]())
    val sqlScripts = (schemaChanges \ "scripts").asOpt[Seq[String]].getOrElse(Seq[String]())
    // Kept as an Option because the mere presence of the key counts as a change, even when the
    // list is empty.
    val selectExprs = (schemaChanges \ "select_expr").asOpt[Seq[String]]

    // Without drop, scripts or select expressions, only a partition mismatch triggers work. Since
    // partSpec is empty except for existing custom_refresh tables, any requested partitions count
    // as a mismatch for other tables.
    val changesRequired = if (dropTableFlag || sqlScripts.nonEmpty || selectExprs.isDefined)
      true
    else
      partSpec != partitionSpec

    if (!changesRequired) {
      logger.info(s"No changes required for hub table $databricksDbName.$tableName")
      return false
    }

    // The lock is requested only once a change is found, so unchanged tables never lock; returning
    // true sends the caller into its retry wait.
    if (!requestHubTableLock(sourceId, process.processId, true))
      return true

    writeLog(s"Schema changes detected for $databricksDbName.$tableName. Running SQL statements to update hub table", "I")

    if (dropTableFlag) {
      writeLog(s"Dropping hub table for source $sourceId", "I")
      dropHubTables(sourceId)
    }

    // Files are removed when the table was dropped or never existed, so old data files at the
    // fixed locations do not reappear in the recreated table.
    if (dropTableFlag || !tableExists)
      deleteHiveTableFiles(sourceId, refreshType, processingType)

    // Scripts run in the order the database returned them; a failing statement throws out of this
    // method.
    sqlScripts.foreach { sql =>
      writeLog(s"executing $sql", "I")
      spark.sql(sql)
    }

    // The refresh is needed so the DESCRIBE and table reads below see the DDL the scripts just
    // applied.
    spark.catalog.refreshTable(s"$databricksDbName.$tableName")

    logger.info(s"hubTableCheck sourceId = $sourceId processingType=$processingType refreshType=$refreshType")
    logger.info(s"selectExprs=$selectExprs")

    // Overwrite data with select expr and/or repartition
    (processingType, refreshType) match {
      // Stream sources and all custom_refresh tables come here, including batch custom_refresh,
      // because this case is tried first. Other processing types with a non-custom refresh type
      // match no case and throw MatchError.
      case ("stream", _) | (_, "custom_refresh") =>
        // Streams skip the partition test; custom_refresh re-reads the partitions after the
        // scripts ran and compares them with the requested list.
        val partitionsChangedFlag = if (processingType == "stream") false else {
          //Checking if partition spec changed
          val describeColumns = spark.sql(s"DESCRIBE ${databricksDbName}.${tableName}").map(r => r.getString(0)).collect.toSeq
          val partitionsPos = describeColumns.indexOf("# Partition Information")
          val partSpec = if (partitionsPos > -1) describeColumns.drop(partitionsPos + 2) else Seq()
          partSpec != partitionSpec
        }
        // && binds tighter than ||, so a partition change forces the rewrite even when
        // overwriteTable is false.
        if (selectExprs.isDefined && overwriteTable || partitionsChangedFlag)
          {
            writeLog(s"Rewriting delta table $tableName with selectExpr ${selectExprs.getOrElse(Seq())} partitionChanged=$partitionsChangedFlag", "I")
            val df = spark.table(s"$databricksDbName.$tableName")
            val writeDf = if (selectExprs.isDefined) df.selectExpr(selectExprs.get: _*) else df
            // overwriteSchema lets the new column set and partitioning replace the old ones; an
            // empty partitionSpec writes the table unpartitioned.
            writeDf.write.format("delta").mode("overwrite").option("overwriteSchema", "true").partitionBy(partitionSpec: _*).saveAsTable(s"$databricksDbName.$tableName")
          }

      // Batch sources with any refresh type except custom_refresh; the table is rewritten only
      // when select expressions were returned.
      case ("batch", _) =>
        if (selectExprs.isDefined)
          {
            // The source record is read again here for hub_table_size and cost_parameters.
            val sourceParameters = withPG { conn =>
              SQL("SELECT meta.svc_select1_source({source_id})").on("source_id" -> sourceId).as(SqlParser.scalar[JsValue].single)(conn)
            }
            writeLog(s"Overwriting table $tableName with selectExpr ${selectExprs.get}", "I")
            val finalDataSet = spark.table(s"$databricksDbName.$tableName").selectExpr(selectExprs.get: _*)

            val hubTableSize = (sourceParameters \ "hub_table_size").asOpt[Long].getOrElse(1l)
            // Size is divided by 1024 twice and then by the target file size. For example,
            // 314572800 with a target of 128 gives ceil(2.34) = 3. A missing size defaults to 1,
            // which yields the minimum of 1.
            val targetPartitionCount = Math.max(Math.ceil(hubTableSize / 1024.0 / 1024 / systemConfiguration.targetParquetFileSize).toInt, 1)

            // Key refresh rewrites both the current table and hub_history_<id> with the same
            // select expressions, partition count and bucketing flag. The history call passes true
            // in the flag position where the first call passes false.
            if (refreshType == "key") {
              val disableBucketing = (sourceParameters \ "cost_parameters" \ "disable_bucketing").asOpt[Boolean]

              writeHubTable(process.processId, targetPartitionCount, sourceId, refreshType, disableBucketing, finalDataSet, false, 0, false)

              val historyDataSet = spark.table(s"$databricksDbName.hub_history_${sourceId}").selectExpr(selectExprs.get: _*)
              writeHubTable(process.processId, targetPartitionCount, sourceId, refreshType, disableBucketing, historyDataSet, true, 0, false)
            }
            else if (refreshType != "full") writeHubTable(process.processId, targetPartitionCount, sourceId, refreshType, None, finalDataSet, false, 0, false)
            else {
              // Full refresh goes through a temp table. finalDataSet reads the original table
              // lazily, so the write must finish before the original is dropped, and the drop must
              // come before the rename.
              writeLog(s"Overwriting full refresh table $databricksDbName.${tableName}", "I")
              val tempTable = s"$databricksDbName.${tableName}_temp"
              spark.sql(s"""DROP TABLE IF EXISTS $tempTable""")
              // The per-process path keeps the new files apart from those the source table is
              // still being read from; the result is partitioned by s_input_id.
              finalDataSet.write.format("parquet").partitionBy("s_input_id").mode("overwrite").option ("path", s"${systemConfiguration.datalakePath}/source_$sourceId/hub/current/${process.processId}").saveAsTable(tempTable)
              spark.sql(s"""DROP TABLE IF EXISTS $databricksDbName.$tableName""")
              spark.sql(s"""ALTER TABLE $tempTable RENAME TO $databricksDbName.$tableName""")
            }
            spark.catalog.refreshTable(s"$databricksDbName.$tableName")
          }
        // This else belongs to the inner if: an existing hub_<id> view is recreated from its own
        // stored text, and otherwise updateHubViewFullRefresh builds it.
        if (refreshType == "full")
         if (spark.catalog.tableExists(databricksDbName, s"hub_$sourceId") && spark.catalog.getTable(databricksDbName, s"hub_$sourceId").tableType == "VIEW")
           {
             writeLog(s"Updating Hub view $databricksDbName.hub_${sourceId}" )
             // Takes the second column of the "View Text" row from DESC EXTENDED; head throws if
             // that row is absent.
             val viewSQL = spark.sql(s"DESC EXTENDED $databricksDbName.hub_${sourceId}").filter("col_name='View Text'").map(r => r.getString(1)).head
             spark.sql(s"CREATE OR REPLACE VIEW $databricksDbName.hub_${sourceId} AS $viewSQL")
           }
         else
           updateHubViewFullRefresh(sourceId, 0)
    }
    // The view is rebuilt after every change. The lock is released only on this path, where it was
    // taken earlier.
    updateHubViewHive(sourceId)
    unlockHubTable(sourceId, process.processId)

    false
  }

  def unityHubTableExists(tableName: String): Boolean = {
    // One part means schema "ingot" in catalog dbName, two parts mean schema.table in dbName, and
    // three parts are taken as given; every part is lowercased. For example, "ore._12" becomes
    // (dbName, "ore", "_12").
    val (catalog, schema, table) = tableName.split('.') match {
      case ids if ids.length == 1 => (Main.systemConfiguration.dbName, "ingot", tableName.toLowerCase)
      case ids if ids.length == 2 => (Main.systemConfiguration.dbName, ids(0).toLowerCase, ids(1).toLowerCase)
      case ids if ids.length == 3 => (ids(0).toLowerCase, ids(1).toLowerCase, ids(2).toLowerCase)
      case _ => throw new Exception(s"Invalid table name format $tableName")
    }
    // Existence is read from the catalog's information_schema rather than the session catalog.
    !spark.sql(s"select 1 from $catalog.information_schema.tables where table_name = '$table' and table_schema = '$schema'").isEmpty
  }

  def processSchemaUnity(sourceId: Int): Boolean = {
    // Holds one table's response: scripts and select expressions to run, the table they target,
    // and the hub view name.
    case class SchemaChanges(scripts: Seq[String], select_expr: Seq[String], hub_table_name: String, view_name: String)

    val overwriteTable = process.sourceId != sourceId || !List("attribute_recalculation", "manual_attribute_recalculation").contains(process.operationType)

    // One database call per lake schema, in the order of LakeSchema.lakeSchemas, for tables named
    // "<type>._<id>"; the type is sent upper-cased.
    val schemaChangesFull = LakeSchema.lakeSchemas.map { tableType =>
      val tableName = s"${tableType}._${sourceId}"
      val hubTableSchema =
        if (unityHubTableExists(tableName)) {
          logger.info(s"Unity table $tableName exists")
          // The table is read with the dbName catalog prefix, matching the two-part name that
          // unityHubTableExists resolves.
          spark.table(s"${systemConfiguration.dbName}.$tableName").schema.json
        }
        else {
          writeLog(s"Table $tableName does not exist, creating.")
          "{}"
        }

      val result = withPG { conn =>
        SQL("SELECT sparky.get_source_schema_changes_unity({source_id},{table},{schema},{overwriteTable})")
          .on("source_id" -> sourceId, "table" -> tableType.toUpperCase, "schema" -> convertToObject(hubTableSchema), "overwriteTable" -> overwriteTable)
          .as(SqlParser.scalar[JsValue].single)(conn)
      }
      // A missing hub_table_name throws JsResultException, and a missing view_name throws
      // RuntimeException, even for tables that need no change.
      SchemaChanges(scripts = (result \ "scripts").asOpt[Seq[String]].getOrElse(Seq()), select_expr = (result \ "select_expr").asOpt[Seq[String]].getOrElse(Seq()), hub_table_name = (result \ "hub_table_name").as[String], view_name = (result \ "view_name").asOpt[String].getOrElse(throw new RuntimeException("Hub view name is blank")))
    }

    // Only tables with scripts or select expressions take part in the locked update.
    val schemaChanges = schemaChangesFull.filter(s => s.scripts.nonEmpty || s.select_expr.nonEmpty)
    // The view name and table come from the last lake schema in order, whether or not that table
    // changed; an empty schema list throws here.
    val lastSchemaChanges = schemaChangesFull.lastOption.getOrElse(throw new RuntimeException("Hub view name is undefined"))

    if (schemaChanges.nonEmpty) {

      // The lock is taken only when some table changes; returning true makes the wrapper wait and
      // retry.
      if (!requestHubTableLock(sourceId, process.processId, true))
        return true

      writeLog(s"Schema changes detected for source_id=$sourceId. Running SQL statements to update lake/hub tables")

      schemaChanges.foreach { changes =>
        changes.scripts.foreach { sql =>
          logger.info(sql)
          spark.sql(sql)
        }
        // replace() rewrites the table from a select over itself, so columns end up with the
        // listed expressions.
        if (changes.select_expr.nonEmpty) {
          //Overwriting table with select expr
          spark.table(changes.hub_table_name).selectExpr(changes.select_expr: _*).writeTo(changes.hub_table_name).replace()
        }
      }
      logger.info(s"Tables altered successfully")
      updateHubView(lastSchemaChanges.view_name, lastSchemaChanges.hub_table_name)
      unlockHubTable(sourceId, process.processId)
      return false
    }
    // The hub view is recreated even when no table changed, and in that case no lock is taken.
    updateHubView(lastSchemaChanges.view_name, lastSchemaChanges.hub_table_name)
    logger.info(s"No changes required for source_id=${sourceId} lake/hub tables. Hub view updated")
    false
  }

  /**
   * Stream sources lose their checkpoint and current hub data, plus each dependent output's
   * checkpoint for this source. custom_refresh loses only current hub data, and other batch tables
   * lose nothing.
   */
  private def deleteHiveTableFiles(sourceId: Int, refreshType: String, processingType: String): Unit = {
    if (processingType == "stream") {
      logger.info(s"Deleting files from locations: ${systemConfiguration.datalakePath}/source_$sourceId/checkpoint, ${systemConfiguration.datalakePath}/source_$sourceId/hub/current")
      dbutils.fs.rm(s"${systemConfiguration.datalakePath}/source_$sourceId/checkpoint", true)
      dbutils.fs.rm(s"${systemConfiguration.datalakePath}/source_$sourceId/hub/current", true)

      // Get dependant outputs
      val outputIdsResult: Option[JsValue] = withPG { conn =>
        // A NULL result maps to None, so no output checkpoints are removed.
        SQL("SELECT sparky.get_stream_outputs({sourceId})").on("sourceId" -> sourceId).as(SqlParser.scalar[Option[JsValue]].single)(conn)
      }
      if (outputIdsResult.isDefined) {
        // `as[JsArray]` throws if the result is not an array, and each element must be an integer
        // output id.
        outputIdsResult.get.as[JsArray].value.foreach(outputIdJsVal => {
          val outputId = outputIdJsVal.as[Int]
          logger.info(s"Deleting checkpoint files from location ${systemConfiguration.datalakePath}/output/checkpoint/$outputId/$sourceId")
          dbutils.fs.rm(s"${systemConfiguration.datalakePath}/output/checkpoint/$outputId/$sourceId", true)
        })
      }
    }
    else if (refreshType == "custom_refresh") {
      logger.info(s"Deleting files from location: ${systemConfiguration.datalakePath}/source_$sourceId/hub/current")
      dbutils.fs.rm(s"${systemConfiguration.datalakePath}/source_$sourceId/hub/current", true)
    }
  }

  def updateHubView(hubViewName: String, hubTableName: String): Unit = {
    // A limit of -1 keeps trailing empty parts, so "a.b." counts as three parts. The schema is
    // created in the view's own catalog n(0).
    hubViewName.split("\\.", -1) match {
      case n if n.size == 3 =>
        writeLog(s"Updating user-defined hub view $hubViewName")
        // Sets the default catalog so that a hubTableName without a catalog resolves in dbName.
        spark.sql(s"USE CATALOG ${systemConfiguration.dbName}")
        spark.sql(s"CREATE SCHEMA IF NOT EXISTS ${n(0)}.${n(1)}")
        // Recreating a SELECT * view makes it pick up columns the scripts added to the table.
        spark.sql(s"CREATE OR REPLACE VIEW $hubViewName AS SELECT * FROM $hubTableName")
      case _ => throw new RuntimeException(s"Invalid hub view name $hubViewName")
    }
  }

  /**
   * Replaces Spark datatypes that are incompatible with Delta (decimal) to supported alternatives
   * @param dataType source Spark datatype
   * @return Replacement Spark datatype
   */
  def replaceDataType(dataType: String): String=
    // Any type name containing "decimal" maps to one fixed precision and scale; all other names
    // pass through unchanged.
    if (dataType.contains("decimal")) "decimal(38,12)" else dataType

  /**
   * Replaces Spark datatypes that are incompatible with Delta (decimal) to supported alternatives
   * @param df source dataframe
   * @return updated dataframe
   */
  def castDecimals38(df: DataFrame): DataFrame = df.selectExpr(df.schema.fields.map(f => {
    // For DecimalType, typeName includes precision and scale, e.g. "decimal(10,2)", so columns
    // already decimal(38,12) are kept as they are. Nested decimals are left alone, since a
    // struct's typeName is "struct".
    val colType = f.dataType.typeName
    val replacementColType=replaceDataType(colType)
    // For example, amount of type decimal(10,2) becomes "CAST(amount AS decimal(38,12)) amount";
    // column names are used unquoted.
    if (colType!=replacementColType) s"CAST(${f.name} AS ${replacementColType}) ${f.name}" else f.name
  }): _* )

  /**
   * Replaces Spark datatypes that are incompatible with Delta (decimal) to supported alternatives
   * @param df source dataframe
   * @return updated dataframe
   */
  def castAllDecimals(df: DataFrame): DataFrame = {
    // Recursive: parent is the column reached so far inside a struct or array element, and None
    // marks a top-level field, which is then read by name.
    def castField(f: StructField, parent: Option[Column]): Column = f match {
      // Any decimal becomes decimal(38,12) under its original name, e.g. decimal(10,2) or
      // decimal(38,0).
      case StructField(name, _: DecimalType, _, _) => parent.getOrElse(functions.col(name)).cast(DecimalType(38, 12)).as(name)
      case StructField(name, ArrayType(dataType, _), _, _) => dataType match {
        // Arrays of decimals are cast element by element through transform. Arrays of structs
        // rebuild each element from its recursively cast fields. Other arrays, including nested
        // arrays, pass through unchanged.
        case _: DecimalType => functions.transform(parent.getOrElse(functions.col(name)), x => x.cast(DecimalType(38, 12))).as(name)
        case v: StructType => functions.transform(parent.getOrElse(functions.col(name)), x => functions.struct(v.fields.map(s => castField(s, Some(x.getField(s.name)))): _*)).as(name)
        case _ => parent.getOrElse(functions.col(name)).as(name)
      }
      case StructField(name, v: StructType, _, _) =>
        // A struct is rebuilt from its fields, each reached by getField on the parent chain, so
        // decimals at any struct depth are cast.
        functions.struct(v.fields.map(s => castField(s, Some(parent.getOrElse(functions.col(name)).getField(s.name)))): _*).as(name)
      case StructField(name, _, _, _) =>
        // All other types, maps included, keep their values and are only aliased to their own
        // name.
        parent.getOrElse(functions.col(name)).as(name)
    }

    // Top-level columns stay in their original order.
    val newCols = df.schema.fields.map(f => castField(f, None))
    df.select(newCols: _*)
  }
  /**
   * Generates Spark DDL based on metadata
   * @param tableSchema attribute metadata
   * @return Spark DDL string
   */
  def getSchemaDDL(tableSchema: Seq[AttributeSchema]): String = {
    // Every column is declared nullable, whatever the metadata says.
    StructType(tableSchema.map(col=>StructField(col.name, col.sparkType, true))).toDDL
  }

  /**
   * Generates Spark DDL based on dataSource metadata
   * @param sourceId dataSource ID
   * @param tableType dataSource attribute stage (parsed, cdc, enr, hub)
   * @return Spark DDL string
   */
  def getSchemaDDL(sourceId: Int, tableType: String): String = {
    val tableSchema = withPG { conn =>
        // schemaMap(tableType) throws for an unknown stage, and the response must parse as a list
        // of AttributeSchema.
        SQL("SELECT\tmeta.u_get_current_source_metadata({sourceId},{tableType})")
          .on("sourceId" -> sourceId, "tableType" -> schemaMap(tableType))
          .as(SqlParser.scalar[JsValue].single)(conn)
      }.as[Seq[AttributeSchema]]
    getSchemaDDL(tableSchema)
  }

  case class TypeMap(externalType: String, hiveType: String)
  /**
   * JSON reader for the database's type map entries, used below.
   */
  implicit val TypeMapReads: Reads[TypeMap] = Json.reads[TypeMap]

  /**
   * External types with no entry map to "string"; if an external name appears twice, the later
   * entry wins in toMap.
   */
  def getSourceConnectionTypeMap(externalName: String): Map[String, String] = withPG { conn =>
    SQL("SELECT sparky.get_type_map_by_external_name({in_external_name})").on("in_external_name" -> externalName).as(SqlParser.scalar[JsValue].single)(conn)}
    .as[Seq[TypeMap]]
    .map(tm => tm.externalType -> tm.hiveType)
    .toMap.withDefaultValue("string")

  /**
   * Deletes this process's input metadata first, then orphaned raw attributes for the source, and
   * logs the "result" string, which must be present.
   */
  def deleteInputMetadata(): Unit = {

    withPG { conn =>
      SQL("select sparky.delete_input_metadata({process_id})").on("process_id" -> process.processId)
        .execute()(conn)
    }
    writeLog("Input metadata deleted", "I")

    val res = withPG { conn =>
      SQL("select meta.svc_delete_orphan_raw_attributes({source_id})").on("source_id" -> process.sourceId)
        .as(SqlParser.scalar[JsValue].single)(conn)
    }
    val delResult = (res \ "result").as[String]
    writeLog(delResult)
  }

  def normalizeSchema(inDf: DataFrame, skipNormalizationFlag: Boolean = false): DataFrame = {
    // Both settings come from the process parameters and default to no trimming and case-sensitive
    // names.
    val trimStringData = (process.parameters \ "trim_string_data").asOpt[String].getOrElse("no_trim")
    val forceCaseInsensitive = (process.parameters \ "force_case_insensitive").asOpt[Boolean].getOrElse(false)

    val dfTrimmed = trimDf(inDf, trimStringData)

    //applying select list
    val selectList: Seq[String] = withPG { conn =>
      SQL("select sparky.get_select_list({source_id})").on("source_id" -> process.sourceId)
        .as(SqlParser.scalar[JsValue].single)(conn)
    }.as[Seq[String]]

    // The database's select list is applied before the duplicate check, so duplicates created by
    // its expressions are caught.
    val dfSel = dfTrimmed.selectExpr(selectList: _*)
    writeLog(s"Applied select list ${selectList}")

    //checking for duplicate columns
    val dupColumns = dfSel.columns.groupBy(identity).collect {
      case (x, ys) if ys.length > 1 => x
    }.toSeq

    if (dupColumns.nonEmpty)
      throw new Exception(s"Duplicate columns detected: ${dupColumns.mkString(",")}")

    // timestamp_ntz columns are cast to timestamp
    val timestampCasts = dfSel.schema.fields.map(f =>
      if (f.dataType.typeName == "timestamp_ntz") s"CAST(`${f.name}` as timestamp) `${f.name}`" else s"`${f.name}`")

    // Backticks let names with spaces or dots pass through selectExpr.
    logger.info(s"Applied timestamp_ntz cast ${timestampCasts.mkString(",")}")

    val df = dfSel.selectExpr(timestampCasts: _*)

    //building schema and output Json
    val schema = df.schema.fields
      .filter(_.name != "s_row_id")
      .foldLeft(JsArray())((res, field) => {
      // Names are lowercased only when case insensitivity is forced and normalization is not
      // skipped.
      val fieldNameCased = if (forceCaseInsensitive && !skipNormalizationFlag) field.name.toLowerCase else field.name
      // Complex and decimal types get a coarse label; the full type travels in "schema" as Spark's
      // JSON type.
      val sparkType = field.dataType match {
        case _: StructType => "StructType"
        case _: ArrayType => "ArrayType"
        case DecimalType() => "DecimalType"
        case _ => field.dataType.toString
      }

      val attSchema = Json.parse(field.dataType.json)
      logger.info(s"Column `$fieldNameCased` schema: $attSchema")
      val fieldJson = Json.obj(
        "name" -> fieldNameCased
        , "spark_type" -> sparkType
        , "schema" -> attSchema
      )

      res :+ fieldJson
    }
    )

    writeLog(s"Schema read successfully. Updating source raw metadata.", "I")

    // updating source raw attribute metadata
    val metadataUpdateJson = Json.obj(
      "source_id" -> process.sourceId
      , "input_id" -> process.inputId
      , "raw_attributes" -> schema
      , "ingestion_type" -> "sparky"
    )

    logger.info(s"Input metadata : $metadataUpdateJson")

    logger.info(s"Input DF schema ${df.schema.toDDL}")

    // The response carries either "error", which is thrown, or the normalized attribute list.
    val normalizeAttributesResult = withPG { conn =>
      SQL("select meta.prc_n_normalize_raw_attribute({jsonObj})").on("jsonObj" -> convertToObject(metadataUpdateJson))
        .as(SqlParser.scalar[JsValue].single)(conn)
    }

    val normalizeAttributesError = (normalizeAttributesResult \ "error").asOpt[String]
    if (normalizeAttributesError.isDefined) {
      throw new Exception(normalizeAttributesError.get)
    }
    val normalizeAttributes = (normalizeAttributesResult \ "normalized_metadata").as[Seq[NormalizedAttribute]]

    writeLog(s"Source metadata updated. Renaming and upcasting attributes")

    // renaming and upcasting source df
    val castRenameExpr: Seq[String] = normalizeAttributes
      .map(att => {
        // For example, raw "Amount" with alias "amount" and upcast "CAST(Amount AS bigint)"
        // becomes "CAST(Amount AS bigint) as amount". When case insensitivity is forced, the alias
        // is always added.
        att.upcastExpr.getOrElse(att.rawAttributeName) +
          (if (att.rawAttributeName != att.columnAlias || forceCaseInsensitive) s" as ${att.columnAlias}" else "")
      })
    logger.info("Normalized SQL: " + castRenameExpr.mkString(","))

    // Bound to a val first so that it runs even when the schema-changed flag is already true.
    val rawAttributeExtendedFlag = extendRawAttributes

    if ((normalizeAttributesResult \ "schema_changed_flag").as[Boolean] || rawAttributeExtendedFlag) {
      // The hub table is brought up to date before the normalized DataFrame is returned.
      hubTableCheck(process.sourceId)
    }

    // Decimals are widened last, after renaming, so the cast works on the final column names.
    castAllDecimals(df.selectExpr(castRenameExpr: _*))
  }

  /**
   * && short-circuits, so the delete check reaches the database only for input_delete; all four
   * stage tables are dropped.
   */
  def checkAndTruncate(): Boolean ={
    if (process.operationType == "input_delete" && checkDelete) {
      writeLog("Delete all data detected, dropping source tables")
      spark.sql(s"DROP TABLE IF EXISTS ${process.parsedTable}")
      spark.sql(s"DROP TABLE IF EXISTS ${process.cdcTable}")
      spark.sql(s"DROP TABLE IF EXISTS ${process.enrTable}")
      spark.sql(s"DROP TABLE IF EXISTS ${process.hubTable}")
      writeLog("Source tables dropped")
      true
    } else false
  }

  /**
   * Same test as checkAndTruncate, but only the hub tables are dropped.
   */
  def checkAndTruncateHive(): Boolean =
    if (process.operationType == "input_delete" && checkDelete) {
      writeLog("Delete all data detected, dropping hub table")
      dropHubTables(process.sourceId)
      true
    } else false

  def forceHubTableCheck(sourceId: Int): Unit =
    withPG { pgConn =>
      // Runs the database function for the given source and discards any result.
      SQL(s"SELECT sparky.force_hub_table_check(${sourceId})").execute()(pgConn)
    }

  private def checkDelete: Boolean = {
    withPG { pgConn =>
      // The database decides whether the process deletes all data; its Boolean result is returned
      // as is.
      SQL(s"SELECT sparky.delete_all_check(${process.processId})").as(SqlParser.scalar[Boolean].single)(pgConn)
    }
  }

}
