/*
 * Integration tests for the connection_test process. Connections of several sub types are
 * registered and flagged for testing, along with the metadata to refresh. One queued process then
 * tests them all, and each connection's status, error text and catalogue rows in
 * meta.connection_table are checked. The Salesforce test points its connections at a local server
 * from the standin package, with credentials taken from a stub file.
 */
package com.jalvavio.sparky

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, JsValue, Json}

import java.nio.file.{Files, Paths}

class ConnectionTestTest {
  import Worker._

  /**
   * Base parameters of the local database. Tests change single keys with ++, which replaces a key
   * of the same name.
   */
  private val postgres = Json.obj("host_name" -> "localhost", "port" -> 5432, "database_name" -> "sparky", "user" -> "sparky", "password" -> "sparky")
  /**
   * Read when the class is built, so a missing stub file fails every test in this class.
   */
  private val salesforce = (Json.parse(Files.readAllBytes(Paths.get("stubs/standin/salesforce-data.json"))) \ "connection_parameters").as[JsObject]

  /** A connection whose test is requested, refreshing the given metadata. */
  private def connection(subType: String, parameters: JsObject, refresh: String = null, schema: String = null,
                         tableTypes: String = null, cloudCredentials: String = null): Int = {
    val id = newConnection(subType, parameters, cloudCredentials)
    // refresh is a comma separated list such as Tables,Keys,Columns, and null leaves it unset.
    // tableTypes is cast to json, so it must be JSON text such as ["TABLE"].
    execute("UPDATE meta.connection SET test_requested = true, refresh = ?, schema_pattern = ?, table_types = ?::json WHERE connection_id = ?",
      refresh, schema, tableTypes, id)
    id
  }

  /** Runs one connection test; returns each connection's status, error and catalogue rows by table_schema.table_name. */
  private def runTest(ids: Int*): Map[Int, (String, String, Map[String, JsValue])] = {
    // One process tests every connection flagged test_requested, so all ids must be created before
    // this call.
    val processId = queueProcess("connection_test")
    runLoop(processId)()
    // The process passes even when single connections fail; its log is shown if it doesn't.
    assertEquals("P", status(processId), log(processId).toString)
    ids.map { id =>
      // Each table's whole row is kept as JSON, keyed by schema.table, so assertions can read its
      // columns, keys and type.
      val tables = query("SELECT table_schema || '.' || table_name, row_to_json(t)::text FROM meta.connection_table t WHERE connection_id = ?", id)(
        rs => rs.getString(1) -> Json.parse(rs.getString(2))).toMap
      id -> query("SELECT test_status, test_error FROM meta.connection WHERE connection_id = ?", id)(rs => (rs.getString(1), rs.getString(2), tables)).head
    }.toMap
  }

  @Test def connectionTestStoresTheTablesOfEachConnectionOrItsError(): Unit = {
    // Recreated so tables from earlier runs don't appear. orders references customer to give one
    // foreign key.
    execute("DROP SCHEMA IF EXISTS conntest CASCADE; CREATE SCHEMA conntest; CREATE TABLE conntest.customer (id int PRIMARY KEY, name text); " +
      "CREATE TABLE conntest.orders (id int PRIMARY KEY, customer_id int REFERENCES conntest.customer)")
    Main.spark.sql("CREATE SCHEMA IF NOT EXISTS lake.conntest")
    Main.spark.sql("CREATE OR REPLACE TABLE lake.conntest.things (id int, label string) USING DELTA")
    Main.spark.sql("CREATE OR REPLACE VIEW lake.conntest.things_view AS SELECT id FROM lake.conntest.things")
    // The application name lets pg_stat_activity find the sessions that the tested connections
    // open.
    val tested = postgres ++ Json.obj("jdbc_parameters" -> Json.obj("ApplicationName" -> "sparky_conntest"))
    // With no refresh, only the connection is tried and no tables are stored.
    val ping = connection("postgres", tested)
    // Only schema conntest and tables of type TABLE are read.
    val pgTables = connection("postgres", tested, "Tables,Keys,Columns", "conntest", """["TABLE"]""")
    val badPassword = connection("postgres", postgres ++ Json.obj("password" -> "wrong"), "Tables")
    val unknownHost = connection("postgres", postgres ++ Json.obj("host_name" -> "no-such-host.invalid"))
    val hive = connection("hive", Json.obj(), "Tables")
    val lake = connection("delta_lake", Json.obj("catalog" -> "lake"), "Tables,Columns")
    val hiveCatalog = connection("unity", Json.obj("catalog" -> "hive_metastore"), "Tables")
    val noCatalog = connection("delta_lake", Json.obj(), "Tables")
    val bigquery = connection("bigquery", Json.obj("project" -> "standin", "dataset" -> "lake", "credential" -> "{}", "bigquery_parameters" -> Json.obj()), "Tables")
    val snowflake = connection("snowflake", Json.obj("host_name" -> "localhost:1", "user" -> "sparky", "password" -> "sparky",
      "warehouse" -> "wh", "database_name" -> "db"), "Tables,Columns")
    val results = runTest(ping, pgTables, badPassword, unknownHost, hive, lake, hiveCatalog, noCatalog, bigquery, snowflake)

    assertEquals(("P", null, Map()), results(ping))
    // each tested connection is closed once its catalogue is stored
    assertEquals(Seq(0), query("SELECT count(*)::int FROM pg_stat_activity WHERE application_name = 'sparky_conntest'")(_.getInt(1)))
    val (pgStatus, _, pg) = results(pgTables)
    assertEquals("P", pgStatus)
    assertEquals(Set("conntest.customer", "conntest.orders"), pg.keySet)
    assertEquals(Json.arr(Json.obj("column_name" -> "id", "key_seq" -> 1)), pg("conntest.orders") \ "primary_key" get)
    assertEquals(Seq(("customer", "id", "customer_id")), (pg("conntest.orders") \ "foreign_keys").as[Seq[JsObject]].map(fk =>
      ((fk \ "pk_table_name").as[String], (fk \ "pk_column_name").as[String], (fk \ "fk_column_name").as[String])))
    // Postgres column types are stored as JDBC type codes from java.sql.Types, while the lake
    // connection stores Spark type names.
    assertEquals(Json.arr(Json.obj("column_name" -> "id", "data_type" -> java.sql.Types.INTEGER), Json.obj("column_name" -> "name", "data_type" -> java.sql.Types.VARCHAR)),
      pg("conntest.customer") \ "columns" get)

    // Asserts that the connection failed and returns its error text.
    def error(id: Int) = { assertEquals("F", results(id)._1, results(id).toString); results(id)._2 }
    assertTrue(error(badPassword).contains("password authentication failed"), error(badPassword))
    assertEquals("The connection attempt failed.", error(unknownHost))
    // A delta_lake connection without a catalog parameter fails before reading anything.
    assertEquals(s"Catalog is not defined for connection id $noCatalog", error(noCatalog))
    // neither can be had here: their errors come from Spark's data source lookup and the connector
    assertTrue(error(bigquery).contains("bigquery"), error(bigquery))
    assertTrue(error(snowflake).contains("snowflake"), error(snowflake))

    // Both list the lake's conntest table and view with their table types.
    for (id <- Seq(hive, hiveCatalog)) {
      assertEquals("P", results(id)._1)
      assertEquals(Some("TABLE"), results(id)._3.get("conntest.things").map(t => (t \ "table_type").as[String]))
      assertEquals(Some("VIEW"), results(id)._3.get("conntest.things_view").map(t => (t \ "table_type").as[String]))
    }
    assertEquals("P", results(lake)._1)
    assertEquals(Json.arr(Json.obj("column_name" -> "id", "data_type" -> "INT"), Json.obj("column_name" -> "label", "data_type" -> "STRING")),
      results(lake)._3("conntest.things") \ "columns" get)
  }

  /**
   * Three Salesforce connections are tested in one process: JWT bearer, password, and a wrong
   * password that must fail with the login error.
   */
  @Test def salesforceConnectionTestStoresObjectsKeysAndColumnsOrTheLoginError(): Unit = {
    val server = standin.SalesforceServer.start()
    try {
      // Copies one string field from the stub's connection parameters.
      def cred(k: String): (String, Json.JsValueWrapper) = k -> (salesforce \ k).as[String]
      // login_url sends every login to the local server.
      val jwtParameters = Json.obj("login_url" -> s"http://localhost:${server.getAddress.getPort}", "api_version" -> "58.0",
        cred("consumer_key"), cred("user_name"), cred("private_key"))
      val passwordParameters = jwtParameters ++ Json.obj(cred("consumer_secret"), cred("password"))
      val jwt = connection("salesforce", jwtParameters, "Tables,Keys,Columns", cloudCredentials = "sf_jwt_bearer")
      val objectsOnly = connection("salesforce", passwordParameters, "Tables", cloudCredentials = "sf_password")
      val wrongPassword = connection("salesforce", passwordParameters ++ Json.obj("password" -> "wrong"), "Tables", cloudCredentials = "sf_password")
      val results = runTest(jwt, objectsOnly, wrongPassword)

      val (jwtStatus, _, objects) = results(jwt)
      assertEquals("P", jwtStatus, results(jwt).toString)
      // Objects are keyed by a standard or custom schema, e.g. custom.Invoice__c.
      assertEquals(Set("standard.Account", "standard.Contact", "custom.Invoice__c"), objects.keySet)
      assertEquals(Json.arr(Json.obj("key_seq" -> 1, "column_name" -> "Id")), objects("standard.Contact") \ "primary_key" get)
      assertEquals(Seq(("Account", "Id", "AccountId")), (objects("standard.Contact") \ "foreign_keys").as[Seq[JsObject]].map(fk =>
        ((fk \ "pk_table_name").as[String], (fk \ "pk_column_name").as[String], (fk \ "fk_column_name").as[String])))
      val accountColumns = (objects("standard.Account") \ "columns").as[Seq[JsObject]].map(c => (c \ "column_name").as[String] -> (c \ "data_type").as[String]).toMap
      // BillingAddress is absent from the stored columns.
      assertEquals(None, accountColumns.get("BillingAddress"))
      // Field types are stored as Spark type names, e.g. AnnualRevenue as decimal(18,2).
      assertEquals(Seq("string", "decimal(18,2)", "int", "timestamp"), Seq("Name", "AnnualRevenue", "NumberOfEmployees", "CreatedDate").map(accountColumns))

      assertEquals("P", results(objectsOnly)._1)
      // With only Tables refreshed, the same objects are stored.
      assertEquals(objects.keySet, results(objectsOnly)._3.keySet)
      assertEquals(Some("Invoice"), (results(objectsOnly)._3("custom.Invoice__c") \ "description").asOpt[String])
      assertEquals("F", results(wrongPassword)._1)
      assertTrue(results(wrongPassword)._2.contains("authentication failure"), results(wrongPassword)._2)
    } finally server.stop(0)
  }
}
