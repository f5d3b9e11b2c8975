/*
 * Sends the result of a process's SQL query either to a Kafka topic or to a Delta table, choosing
 * by the process's processing type and output_type. start is the entry point: in batch mode it
 * handles only event output, writing the query result to Kafka once and ending the process with a
 * record count. In stream mode it builds a streaming query with one of the two writers, then stops
 * it when a stop flag read from Postgres through sparky.check_stop_stream_flag turns true. A
 * listener ends the process as passed or failed once that run terminates. Both writers register
 * the Delta source as temp view output_<outputId> before running the query, and keep checkpoints
 * under a path keyed by output id and source id.
 */
package com.jalvavio.sparky.processes.Output

import java.util.concurrent.TimeUnit

import org.apache.spark.sql.streaming._
import play.api.libs.json.{JsObject, Json, _}
import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.CaseClasses.OutputReads.{connectionParametersReads, outputPackageParametersReads}
import anorm.{SQL, SqlParser}
import com.jalvavio.sparky.Utils.{SchemaCheckDelta, SchemaCheckWrapper}
import com.jalvavio.sparky.Main
import org.apache.spark.sql.streaming.StreamingQueryListener.{QueryIdleEvent, QueryProgressEvent, QueryStartedEvent, QueryTerminatedEvent}

import java.util.concurrent.Executors

import scala.concurrent.duration.DurationInt

/**
 * The process record supplies the source id, parameters, processing type and hub table that every
 * path below reads.
 */
class OutputStream(val process: ProcessRecord) extends Output with SchemaCheckWrapper with SchemaCheckDelta{

  //write to delta
  def writeToTableOutputStream(parametersRaw:JsValue, query:String ):StreamingQuery = {

    // The output id names both the temp view and the checkpoint folder, so two outputs of one
    // source never share a checkpoint.
    val outputId = (parametersRaw \ "output_id").as[Int]
    val connectionId = (parametersRaw \ "connection_id").as[Int]
    val connectionParametersRaw = getConnectionParameters(connectionId)
    val connectionSubType = (connectionParametersRaw \ "connection_sub_type").as[String]
    val connParams = (connectionParametersRaw \ "parameters").as[JsValue]
    // Always defined, so the table stream runs a micro-batch every second.
    val triggerDefinition = Some(Trigger.ProcessingTime("1 second"))
    // Only delta_lake connections are accepted here, and the check runs before any stream or view
    // is created.
    if (connectionSubType != "delta_lake") throw new Exception(s"$connectionSubType driver is unsupported for stream processing type. Please switch to batch processing type or change connection driver to unity") 
    // When the connection has no catalog key, the system database name is used as the catalog.
    val catalog = (connParams \ "catalog").asOpt[String].getOrElse(Main.systemConfiguration.dbName)

    //get output parameters and connection parameters
    val schema = (parametersRaw \ "table_schema").as[String]
    val tableName = (parametersRaw \ "table_name").as[String]
    writeLog(s"Writing to table: $catalog.$schema.$tableName")

    // With output_id 7 and source id 12 this gives <datalake>/output/checkpoint/7/12, and the
    // source's schema tracking lives in its schematracking subfolder.
    val outputCheckpointFilePath = s"${Main.systemConfiguration.datalakePathResolved}/output/checkpoint/$outputId/${process.sourceId}"

    // Validation failures throw with the collected JSON path errors, so a malformed output
    // definition stops setup before any stream starts.
    val outputTableParameters: TablePackageParameters = (parametersRaw).validate[TablePackageParameters] match {
      case JsSuccess(o: TablePackageParameters, _) => o
      case JsError(e) => throw new Exception((s"Invalid TablePackageParameters $e"))
    }
    writeLog("Table parameters read successfully. Reading connection parameters.", "I")

    // The same parameters object is validated a second time, now as typed connection settings for
    // the schema check.
    val connectionParameters: TableConnectionParameters = (connectionParametersRaw \ "parameters").validate[TableConnectionParameters] match {
      case JsSuccess(o: TableConnectionParameters, _) => o
      case JsError(e) => throw new Exception((s"Invalid TableConnectionParameters $e"))
    }

    // read from "delta formatted" Unity
    val readDf =  Main.spark.readStream
          .format("delta")
          .option("schemaTrackingLocation", s"$outputCheckpointFilePath/schematracking")
          .table(process.hubTable)

    // register view:
    readDf.createOrReplaceTempView("output_" + outputId)

    //transform into output shape
    val outputDf = Main.spark.sql(query)

    // None when the key is absent; the value is handed to the schema check unchanged.
    val deleteOldChannelsQuery: Option[String] = (parametersRaw \ "delete_old_channels_query").asOpt[String]

    // check the output table schema against the transformed dataframe
    outputSchemaCheckWrapper(connectionParameters, outputTableParameters, outputDf, deleteOldChannelsQuery)

    // Append mode plus the checkpoint lets a restarted stream resume from its last committed
    // micro-batch instead of rewriting earlier rows.
    val queryToDeltaPreTrigger = outputDf.writeStream
      .format("delta")
      .option("checkpointLocation",  outputCheckpointFilePath)
      .outputMode("append")
    //write stream to table
    val queryToDeltaWithTrigger = if (triggerDefinition.isDefined) queryToDeltaPreTrigger.trigger(triggerDefinition.get)  else queryToDeltaPreTrigger

    writeLog(s"Streaming data into delta table $catalog.$schema.$tableName using checkpoint path $outputCheckpointFilePath")
    // toTable starts the query and returns at once; start waits on the returned handle.
    queryToDeltaWithTrigger.toTable(s"$catalog.$schema.$tableName")
   }

  /**
   * Builds a streaming query that sends the output rows as key and value columns to a Kafka topic.
   */
  def writeToKafkaOutputStream(parametersRaw:JsValue, query:String):StreamingQuery = {

  val outputId = (parametersRaw \ "output_id").as[Int]
  val outputCheckpointFilePath = s"${Main.systemConfiguration.datalakePathResolved}/output/checkpoint/$outputId/${process.sourceId}"

  

    // Any setup failure is logged with the output id and rethrown wrapped, keeping the original as
    // its cause.
    try {
      val connectionId = (parametersRaw \ "connection_id").as[Int]
      val connectionParametersRaw = getConnectionParameters(connectionId)
      val connParams = (connectionParametersRaw \ "parameters").as[JsValue]

      val bootstrapServers = (connParams \ "kafka_bootstrap_servers").as[String]
      val topicName = (parametersRaw \ "topic_name").as[String]
      writeLog("writing to topic: " + topicName)
      // Later objects override earlier ones on duplicate keys, so the connection's sensitive
      // parameters win, then its plain parameters, then the output's sensitive and plain ones.
      // Example: output acks=1 and connection acks=all gives all. .get throws if any value is not
      // a string.
      val kafkaParameters = ((parametersRaw \ "kafka_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
                            (parametersRaw \ "kafka_sensitive_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
                            (connParams \ "kafka_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
                            (connParams \ "kafka_sensitive_parameters").asOpt[JsObject].getOrElse(Json.obj()))
                            .validate[Map[String, String]].get

    //read from ingot table
  
      val readDf = Main.spark.readStream
        .format("delta")
        .option("schemaTrackingLocation", s"$outputCheckpointFilePath/schematracking")
        .table(s"ingot._${process.sourceId}")

      //register view
      readDf.createOrReplaceTempView("output_" + outputId)
      // Unlike the table writer, the source read here is the fixed table ingot._<sourceId>, not
      // process.hubTable.
      writeLog("view created: " + "output_"+outputId)

      writeLog(s"Starting stream to kafka topic for output_id $outputId using checkpoint path $outputCheckpointFilePath")

      // run the output query on the stream
      val outputDf = readDf
                       .sparkSession
                       .sql(query)

      // set up key and value columns based on json and ddl
      val (keyColumn, valueColumn) = setKeyAndValueColumns(outputDf, parametersRaw, connParams, "output")

      // write the transformed stream to the kafka topic

      outputDf
        .select(keyColumn, valueColumn)
       .writeStream
        .format("kafka")
       .option("kafka.bootstrap.servers", bootstrapServers)
       .options(kafkaParameters)
       .option("topic", topicName)
       .outputMode("append")
       .option("checkpointLocation", outputCheckpointFilePath)
       .trigger(Trigger.ProcessingTime("1 seconds"))
       .start() 
      
    }
      catch {
        case e: Exception =>
          writeLog(s"Failure setting up event stream for output_id $outputId: " + e.toString, "E")
          // Rethrowing makes start fail before any listener or scheduler is set up.
          throw new Exception(e)
      }
  }

  /**
   * Runs this output once in batch mode, or starts a stream and blocks until it ends.
   */
  def start():Unit = {   

   // A missing output_type throws before either mode is chosen.
   val outputType = (process.parameters \ "output_type").as[String]
   process.processingType match {

     // Batch mode supports only event output; any other output_type throws.
     case "batch" =>  {
       outputType match {
         case "event" => {

           val connParams = (connectionParametersRaw \ "parameters").as[JsValue]

           val bootstrapServers = (connParams \ "kafka_bootstrap_servers").as[String]
           val topicName = (process.parameters \ "topic_name").as[String]
           // Same merge order as the stream writer: connection sensitive parameters override
           // connection parameters, which override the output's own.
           val kafkaParameters = ((process.parameters \ "kafka_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
             (process.parameters \ "kafka_sensitive_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
             (connParams \ "kafka_parameters").asOpt[JsObject].getOrElse(Json.obj()) ++
             (connParams \ "kafka_sensitive_parameters").asOpt[JsObject].getOrElse(Json.obj()))
             .validate[Map[String, String]].get


           // No temp view is registered in batch mode, so the query runs against whatever tables
           // the session already sees.
           val outputDf = Main.spark.sql(query)

           val (keyColumn, valueColumn) = setKeyAndValueColumns(outputDf, process.parameters, connParams, "output")

           // The Kafka save is passed to writeAndCount together with outputDf, and the count of
           // its result becomes the Total figure.
           val recordCount = writeAndCount(
             outputDf,
             outputDf
               .select(
                 keyColumn,
                 valueColumn)
               .write
               .format("kafka")
               .option("kafka.bootstrap.servers", bootstrapServers)
               .options(kafkaParameters)
               .option("topic", topicName)
               .save()
           ).count

           writeLog(s"Output complete.")
           val recordCountJson: JsObject = Json.obj("Total" -> recordCount)
           // Batch ends here as passed with {"Total": n}; failures above propagate as exceptions
           // instead.
           endProcess("P", recordCountJson)
         }
         case _ => throw new Exception(s"Unsupported stream outputType type: ${outputType}")
       }
     }
     case "stream" =>{
      
       // Each branch returns an already started query; an unknown output type throws before any
       // listener exists.
       val outputStreamQuery:StreamingQuery = outputType match {
         case "event" => writeToKafkaOutputStream(process.parameters, query)
         case "table" => writeToTableOutputStream(process.parameters, query)
         case _ => throw new Exception(s"Invalid output type for stream processing: ${outputType}")
       }

       // Listeners receive events for every query in the session, so each callback acts only when
       // the runId matches this output's query.
       val queryListener = new StreamingQueryListener() {

         override def onQueryStarted(event: QueryStartedEvent): Unit = if (event.runId == outputStreamQuery.runId) {
           writeLog(s"Stream listener query started at ${event.timestamp}")
         }

         // Checks the stop flag after each micro-batch; errors are only logged so the listener
         // never throws.
         override def onQueryProgress(event: QueryProgressEvent): Unit = if (event.progress.runId == outputStreamQuery.runId) {
           //On every "micro-batch", check if we should stop the stream
           try {
             val stopStreamFlag = withPG { implicit conn =>
               SQL("select sparky.check_stop_stream_flag({source_id})").on("source_id" -> process.sourceId)
                 .as(SqlParser.scalar[Boolean].single)
             }
             if (stopStreamFlag) {
               writeLog(s"Stop stream flag set to true, stopping stream")
               outputStreamQuery.stop()
             }
           } catch {
             case exc: Exception => {
               writeLog(s"Error stopping stream: ${exc.toString}", "E")
             }
           }
         }

         // Idle events arrive while no new data comes in, so a quiet stream can still be stopped
         // by the flag.
         override def onQueryIdle(event: QueryIdleEvent): Unit = if (event.runId == outputStreamQuery.runId) {
           //when upstream is idle, check if we should stop the stream
           try {
             val stopStreamFlag = withPG { implicit conn =>
               SQL("select sparky.check_stop_stream_flag({source_id})").on("source_id" -> process.sourceId)
                 .as(SqlParser.scalar[Boolean].single)
             }
             if (stopStreamFlag) {
               writeLog(s"Stop stream flag set to true, stopping stream")
               outputStreamQuery.stop()
             }
           } catch {
             case exc: Exception => {
               writeLog(s"Error stopping stream: ${exc.toString}", "E")
             }
           }
         }

         // A stop through the flag ends without an exception and is recorded as passed; a failing
         // query is recorded as failed.
         override def onQueryTerminated(event: QueryTerminatedEvent): Unit = if (event.runId == outputStreamQuery.runId) {

           if (event.exception.isDefined) {
             writeLog(s"Stream listener query terminated: ${event.json}", "E")
             writeLog(s"Exception thrown from stream query termination: ${event.exception.get}, error class: ${event.errorClassOnException.getOrElse("unknown")}", "E")
             endProcess("F")
           }
           else {
             writeLog(s"Stream listener query terminated: ${event.json}")
             writeLog(s"Stream ended successfully")
             endProcess("P")
           }
         }
       }

       // Added only after the query exists, since every callback compares against its runId.
       Main.spark.streams.addListener(queryListener)

       //intermittent process to check stop stream flag and stop stream if true
       // Errors are only logged, as an exception would cancel all later runs of the task.
       val stopStreamTask = new Runnable() {
         def run() = try {
           val stopStreamFlag = withPG { implicit conn =>
             SQL("select sparky.check_stop_stream_flag({source_id})").on("source_id" -> process.sourceId)
               .as(SqlParser.scalar[Boolean].single)
           }
           if (stopStreamFlag) {
             writeLog(s"Stop stream flag set to true, stopping stream")
             outputStreamQuery.stop()
           }
         } catch {
           case exc: Exception => writeLog(s"Error stopping stream: ${exc.toString}", "E")
         }
       }

       // One thread is enough for a single periodic task; the first check runs immediately, then
       // every 60000 ms.
       val scheduler = Executors.newScheduledThreadPool(1)
       scheduler.scheduleAtFixedRate(stopStreamTask, 0.seconds.toMillis,
         1.minute.toMillis, TimeUnit.MILLISECONDS)

       // Blocks until the query stops or fails; the finally clause shuts the scheduler down in
       // both cases so its thread does not keep polling.
       try outputStreamQuery.awaitTermination() finally scheduler.shutdown()

     }
     // Any processing type other than batch or stream throws without starting output.
     case _ => throw new Exception(s"Invalid processing type: ${process.processingType}")
   }
  }
}
