/*
 * Tests API ingestion from Salesforce against a local HTTP server that is started once for the
 * test class and stopped after its tests. The companion object builds password-flow connections
 * from the connection_parameters in a JSON file, using the server's port in the login URL. ingest
 * queues a full api ingestion of a new source and input and runs the loop until it ends. The tests
 * check the landed ore rows and their Spark types, the input's record count, and the failures for
 * a wrong password and for a SOQL statement naming no object.
 */
package com.jalvavio.sparky

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import play.api.libs.json.{JsObject, Json}

import java.nio.file.{Files, Paths}

object SalesforceIngestionTest {
  import Worker._

  /**
   * The relative path is resolved against the working directory and read once, when the object is
   * first used.
   */
  private val credentials = (Json.parse(Files.readAllBytes(Paths.get("stubs/standin/salesforce-data.json"))) \ "connection_parameters").as[JsObject]

  /** A password-flow Salesforce connection to the stand-in. */
  def salesforce(server: com.sun.net.httpserver.HttpServer, password: String = (credentials \ "password").as[String]): Int =
    // The login URL carries the port of the server this class started. The password alone can be
    // overridden to force an authentication failure.
    newConnection("salesforce", Json.obj("login_url" -> s"http://localhost:${server.getAddress.getPort}", "api_version" -> "58.0",
      "consumer_key" -> credentials("consumer_key"), "consumer_secret" -> credentials("consumer_secret"),
      "user_name" -> credentials("user_name"), "password" -> password), "sf_password")
}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SalesforceIngestionTest {
  import SalesforceIngestionTest.salesforce
  import Worker._

  /**
   * The field is null until startSalesforce runs.
   */
  private var server: com.sun.net.httpserver.HttpServer = _

  @BeforeAll def startSalesforce(): Unit = server = standin.SalesforceServer.start()
  /**
   * stop(0) stops the server without a delay for open exchanges.
   */
  @AfterAll def stopSalesforce(): Unit = server.stop(0)

  /** Runs an api ingestion of a new source with this SOQL; returns the source, input and process ids. */
  private def ingest(soql: String, connectionId: Int): (Int, Int, Int) = {
    val sourceId = newSource("source_query" -> soql)
    val inputId = newInput(sourceId)
    // max_records is 2, yet the record count below is 4, so this setting does not cap the rows
    // landed.
    val processId = queueProcess("ingestion", Json.obj("connection_id" -> connectionId, "query_all" -> false, "max_records" -> 2,
      "bulk_api_timeout" -> 60), sourceId, inputId, "full", "api")
    runLoop(processId)()
    (sourceId, inputId, processId)
  }

  @Test def apiIngestionLandsTheObjectsRecordsWithMappedTypes(): Unit = {
    val (sourceId, inputId, processId) = ingest("SELECT * FROM Account WHERE LastModifiedDate > <latest_timestamp>", salesforce(server))
    assertEquals("P", status(processId), log(processId).toString)
    // The <latest_timestamp> placeholder is replaced by a fixed earliest timestamp for this new
    // source, as the log shows.
    assertTrue(log(processId).exists(_._2.contains("LastModifiedDate > 1900-01-01T00:00:00Z")), log(processId).toString)
    val ore = Main.spark.table(s"lake.ore._$sourceId")
    // The ore column names are lower-case versions of the Salesforce field names.
    assertEquals(Seq("string", "boolean", "decimal(38,12)", "int", "timestamp"),
      Seq("name", "isdeleted", "annualrevenue", "numberofemployees", "createddate").map(ore.schema(_).dataType.simpleString))
    // A comma and quotes inside a value survive, a missing value reads as null, and decimals keep
    // a scale of 12.
    assertEquals(Seq("Acme Corp|1500000.000000000000|120", "Globex, \"Intl\"|null|45", "Initech|820000.500000000000|null", "Umbrella|9900000.000000000000|3000"),
      rows(s"SELECT name, annualrevenue, numberofemployees FROM lake.ore._$sourceId WHERE s_input_id = $inputId"))
    assertEquals(Seq(4L), query("SELECT record_count FROM meta.input WHERE input_id = ?", inputId)(_.getLong(1)))
  }

  @Test def apiIngestionFailsOnWrongCredentialsAndOnASoqlWithoutAnObject(): Unit = {
    val (_, _, wrongPassword) = ingest("SELECT Id FROM Account", salesforce(server, "wrong"))
    // This SOQL has no FROM clause, so it names no object.
    val (_, _, noObject) = ingest("SELECT Id, Name", salesforce(server))
    assertEquals("F", status(wrongPassword))
    assertTrue(log(wrongPassword).exists(_._2.contains("authentication failure")), log(wrongPassword).toString)
    assertEquals("F", status(noObject))
    // The error message must match exactly, including its severity E.
    assertTrue(log(noObject).exists(_ == ("E", "Process failed with error: No salesforce object found in SOQL statement. Please check SOQL query syntax")),
      log(noObject).toString)
  }
}
