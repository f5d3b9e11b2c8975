/*
 * Drops the temp tables left by output processes in every database of the Spark catalog, except
 * those whose process id is still active. Each drop is logged, then the process ends passing with
 * the number dropped.
 */
package com.jalvavio.sparky.processes

import anorm._
import anorm.postgresql._
import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Utils.{HubTableCheck, ProcessExecution}
import play.api.libs.json._

class Cleanup(val process: ProcessRecord) extends ProcessExecution with HubTableCheck {
  def start(): Unit = {
    // Output processes that fail or are cancelled leave their <table>_temp_<pid> and
    // <table>_temp_del_<pid> tables for a later cleanup. Those of active output processes are kept.
    val activeProcessList = (withPG { implicit conn =>
      SQL("select sparky.get_active_output_processes({process_id})")
        .on("process_id" -> process.processId)
        .as(SqlParser.scalar[JsValue].single)
    } \ "active_processes").as[Seq[Int]]
    // The whole name must match: orders_temp_del_42 gives pid 42, while orders_temp_x does not
    // match.
    val tempTable = ".+_temp_(del_)?([0-9]+)".r
    val oldTempTables = spark.catalog.listDatabases().collect().toSeq.flatMap { db =>
      spark.catalog.listTables(db.name).collect().map(_.name).collect {
        case table@tempTable(_, pid) if !activeProcessList.contains(pid.toInt) => s"${db.name}.$table"
      }
    }
    oldTempTables.foreach { table =>
      spark.sql(s"DROP TABLE IF EXISTS $table")
      writeLog(s"Removed old temp table $table")
    }
    // Total is zero when nothing was dropped.
    endProcess("P", Json.obj("Total" -> oldTempTables.size))
  }
}
