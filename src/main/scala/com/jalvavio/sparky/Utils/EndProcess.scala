/*
 * Closes the current process record through sparky.end_process, with a status code and two JSON
 * objects.
 */
package com.jalvavio.sparky.Utils

import anorm._
import play.api.libs.json.{JsObject, Json}

trait EndProcess extends PgLogging {
  /**
   * Ends the process record with its status, record counts and extra parameters.
   */
  def endProcess(statusCode: String, recordCounts: JsObject = Json.obj(), extraParameters: JsObject = Json.obj()): Unit = withPG { implicit conn =>
    // Counts and extra parameters are bound as json PGobjects. When they are omitted, both are
    // sent as {}.
    SQL("SELECT sparky.end_process({process_id}, {status_code}, {record_counts}, {extra_parameters})")
      .on("process_id" -> process.processId, "status_code" -> statusCode,
        "record_counts" -> convertToObject(recordCounts), "extra_parameters" -> convertToObject(extraParameters))
      .execute()
  }
}
