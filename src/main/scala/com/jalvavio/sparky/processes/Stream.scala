/*
 * Runs one long-lived Spark structured stream for a process record. It reads either a Delta table
 * or a Kafka topic, normalizes the schema, adds a row id, runs an enrichment query fetched from
 * Postgres over the data, and appends the result to the hub table under a checkpoint kept per
 * source. Per-batch row counts come from an observed metric and are summed in a driver accumulator
 * by a session listener. A scheduled task writes the running count to Postgres every minute and
 * stops the query when the returned flag is true. On termination the listener writes the final
 * count and ends the process as "P" or "F", depending on that flag.
 */
package com.jalvavio.sparky.processes

import com.jalvavio.sparky.Main
import com.jalvavio.sparky.Utils._
import com.jalvavio.sparky.CaseClasses.ProcessRecord
import org.apache.spark.sql._
import play.api.libs.json.{JsObject, JsValue, Json}
import anorm.{SQL, _}
import anorm.postgresql.jsValueColumn
import org.apache.spark.sql.streaming.StreamingQueryListener.{QueryProgressEvent, QueryStartedEvent, QueryTerminatedEvent}
import org.apache.spark.sql.streaming.{StreamingQueryListener, Trigger}
import java.util.concurrent.{Executors, TimeUnit}
import scala.concurrent.duration._

/**
 * One instance drives one process record; start is its only entry point and blocks the calling
 * thread until the stream ends.
 */
class Stream(val process: ProcessRecord) extends ProcessExecution with HubTableCheck {

  def start(): Unit = {
    // Throws if connectionType is empty; the value chooses the "table" or "event" reader below.
    val ingestionType = process.connectionType.get

    val trimStringData = (process.parameters \ "trim_string_data").asOpt[String].getOrElse("no_trim")

    // trigger_interval is needed only by the interval trigger type.
    val triggerType = (process.parameters \ "trigger_type").as[String]
    // Left null when absent; only the interval branch reads it.
    val triggerInterval = (process.parameters \ "trigger_interval").asOpt[String].orNull

    // None keeps Spark's default micro-batch trigger, and an unknown type fails before any
    // connection or table is touched.
    val triggerDefinition: Option[Trigger] =
      triggerType match {
        case "default_micro_batch" => None
        case "interval_micro_batch" => Some(Trigger.ProcessingTime(triggerInterval))
        case "available_now_micro_batch" => Some(Trigger.AvailableNow())
        case _ => throw new Exception(s"$triggerType trigger type unsupported")
      }

    writeLog(s"Starting Sparky $ingestionType Ingestion for input id ${process.inputId}")
    // Keyed by source id, not input id, so every input of the same source resumes from the same
    // checkpoint and skips data already committed there.
    val checkpointFilePath: String = s"${Main.systemConfiguration.datalakePath}/source_${process.sourceId}/checkpoint"

    val connectionId = (process.parameters \ "connection_id").as[Int]
    // The connection record supplies the driver sub type, which gates the allowed readers, and the
    // connection-level parameters merged below.
    val connectionParametersRaw = getConnectionParameters(connectionId)
    val connectionSubType = (connectionParametersRaw \ "connection_sub_type").as[String]
    val connParams = (connectionParametersRaw \ "parameters").as[JsValue]

    val df: DataFrame = ingestionType match {
      case "table" =>
        writeLog(s"Starting table stream ingestion for input id: ${process.inputId}")
        writeLog(s"Event ingestion type: $connectionSubType")

        if (!(connectionSubType == "unity" || connectionSubType == "hive"))
          throw new Exception(s"$connectionSubType driver is unsupported for stream processing type. Please switch to batch processing type or change connection driver to unity")

        // Without a catalog the table is looked up in hive_metastore; source_query holds a table
        // name here, not a query.
        val catalog = (connParams \ "catalog").asOpt[String].getOrElse("hive_metastore")
        val tableName: String = (process.parameters \ "source_query").as[String]

        if (!isDeltaTable(catalog, tableName))
          throw new Exception(s"$catalog.$tableName is not a delta table")

        writeLog(s"Reading delta table: $catalog.$tableName")

        // With ignoreDeletes the stream keeps running when rows are deleted from the source table,
        // and those deletions are not propagated.
        Main.spark.readStream
          .option("ignoreDeletes", "true") //ignore deletes on source
          .format("delta")
          .table(s"$catalog.$tableName")
      case "event" => { // Event
        writeLog(s"Starting event stream ingestion for input id: ${process.inputId}")

        if (connectionSubType != "kafka")
          throw new Exception(s"${connectionSubType} event type is not supported")

        //Kafka Ingestion
        val bootstrapServers = (connParams \ "kafka_bootstrap_servers").as[String]
        val topicName = (process.parameters \ "topic_name").as[String]
        val userDefinedStartingOffsets = (process.parameters \ "starting_offsets").asOpt[String]
        val userDefinedEndingOffsets = (process.parameters \ "ending_offsets").asOpt[String].getOrElse("latest")
        val numberOfTopicPartitions = (process.parameters \ "number_of_topic_partitions").asOpt[Int]

        // JsObject ++ lets later keys win, so precedence rises from process parameters to process
        // sensitive, connection, and connection sensitive parameters; validate.get throws if any
        // value is not a string.
        val kafkaParameters = ((process.parameters \ "kafka_parameters").asOpt[JsObject].getOrElse(Json.obj())
          ++ (process.parameters \ "kafka_sensitive_parameters").asOpt[JsObject].getOrElse(Json.obj())
          ++ (connParams \ "kafka_parameters").asOpt[JsObject].getOrElse(Json.obj())
          ++ (connParams \ "kafka_sensitive_parameters").asOpt[JsObject].getOrElse(Json.obj()))
          .validate[Map[String, String]].get

        // Getting the latest event offsets
        val processOffsetsResult = withPG { conn =>
          // Returns one JSON value per source; its event_offsets field holds stored partition
          // offsets keyed by partition number.
          SQL(s"select sparky.get_latest_event_offsets(${process.sourceId})")
            .as(SqlParser.scalar[JsValue].single)(conn)
        }

        val processOffsets = (processOffsetsResult \ "event_offsets").asOpt[JsValue]

        // Fill out any missing partition offset with -2, which indicates earliest offset
        val fillMissingPartitionOffsets = {
          // With 3 partitions this yields {"0":-2,"1":-2,"2":-2}; without a partition count it
          // stays empty, so only stored partitions get offsets.
          if (numberOfTopicPartitions.isDefined) {
            Range(0, numberOfTopicPartitions.get)
              .foldLeft(Json.obj())((acc, ele) => acc ++ Json.obj(ele.toString -> -2))
          }
          else
            Json.obj()
        }

        val kafkaParametersWithOffsets = {
          // Stored offsets override the -2 defaults: stored {"1":57} with 3 partitions gives
          // {"topic":{"0":-2,"1":57,"2":-2}}. If "deltas" is asked for but nothing is stored,
          // control falls through to the final branch and reads from earliest.
          if (processOffsets.isDefined && userDefinedStartingOffsets.isDefined && userDefinedStartingOffsets.get == "deltas") {
            val startingOffsetsResolved = Json.obj(topicName -> (fillMissingPartitionOffsets ++ processOffsets.get.as[JsObject])).toString
            writeLog("Using starting offsets from latest passed input: " + startingOffsetsResolved)
            kafkaParameters ++ Map("startingOffsets" -> startingOffsetsResolved)
          }
          else if (userDefinedStartingOffsets.isDefined && userDefinedStartingOffsets.get != "deltas") {
            writeLog("Using user defined starting offsets: " + userDefinedStartingOffsets.get)
            kafkaParameters ++ Map("startingOffsets" -> userDefinedStartingOffsets.get)
          }
          else {
            writeLog("Using starting offsets: earliest")
            kafkaParameters ++ Map("startingOffsets" -> "earliest")
          }
        }

        writeLog("Using ending offsets: " + userDefinedEndingOffsets)

        val df = Main.spark.readStream
          .format("kafka")
          .option("kafka.bootstrap.servers", bootstrapServers)
          .options(kafkaParametersWithOffsets)
          .option("subscribe", topicName)
          .option("kafka.client.id", "Databricks")
          .load()

        // Key and value column expressions are chosen from the process and connection parameters
        // for the "ingestion" use.
        val (keyColumn, valueColumn) = setKeyAndValueColumns(df, process.parameters, connParams, "ingestion")

        import Main.spark.implicits._
        // Kafka partition, offset and timestamp metadata are kept beside the key and value.
        df.select($"partition", $"offset", $"timestamp", $"timestampType", keyColumn, valueColumn)
      }
      case _ => throw new Exception(s"$ingestionType is not supported")
    }

    //Rename columns and add row id
    writeLog("Data read successfully. Normalizing schema.")
    val dfUpdate = normalizeSchema(df)
    // The row id settings come from the process parameters.
    val dfFinal = AddRowID(dfUpdate).addRowId(process.parameters)
    writeLog("Schema normalized, row id added. Checking hub table")
    writeLog("Hub table exists or created. Updating hub view")

    //Check if hub table exists, create if not, add partition if yes
    hubTableCheck()
    // The enrichment query text is generated in Postgres for this source and input; failures come
    // back as text, not as an SQL error.
    val generateEnrQueryResult = withPG { conn =>
      SQL("select meta.u_enr_query_generate_query("
        + process.sourceId + ",'input'," + process.inputId + ",null)")
        .as(SqlParser.scalar[String].single)(conn)
    }

    //Check if enrichment query generated without errors
    if (generateEnrQueryResult.startsWith("QUERY GENERATION ERROR")) //error generating enrichment query
      throw new Exception("Stream process initialization failed due to enrichment query generation failure: " + generateEnrQueryResult)

    // The accumulator lives on the driver, where the listener callbacks add to it and the
    // scheduled task reads it.
    val rollingRowCount = Main.spark.sparkContext.longAccumulator("RollingRowCount")
    // Adds one metric "rc" under the name "rowcount" to each micro-batch's progress;
    // onQueryProgress reads it back by these two names.
    val dfObserved=dfFinal.observe("rowcount",functions.count(functions.lit(1)).as("rc"))
    val runQuery = queryReplaced(generateEnrQueryResult, dfObserved)

    //Stream to Delta
    val queryToDeltaPreTrigger =
      // Add input id
      Main.spark.sql(runQuery).withColumn("s_input_id",functions.lit(process.inputId))
      // Stream to delta
      .writeStream.format("delta")
      .option("checkpointLocation", checkpointFilePath)
      .outputMode("append")

    // Without a trigger Spark starts each micro-batch as soon as the previous one finishes.
    val queryToDeltaWithTrigger =
    // Set trigger option if defined in source
      if (triggerDefinition.isDefined)
        queryToDeltaPreTrigger.trigger(triggerDefinition.get)
      else queryToDeltaPreTrigger

    // toTable starts the query and returns at once; the listener and scheduler below are attached
    // to the already running query.
    val queryToDelta = queryToDeltaWithTrigger.toTable(process.hubTable)

    writeLog(s"Streaming data into ${process.hubTable} using checkpoint path ${checkpointFilePath}")

    // Accumulate row counts and write final row count on stream termination
    val queryListener = new StreamingQueryListener() {
      override def onQueryStarted(event: QueryStartedEvent): Unit = if (event.runId == queryToDelta.runId) {
        writeLog(s"Stream listener query started at ${event.timestamp}")
      }

      override def onQueryProgress(event: QueryProgressEvent): Unit = if (event.progress.runId == queryToDelta.runId) {
        // Each progress event reports only that batch's count, so the accumulator sums them. A
        // progress event without new data carries no metric and adds nothing.
        val rows = Option(event.progress.observedMetrics.get("rowcount")).map(_.getAs[Long]("rc")).getOrElse(0L)
        rollingRowCount.add(rows)
      }

      // The same Postgres function as the periodic task stores the final count and returns the
      // stop flag. Any termination without that flag, including a batch run that finishes by
      // itself, ends the process as "F".
      override def onQueryTerminated(event: QueryTerminatedEvent): Unit = if (event.runId == queryToDelta.runId) {
        writeLog("Final row count: "+rollingRowCount.value)
        val stopStreamFlag = withPG { conn =>
          val sql = SQL("select sparky.update_stream_record_count({input_id},{input_rows},{source_id})")
          val parameters = Seq(
            NamedParameter("input_id", process.inputId),
            NamedParameter("input_rows", rollingRowCount.value),
            NamedParameter("source_id", process.sourceId)
          )
          sql.on(parameters: _*).as(SqlParser.scalar[Boolean].single)(conn)
        }

        if (stopStreamFlag) {
          writeLog(s"Stream terminated by user")
          writeLog(s"Stream ended successfully")
          endProcess("P")
        }
        else {
          writeLog(s"Stream terminated abnormally: ${event.json}", "E")
          if(event.exception.isDefined)
            // errorClassOnException is only logged, as "none" when absent.
            writeLog(s"Exception thrown from stream query termination: ${event.exception.get}, error class: ${event.errorClassOnException.getOrElse("none")}","E")
          endProcess("F")
        }
      }
    }
    // The listener is registered on the session-wide manager, so each callback skips the events of
    // other query runs in this session, earlier runs from the same checkpoint included.
    Main.spark.streams.addListener(queryListener)

    // Write row count every minute for stop stream flag check
    val writeCountTask = new Runnable() {
      // One call both records the running count and reports whether a user has asked the stream to
      // stop.
      def run(): Unit = try {
        val stopStreamFlag = withPG { conn =>
          val sql = SQL("select sparky.update_stream_record_count({input_id},{input_rows},{source_id})")
          val parameters = Seq(
            NamedParameter("input_id", process.inputId),
            NamedParameter("input_rows", rollingRowCount.value),
            NamedParameter("source_id", process.sourceId)
          )
          sql.on(parameters: _*).as(SqlParser.scalar[Boolean].single)(conn)
        }

        if (stopStreamFlag) {
          writeLog("Stop stream flag set to true, stopping stream")
          // Stopping ends awaitTermination and fires onQueryTerminated, which writes the count
          // once more and ends the process as "P".
          queryToDelta.stop
        }
      } catch {
        // A run that throws would cancel all later runs, so errors are only logged.
        case exc: Exception => writeLog(s"Error writing stream row count: ${exc.toString}", "E")
      }
    }

    // One thread, first run immediately, then every minute.
    val scheduler = Executors.newScheduledThreadPool(1)
    // The first run is immediate (0 ms), then every 60000 ms; one thread means runs never overlap.
    scheduler.scheduleAtFixedRate(writeCountTask, 0.seconds.toMillis /* initial delay */ , 1.minute.toMillis /* interval */ , TimeUnit.MILLISECONDS /* interval time unit */)

    // awaitTermination rethrows a query failure, but the finally block still shuts the scheduler
    // down so no periodic write outlives the stream.
    try queryToDelta.awaitTermination() finally scheduler.shutdown()
  }

}
