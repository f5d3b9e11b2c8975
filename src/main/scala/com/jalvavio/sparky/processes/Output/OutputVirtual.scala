/*
 * Points a view, named by the process parameters, at the inherited query inside the configured
 * database, logging before and after, then ends the process with "P".
 */
package com.jalvavio.sparky.processes.Output

import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Main

/*
Creates or replaces a view over the output query
 */

class OutputVirtual(override val process: ProcessRecord) extends Output {
  def start(): Unit = {
    // A missing parameter throws here, so no SQL is run.
    val viewSchema = (process.parameters \ "view_database").asOpt[String].getOrElse(throw new Exception("View schema name is not defined"))
    val viewName = (process.parameters \ "view_name").asOpt[String].getOrElse(throw new Exception("View name is not defined"))

    writeLog(s"Parameters read. Updating view: ${Main.systemConfiguration.dbName}.$viewSchema.$viewName ")

    Main.spark.sql(s"CREATE OR REPLACE VIEW ${Main.systemConfiguration.dbName}.${quoteIdentifier(viewSchema)}.${quoteIdentifier(viewName)} AS $query")

    writeLog("View updated successfully.")
    endProcess("P")
  }

  /**
   * Doubles each backtick inside the name so it stays one identifier, e.g. a`b becomes `a``b`.
   */
  private def quoteIdentifier(name: String): String =
    "`" + name.replace("`", "``") + "`"
}
