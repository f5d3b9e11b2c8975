/*
 * Tests the data_profile, manual_reset_data_profile and relation_profile processes end to end.
 * Each test builds hubs by ingesting new PostgreSQL tables and copying their ore rows into the
 * ingot table. It then queues processes through Worker and runs the process loop until they end.
 * Finally it checks the JSON the processes stored in the sparky tables and in meta.process.
 * Profiles are told apart by their total record count, because the unity run and the legacy run
 * profile different hubs of the same source.
 */
package com.jalvavio.sparky

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsValue, Json}

class ProfileTest {
  import Worker._

  /**
   * The ingestion connection points at the same local database where execute creates the public
   * tables, so the ingestion reads back exactly what hubSource just wrote.
   */
  private val postgres = Json.obj("host_name" -> "localhost", "port" -> 5432, "database_name" -> "sparky", "user" -> "sparky", "password" -> "sparky")

  /** A source ingested from a new PostgreSQL table (which creates its lake tables) whose rows are then put in its hub. */
  private def hubSource(table: String, columns: String, rows: String): Int = {
    // Dropping first lets a rerun start with only the given rows instead of adding to an old
    // table.
    execute(s"DROP TABLE IF EXISTS public.$table; CREATE TABLE public.$table ($columns); INSERT INTO public.$table VALUES $rows")
    val sourceId = newSource("source_query" -> s"SELECT * FROM public.$table")
    val processId = queueProcess("ingestion", Json.obj("connection_id" -> newConnection("postgres", postgres)), sourceId, newInput(sourceId), "full", "table")
    runLoop(processId)()
    assertEquals("P", status(processId), log(processId).toString)
    // The copy names only the ore table's columns, so it does not depend on the ingot table having
    // the same column order or no extra columns.
    val names = Main.spark.table(s"lake.ore._$sourceId").columns.mkString(", ")
    Main.spark.sql(s"INSERT INTO lake.ingot._$sourceId ($names) SELECT $names FROM lake.ore._$sourceId")
    sourceId
  }

  private def profiles(sourceId: Int): Seq[(JsValue, JsValue)] =
    // Ordering by data_profile_id returns the rows in the order they were stored.
    query("SELECT record_counts, column_profiles FROM sparky.data_profile WHERE source_id = ? ORDER BY data_profile_id", sourceId)(
      rs => (Json.parse(rs.getString(1)), Json.parse(rs.getString(2))))

  @Test def dataProfileStoresCountsAndColumnProfilesOfTheUnityAndTheHiveHub(): Unit = {
    val sourceId = hubSource("profile_people", "id int, name text, amount numeric(10,2)", "(1, 'Ada', 10.5), (2, 'Bob', NULL), (3, 'Ada', 2)")
    Main.spark.sql("CREATE SCHEMA IF NOT EXISTS hive_metastore.hivedb")
    // The Hive hub keeps ids 1 and 2, two of the three rows, so its profile is the one with a
    // total of 2.
    Main.spark.sql(s"CREATE OR REPLACE TABLE hive_metastore.hivedb.hub_$sourceId AS SELECT * FROM lake.ingot._$sourceId WHERE id < 3")
    val unity = queueProcess("data_profile", sourceId = sourceId)
    // No source has id 9999, so this process is expected to end F.
    val noSource = queueProcess("data_profile", sourceId = 9999)
    // The loop is held until the unity profile row can be read, not only until both statuses have
    // ended. A unity failure stops it at once, so the assertions below report the failure instead
    // of waiting out the deadline.
    runLoop(unity, noSource)(until = Seq(unity, noSource).forall(ended) && (status(unity) == "F" || profiles(sourceId).size == 1))
    // the legacy profile runs after the unity one, as both replace the source's hub view
    val legacy = queueProcess("manual_reset_data_profile", sourceId = sourceId, legacyFlag = true)
    runLoop(legacy)(until = ended(legacy) && (status(legacy) == "F" || profiles(sourceId).size == 2))
    assertEquals("F", status(noSource))
    assertEquals("P", status(unity), log(unity).toString)
    assertEquals("P", status(legacy), log(legacy).toString)
    // The keys come from the totals: 3 from the unity hub's three rows and 2 from the Hive hub's
    // two.
    val byTotal = profiles(sourceId).map { case (counts, columns) => (counts \ "total").as[Int] -> columns }.toMap
    assertEquals(Set(3, 2), byTotal.keySet)
    val columns = byTotal(3).as[Seq[JsValue]].map(c => (c \ "column_name").as[String] -> c).toMap
    assertEquals(Set("id", "name", "amount"), columns.keySet)
    // Worked example: the names Ada, Bob, Ada give 2 distinct values. Bob's NULL amount gives
    // null_count 1, and the max of id is stored as the string "3".
    assertEquals(2, (columns("name") \ "distinct_count").as[Int])
    assertEquals(1, (columns("amount") \ "null_count").as[Int])
    assertEquals("3", (columns("id") \ "max").as[String])
    assertTrue((columns("name") \ "frequent_items").as[Seq[String]].contains("Ada"), columns("name").toString)
    // The process row itself records the total of 3 and one input.
    assertEquals(Json.obj("total" -> 3, "inputs" -> 1),
      Json.parse(query("SELECT record_counts FROM meta.process WHERE process_id = ?", unity)(_.getString(1)).head))
  }

  @Test def relationProfileStoresUniqueKeysAndTheRelationsToThem(): Unit = {
    val customers = hubSource("profile_customers", "id int, name text", "(1, 'Ada'), (2, 'Bob')")
    val orders = hubSource("profile_orders", "order_id int, customer_id int", "(10, 1), (11, 2), (12, 1)")
    // Both sources are tied to project 1, which the first relation_profile names in its
    // parameters.
    execute("INSERT INTO meta.project_source VALUES (1, ?), (1, ?)", customers, orders)
    val processId = queueProcess("relation_profile", Json.obj("project_id" -> 1))
    val noProject = queueProcess("relation_profile")
    runLoop(processId, noProject)()
    assertEquals("F", status(noProject))
    assertTrue(log(noProject).exists(_._2.contains("project_id")), log(noProject).toString)
    assertEquals("P", status(processId), log(processId).toString)
    // Worked example: customers.id, customers.name and orders.order_id hold no repeated value, so
    // they are keys. orders.customer_id holds 1 twice, so it is not a key.
    assertEquals(Seq(s"$customers|id", s"$customers|name", s"$orders|order_id"),
      query("SELECT source_id || '|' || column_name FROM sparky.relation_profile_key WHERE source_id IN (?, ?) ORDER BY 1", customers, orders)(_.getString(1)))
    // Every customer_id value (1, 2, 1) is found in customers.id, which gives the only stored
    // relation.
    assertEquals(Seq(s"$orders|customer_id|$customers|id"),
      query("SELECT concat_ws('|', source_id, column_name, related_source_id, related_column_name) FROM sparky.relation_profile_relation WHERE source_id IN (?, ?)",
        customers, orders)(_.getString(1)))
  }
}
