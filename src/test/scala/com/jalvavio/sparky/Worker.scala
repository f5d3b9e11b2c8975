package com.jalvavio.sparky

import play.api.libs.json.{JsObject, JsValue, Json}

import java.sql.{Connection, DriverManager, ResultSet}
import scala.collection.mutable.ListBuffer

/**
 * Starts the stand-ins and the worker once per test JVM, the way the launcher does, with Main's
 * "test" argument so that each test runs RunProcess.runProcessLoop() itself. Talks to the metadata
 * database directly to queue processes and commands and to read back what the jobs wrote.
 */
object Worker {
  val jobRunId = 1

  lazy val started: Unit = {
    // the in-memory metastore starts empty, so the lake's table folders must too
    scala.reflect.io.Directory(new java.io.File("/tmp/sparky/warehouse")).deleteRecursively()
    scala.reflect.io.Directory(new java.io.File("/tmp/sparky/lake")).deleteRecursively()
    standin.CoreApiServer.start()
    standin.Databricks.install()
    Main.main(Array(jobRunId.toString, "test"))
  }

  private def connect(): Connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/sparky?user=sparky&password=sparky")

  /** Runs a statement with bound values and reads every row of its result. */
  def query[A](sql: String, values: Any*)(read: ResultSet => A): Seq[A] = {
    val conn = connect()
    try {
      val statement = conn.prepareStatement(sql)
      values.zipWithIndex.foreach { case (value, i) => statement.setObject(i + 1, value) }
      val rows = ListBuffer[A]()
      if (statement.execute()) {
        val rs = statement.getResultSet
        while (rs.next()) rows += read(rs)
      }
      rows.toList
    } finally conn.close()
  }

  def execute(sql: String, values: Any*): Unit = query(sql, values: _*)(_ => ())

  /** Inserts a row (JSON values bound as json) and returns its first column, the id. */
  def insert(table: String, values: (String, Any)*): Int = {
    val placeholders = values.map { case (_, _: JsValue) => "?::json"; case _ => "?" }
    val row = if (values.isEmpty) "DEFAULT VALUES" else s"(${values.map(_._1).mkString(", ")}) VALUES (${placeholders.mkString(", ")})"
    query(s"INSERT INTO $table $row RETURNING ${table.split('.').last}_id",
      values.map { case (_, json: JsValue) => json.toString; case (_, value) => value }: _*)(_.getInt(1)).head
  }

  def newSource(values: (String, Any)*): Int = insert("meta.source", values: _*)

  def newInput(sourceId: Int): Int = insert("meta.input", "source_id" -> sourceId)

  def newConnection(subType: String, parameters: JsObject, cloudCredentials: String = null): Int =
    insert("meta.connection", "connection_sub_type" -> subType, "parameters" -> parameters, "cloud_credentials" -> cloudCredentials)

  /** Rows of a lake table as strings, ordered. */
  def rows(sql: String): Seq[String] = Main.spark.sql(sql).collect().map(_.mkString("|")).toSeq.sorted

  /** Queues a process for this job run; returns its process_id. */
  def queueProcess(operationType: String, parameters: JsObject = Json.obj(), sourceId: Int = 0, inputId: Int = 0,
                   refreshType: String = null, connectionType: String = null, legacyFlag: Boolean = false): Int =
    query("INSERT INTO meta.process (job_run_id, operation_type, source_id, input_id, parameters, refresh_type, connection_type, legacy_flag) " +
      "VALUES (?, ?, ?, ?, ?::json, ?, ?, ?) RETURNING process_id",
      jobRunId, operationType, sourceId, inputId, parameters.toString, refreshType, connectionType, legacyFlag)(_.getInt(1)).head

  def queueCommand(operation: String, payload: JsObject): Unit =
    execute("INSERT INTO sparky.command (job_run_id, operation, payload) VALUES (?, ?, ?::json)", jobRunId, operation, payload.toString)

  def status(processId: Int): String = query("SELECT status_code FROM meta.process WHERE process_id = ?", processId)(_.getString(1)).head

  def ended(processId: Int): Boolean = !Set("Q", "S", "R").contains(status(processId))

  def log(processId: Int): Seq[(String, String)] =
    query("SELECT l.severity, l.message FROM meta.log l JOIN meta.process p USING (log_id) WHERE p.process_id = ? ORDER BY l.log_entry_id", processId)(
      rs => (rs.getString(1), rs.getString(2)))

  /**
   * Runs the loop on its own thread until the given processes have ended (or `until` holds), then
   * queues a stop and waits for the loop to return. Returns the loop's running time in ms.
   */
  def runLoop(processIds: Int*)(until: => Boolean = processIds.forall(ended)): Long = {
    started
    val begin = System.currentTimeMillis()
    val loop = new Thread(() => RunProcess.runProcessLoop())
    loop.start()
    val deadline = begin + 10 * 60 * 1000
    while (!until && System.currentTimeMillis() < deadline && loop.isAlive) Thread.sleep(500)
    queueCommand("stop", Json.obj("reason" -> "test over"))
    loop.join(60 * 1000)
    System.currentTimeMillis() - begin
  }
}
