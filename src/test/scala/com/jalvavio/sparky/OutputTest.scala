package com.jalvavio.sparky

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

object OutputTest {
  import Worker._

  private val postgres = Json.obj("host_name" -> "localhost", "port" -> 5432, "database_name" -> "sparky", "user" -> "sparky", "password" -> "sparky")

  /**
   * The hub: a key source ingested from PostgreSQL (which creates its lake tables), then rows put into its
   * ingot and alloy tables: k1 and k2 from the first input, k2 (changed) and k3 from the second.
   */
  lazy val (source, firstInput, secondInput) = {
    execute("DROP TABLE IF EXISTS public.out_orders; CREATE TABLE public.out_orders (id int, name text, amount numeric(10,2)); " +
      "INSERT INTO public.out_orders VALUES (1, 'Ada', 10.5)")
    val sourceId = newSource("source_query" -> "SELECT id, name, amount FROM public.out_orders", "refresh_type" -> "key")
    val first = newInput(sourceId)
    runLoop(queueProcess("ingestion", Json.obj("connection_id" -> newConnection("postgres", postgres)), sourceId, first, "key", "table"))()
    val second = newInput(sourceId)
    Seq("ingot", "alloy").foreach(table => Main.spark.sql(s"INSERT INTO lake.$table._$sourceId (id, name, amount, s_key, s_input_id) VALUES " +
      s"(1, 'Ada', 10.5, 'k1', $first), (2, 'Bob', 20, 'k2', $first), (2, 'Bobby', 25, 'k2', $second), (3, 'Cy', 30, 'k3', $second)"))
    (sourceId, first, second)
  }

  /** Queues an output process of the hub source for an output and its channel (output source). */
  def queueOutput(parameters: JsObject, refreshType: String, outputId: Int = 0, outputSourceId: Int = 0): Int = {
    val processId = queueProcess("output", parameters, source, refreshType = refreshType)
    if (outputId > 0) execute("UPDATE meta.process SET output_id = ?, output_source_id = ? WHERE process_id = ?", outputId, outputSourceId, processId)
    processId
  }

  /** Runs one output process to its end; fails the test unless it passed. */
  def runOutput(processId: Int): Unit = {
    runLoop(processId)()
    assertEquals("P", status(processId), log(processId).toString)
  }

  def columns(names: String*): Seq[JsObject] = names.map { n =>
    val Array(name, dataType) = n.split(' ')
    Json.obj("name" -> name, "data_type" -> dataType)
  }

  /** The parameters of a batch table output. */
  def tableOutput(connectionId: Int, subType: String, schema: String, table: String, query: String, deleteQuery: String, inputId: Int,
                  ddl: Seq[JsObject]): JsObject = Json.obj(
    "output_type" -> "table", "connection_id" -> connectionId, "output_sub_type" -> subType, "table_schema" -> schema, "table_name" -> table,
    "view_database" -> schema, "query" -> query, "delete_query" -> deleteQuery, "single_channel_flag" -> false, "full_reload_flag" -> false,
    "input_ids" -> Seq(inputId), "schema" -> ddl)
}

class OutputTest {
  import OutputTest._
  import Worker._
  started

  @Test def virtualOutputCreatesAViewOverTheQuery(): Unit = {
    Main.spark.sql("CREATE SCHEMA IF NOT EXISTS lake.outv")
    runOutput(queueOutput(Json.obj("output_type" -> "virtual", "view_database" -> "outv", "view_name" -> "orders",
      "query" -> s"SELECT s_key, name FROM lake.ingot._$source WHERE s_input_id = $firstInput"), "key"))
    assertEquals(Seq("k1|Ada", "k2|Bob"), rows("SELECT * FROM lake.outv.orders"))
    assertEquals("VIEW", Main.spark.sql("DESCRIBE TABLE EXTENDED lake.outv.orders").filter("col_name = 'Type'").head.getString(1))
  }

  @Test def deltaOutputCreatesEvolvesAndReplacesOnlyItsChannelsRows(): Unit = {
    Main.spark.sql("CREATE SCHEMA IF NOT EXISTS lake.outd")
    Main.spark.sql("CREATE OR REPLACE TABLE lake.outd.orders_temp_999999 (s_key string) USING DELTA")
    Main.spark.sql("CREATE OR REPLACE TABLE lake.outd.orders_temperature (s_key string) USING DELTA")
    val connection = newConnection("delta_lake", Json.obj("catalog" -> "lake"))
    val system = "s_input_id, s_key, CAST(NULL AS timestamp) AS s_timestamp, CAST(NULL AS bigint) AS s_sequence"
    def output(channel: Int, refreshType: String, select: String, inputId: Int, deleteQuery: String, ddl: Seq[JsObject], table: String = "orders"): Unit =
      runOutput(queueOutput(tableOutput(connection, "delta_lake", "outd", table,
        s"SELECT $channel AS s_output_source_id, $system, $select FROM lake.ingot._$source WHERE s_input_id = $inputId", deleteQuery, inputId, ddl),
        refreshType, 41, channel))
    val keyDelete = "WITH k AS (SELECT s_key FROM lake.outd.orders_temp_<process_id>) " +
      "MERGE INTO lake.outd.orders t USING k ON t.s_output_source_id = 1 AND t.s_key = k.s_key WHEN MATCHED THEN DELETE"
    val customDelete = "WITH d AS (SELECT DISTINCT s_input_id FROM lake.outd.orders_temp_del_<process_id>) " +
      "MERGE INTO lake.outd.orders t USING d ON t.s_output_source_id = 2 AND t.s_input_id = d.s_input_id WHEN MATCHED THEN DELETE"
    val firstDdl = columns("id int", "name string")
    output(1, "key", "id, name", firstInput, keyDelete, firstDdl)
    output(2, "custom_refresh", "id, name", firstInput, customDelete, firstDdl)
    output(2, "custom_refresh", "id, name", firstInput, customDelete, firstDdl)
    output(1, "key", "CAST(id AS string) AS id, name AS customer, amount", secondInput, keyDelete,
      columns("id string", "customer string", "amount decimal(38,12)").updated(1, Json.obj("name" -> "customer", "prior_name" -> "name", "data_type" -> "string")), "ORDERS")

    assertEquals(Seq("1|k1|null|Ada|null", "1|k2|2|Bobby|25.000000000000", "1|k3|3|Cy|30.000000000000", "2|k1|null|Ada|null", "2|k2|null|Bob|null"),
      rows("SELECT s_output_source_id, s_key, id, customer, amount FROM lake.outd.orders"))
    assertEquals(Seq("orders", "orders_temperature"), rows("SHOW TABLES IN lake.outd").map(_.split('|')(1)).filter(_.startsWith("orders")).sorted)
  }

  @Test def postgresOutputWritesManagedAndUnmanagedTables(): Unit = {
    execute("DROP SCHEMA IF EXISTS out_pg CASCADE; CREATE SCHEMA out_pg; CREATE TABLE out_pg.orders_temp_999999 (s_key text); CREATE TABLE out_pg.orders_temperature (t real); " +
      "CREATE TABLE out_pg.fixed (s_output_source_id integer, s_key text, name text); INSERT INTO out_pg.fixed VALUES (3, 'old', 'Old'), (4, 'k9', 'Other')")
    val connection = newConnection("postgres", postgres)
    val keyDelete = "DELETE FROM out_pg.orders t USING out_pg.orders_temp_<process_id> k WHERE t.s_output_source_id = 1 AND t.s_key = k.s_key"
    def select(inputId: Int, name: String) = s"SELECT 1 AS s_output_source_id, s_key, id, name AS $name, amount FROM lake.ingot._$source WHERE s_input_id = $inputId"
    runOutput(queueOutput(tableOutput(connection, "postgres", "out_pg", "orders", select(firstInput, "name"), keyDelete, firstInput,
      columns("s_output_source_id integer", "s_key text", "id integer", "name text", "amount numeric")) ++ Json.obj("manage_table" -> true, "table_lock" -> true), "key", 42, 1))
    runOutput(queueOutput(tableOutput(connection, "postgres", "out_pg", "orders", select(secondInput, "customer"), keyDelete, secondInput,
      columns("s_output_source_id integer", "s_key text", "id integer", "customer text", "amount numeric").updated(3,
        Json.obj("name" -> "customer", "prior_name" -> "name", "data_type" -> "text"))) ++ Json.obj("manage_table" -> true), "key", 42, 1))
    assertEquals(Seq("1|k1|1|Ada|10.500000000000", "1|k2|2|Bobby|25.000000000000", "1|k3|3|Cy|30.000000000000"),
      query("SELECT s_output_source_id, s_key, id, customer, amount FROM out_pg.orders ORDER BY s_key")(rs => (1 to 5).map(i => rs.getString(i)).mkString("|")))
    assertEquals(Seq("orders", "orders_temperature"), query("SELECT table_name FROM information_schema.tables WHERE table_schema = 'out_pg' AND table_name LIKE 'orders%' ORDER BY 1")(_.getString(1)))

    runOutput(queueOutput(tableOutput(connection, "postgres", "out_pg", "fixed", s"SELECT 3 AS s_output_source_id, s_key, name FROM lake.ingot._$source WHERE s_input_id = $firstInput",
      "DELETE FROM out_pg.fixed WHERE s_output_source_id = 3", firstInput, columns("s_output_source_id integer", "s_key text", "name text")) ++ Json.obj("table_lock" -> true), "full", 43, 3))
    assertEquals(Seq("3|k1|Ada", "3|k2|Bob", "4|k9|Other"), query("SELECT * FROM out_pg.fixed ORDER BY 1, 2")(rs => (1 to 3).map(i => rs.getString(i)).mkString("|")))

    // a table whose only column changes type gets the new column added, not created again; a single
    // channel's full refresh truncates the table, keeping its primary key
    execute("CREATE TABLE out_pg.retyped (s_key integer); CREATE TABLE out_pg.single (s_key text PRIMARY KEY, name text); INSERT INTO out_pg.single VALUES ('old', 'Old')")
    val hub = s"SELECT s_key, name FROM lake.ingot._$source WHERE s_input_id = $firstInput"
    runOutput(queueOutput(tableOutput(connection, "postgres", "out_pg", "retyped", hub, "DELETE FROM out_pg.retyped", firstInput,
      columns("s_key text", "name text")) ++ Json.obj("manage_table" -> true), "full", 44, 1))
    runOutput(queueOutput(tableOutput(connection, "postgres", "out_pg", "single", hub, "SELECT 1", firstInput,
      columns("s_key text", "name text")) ++ Json.obj("single_channel_flag" -> true), "full", 45, 1))
    assertEquals(Seq("k1|Ada|text", "k2|Bob|text"), query("SELECT r.*, pg_typeof(r.s_key)::text FROM out_pg.retyped r ORDER BY 1")(rs => (1 to 3).map(i => rs.getString(i)).mkString("|")))
    assertEquals(Seq("k1|Ada", "k2|Bob"), query("SELECT * FROM out_pg.single ORDER BY 1")(rs => (1 to 2).map(i => rs.getString(i)).mkString("|")))
    assertEquals(Seq(1), query("SELECT count(*)::int FROM information_schema.table_constraints WHERE table_schema = 'out_pg' AND table_name = 'single' AND constraint_type = 'PRIMARY KEY'")(_.getInt(1)))
  }

  @Test def outputMistakesFailTheProcess(): Unit = {
    execute("DROP SCHEMA IF EXISTS out_bad CASCADE; CREATE SCHEMA out_bad; CREATE TABLE out_bad.fixed (s_key text)")
    val hub = s"SELECT s_key, name FROM lake.ingot._$source"
    val noType = queueOutput(Json.obj("query" -> hub), "key")
    val noQuery = queueOutput(Json.obj("output_type" -> "virtual", "view_database" -> "outv", "view_name" -> "bad"), "key")
    val badString = queueOutput(tableOutput(newConnection("postgres", Json.obj("connection_string" -> "jdbc:mysql://localhost/sparky")),
      "postgres", "out_bad", "t", hub, "SELECT 1", firstInput, columns("s_key text", "name text")), "full", 51, 1)
    val unmanaged = queueOutput(tableOutput(newConnection("postgres", postgres), "postgres", "out_bad", "fixed", hub, "SELECT 1", firstInput,
      columns("s_key text", "name text")), "full", 52, 1)
    Main.spark.sql("CREATE SCHEMA IF NOT EXISTS lake.out_bad")
    Main.spark.sql("CREATE OR REPLACE TABLE lake.out_bad.fixed (s_key string, name string) USING DELTA")
    val badChannelsQuery = queueOutput(tableOutput(newConnection("delta_lake", Json.obj("catalog" -> "lake")), "delta_lake", "out_bad", "fixed", hub, "SELECT 1",
      firstInput, columns("s_key string", "name string")) ++ Json.obj("delete_old_channels_query" -> "NOT SQL"), "full", 53, 1)
    runLoop(noType, noQuery, badString, unmanaged, badChannelsQuery)()
    // a schema check that fails still releases the output's schema lock
    assertEquals("F", status(badChannelsQuery))
    assertEquals(Seq(), query("SELECT output_id FROM meta.output_schema_lock WHERE output_id IN (52, 53)")(_.getInt(1)))
    Seq(noType -> "Undefined output type", noQuery -> "Output query not defined", badString -> "Invalid or unsupported connection string for Postgres",
      unmanaged -> "Table needs to be altered but manage table is set to false").foreach { case (processId, error) =>
      assertEquals("F", status(processId))
      assertTrue(log(processId).exists(_._2.contains(error)), log(processId).toString)
    }
  }

  @Test def fileOutputWritesCsvJsonParquetAndTextToS3(): Unit = {
    standin.S3Server.start()
    standin.S3Server.createBucket("outfiles")
    val connection = newConnection("s3", Json.obj("file_path" -> "s3a://outfiles/exports/"), "none")
    // one at a time: outputs of one source running together race on its hub view, which Spark replaces by drop and create
    def output(subType: String, name: String, select: String, extra: (String, Json.JsValueWrapper)*): Int = {
      val processId = queueOutput(Json.obj("output_type" -> "file", "connection_id" -> connection, "output_sub_type" -> subType, "file_name" -> name,
        "output_id" -> 61, "input_ids" -> Seq(firstInput), "query" -> s"SELECT $select FROM lake.ingot._$source WHERE s_input_id = $firstInput ORDER BY s_key") ++
        Json.obj(extra: _*), "key")
      runLoop(processId)()
      processId
    }
    val csv = output("csv", "csv/orders_<ts>", "s_key, name")
    val json = output("json", "orders", "s_key, name", "single_file" -> false, "ignoreNullFields" -> "false")
    val parquet = output("parquet", "orders", "s_key, id")
    val text = output("text", "names", "name", "file_extension" -> "txt")
    def filePath(processId: Int) = query("SELECT extra_parameters ->> 'file_path', record_counts ->> 'Total' FROM meta.process WHERE process_id = ?", processId)(
      rs => (rs.getString(1), rs.getString(2))).head
    Seq(csv, json, parquet, text).foreach(p => assertEquals("P", status(p), log(p).toString))
    val (csvPath, csvCount) = filePath(csv)
    assertTrue(csvPath.matches("s3a://outfiles/exports/csv/orders_\\d{8}_\\d{6}\\.csv"), csvPath)
    assertEquals("2", csvCount)
    assertTrue(log(csv).exists(_._2 == s"File moved to $csvPath"), log(csv).toString)
    assertEquals(Seq("\"k1\",\"Ada\"", "\"k2\",\"Bob\"", "\"s_key\",\"name\""), rows(s"SELECT * FROM text.`$csvPath`"))
    assertEquals(("s3a://outfiles/exports/orders.json", "2"), filePath(json))
    assertEquals(Seq("k1|Ada", "k2|Bob"), rows("SELECT s_key, name FROM json.`s3a://outfiles/exports/orders.json`"))
    assertEquals(Seq("k1|1", "k2|2"), rows(s"SELECT * FROM parquet.`${filePath(parquet)._1}`"))
    assertEquals("s3a://outfiles/exports/names.txt", filePath(text)._1)
    assertEquals(Seq("Ada", "Bob"), rows("SELECT * FROM text.`s3a://outfiles/exports/names.txt`"))
    val temp = new org.apache.hadoop.fs.Path(s"s3a://outfiles/exports/output/61/orders_$parquet")
    assertFalse(temp.getFileSystem(Main.sc.hadoopConfiguration).exists(temp))
  }

  @Test def sqlServerSnowflakeAndBigQueryOutputsRunUpToTheConnection(): Unit = {
    val keys = java.security.KeyPairGenerator.getInstance("RSA")
    keys.initialize(2048)
    val pem = "-----BEGIN PRIVATE KEY-----\n" + java.util.Base64.getMimeEncoder.encodeToString(keys.generateKeyPair().getPrivate.getEncoded) + "\n-----END PRIVATE KEY-----\n"
    val credential = Json.obj("type" -> "service_account", "project_id" -> "p", "private_key_id" -> "1", "private_key" -> pem,
      "client_email" -> "sparky@p.iam.gserviceaccount.com", "client_id" -> "1", "token_uri" -> "http://localhost:1/token").toString
    val connections = Seq(
      "sql_server" -> Json.obj("host_name" -> "localhost", "port" -> 1, "database_name" -> "d", "user" -> "u", "password" -> "p"),
      "snowflake" -> Json.obj("host_name" -> "localhost:1", "database_name" -> "d", "warehouse" -> "w", "user" -> "u", "password" -> "p",
        "jdbc_parameters" -> Json.obj("account" -> "a", "loginTimeout" -> 5)),
      "bigquery" -> Json.obj("project" -> "p", "dataset" -> "d", "credential" -> credential))
    val processes = connections.zipWithIndex.map { case ((subType, parameters), i) =>
      queueOutput(tableOutput(newConnection(subType, parameters), subType, "dbo", "orders", s"SELECT s_key, name FROM lake.ingot._$source", "SELECT 1",
        firstInput, columns("s_key text", "name text")) ++ Json.obj("manage_table" -> true), "full", 71 + i, 1)
    }
    runLoop(processes: _*)()
    processes.foreach { p =>
      assertEquals("F", status(p))
      assertTrue(log(p).exists(line => line._1 == "E" && line._2.contains("Connection refused")), log(p).toString)
    }
  }
}
