/*
 * Exercises ingestion end to end against the database, Spark tables and an S3 bucket reached
 * through Hadoop's s3a file system. Each test seeds data, registers a source and a connection
 * through Worker, and queues one ingestion process per input. It then drives the worker loop until
 * that process ends and checks the status code ("P" passed, "F" failed), the process log, the rows
 * landed in lake.ore and the meta.input bookkeeping. IngestionTest covers table,
 * unmanaged_external and loopback connections; FileIngestionTest covers file masks, per-file
 * inputs, archiving and deletion.
 */
package com.jalvavio.sparky

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

class IngestionTest {
  import Worker._

  /**
   * Host, port and database parameters; the first test pairs them with a connection given as one
   * connection string to the same database.
   */
  private val postgres = Json.obj("host_name" -> "localhost", "port" -> 5432, "database_name" -> "sparky", "user" -> "sparky", "password" -> "sparky")

  /** Runs an ingestion of the source's new input; returns the input id and the process id. */
  private def ingest(sourceId: Int, connectionType: String, parameters: JsObject, refreshType: String = "full"): (Int, Int) = {
    // A fresh input is made on every call, so ingesting one source twice lands a second copy of
    // its rows under a new input id.
    val inputId = newInput(sourceId)
    val processId = queueProcess("ingestion", parameters, sourceId, inputId, refreshType, connectionType)
    // Nothing is passed in the second argument list; the stream tests put a block there that
    // changes state while the loop runs and returns ended(processId).
    runLoop(processId)()
    (inputId, processId)
  }

  @Test def tableIngestionReadsPostgresWithAndWithoutAConnectionString(): Unit = {
    execute("DROP TABLE IF EXISTS public.ingest_customers; CREATE TABLE public.ingest_customers (id int, name text, amount numeric(10,2)); " +
      "INSERT INTO public.ingest_customers VALUES (1, 'Ada', 10.5), (2, 'Bob', NULL)")
    val sourceId = newSource("source_query" -> "SELECT id, name, amount FROM public.ingest_customers")
    val byHost = newConnection("postgres", postgres)
    val byString = newConnection("postgres", Json.obj("connection_string" -> "jdbc:postgresql://localhost:5432/sparky?user=sparky&password=sparky"))
    val (first, firstProcess) = ingest(sourceId, "table", Json.obj("connection_id" -> byHost))
    val (second, secondProcess) = ingest(sourceId, "table", Json.obj("connection_id" -> byString))
    assertEquals("P", status(firstProcess), log(firstProcess).toString)
    // the credentials in a connection string are not logged
    assertFalse(log(secondProcess).exists(_._2.contains("password=")), log(secondProcess).toString)
    // Both connections load the same two rows, so each row appears twice, once per input id. The
    // fourth column is the null s_row_id, and numeric(10,2) 10.5 comes back with twelve decimal
    // places. The expected list is in sorted order, so each row's two copies sit side by side.
    assertEquals(Seq(s"1|Ada|10.500000000000|null|$first", s"1|Ada|10.500000000000|null|$second", s"2|Bob|null|null|$first", s"2|Bob|null|null|$second"),
      rows(s"SELECT * FROM lake.ore._$sourceId"))
    assertEquals(Seq(("P", 2L)), query("SELECT status_code, record_count FROM meta.input WHERE input_id = ?", first)(rs => (rs.getString(1), rs.getLong(2))))
  }

  @Test def tableIngestionReadsASparkTableAndUnmanagedExternalATableByName(): Unit = {
    Main.spark.sql("CREATE SCHEMA IF NOT EXISTS lake.ingest")
    Main.spark.sql("CREATE OR REPLACE TABLE lake.ingest.people (id int, name string) USING DELTA")
    Main.spark.sql("INSERT INTO lake.ingest.people VALUES (1, 'Ada'), (2, 'Bob')")
    // The query runs in the lake catalog named by the delta_lake connection, and its filter keeps
    // only Bob.
    val deltaSource = newSource("source_query" -> "SELECT * FROM ingest.people WHERE id > 1")
    val (deltaInput, deltaProcess) = ingest(deltaSource, "table", Json.obj("connection_id" -> newConnection("delta_lake", Json.obj("catalog" -> "lake"))))
    assertEquals("P", status(deltaProcess), log(deltaProcess).toString)
    assertEquals(Seq(s"2|Bob|null|$deltaInput"), rows(s"SELECT * FROM lake.ore._$deltaSource"))

    val unmanagedSource = newSource()
    // With no source query, unmanaged_external reads the named table whole, and generate_row_id
    // gives each of its two rows a non-null s_row_id.
    val (unmanagedInput, unmanagedProcess) = ingest(unmanagedSource, "unmanaged_external", Json.obj("table_name" -> "lake.ingest.people", "generate_row_id" -> true))
    assertEquals("P", status(unmanagedProcess), log(unmanagedProcess).toString)
    assertEquals(2, Main.spark.sql(s"SELECT * FROM lake.ore._$unmanagedSource WHERE s_input_id = $unmanagedInput AND s_row_id IS NOT NULL").count())
  }

  @Test def loopbackIngestionReadsAnotherSourcesHubView(): Unit = {
    execute("DROP TABLE IF EXISTS public.ingest_loop; CREATE TABLE public.ingest_loop (id int); INSERT INTO public.ingest_loop VALUES (7)")
    val hubSource = newSource("source_query" -> "SELECT id FROM public.ingest_loop")
    ingest(hubSource, "table", Json.obj("connection_id" -> newConnection("postgres", postgres)))
    // Copies the hub source's landed row into its lake.ingot table, which the loopback ingestion
    // then reads. Here ore and ingot columns line up as id, s_row_id, s_input_id.
    Main.spark.sql(s"INSERT INTO lake.ingot._$hubSource (id, s_row_id, s_input_id) SELECT * FROM lake.ore._$hubSource")
    val loopSource = newSource("loopback_source_id" -> hubSource)
    val (loopInput, loopProcess) = ingest(loopSource, "loopback", Json.obj())
    assertEquals("P", status(loopProcess), log(loopProcess).toString)
    assertEquals(Seq(s"7|null|$loopInput"), rows(s"SELECT * FROM lake.ore._$loopSource"))
  }

  @Test def tableIngestionWithoutASourceQueryFails(): Unit = {
    // newSource() with no values has no source_query, so the table ingestion fails and logs why.
    val (_, processId) = ingest(newSource(), "table", Json.obj("connection_id" -> newConnection("postgres", postgres)))
    assertEquals("F", status(processId))
    assertTrue(log(processId).exists(_._2.contains("Source query is empty")), log(processId).toString)
  }
}

object FileIngestionTest {
  /** Writes a text file through Hadoop's FileSystem (s3a:// goes to the S3 stand-in). */
  def write(path: String, text: String): Unit = {
    // The file system is resolved from the path's scheme using Spark's Hadoop configuration. The
    // stream is closed so the object is complete before any ingestion reads it.
    val file = new org.apache.hadoop.fs.Path(path)
    val out = file.getFileSystem(Main.sc.hadoopConfiguration).create(file)
    out.write(text.getBytes("UTF-8"))
    out.close()
  }
}

class FileIngestionTest {
  import FileIngestionTest.write
  import Worker._

  /**
   * Lazy, so `started` is forced, the S3 server started and the landing bucket created only when a
   * test first uses the bucket.
   */
  private lazy val bucket = { started; standin.S3Server.start(); standin.S3Server.createBucket("landing"); "s3a://landing" }

  private def exists(path: String) = { val p = new org.apache.hadoop.fs.Path(path); p.getFileSystem(Main.sc.hadoopConfiguration).exists(p) }

  private def ingest(sourceId: Int, connection: Int, parameters: JsObject): Int = {
    // The connection id is merged into the caller's parameters; each call gets a new input,
    // refresh type full and connection type file.
    val processId = queueProcess("ingestion", Json.obj("connection_id" -> connection) ++ parameters, sourceId, newInput(sourceId), "full", "file")
    runLoop(processId)()
    processId
  }

  @Test def fileIngestionCopiesSingleAndMultipartFilesToRawThenArchivesAndDeletesThem(): Unit = {
    write(s"$bucket/land/in/a.csv", "id\n1\n")
    write(s"$bucket/land/in/b.csv", "id\n2\n")
    write(s"$bucket/land/in/parts_dir/part-0.csv", "id\n3\n")
    val sourceId = newSource()
    val connection = newConnection("s3", Json.obj("file_path" -> s"$bucket/land"), "none")
    val single = ingest(sourceId, connection, Json.obj("file_mask" -> "in/*.csv", "source_file_type" -> "single_file", "file_type" -> "delimited", "archive_file" -> true))
    assertEquals("P", status(single), log(single).toString)
    // Only the per-file inputs carry source_file_name, which this filter keeps; ORDER BY 2 sorts
    // them by file name.
    val inputs = query("SELECT input_id, source_file_name, status_code FROM meta.input WHERE source_id = ? AND source_file_name IS NOT NULL ORDER BY 2", sourceId)(
      rs => (rs.getInt(1), rs.getString(2), rs.getString(3)))
    assertEquals(Seq("a.csv", "b.csv"), inputs.map(_._2))
    assertTrue(inputs.forall(_._3 == "P"))
    inputs.foreach { case (inputId, _, _) => assertTrue(exists(s"/tmp/sparky/lake/source_$sourceId/raw/raw_input_$inputId.csv")) }
    assertTrue(exists(s"$bucket/land/archive/a.csv"))
    assertFalse(exists(s"$bucket/land/in/a.csv"))

    // The multipart match is the parts_dir directory itself, copied to raw as a directory.
    // delete_file false leaves the source part in place, unlike the archived single files.
    val multipart = ingest(sourceId, connection, Json.obj("file_mask" -> "in/*_dir", "source_file_type" -> "multipart_file", "file_type" -> "parquet", "delete_file" -> false))
    assertEquals("P", status(multipart), log(multipart).toString)
    val partsInput = query("SELECT input_id FROM meta.input WHERE source_file_name = 'parts_dir' AND source_id = ?", sourceId)(_.getInt(1)).head
    assertTrue(exists(s"/tmp/sparky/lake/source_$sourceId/raw/raw_input_$partsInput/part-0.csv"))
    assertTrue(exists(s"$bucket/land/in/parts_dir/part-0.csv"))
  }

  @Test def fileIngestionFailsOnAMaskThatMatchesNothingAndAnUnknownConnectionSubType(): Unit = {
    val sourceId = newSource()
    // Nothing is ever written under the empty folder, so the mask matches no file and the process
    // fails.
    val noMatch = ingest(sourceId, newConnection("s3", Json.obj("file_path" -> s"$bucket/empty"), "none"),
      Json.obj("file_mask" -> "*.none", "source_file_type" -> "single_file", "file_type" -> "delimited"))
    assertEquals("F", status(noMatch))
    assertTrue(log(noMatch).exists(_._2.contains("No files found in path")), log(noMatch).toString)
    // ftp is not a handled connection sub-type, so the process fails with that sub-type named in
    // its log.
    val ftp = ingest(sourceId, newConnection("ftp", Json.obj("file_path" -> "ftp://localhost/in")),
      Json.obj("file_mask" -> "*.csv", "source_file_type" -> "single_file", "file_type" -> "delimited"))
    assertEquals("F", status(ftp))
    assertTrue(log(ftp).exists(_._2.contains("Unknown connection sub-type ftp")), log(ftp).toString)
  }
}
