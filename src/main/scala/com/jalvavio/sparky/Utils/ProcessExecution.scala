package com.jalvavio.sparky.Utils

import java.util.concurrent.Executors

import com.jalvavio.sparky.CaseClasses.ProcessRecord

import scala.concurrent.{ExecutionContext, Future}
import org.apache.commons.lang3.exception.ExceptionUtils
import play.api.libs.json.{JsObject, Json}

trait ProcessExecution {
    val process: ProcessRecord
    def start()
    def endProcess(statusCode: String, recordCounts:JsObject = Json.obj(), extraParameters: JsObject = Json.obj()): Unit
    def writeLog(message: String, severity:String)
    def logger: org.apache.log4j.Logger

    /**
     * One thread per available processor when multiThreadFlag is set, otherwise a single thread.
     */
    private val executor = {
        process.multiThreadFlag match {
            case true => {
                Executors.newFixedThreadPool(Runtime.getRuntime.availableProcessors)
            }
            case _ => {
                Executors.newSingleThreadExecutor()
            }
        }
    }
    /**
     * Futures that start() creates with this implicit context run on the executor above.
     */
    implicit val ec: ExecutionContext = ExecutionContext.fromExecutor(executor)
    // RunProcess calls this once the object is built, so start() never sees a class's fields
    // before its body has set them.
    def run(): Unit = {
    com.jalvavio.sparky.RunProcess.runningExecutions.put(process.processId, this)
    logger.info(s"Initiated process_id ${this.process.processId} runningExecutions: ${com.jalvavio.sparky.RunProcess.runningExecutions.size}")

    // Throwables are caught, so this Future always succeeds. The completion runs on the global
    // context, so close() shuts the executor down from outside it.
    Future {
        writeLog(s"Started process. job_run_id ${com.jalvavio.sparky.Main.jobRunId} legacyFlag ${process.legacyFlag}", "I")
        try {
            start()
        }
        catch {
            case t: Throwable =>
                fail(t)
        }
    }.onComplete { _ => close() }(ExecutionContext.global)
    }

    def fail(ex: Throwable): Unit = {
        writeLog(s"Process failed with error: ${ex.getMessage}", "E")
        ex.printStackTrace(System.err)
        writeLog(s"Caused by: ${ExceptionUtils.getRootCauseMessage(ex)}  See databricks logs for more details", "E")
        endProcess("F")
    }

    private def close(): Unit = {
        // Running tasks are interrupted, not awaited.
        executor.shutdownNow()
        com.jalvavio.sparky.RunProcess.runningExecutions.remove(this.process.processId)
        Wait.cancelWait()
    }

    def cancel(message: String): Unit = {
        // The executor is stopped first, so the log and status are written on the calling thread.
        close()
        writeLog(message, "E")
        endProcess("F")
    }
}
