/*
 * Picks a refresh strategy for a process and merges its new input batch into the source's hub or
 * history table in the Hive metastore. Refresh.apply maps the process's refresh type string to one
 * RefreshTrait subclass. Each subclass overrides only what its strategy needs: the refresh and
 * recalc writes, the effective-range counts or the input ranges, and it reads the batch through
 * the inherited df. Custom refresh deletes hub rows that match a configured expression and appends
 * the batch; key refresh replaces hub rows by s_key; full refresh writes a new history partition
 * and repoints the hub view. Lazy DataFrames are built once per instance and shared by the
 * counting and writing methods.
 */
package com.jalvavio.sparky.processes.legacy

import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Main.{spark, systemConfiguration}
import com.jalvavio.sparky.Utils.ProcessExecution
import org.apache.spark.sql.functions._
import play.api.libs.json.{JsObject, JsValue, Json}
import anorm._
import anorm.postgresql.jsValueColumn

object Refresh {

  /**
   * process.refreshType.get throws if the record has no refresh type, and any unmatched string
   * raises an Exception naming it.
   */
  def apply(process: ProcessRecord): ProcessExecution = {
    process.refreshType.get match {
      case "custom_refresh" => new RefreshCustom(process)
      case "key" => new RefreshKey(process)
      case "full" => new RefreshFull(process)
      case "timestamp" => new RefreshTimestamp(process)
      case "sequence" => new RefreshSequence(process)
      case "none" => new RefreshNone(process)
      case refreshType: String => throw new Exception("Unknown refresh type " + refreshType)
    }
  }
}

 class RefreshCustom(val process: ProcessRecord) extends RefreshTrait {

   /**
    * Runs once at construction: reads the source's cdc_refresh_parameters JSON from Postgres, and
    * single fails unless the query returns exactly one row.
    */
   private val cdcParams: JsValue= withPG { implicit conn =>
     SQL("SELECT meta.svc_select1_source({source_id})->'cdc_refresh_parameters'").on(
       "source_id" -> sourceId).as(SqlParser.scalar[JsValue].single)
   }

   /**
    * Without a delete_query the delete expression becomes "false OR HUB.s_input_id = <inputId>",
    * so only rows from an earlier load of this same input are removed.
    */
   private val deleteQuery: Option[String] = (cdcParams \ "delete_query").asOpt[String]
   /**
    * The filter runs directly on the batch without an alias, so the "[This]." prefix is stripped;
    * the default "true" appends every batch row.
    */
   private val appendFilter: String = (cdcParams \ "append_filter").asOpt[String].getOrElse("true").replaceAllLiterally("[This].","")
   /**
    * An empty partition spec sends runRefresh down the full-table overwrite branch.
    */
   private val partitionSpec: Seq[String] = (cdcParams \ "partition_columns").asOpt[Seq[String]].getOrElse(Seq[String]())

   writeLog("Using delete query " + deleteQuery + " for custom refresh. Partition spec " + partitionSpec, "I")

   //replace "This" with "HUB" and "Input" with "INPUT_BATCH_[Process Id]"
   private val customDeleteExpr: String = deleteQuery.getOrElse("false").replaceAllLiterally("[This]","HUB").replaceAllLiterally("[Input]","INPUT_BATCH_" + process.processId) + " OR HUB.s_input_id = " + processInputId

   override def processInputId: Int = process.inputId

   /**
    * Lazy, so the batch is read once and tagged with this input id for counting, refreshing and
    * recalculating.
    */
   lazy private val dfEnr = df.withColumn("s_input_id", lit(processInputId))

   //calculate input_id range for process json
   override def addEffectiveJs: JsObject = {
     // The view must exist before the delete expression is evaluated. For example, "[This].id IN
     // (SELECT id FROM [Input])" with process 7 and input 12 becomes "HUB.id IN (SELECT id FROM
     // INPUT_BATCH_7) OR HUB.s_input_id = 12". runRefresh reads this view but does not create it,
     // so this method must run first.
     dfEnr.createOrReplaceTempView("INPUT_BATCH_" + process.processId)

     // This is the smallest input id among the hub rows that will be deleted. min over no matching
     // rows is null, so COALESCE falls back to the current input id.
     val minId = spark.sql(s"SELECT COALESCE(min(s_input_id),$processInputId) FROM hive_metastore.${systemConfiguration.hiveSchemaName}." + refreshTable + s" HUB WHERE $customDeleteExpr").head.getInt(0)
     writeLog("Min input_id of the hub table being refreshed: " + minId, "I")

     Json.obj("input_id" -> processInputId, "min_input_id" -> minId)
   }

   /**
    * The whole batch counts as a single range under the current input id.
    */
   override def effectiveRangeCounts: Array[JsValue] = {
    Array[JsValue](Json.obj("s_input_id" -> processInputId, "total_record_count" -> dfEnr.count))
  }

   override def baseEffectiveJs(rangeCounts: Array[JsValue]): JsObject = {
     // Counts rows per input id across the whole refresh table and ignores the passed range
     // counts.
     val erCounts = spark.sql(s"SELECT s_input_id, count(1) as total_record_count FROM hive_metastore.${systemConfiguration.hiveSchemaName}." + refreshTable + " GROUP BY s_input_id").toJSON.collect().map(Json.parse(_))
     Json.obj("effective_record_counts" -> erCounts, "hub_table_size" -> hubTableSize, "source_id" -> sourceId)
   }

   override def runRefresh: Unit = {
     if(partitionSpec.nonEmpty){
       //only refresh partitions represented in the delete statement and new batch

       spark.sql(s"SELECT DISTINCT ${partitionSpec.mkString(",")}  FROM hive_metastore.${systemConfiguration.hiveSchemaName}." + refreshTable + " HUB WHERE " + customDeleteExpr + "\n             UNION\n             SELECT " + partitionSpec.mkString(",") + "  FROM INPUT_BATCH_" + process.processId + s" WHERE $appendFilter")
          .createOrReplaceTempView("UPDPART_" + process.processId)

       // For partitionSpec Seq("region","day") and processId 7 this gives "HUB.region <=>
       // UPDPART_7.region AND HUB.day <=> UPDPART_7.day", so null partition values match too.
       val partitionJoin = partitionSpec.map(col => s"HUB.$col <=> UPDPART_${process.processId}.$col").mkString(" AND ")

       // The inner join limits the kept rows to partitions listed in UPDPART, and NOT drops the
       // rows the delete expression matches. UPDPART comes from a UNION, so each partition tuple
       // appears once.
       val keepHubSql =  s"SELECT HUB.* FROM hive_metastore.${systemConfiguration.hiveSchemaName}." + refreshTable + s" HUB JOIN UPDPART_${process.processId} ON $partitionJoin WHERE NOT ($customDeleteExpr)"

       writeLog("Delta keep statement " + keepHubSql, "I")

       // allowMissingColumns fills columns that either side lacks with nulls, so schema drift
       // between the hub and the batch does not fail the union.
       val dfToWrite = spark.sql(keepHubSql).unionByName(castDecimals38(dfEnr).filter(appendFilter), allowMissingColumns = true)

       // Every partition in UPDPART is replaced, also one that dfToWrite leaves without rows. The
       // keep query is limited to partitions in UPDPART, so other partitions are left as they are.
       val updatedPartitions = spark.table("UPDPART_" + process.processId).collect()
         .map(p => partitionSpec.indices.map(i => col(partitionSpec(i)) <=> lit(p.get(i))).reduce(_ && _)).foldLeft(lit(false))(_ || _)
       // For UPDPART rows (EU, d1) and (US, d2) the condition is (region <=> EU AND day <=> d1) OR
       // (region <=> US AND day <=> d2). The fold starts at lit(false), so when UPDPART is empty
       // no rows are replaced.
       dfToWrite.writeTo("hive_metastore." + systemConfiguration.hiveSchemaName + "." + refreshTable).overwrite(updatedPartitions)

       writeLog("Selectively overwritten delta hub table", "I")
     }else{
       //full table refresh
       val keepHubSql =  s"SELECT * FROM hive_metastore.${systemConfiguration.hiveSchemaName}." + refreshTable + " HUB WHERE NOT (" + customDeleteExpr + ")"

       writeLog(s"Define table partition spec to avoid full table overwrite. Delta keep statement $keepHubSql",  "W")

       val dfToWrite = spark.sql(keepHubSql).unionByName(castDecimals38(dfEnr).filter(appendFilter), allowMissingColumns = true)

       // The overwrite replaces the entire table with the kept rows plus the filtered batch.
       dfToWrite.write.mode("overwrite").saveAsTable("hive_metastore." + systemConfiguration.hiveSchemaName + "." + refreshTable)

       writeLog("Fully overwritten delta hub table", "I")
     }
   }

   /**
    * Unlike runRefresh, this registers the batch view itself before the delete expression needs
    * it.
    */
   override def runRecalc: Unit = {
     dfEnr.createOrReplaceTempView("INPUT_BATCH_" + process.processId)

      // Only the batch's columns are read from the hub, so hub-only columns are not carried into
      // the recalculated table. query.get below throws if the process has no query.
      val columnList = dfEnr.columns.mkString(",")
      val hubKeepDf = spark.sql(s"SELECT $columnList FROM hive_metastore.${systemConfiguration.hiveSchemaName}." + refreshTable + " HUB WHERE NOT (" + customDeleteExpr + ")")

      val dfStart = hubKeepDf.unionByName(castDecimals38(dfEnr).filter(appendFilter), allowMissingColumns = true)

      val dfToWrite = runQueryAndCheckCounts(query.get, dfStart).df

      dfToWrite.write.mode("overwrite").saveAsTable("hive_metastore." + systemConfiguration.hiveSchemaName + "." + refreshTable)
   }

 }

class RefreshKey(val process: ProcessRecord) extends RefreshTrait {

  override def processInputId: Int = process.inputId

  /**
   * Lazy, and evaluating it writes the history partition as a side effect, so both runRefresh and
   * runRecalc trigger that write once per instance.
   */
  private lazy val dfToWrite ={
    writeLog("ENR file read. Removing duplicates", "I")

    //select the rows from deduplicated source file to be written to hub

    val dfFiltered = df.filter("s_duplicate_rank = 1")

    //write data to history table using input as partition
    val targetPartitionCount = partitionCount(sourceFilePath)
    writeLog("Writing keyed data to history table using " + targetPartitionCount + " partitions","I")

    // Stores the deduplicated batch under this input id in the source's history table before any
    // merge.
    overwriteTablePartition(dfFiltered, "hub_history_" + sourceId, processInputId, targetPartitionCount)

    val enrDf = dfFiltered
      .withColumn("s_input_id", lit(processInputId))

    //handle case where schema has changed and there are more hive columns than current ENR schema columns
    val schemaDf = spark.sql(s"SELECT * FROM hive_metastore.${systemConfiguration.hiveSchemaName}." + refreshTable + " LIMIT 0")
    // LIMIT 0 yields only the schema; any table column the batch lacks is filled with null in the
    // select below.
    val hiveColumns = schemaDf.columns

    val fullDf = enrDf
      .select(hiveColumns.map(c => if (enrDf.columns.contains(c)) col(c) else lit(null).as(c)): _*)

    //union new data with existing hub data
    val hubDf = spark.table("hive_metastore." + systemConfiguration.hiveSchemaName + "." + refreshTable)

    // For hub keys {A, B} and batch keys {B, C}, the result holds batch rows B and C plus hub row
    // A.
    writeLog("Filtering to most recent version of data.", "I")

    //keep the new records plus the hub records whose key does not appear in the new batch
    val updatedHub = fullDf.select(hiveColumns.map(col(_)): _*).union(
      hubDf.join(fullDf, fullDf("s_key") === hubDf("s_key"), "leftanti")
        .select(hiveColumns.map(col(_)): _*))

    // .as fails when the parameter is missing, so every key process must set
    // timestamp_rules_exist.
    val timestampRulesExist = (process.parameters \ "timestamp_rules_exist").as[Boolean]
    if (!timestampRulesExist) {
      //retain original s_update_timestamp and input_id from CDC output
      val timestampField = (process.parameters \ "timestamp_field").asOpt[String]

      //hive columns taken unchanged from the consolidated hub
      writeLog("Updating unchanged record timestamps and input ids", "I")
      // These columns come from the merged hub; status, timestamp, input id and the optional
      // timestamp field are taken from CDC where a match exists.
      val hubOnlyColumns = hiveColumns
        .filter(field => field != "s_update_timestamp" && field != "s_input_id" && field != "s_record_status_code" && !timestampField.contains(field))
      val cdcFilePath = systemConfiguration.datalakePathResolved + "/" + "source_" + sourceId + "/cdc/cdc_input_" + processInputId
      // Only rank-1 'U' rows (timestamp-only updates) are used, so their timestamp, input id and
      // status replace the merged values for the same key.
      val cdcDf = readFile(cdcFilePath)
        .withColumn("s_input_id", lit(processInputId))
        .filter("s_record_status_code = 'U' AND s_duplicate_rank = 1")

      val timestampFieldSeq = timestampField match {
        case Some(x) => Seq(coalesce(cdcDf(x), updatedHub(x)).as(x))
        case _ => Seq()
      }

      // The left join keeps every merged row and coalesce prefers the CDC value. The output
      // columns are the hub-only columns followed by the CDC-derived ones, not the table's column
      // order.
      val completeDf = updatedHub.join(cdcDf, updatedHub("s_key") === cdcDf("s_key"), "left")
        .select(hubOnlyColumns.map(updatedHub(_)) ++ Seq(coalesce(cdcDf("s_update_timestamp"), updatedHub("s_update_timestamp")).as("s_update_timestamp"),
          coalesce(cdcDf("s_input_id"), updatedHub("s_input_id")).as("s_input_id"),
          coalesce(cdcDf("s_record_status_code"), updatedHub("s_record_status_code")).as("s_record_status_code")
          ) ++ timestampFieldSeq
        : _*)

      writeLog("Keyed data successfully consolidated with unchanged data.", "I")

      completeDf
    }else{
      writeLog("Keyed data successfully consolidated.", "I")
      updatedHub
    }
  }

  override def effectiveRangeCounts: Array[JsValue] = {
    // Reads hub_<sourceId> directly and counts rows per input id in total and by status: N as new,
    // C as changed and U as latest_timestamp_update.
    spark.sql(s"SELECT s_input_id, count(1) as total_record_count, SUM(CAST(s_record_status_code = 'N' as int)) as new,\n              SUM(CAST(s_record_status_code = 'C' as int)) as changed, SUM(CAST(s_record_status_code = 'U' as int)) as latest_timestamp_update\n              FROM hive_metastore.${systemConfiguration.hiveSchemaName}.hub_" + sourceId + " GROUP BY s_input_id").toJSON.collect().map(Json.parse(_))
  }


  override def runRefresh: Unit = {
    writeHubTable(dfToWrite)
  }

  override def runRecalc: Unit = {
    writeLog("Running Keep Current query and writing to table.", "I")

    // Applies the process query to the merged data, which is already written to history, before
    // writing the hub.
    val dfFinal = runQueryAndCheckCounts(query.get, dfToWrite).df
    writeHubTable(dfFinal)
  }
}

/**
 * Each full load is written as its own history partition, which is why refreshTable points at the
 * history table.
 */
class RefreshFull(val process: ProcessRecord) extends RefreshTrait {
  override def refreshTable:String = "hub_history_" + sourceId

  /**
   * The select aligns the batch to the table's current columns, using null for any that the batch
   * lacks.
   */
  private lazy val dfToWrite = {
    val enrDf = df.withColumn("s_input_id", lit(processInputId))

    //handle case where schema has changed and there are more hive columns than current ENR schema columns
    val schemaDf = spark.table(s"hive_metastore.${systemConfiguration.hiveSchemaName}." + refreshTable)
    val hiveColumns = schemaDf.columns

    enrDf
      .select(hiveColumns.map(c => if (enrDf.columns.contains(c)) col(c) else lit(null).as(c)): _*)
  }

  override def effectiveRangeCounts: Array[JsValue] = {
    Array[JsValue](Json.obj("s_input_id" -> processInputId, "total_record_count" -> dfToWrite.count))
  }

  override def runRefresh: Unit = {
    //write data to history table using input as partition
    val targetPartitionCount = partitionCount(sourceFilePath)
    writeLog("Writing Full data to history table with " + targetPartitionCount + " partitions","I")
    // Only this input id's partition is replaced, and earlier loads stay in the history table.
    overwriteTablePartition(dfToWrite, refreshTable, processInputId, targetPartitionCount)
    writeLog("Data written updating hub view.","I")

    // Update the hub view to only read from the most recent partition
    updateHubViewFullRefresh(sourceId, processInputId)
    writeLog("Hub view updated successfully","I")
  }

  override def runRecalc: Unit = {
    writeLog("Running Keep Current query and writing to table.", "I")
    // The query result, not the raw batch, becomes this input's partition.
    val dfFinal = runQueryAndCheckCounts(query.get, dfToWrite).df

    //write data to history table using input as partition
    val targetPartitionCount = partitionCount(sourceFilePath)
    writeLog("Writing Full data to history table with " + targetPartitionCount + " partitions","I")

    overwriteTablePartition(dfFinal, refreshTable, processInputId, targetPartitionCount)

    //update the hub view to only read from the most recent partition
    updateHubViewFullRefresh(sourceId, processInputId)
    writeLog("Query ran and data written successfully.", "I")
  }

  /**
   * Measures only the current input's partition. NOSCAN refreshes the size statistics, and a value
   * like "12345 bytes" becomes 12345 once "bytes" is removed and the rest is cast.
   */
  override def hubTableSize: Long = {
    spark.sql(s"ANALYZE TABLE hive_metastore.${systemConfiguration.hiveSchemaName}." + refreshTable + s" PARTITION (s_input_id = $processInputId) COMPUTE STATISTICS NOSCAN")
    spark.sql(s"DESC EXTENDED hive_metastore.${systemConfiguration.hiveSchemaName}." + refreshTable + s" PARTITION (s_input_id = $processInputId)")
      .filter("col_name='Partition Statistics'").selectExpr("cast(replace(data_type,'bytes','') as bigint)").head.getLong(0)
  }
}

class RefreshTimestamp(val process: ProcessRecord) extends RefreshTrait {
  /**
   * The inherited effective-range JSON is returned as a sequence of range objects.
   */
  override def inputRanges: Seq[JsValue] = {
    calculateEffectiveRanges().as[Seq[JsValue]]
  }
}

class RefreshSequence(val process: ProcessRecord) extends RefreshTrait {
  /**
   * Uses the same inherited effective-range calculation as the timestamp refresh.
   */
  override def inputRanges: Seq[JsValue] = {
    calculateEffectiveRanges().as[Seq[JsValue]]
  }
}

class RefreshNone(val process: ProcessRecord) extends RefreshTrait {
  /**
   * Each input id becomes its own range with no bounds; for ids 3 and 4 the result is
   * [{"input_id":3},{"input_id":4}].
   */
  override def inputRanges: Seq[JsValue] = {
    inputIds.map(inputId => Json.obj("input_id" -> inputId))
  }
}
