/*
 * Tests how the process loop handles commands and processes. Each test queues commands in
 * sparky.command or processes in meta.process, and runs the loop through Worker.runLoop, which
 * queues a stop once its condition holds. It then reads back statuses, results and logs. Two tests
 * use an enrichment that is blocked on a hub lock, so that a cancel or a stop arrives while the
 * enrichment still runs.
 */
package com.jalvavio.sparky

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

class RunProcessLoopTest {
  import Worker._

  @Test def startsCreatesTheLakeSchemasWaitsAndStops(): Unit = {
    queueCommand("wait", Json.obj("duration" -> 2000, "reason" -> "test wait"))
    // With until true, runLoop queues its stop at once, so the stop waits behind the wait command
    // and the loop runs through both.
    val ms = runLoop()(until = true)
    Seq("ore", "mineral", "alloy", "ingot").foreach(schema =>
      assertTrue(Main.spark.catalog.databaseExists(s"lake.$schema"), schema))
    // the 2 s wait, then the 3 s pause of the stop
    assertTrue(ms >= 5000, s"loop ran $ms ms")
    // Both the wait and the stop must have been handed out.
    assertEquals(0, query("SELECT count(*) FROM sparky.command WHERE NOT handed_out")(_.getInt(1)).head)
  }

  @Test def dataQueryStoresTheFirstColumnsAsAJsonArrayOrTheError(): Unit = {
    def dataQuery(sql: String): Int = {
      // The command payload carries only the row id returned here.
      val id = query("INSERT INTO sparky.data_query (query) VALUES (?) RETURNING id", sql)(_.getInt(1)).head
      queueCommand("data_query", Json.obj("id" -> id))
      id
    }
    // Worked example: range(2) gives ids 0 and 1, each as a JSON string, stored as one array
    // [{"a":0},{"a":1}]. range(0) is stored as [].
    val good = dataQuery("SELECT to_json(named_struct('a', id)) FROM range(2)")
    val empty = dataQuery("SELECT to_json(named_struct('a', id)) FROM range(0)")
    val bad = dataQuery("SELECT * FROM no_such_table")
    // The wait is on the data_query row statuses, because a data query is a command with no
    // process id to pass.
    runLoop()(until = query("SELECT count(*) FROM sparky.data_query WHERE id IN (?, ?, ?) AND status IN ('P', 'F')", good, empty, bad)(_.getInt(1)).head == 3)
    def result(id: Int) = query("SELECT status, result FROM sparky.data_query WHERE id = ?", id)(rs => (rs.getString(1), rs.getString(2))).head
    assertEquals(("P", """[{"a":0},{"a":1}]"""), result(good))
    assertEquals(("P", "[]"), result(empty))
    assertEquals("F", result(bad)._1)
    assertTrue(result(bad)._2.contains("no_such_table"), result(bad)._2)
  }

  @Test def anUnknownProcessTypeEndsFAndTheLoopGoesOn(): Unit = {
    val unknown = queueProcess("no_such_operation")
    // A refresh queued without a refresh type also ends F, and the loop still ends both.
    val noRefreshType = queueProcess("refresh")
    runLoop(unknown, noRefreshType)()
    assertEquals("F", status(unknown))
    assertTrue(log(unknown).exists(_._2.contains("Unknown unity process type no_such_operation")), log(unknown).toString)
    assertEquals("F", status(noRefreshType))
  }

  /** An enrichment whose hub table check waits, retrying every 10 s, for a hub lock another process holds. */
  private def lockedProcess(): Int = {
    val sourceId = query("INSERT INTO meta.source DEFAULT VALUES RETURNING source_id")(_.getInt(1)).head
    // The lock is held by process id -1, and nothing in these tests releases it, so the enrichment
    // keeps waiting.
    execute("INSERT INTO meta.hub_schema_lock (source_id, process_id) VALUES (?, -1)", sourceId)
    queueProcess("enrichment", sourceId = sourceId, refreshType = "full")
  }

  private def waitsForTheLock(processId: Int) = log(processId).exists(_._2.startsWith("Table locked"))

  @Test def cancelEndsARunningProcessFWithTheUsersMessage(): Unit = {
    val processId = lockedProcess()
    // until is re-evaluated every 500 ms. The flag makes the cancel be queued only once, and only
    // after the wait has been logged.
    var cancelled = false
    runLoop(processId)(until = {
      if (!cancelled && waitsForTheLock(processId)) {
        queueCommand("cancel", Json.obj("process_id" -> processId, "user_id" -> "alice"))
        cancelled = true
      }
      cancelled && status(processId) == "F"
    })
    assertEquals("F", status(processId))
    assertTrue(log(processId).contains(("E", "Process execution cancelled by alice")), log(processId).toString)
  }

  @Test def stopCancelsWhatRunsAndEndsTheLoop(): Unit = {
    val processId = lockedProcess()
    // The stop that runLoop queues arrives while the process is still waiting, and its reason
    // "test over" appears in the process log.
    runLoop()(until = waitsForTheLock(processId))
    assertEquals("F", status(processId))
    assertTrue(log(processId).exists(_._2.contains("shutting down by resource manager command. Reason: test over")), log(processId).toString)
  }

  @Test def aMissingFirstArgumentFailsBeforeConnecting(): Unit = {
    // With no arguments, Main.main throws ArrayIndexOutOfBoundsException instead of starting.
    assertThrows(classOf[ArrayIndexOutOfBoundsException], () => Main.main(Array()))
  }
}
