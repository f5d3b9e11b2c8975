/*
 * Runs a Spark structured-streaming ingestion for one process record: it reads a Delta table or a
 * Kafka topic, normalizes the schema, adds a row id, runs a generated enrichment query and appends
 * the result to a hub Delta table. For Kafka, the starting offsets can come from offsets stored in
 * Postgres. A row count gathered through observed metrics is written to Postgres every minute by a
 * scheduled task, and once more when the query ends. That same database call returns a stop flag,
 * which halts the stream and decides whether the process ends as "P" or "F". start blocks until
 * the query terminates.
 */
package com.jalvavio.sparky.processes.legacy

import com.jalvavio.sparky.Main
import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}
import com.jalvavio.sparky.CaseClasses._
import org.apache.spark.sql.functions.{count, lit}
import org.apache.spark.sql.streaming._
import play.api.libs.json.{JsObject, JsValue, Json}
import anorm._
import anorm.postgresql._
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.{Executors, ScheduledExecutorService}

import scala.concurrent.duration._

/**
 * Reads every setting from the process record's JSON parameters and from the connection parameters
 * fetched by connection_id; a missing required key throws before any stream starts.
 */
class Stream(val process: ProcessRecord) extends ProcessExecution with HubTableCheck {

  def start(): Unit = {
    val processId = process.processId
    val inputId = process.inputId
    val sourceId = process.sourceId
    val parametersRaw = process.parameters
    // Throws NoSuchElementException if the record has no connection type.
    val ingestionType = process.connectionType.get

    val trimStringData = (parametersRaw \ "trim_string_data").asOpt[String].getOrElse("no_trim")
    val triggerType = (parametersRaw \ "trigger_type").as[String]
    // trigger_interval is needed only by the interval trigger type.
    val triggerInterval = (parametersRaw \ "trigger_interval").asOpt[String].orNull

    // None keeps Spark's default trigger, where the next micro-batch starts as soon as the
    // previous one finishes; AvailableNow processes what is available and then stops the query.
    val triggerDefinition = triggerType match {
      case "default_micro_batch" => None
      case "interval_micro_batch" => Some(Trigger.ProcessingTime(triggerInterval))
      case "available_now_micro_batch" => Some(Trigger.AvailableNow())
      case _ => throw new Exception(s"${triggerType} trigger type unsupported")
    }
    writeLog(s"Starting Sparky ${ingestionType} Ingestion for input id ${inputId}", "I")

    // The checkpoint is keyed by source id, so restarting the same source resumes from its stored
    // progress.
    val checkpointFilePath = s"${Main.systemConfiguration.datalakePath}/source_${sourceId}/checkpoint"
    val connectionId = (parametersRaw \ "connection_id").as[Int]
    val connectionParametersRaw = getConnectionParameters(connectionId)
    val connectionSubType = (connectionParametersRaw \ "connection_sub_type").as[String]
    val connParams = (connectionParametersRaw \ "parameters").as[JsValue]

    //READ STREAM
    val rawIngestedDF = ingestionType match {
      case "table" => {
        writeLog(s"Starting table stream ingestion for input id: ${inputId}", "I")
        writeLog(s"Event ingestion type: ${connectionSubType}", "I")

        // Table sources may only come through a unity or hive connection.
        if (!Seq("unity", "hive").contains(connectionSubType))
          throw new Exception(s"${connectionSubType} driver is unsupported for stream processing type. Please switch to batch processing type or change connection driver to unity")

        val catalog = (connParams \ "catalog").asOpt[String].getOrElse("hive_metastore")
        val tableName = (parametersRaw \ "source_query").as[String]
        // isDeltaTable is checked first because the reader below uses the delta format.
        if (!isDeltaTable(catalog, tableName)) throw new Exception(s"${catalog}.${tableName} is not a delta table")
        writeLog(s"Reading delta table: ${catalog}.${tableName}", "I")
        // ignoreDeletes lets the stream skip Delta commits that delete data at partition
        // boundaries, instead of failing on them.
        spark.readStream
          .option("ignoreDeletes", "true")
          .format("delta")
          .table(s"${catalog}.${tableName}")
      }

      case "event" => {
        writeLog(s"Starting event stream ingestion for input id: ${inputId}", "I")
        writeLog(s"Event ingestion type: ${connectionSubType}", "I")
        if (connectionSubType != "kafka")
          throw new Exception(s"${connectionSubType} event type is not supported for sparky ingestion")

        val bootstrapServers = (connParams \ "kafka_bootstrap_servers").as[String]
        val topicName = (parametersRaw \ "topic_name").as[String]

        val userDefinedStartingOffsets = (parametersRaw \ "starting_offsets").asOpt[String] //latest, earliest, deltas or specific json
        val userDefinedEndingOffsets = (parametersRaw \ "ending_offsets").asOpt[String].getOrElse("latest") //latest or specific json
        val numberOfTopicPartitions = (parametersRaw \ "number_of_topic_partitions").asOpt[Int]

        // Later objects win on duplicate keys, so connection-level sensitive parameters override
        // all the others. The final get throws if any value is not a JSON string.
        val kafkaParameters: Map[String, String] = ((parametersRaw \ "kafka_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
          (parametersRaw \ "kafka_sensitive_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
          (connParams \ "kafka_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
          (connParams \ "kafka_sensitive_parameters").asOpt[JsObject].getOrElse(Json.obj()))
          .validate[Map[String, String]].get

        //create final starting offsets
        val processOffsetsResult = withPG { conn =>
          // Returns one JSON value; its event_offsets field, if present, holds partition-to-offset
          // pairs from the latest processed input.
          SQL(s"""select sparky.get_latest_event_offsets(${sourceId})""")
            .as(SqlParser.scalar[JsValue].single)(conn)
        }

        val processOffsets = (processOffsetsResult \ "event_offsets").asOpt[JsValue]
        // Sets every partition to -2, Kafka's JSON marker for earliest. For example, 3 partitions
        // give {"0":-2,"1":-2,"2":-2}.
        val fillMissingPartitionOffsets = if (numberOfTopicPartitions.isDefined) {
          (0 until numberOfTopicPartitions.get)
            .foldLeft(Json.obj())((acc, ele) =>
              acc ++ Json.obj(ele.toString -> -2))
        } else Json.obj()

        val kafkaParametersWithOffsets: Map[String, String] = {
          // Stored offsets are used only when the user asked for "deltas" and some exist. They are
          // merged on the right, so stored {"1":57} with 3 partitions gives
          // {"0":-2,"1":57,"2":-2}. "deltas" with no stored offsets, or no setting at all, falls
          // through to earliest.
          if (processOffsets.isDefined && userDefinedStartingOffsets.contains("deltas")) {
            val startingOffsetsResolved = Json.obj(topicName -> (fillMissingPartitionOffsets ++ processOffsets.get.as[JsObject])).toString
            writeLog(s"Using starting offsets from latest passed input: ${startingOffsetsResolved}", "I")
            kafkaParameters ++ Map("startingOffsets" -> startingOffsetsResolved)
          } else if (userDefinedStartingOffsets.isDefined && userDefinedStartingOffsets.get != "deltas") {
            writeLog(s"Using user defined starting offsets: ${userDefinedStartingOffsets.get}", "I")
            kafkaParameters ++ Map("startingOffsets" -> userDefinedStartingOffsets.get)
          } else {
            writeLog("Using starting offsets: earliest", "I")
            kafkaParameters ++ Map("startingOffsets" -> "earliest")
          }
        }

        writeLog(s"Using ending offsets: ${userDefinedEndingOffsets}", "I")

        // Explicit option calls after options(...) override any kafka.bootstrap.servers, subscribe
        // or kafka.client.id given in the parameter maps.
        val df = spark
          .readStream
          .format("kafka")
          .option("kafka.bootstrap.servers", bootstrapServers)
          .options(kafkaParametersWithOffsets)
          .option("subscribe", topicName)
          .option("kafka.client.id", "Databricks")
          .load()

        // Builds the key and value column expressions from the process and connection parameters.
        val (keyColumn, valueColumn) = setKeyAndValueColumns(df, parametersRaw, connParams, "ingestion")

        import spark.implicits._
        // Partition and offset are kept alongside key and value, so each row records its Kafka
        // position.
        df.select($"partition", $"offset", $"timestamp", $"timestampType", keyColumn, valueColumn)

      }

      case _ => {
        throw new Exception(s"${ingestionType} is not supported for sparky ingestion")
      }
    }

    writeLog("Data read successfully. Normalizing schema.","I")
    //NORMALIZE EXTERNAL SCHEMA
    val dfUpdate =  normalizeSchema(rawIngestedDF)

    //ADD ROW IDENTIFIER
    val dfFinal = AddRowID(dfUpdate).addRowId(parametersRaw)

    writeLog("Schema normalized, row id added. Checking hub table","I")
    
    //HUB TABLE CHECK
    hubTableCheck()

    writeLog("Hub table exists or created. Updating hub view","I")

    // Refreshes the hub view for this source once the hub table is known to exist.
    updateHubViewHive(sourceId)

    //PAYLOAD
    val generateEnrQueryResult = withPG { conn =>
      // The function reports failure through its returned text, not through an exception, so the
      // prefix check below is what stops a bad query from running.
      SQL(s"""select meta.u_enr_query_generate_query(${sourceId},'input',${inputId},null)""")
        .as(SqlParser.scalar[String].single)(conn)
    }
    if(generateEnrQueryResult.startsWith("QUERY GENERATION ERROR")){
      throw new Exception(s"Stream process initialization failed due to enrichment query generation failure: ${generateEnrQueryResult}")
    }

    // The listener below runs on the driver, so this accumulator is only added to and read there.
    val rollingRowCount = Main.spark.sparkContext.longAccumulator("RollingRowCount")
    // Attaches a named metric that counts the rows of each micro-batch; it surfaces in the
    // progress events handled below.
    val dfObserved: org.apache.spark.sql.Dataset[org.apache.spark.sql.Row] = dfFinal.observe("rowcount",count(lit(1)).as("rc"))
    // Makes the generated enrichment SQL runnable against the observed frame before spark.sql
    // executes it.
    val runQuery = queryReplaced(generateEnrQueryResult,dfObserved)
    val queryToDeltaPreTrigger = spark
      .sql(runQuery)
      .withColumn("s_input_id", lit(inputId))
      .writeStream
      .format("delta")
      .option("checkpointLocation", checkpointFilePath)
      .outputMode("append")
    // A trigger is applied only when one was chosen; otherwise the writer keeps Spark's default.
    var queryToDeltaWithTrigger = queryToDeltaPreTrigger
    if (triggerDefinition.isDefined) {
      queryToDeltaWithTrigger = queryToDeltaPreTrigger.trigger(triggerDefinition.get)
    }
    // toTable starts the query and returns at once; the run id from here identifies this query in
    // the listener.
    val queryToDelta = queryToDeltaWithTrigger
      .toTable(s"hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_${process.sourceId}")

    writeLog(s"Streaming data into hive_metastore.${Main.systemConfiguration.hiveSchemaName}.hub_${process.sourceId} with using checkpoint path ${checkpointFilePath}", "I")

    // A session listener receives events from every query, so each handler first checks that the
    // run id matches this query.
    spark.streams.addListener(new StreamingQueryListener() {
      override def onQueryStarted(event: StreamingQueryListener.QueryStartedEvent): Unit = if (event.runId == queryToDelta.runId) {
        writeLog(s"Stream listener query started at ${event.timestamp}", "I")
      }

      override def onQueryProgress(event: StreamingQueryListener.QueryProgressEvent): Unit = if (event.progress.runId == queryToDelta.runId) {
        // The "rowcount" and "rc" names must match the observe call above. A progress event without
        // new data carries no metric and adds nothing.
        val rows = Option(event.progress.observedMetrics.get("rowcount")).map(_.getAs[Long]("rc")).getOrElse(0L)
        // Keeps a running total over the whole stream; it is not reset between micro-batches.
        rollingRowCount.add(rows)
      }

      // Writes the final count, then uses the returned flag to tell a user stop ("P") from any
      // other termination ("F").
      override def onQueryTerminated(event: StreamingQueryListener.QueryTerminatedEvent): Unit = if (event.runId == queryToDelta.runId) {
          writeLog(s"Final row count: ${rollingRowCount.value}", "I")
          val stopStreamFlag = withPG { conn => //update stream record count & return stop stream flag (manual stop)
            SQL("""select sparky.update_stream_record_count({input_id},{input_rows},{source_id})""")
              .on("input_id" -> inputId, "input_rows" -> rollingRowCount.value, "source_id" -> sourceId)
              .as(SqlParser.scalar[Boolean].single)(conn)
          }
          // The flag is true when the database reports a manual stop request.
          if(stopStreamFlag) {
            writeLog("Stream terminated by user","I")
            writeLog("Stream ended successfully", "I")
            endProcess("P")
          }
            else {
              writeLog(s"Stream terminated abnormally: ${event.json}", "E")
              if (event.exception.isDefined) writeLog(s"Exception thrown from stream query termination: ${event.exception.get}, error class: ${event.errorClassOnException.getOrElse("unknown")}", "E")
              endProcess("F")
          }
        }
    })

    val writeCountTask = new Runnable {
      // Sends the current total, overwriting any earlier report, and stops the query when the
      // database asks for it; the stop then reaches onQueryTerminated.
      def run(): Unit = try {
        val stopStreamFlag = withPG { conn => //update stream record count & return stop stream flag (manual stop)
          SQL("""select sparky.update_stream_record_count({input_id},{input_rows},{source_id})""")
            .on("input_id" -> inputId, "input_rows" -> rollingRowCount.value, "source_id" -> sourceId)
            .as(SqlParser.scalar[Boolean].single)(conn)
        }
        if(stopStreamFlag) {
          writeLog("Stop stream flag set to true, stopping stream", "I")
          queryToDelta.stop()
        }
      } catch {
        // A run that throws would cancel all later runs, so errors are only logged.
        case e: Exception => writeLog("Error writing stream row count: " + e.toString, "E")
      }
    }
    // One thread is enough because only this task is scheduled.
    val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    // Runs once at once and then every 60000 ms.
    scheduler.scheduleAtFixedRate(writeCountTask, 0.seconds.toMillis, 1.minute.toMillis, MILLISECONDS)

    // awaitTermination rethrows a query failure, so the finally still shuts the scheduler down and
    // stops the periodic writes.
    try queryToDelta.awaitTermination() finally scheduler.shutdown()

  }

}
