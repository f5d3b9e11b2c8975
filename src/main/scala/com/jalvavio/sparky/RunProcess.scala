/*
 * Runs a polling loop that asks the PostgreSQL function process_get_next what to do next, then
 * launches a process, waits, cancels, stops, or runs a Spark SQL data query. getNextProcess reads
 * the JSON reply and turns it into one of the response case classes. runProcessLoop dispatches on
 * that class and calls itself again after every branch except stop. A launch goes through
 * executeProcess, which skips ids already running, and then matchProcess, which picks a
 * ProcessExecution from the legacy flag, operation type and connection or refresh type.
 * runningExecutions is the shared state: its size is sent with each poll, and its entries are what
 * cancel and stop act on.
 */
package com.jalvavio.sparky

import com.jalvavio.sparky.Utils._
import com.jalvavio.sparky.processes._
import com.jalvavio.sparky.processes.CDC._
import com.jalvavio.sparky.Main.spark
import anorm._
import anorm.SqlParser.scalar
import anorm.postgresql._
import org.postgresql.util.PSQLException
import play.api.libs.json._
import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.CaseClasses.ProcessReads._
import com.jalvavio.sparky.processes.Ingestion._

import java.sql.Connection
import java.time.Instant
import java.time.temporal.ChronoUnit
import scala.annotation.tailrec
import scala.collection.concurrent.TrieMap

object RunProcess extends Logging with ConnectionUtil {

  /**
   * This concurrent map is keyed by process id. In this file it is only read: for the duplicate
   * check, for the active count sent to the database, and to find executions to cancel.
   */
  val runningExecutions = TrieMap[Int, ProcessExecution]()

  /**
   * A record whose id is already in runningExecutions is dropped without a log entry or a status
   * update.
   */
  private def executeProcess(process: ProcessRecord) = {
    if (!runningExecutions.contains(process.processId)) { // skip processes that are already running
      matchProcess(process)
    }
  }

  private def matchProcess(process: ProcessRecord): Unit = {
    try {
      // The same operation type can map to different classes. For example, "enrichment" gives
      // legacy.Enrichment when legacyFlag is true and Enrichment otherwise. data_profile uses
      // DataProfile in both branches.
      val execution: ProcessExecution = if (process.legacyFlag) { // legacy (hive) processing
        process.operationType match {
          case "capture_data_changes" | "manual_reset_capture_data_changes" =>
            new legacy.CaptureDataChanges(process)
          case "manual_reset_all_processing_from_cdc" =>
            new legacy.CaptureDataChangesBulk(process)
          case "enrichment" | "manual_reset_enrichment" =>
            new legacy.Enrichment(process)
          case "refresh" =>
            legacy.Refresh(process)
          case "attribute_recalculation" | "manual_attribute_recalculation" =>
            new legacy.Recalculate(process)
          case "input_delete" =>
            // refreshType is an Option. Calling .get on None throws NoSuchElementException, and
            // the catch below turns that into a failed launch with status F.
            process.refreshType.get match {
              case "key" | "custom_refresh" =>
                new legacy.CaptureDataChangesBulk(process)
              case _ => new legacy.DeleteInput(process)
            }
          case "data_profile" | "manual_reset_data_profile" =>
            new DataProfile(process)
          case "ingestion" =>
            new legacy.Ingestion(process)
          case "parse" | "manual_reset_parse" =>
            new legacy.Parse(process)
          case "output" | "manual_reset_output" =>
            new legacy.Output(process)
          case "stream" => new legacy.Stream(process)
          case "convert_to_unity" => new ConvertToUnity(process)
          case x: String =>
            throw new Exception("Unknown hive process type " + x)
        }
      }
      else //unity processing
        process.operationType match {
/** cleanup process*/
          case "cleanup" => new processes.Cleanup(process)

/** Connection Test*/
          case "connection_test" => new ConnectionTest(process)

/** Data profile*/
          case "data_profile" | "manual_reset_data_profile" =>
            new DataProfile(process)

/** Relation profile*/
          case "relation_profile" =>
            new RelationProfile(process)

/** Enrichment */
          case "enrichment" | "manual_reset_enrichment" =>
            new Enrichment(process)

/** CDC */
          case "capture_data_changes" | "manual_reset_capture_data_changes" =>
            new CaptureDataChanges(process)

/** Ingestion */
          case "ingestion" => process.connectionType.get match {
            case "loopback" => new IngestionLoopback(process)
            case "table" => new IngestionTable(process)
            case "api" => new IngestionAPI(process)
            case "unmanaged_external" => new IngestionUnmanaged(process)
            case "file" => new IngestionFile(process)
            case "event" => new IngestionEvent(process)
            case _ => throw new Exception ("Unknown ingestion type " + process.connectionType.get)
          }

/** Delete input */
          case "input_delete" =>
            process.refreshType.get match {
              case "key" => new CaptureDataChangesBulkKey(process)
              case "custom_refresh" => new CaptureDataChangesBulkCustomRefresh(process)
              case _ => new DeleteInput(process)
            }

/** Reset all processing from CDC */
          case "manual_reset_all_processing_from_cdc" =>
            // Unlike input_delete, this reset has no DeleteInput fallback. Only the key and
            // custom_refresh refresh types are accepted.
            process.refreshType.get match {
              case "key" =>  new CaptureDataChangesBulkKey(process)
              case "custom_refresh" => new CaptureDataChangesBulkCustomRefresh(process)
              case _ => throw new Exception("Unsupported bulk CDC reset refresh type " + process.refreshType.get)
            }

/** Output */
          case "output" | "manual_reset_output" =>
            Output.Output(process)

/** Parse */
          case "parse" | "manual_reset_parse" =>
            new Parse(process)

/** Recalculate */
          case "attribute_recalculation" | "manual_attribute_recalculation" =>
            new Recalculate(process)

/** Refresh */

          case "refresh" =>

            process.refreshType.get match {
              case "custom_refresh" => new RefreshCustom(process)
              case "key" => new RefreshKey(process)
              case "full" => new RefreshFull(process)
              case "timestamp" => new RefreshTimestamp(process)
              case "sequence" => new RefreshSequence(process)
              case "none" => new RefreshNone(process)
              case x: String => throw new Exception("Unknown refresh type " + x)
            }

/** Stream */
          case "stream" => new Stream(process)

          case x: String => throw new Exception("Unknown unity process type " + x)
        }
      // Any Exception from building the execution or from run() is caught below.
      execution.run()
    }
    catch {
      // currentProcess is needed because inside the anonymous EndProcess the name process refers
      // to the member being overridden, so assigning process to itself would not reach the method
      // argument. The log line and status F are written through this throwaway EndProcess.
      case e: Exception =>
        val currentProcess = process
        val ep = new EndProcess {
          override val process: ProcessRecord = currentProcess
        }
        ep.writeLog("Process launch failed: " + e)
        ep.endProcess("F")
    }
  }

  /**
   * Every recursive call is in tail position, so the loop runs in constant stack. Calls without
   * arguments reset both wait timestamps to now.
   */
  @tailrec
  def runProcessLoop(waitStartTime: Instant = Instant.now(), lastLog: Instant = Instant.now) : Unit = {

    getNextProcess match {
      case x: RunResponse =>
        val process = x.process
        val clusterFull = x.cluster_full

        try {
          executeProcess(process)
        }
        catch {
          case e: Exception =>
            e.printStackTrace(System.err)
            logger.error("Process " + process.processId + " failed with error: " + e.getMessage)
        }

        // These pauses add up. A multithreaded process on a full cluster waits 15 s plus 15 s, 30
        // s in total, before the next poll.
        if (process.multiThreadFlag) { //pause queue check for multithreaded processes
          logger.info("executing multiThreaded process " + process.processId + ". runningExecutions "
            + runningExecutions.size + " Pausing queue checks for 15 s")
          Wait.startWait(15000)
        }
        if(clusterFull) { //pause queue check for full cluster
          logger.info("executing process " + process.processId + ". runningExecutions "
            + runningExecutions.size + " Cluster Full, pausing queue checks for 15 s")
          Wait.startWait(15000)
        }
        runProcessLoop()
      case x: WaitResponse =>
        // The wait timer keeps running only across consecutive waits. Run, skip, cancel and data
        // query branches restart it with the default arguments.
        val waitTimeSec = ChronoUnit.SECONDS.between(waitStartTime, Instant.now())
        // Example: while a wait started 2 s ago, every poll logs. At 40 s of waiting with the last
        // log 20 s back, nothing is logged. Once 60 s have passed since the last log, one line is
        // written and lastLog moves to now.
        val timeSinceLastLogSec = ChronoUnit.SECONDS.between(lastLog, Instant.now())
        // log every wait during the first 3 seconds, then no more than once a minute
        val lastLogTime = if (waitTimeSec < 3L || timeSinceLastLogSec >= 60) {
          logger.info(s"wait reason: ${x.reason}. runningExecutions ${runningExecutions.size} Pausing for ${x.duration} ms. Total wait ${waitTimeSec} s")
          Instant.now()
        } else lastLog
        Wait.startWait(x.duration)
        // waitStartTime is passed through unchanged, so the reported total wait keeps growing
        // across consecutive wait replies.
        runProcessLoop(waitStartTime, lastLogTime)
      case x: SkipResponse => // Continue
        runProcessLoop()
      case x: CancelResponse =>
        // Only ids present in runningExecutions receive cancel, carrying the requesting user_id.
        // Ids that are not running are ignored.
        x.process_list.foreach {
          prc =>
            runningExecutions.get(prc.process_id)
              .foreach(x => {
                x.cancel("Process execution cancelled by " + prc.user_id)
              })
        }
        runProcessLoop()
      // Every running execution is cancelled with the same message. The thread then sleeps 3 s and
      // returns without recursing, which ends the loop.
      case x: StopResponse =>
        val message = s"job_run_id ${Main.jobRunId} shutting down by resource manager command. Reason: ${x.reason}"
        logger.info(message )
        runningExecutions.foreach { case (processId, exec) =>
          logger.info(s"Cancelling active process_id $processId")
            exec.cancel(message)
        }
        Thread.sleep(3000)
      case x: DataQuery => {
        val id = x.id
        val query = x.query
        logger.info(s"Starting data query $query for id=$id")
        try {
          // Each result row's first column is read as a string, and the strings are joined with
          // commas inside brackets. Rows {"a":1} and {"a":2} give [{"a":1},{"a":2}], and an empty
          // result gives []. The text is stored with status P.
          val jsList = spark.sql(query).collect().map(_.getString(0)).mkString(",")
          val queryResult = s"[$jsList]"
          withPG {implicit conn =>
            SQL("SELECT sparky.data_query_end({id}, {result}, {status})")
              .on("id" -> id, "result" -> queryResult, "status" -> "P")
              .execute()
          }
          logger.info(s"Completed data query id=$id")

        } catch {
          // A failed query is reported to data_query_end with the exception message as the result
          // and status F. The loop then continues.
          case e: Exception => {
            logger.error(s"Failed data query id=$id with $e")
            withPG {implicit conn =>
              SQL("SELECT sparky.data_query_end({id}, {result}, {status})")
                .on("id" -> id, "result" -> e.getMessage, "status" -> "F")
                .execute()
            }
          }
        }
        runProcessLoop()
      }
    }
  }

  private def getNextProcess: ProcessResponse = {
    try {
      val nextResponse = withPG {
        implicit conn =>
          // Only the process_get_next call runs under repeatable read. The connection is set back
          // to read committed before it is returned. Serialization failures from this stricter
          // level are handled in the PSQLException catch below.
          conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ)
          val result = SQL("SELECT sparky.process_get_next({job_run_id},{active_process_count})")
            .on("job_run_id" -> Main.jobRunId, "active_process_count" -> runningExecutions.size)
            .as(scalar[JsValue].single)
          conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED)
          result
      }
      (nextResponse \ "operation").as[String] match {
        case "run" =>
          // launch process
          (nextResponse \ "process").as[JsValue].validate[ProcessRecord].asEither match {
            case Right(processRecord) =>
              // The process status update is sent through AsyncSQL before the record is returned.
              // cluster_full is read from the same reply and must be a boolean, or as[Boolean]
              // throws.
              AsyncSQL(
                SQL("select meta.prc_process_record_status_update({process_id})")
                  .on("process_id" -> processRecord.processId)
              )
              logger.info("launching process " + processRecord.processId)
              return RunResponse(process=processRecord, cluster_full = (nextResponse \ "cluster_full").as[Boolean])
            case Left(error) => throw new Exception("Process failed to begin processing due to bad metadata: " + nextResponse + "\nError: " + error)
          }
        case "stop" =>
          nextResponse.as[StopResponse]
        case "wait" =>
          nextResponse.as[WaitResponse]
        case "cancel" =>
          nextResponse.as[CancelResponse]
        case "data_query" => nextResponse.as[DataQuery]
        case x: String =>
          throw new Exception("Undefined response " + x)
      }
    }
    catch {
      // Only messages containing one of these lock phrases are absorbed. They become a 1000 ms
      // WaitResponse with reason "get_next lock", so the loop retries after a second through its
      // wait branch. Any other PSQLException is rethrown.
      case e: PSQLException => { //serialization failure
      val lockMessages = List("could not serialize access", "deadlock", "could not obtain lock")
        if(!lockMessages.exists(e.getMessage.contains(_))) throw e
        logger.info("Unable to obtain lock, retrying. Details: " + e.getServerErrorMessage.getMessage +  " " + e.getServerErrorMessage.getDetail)
        return WaitResponse(1000,"get_next lock" )
      }
    }
  }
}
