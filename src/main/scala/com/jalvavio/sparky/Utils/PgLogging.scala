package com.jalvavio.sparky.Utils

import anorm._
import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Main

trait PgLogging extends ConnectionUtil with Logging {
  val process: ProcessRecord

  /**
   * Writes a line to the process's log, cut to log-character-limit. Severities are I, W and E.
   */
  def writeLog(message: String, severity: String = "I"): Unit = withPG { implicit conn =>
    SQL("SELECT sparky.write_log({log_id}, {severity}, {message})")
      .on("log_id" -> process.logId, "severity" -> severity, "message" -> message.take(Main.systemConfiguration.logCharacterLimit))
      .execute()
  }
}
