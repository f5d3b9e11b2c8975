/*
 * Tests every connection returned by the meta database and, where asked, gathers table, key and
 * column metadata from each one. Each connection gets its own Future. Its parameters choose one
 * source: the Spark session catalog, Spark SQL over information_schema, a BigQuery reader, a
 * Snowflake reader, the Salesforce REST API, or plain JDBC. Each source yields lazy batched
 * iterators of JSON. These are written to meta.svc_update_connection_table in a fixed order: a
 * start flag, table batches, column batches, a complete flag, then
 * meta.prc_process_connection_tables. A failure in one connection is recorded for that connection
 * id only, and start ends the process after every Future has finished.
 */
package com.jalvavio.sparky.processes

import anorm._
import sttp.client3._
import sttp.client3.playJson._
import play.api.libs.json.{JsObject, JsValue, Json}
import com.jalvavio.sparky.CaseClasses._
import anorm.postgresql.jsValueColumn
import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.Utils._

import scala.collection.convert.ImplicitConversions._
import scala.concurrent._
import scala.concurrent.duration.Duration
import scala.util.{Failure, Success, Try}

/**
 * A process that checks connections and stores their metadata, built from ProcessExecution,
 * HubTableCheck and Salesforce. start is the only entry point, and each connection is handled
 * independently of the others.
 */
class ConnectionTest(override val process: ProcessRecord) extends ProcessExecution with HubTableCheck with Salesforce {
  /**
   * Number of table JSON objects sent in one svc_update_connection_table call for the Spark,
   * BigQuery, Snowflake, JDBC and plain Salesforce listings.
   */
  val batchSize = 200
  /**
   * Column rows per batch for JDBC column metadata, larger than batchSize because each row is a
   * small four-element array.
   */
  private val columnBatchSize = 1000

  override def start(): Unit = {

    //Get active connections from meta database
    val params = withPG { implicit conn =>
      // The function returns a single JSON document, and .single needs exactly one row, so zero or
      // several rows throw here, before any connection is tested.
      SQL(s"select sparky.get_connections_to_test()")
        .as(SqlParser.scalar[JsValue].single)
    }
    // A missing or non-array "connections" key gives an empty list, so no connection is tested but
    // the process still logs completion and ends.
    val connections = (params \ "connections").asOpt[Seq[JsValue]].getOrElse(Seq())
    writeLog(s"Starting connection test for connection ids $connections", "I")

    //process tables
    val futSeq = connections.map { conn ⇒ Future {
      // The id is read before the try block, so a missing or non-integer id fails this Future
      // instead of being recorded through logConnectionTestError.
      val id = (conn \ "id").as[Int]
      // A JDBC test's connection, closed once its metadata has been read and stored or has failed.
      var jdbcConn: java.sql.Connection = null
      try {
        val connectionParametersRaw = getConnectionParameters(id)
        val databaseType = (connectionParametersRaw \ "connection_sub_type").as[String]
        // refreshMode is tested with String.contains, a substring check, so a value such as
        // "Tables,Columns" turns on both table and column gathering. The default "None" contains
        // none of the keywords.
        val refreshMode = (conn \ "refresh").asOpt[String].getOrElse("None")
        // A null schema pattern tells JDBC getTables not to narrow by schema; it is used only in
        // the JDBC branch.
        val schemaPattern = (conn \ "schema").asOpt[String].orNull
        val tableTypes = (conn \ "table_types").asOpt[Array[String]].getOrElse(Array[String]())

        // Both iterators default to empty, so a connectivity-only test writes only the start and
        // complete flags.
        case class TestResult(tables: Iterator[Seq[JsObject]] = Iterator.empty, columns: Iterator[Seq[JsValue]] = Iterator.empty)

        // Because the iterators are lazy, the Try only captures errors raised while they are being
        // built, such as a bad connection or a missing parameter. Errors raised while reading rows
        // surface later, inside the storing block, and are handled by its catch.
        val metadataResult: Try[TestResult] = Try {
          databaseType match {
            case "hive" =>
              // Hive only lists tables and views from the session catalog; no columns or keys are
              // produced even if they are requested.
              if (refreshMode.contains("Tables")) {
                TestResult(tables = listHiveTables)
              } else TestResult()
            case "delta_lake" | "unity" =>
              // A missing catalog throws inside the Try, so the connection ends as a Failure with
              // this message.
              val catalog = (connectionParametersRaw \ "parameters" \ "catalog").asOpt[String]
                .getOrElse(throw new Exception(s"Catalog is not defined for connection id $id"))
              if (refreshMode.contains("Tables")) {
                // hive_metastore is read through the session catalog rather than
                // information_schema.
                if (catalog == "hive_metastore") {
                  TestResult(tables = listHiveTables)
                } else {
                  // The filter is a SQL expression string for Dataset.filter; "true" keeps every
                  // row. Example: table_types ["VIEW","MANAGED"] gives "table_type IN
                  // ('VIEW','MANAGED')".
                  val tableTypeFilter = {
                    if (tableTypes.nonEmpty) {
                      val inList = tableTypes.map("'" + _ + "'").mkString(",")
                      s"table_type IN ($inList)"
                    } else "true"
                  }
                  val query = if (refreshMode.contains("Columns")) {
                    s"""SELECT t.table_schema, t.table_name, t.table_type,  to_json(array_agg(struct(c.column_name, c.data_type))) columns
                     FROM system.information_schema.tables t JOIN system.information_schema.columns c
                     ON t.table_catalog = c.table_catalog AND t.table_schema = c.table_schema AND t.table_name = c.table_name
                     WHERE t.table_catalog = '$catalog'
                     GROUP BY t.table_schema, t.table_name, t.table_type"""
                  } else {
                    s"""SELECT table_schema, table_name, table_type from $catalog.information_schema.tables
                        UNION
                        SELECT table_schema, table_name, table_type from system.information_schema.tables where table_catalog = '$catalog'"""
                  }
                  // toLocalIterator brings rows to the driver one partition at a time, and grouped
                  // turns them into Seqs of up to batchSize objects, so no query runs until the
                  // iterator is consumed.
                  val tables = spark.sql(query)
                    .filter(tableTypeFilter)
                    .toLocalIterator()
                    .map { row ⇒ {
                      Json.obj(
                        "table_schema" → row.getString(0),
                        "table_name" → row.getString(1),
                        "table_type" → row.getString(2)
                      ) ++ {
                        if (refreshMode.contains("Columns")) Json.obj("columns" → Json.parse(row.getString(3)))
                        else Json.obj()
                      }
                    }
                    }.grouped(batchSize)
                  TestResult(tables = tables)
                }
              } else {
                TestResult()
              }
            case "bigquery" =>
              // For BigQuery the project parameter acts as the catalog, and the query reads the
              // region-us INFORMATION_SCHEMA views filtered to that project.
              val catalog = (connectionParametersRaw \ "parameters" \ "project").asOpt[String]
                .getOrElse(throw new Exception(s"Project is not defined for connection id $id"))
              if (refreshMode.contains("Tables")) {
                val tableTypeFilter = {
                  if (tableTypes.nonEmpty) {
                    val inList = tableTypes.map("'" + _ + "'").mkString(",")
                    s"table_type IN ($inList)"
                  } else "true"
                }
                val query = if (refreshMode.contains("Columns")) {
                  s"""SELECT t.table_schema, t.table_name, t.table_type,  to_json(array_agg(struct(c.column_name, c.data_type))) columns
                     FROM region-us.INFORMATION_SCHEMA.TABLES t JOIN region-us.INFORMATION_SCHEMA.COLUMNS c
                     ON t.table_catalog = c.table_catalog AND t.table_schema = c.table_schema AND t.table_name = c.table_name
                     WHERE t.table_catalog = '$catalog'
                     GROUP BY t.table_schema, t.table_name, t.table_type"""
                } else {
                  // stripMargin removes the leading "|" so the WHERE clause joins the SELECT as
                  // plain SQL.
                  s"""SELECT table_schema, table_name, table_type from region-us.INFORMATION_SCHEMA.TABLES
                       |WHERE table_catalog = '$catalog'""".stripMargin
                }
                // The whole parameters object is passed to BigQuerySql, and the query is run
                // through its reader's "query" option.
                val tables = BigQuerySql((connectionParametersRaw \ "parameters").as[JsObject]).dfReader
                  .option("query", query)
                  .load()
                  .filter(tableTypeFilter)
                  .toLocalIterator()
                  .map { row ⇒ {
                    Json.obj(
                      "table_schema" → row.getString(0),
                      "table_name" → row.getString(1),
                      "table_type" → row.getString(2)
                    ) ++ {
                      if (refreshMode.contains("Columns")) Json.obj("columns" → Json.parse(row.getString(3)))
                      else Json.obj()
                    }
                  }
                  }.grouped(batchSize)
                TestResult(tables = tables)
              } else {
                TestResult()
              }
            case "snowflake" =>
              // Builds a CASE expression from the Snowflake type map so that types are translated
              // inside Snowflake. Example: a map {A→x} gives "CASE c.data_type WHEN 'A' THEN 'x'
              // ELSE 'string' END", so unmapped types become 'string'.
              val sqlWhen = getSourceConnectionTypeMap("snowflake").map{case (key, value) ⇒ s"WHEN '$key' THEN '$value'"}.mkString(" ")
              val sqlTypeMap = s"CASE c.data_type $sqlWhen ELSE 'string' END"
              logger.debug(s"sqlTypeMap: $sqlTypeMap")
              if (refreshMode.contains("Tables")) {
                val tableTypeFilter = {
                  if (tableTypes.nonEmpty) {
                    val inList = tableTypes.map("'" + _ + "'").mkString(",")
                    s"table_type IN ($inList)"
                  } else "true"
                }
                // There is no catalog predicate here, so the query covers whatever
                // information_schema the connection resolves to.
                val query = if (refreshMode.contains("Columns")) {
                  s"""SELECT t.table_schema, t.table_name, t.table_type,  to_json(array_agg(OBJECT_CONSTRUCT('column_name',c.column_name, 'data_type', $sqlTypeMap))) columns
                     FROM information_schema.tables t JOIN information_schema.columns c
                     ON t.table_catalog = c.table_catalog AND t.table_schema = c.table_schema AND t.table_name = c.table_name
                     GROUP BY t.table_schema, t.table_name, t.table_type"""
                } else {
                  s"""SELECT table_schema, table_name, table_type from information_schema.tables"""
                }
                val tables = readSnowflakeDf(connectionParametersRaw, query)
                  .filter(tableTypeFilter)
                  .toLocalIterator()
                  .map { row ⇒ {
                    Json.obj(
                      "table_schema" → row.getString(0),
                      "table_name" → row.getString(1),
                      "table_type" → row.getString(2)
                    ) ++ {
                      if (refreshMode.contains("Columns")) Json.obj("columns" → Json.parse(row.getString(3)))
                      else Json.obj()
                    }
                  }
                  }.grouped(batchSize)
                TestResult(tables = tables)
              } else {
                TestResult()
              }
            // Salesforce authenticates first, then lists every sobject. It calls describe only
            // when keys or columns are requested.
            case "salesforce" =>
              logger.debug(s"Attempting authentication into Salesforce for connection_id ${id}")
              val sfLoginURL = (connectionParametersRaw \ "parameters" \ "login_url").as[String]
              val sfApiVersion = (connectionParametersRaw \ "parameters" \ "api_version").as[String]
              val hiveTypeMap = getSourceConnectionTypeMap("salesforce")
              val backend = HttpURLConnectionBackend()
              try {
                val authResponse = sfdcAuthenticate(connectionParametersRaw, backend)
                // A Left body, such as an HTTP or JSON decoding error, is thrown and turns this
                // connection's Try into a Failure.
                val token = authResponse.body match {
                  case Left(error) => throw error
                  case Right(tokenResponse) => tokenResponse.access_token
                }
                writeLog(s"Salesforce authentication successful for connection_id ${id}. Running get all objects query", "I")
                if (refreshMode.contains("Tables")) {
                  val allObjects = basicRequest.get(uri"$sfLoginURL/services/data/v$sfApiVersion/sobjects/")
                    .auth.bearer(token)
                    .response(asJson(SfDescribeGlobalResponseReads))
                    .send(backend)

                  val global = allObjects.body match {
                    case Left(error) => throw error
                    case Right(global) => global
                  }

                  logger.debug(s"Salesforce Object List retrieved")
                  val tables =
                    if (refreshMode.contains("Keys") || refreshMode.contains("Columns")){
                      logger.debug(s"Attempting composite calls for Salesforce Fields")
                      // Each composite call carries up to 25 describe subrequests and yields one
                      // Seq, so batches here hold at most 25 tables rather than batchSize.
                      global.sobjects.toIterator.grouped(25) //25 describe subrequests per composite call
                        .map { sfObjectBatch ⇒ {
                          val compositeRequest = Json.toJson(sfObjectBatch.map { sfobject ⇒
                            Json.obj(
                              "method" → "GET",
                              "referenceId" → sfobject.name,
                              "url" → s"/services/data/v$sfApiVersion/sobjects/${sfobject.name}/describe"
                            )
                          })

                          // With allOrNone, a failing subrequest is meant to fail the whole
                          // composite request.
                          val compositeBody = Json.obj(
                            "allOrNone" → "true",
                            "compositeRequest" → compositeRequest
                          )

                          val compositeResponse = basicRequest.post(uri"$sfLoginURL/services/data/v$sfApiVersion/composite")
                            .auth.bearer(token)
                            .contentType("application/json")
                            .body(compositeBody.toString())
                            .response(asJson(CompositeResponseReads))
                            .send(backend)

                          compositeResponse.body match {
                            case Left(error) => throw error
                            case Right(compResponse) =>
                              logger.debug(s"Composite request successful")
                              compResponse.compositeResponse.map { subResponse =>
                                // Objects are put under a "custom" or "standard" schema according
                                // to the describe body's custom flag.
                                val schema = {if (subResponse.body.custom) "custom" else "standard"}
                                Json.obj(
                                  "table_schema" -> schema,
                                  "table_name" -> subResponse.body.name,
                                  "table_type" -> "object",
                                  "description" -> subResponse.body.label
                                ) ++ {
                                  // Every Salesforce object is given a one-column primary key on
                                  // Id.
                                  val primaryKey = Seq(Json.obj(
                                    "key_seq" -> 1,
                                    "column_name" -> "Id"
                                  ))
                                  // One foreign key per reference field, pointing at the first
                                  // referenceTo target only; the target's schema is "custom" when
                                  // its name ends in "__c". Example: field OwnerId referencing
                                  // User on Account gives fk_Account_OwnerId with pk_table_schema
                                  // "standard".
                                  val foreignKeys = subResponse.body.fields.filter(field => field.referenceTo.nonEmpty).map { field =>
                                    Json.obj(
                                      "fk_name" -> s"fk_${subResponse.body.name}_${field.name}",
                                      "pk_table_schema" -> {if (field.referenceTo(0).endsWith("__c")) "custom" else "standard"},
                                      "pk_table_name" -> field.referenceTo(0),
                                      "pk_column_name" -> "Id",
                                      "fk_column_name" -> field.name,
                                      "key_seq" -> 1
                                    )
                                  }
                                  val columns =
                                    if (refreshMode.contains("Columns")) {
                                      // Compound field types (address, location, complexvalue) are
                                      // left out. Map apply throws NoSuchElementException for any
                                      // other type that is missing from hiveTypeMap.
                                      subResponse.body.fields.filter(field => field.`type`!="address" & field.`type`!="location" & field.`type`!="complexvalue")
                                        .map { field =>
                                          Json.obj(
                                            "column_name" -> field.name,
                                            "description" -> field.label,
                                            "data_type" -> hiveTypeMap(field.`type`)
                                          )
                                        }
                                    } else {
                                      // With Keys but not Columns, only Id and reference fields
                                      // are sent, which is what the key entries above refer to.
                                      subResponse.body.fields.filter(field => field.name == "Id" || field.referenceTo.nonEmpty)
                                        .map { field =>
                                          Json.obj(
                                            "column_name" -> field.name,
                                            "data_type" -> hiveTypeMap(field.`type`)
                                          )
                                        }
                                    }
                                  Json.obj(
                                    "primary_key" -> primaryKey,
                                    "foreign_keys" -> foreignKeys,
                                    "columns" -> columns
                                  )
                                }
                              }.toSeq
                          }
                        }
                        }
                    } else {
                      // Without keys or columns, no describe calls are made; the global listing
                      // alone is sent in batches of batchSize.
                      global.sobjects.toIterator.map { sfObject =>
                        {
                          Json.obj(
                            "table_schema" -> {
                              if (sfObject.custom) "custom" else "standard"
                            },
                            "table_name" -> sfObject.name,
                            "table_type" -> "object",
                            "description" -> sfObject.label
                          )
                        }
                      }.grouped(batchSize)
                    }
                  TestResult(tables = tables)
                } else { //table metadata refresh not requested
                  TestResult()
                }
              } finally {
                backend.close()
              }
            case _ =>
              //JDBC connection
              val jdbcUrlProps = getJDBCurlProps(connectionParametersRaw)
              // The connection is stored in the outer var so the outer finally can close it once
              // the lazy metadata iterators have been read.
              jdbcConn = java.sql.DriverManager.getConnection(jdbcUrlProps.url, jdbcUrlProps.properties)
              // A timeout of 0 means isValid waits without a time limit.
              if (jdbcConn.isValid(0)) {
                try {
                  logger.info(s"Connection test succeeded for connection_id $id")
                  // The "database" property narrows JDBC metadata calls to one catalog; if it is
                  // absent, getProperty returns null and no catalog filter is applied.
                  val catalog = jdbcUrlProps.properties.getProperty("database")
                  val tables =
                    // Without a Tables refresh, a "select 1" proves the connection answers
                    // queries, and no table metadata is produced.
                    if (!refreshMode.contains("Tables")) {
                      //Run simple query to test connectivity if not getting any metadata
                      val jdbcStmt = jdbcConn.createStatement()
                      val rs = jdbcStmt.executeQuery("select 1")
                      rs.next()
                      Iterator[Seq[JsObject]]()
                    } else {
                      logger.info(s"Collecting table metadata for connection_id $id using catalog filter $catalog")
                      // A null types argument asks getTables for every table type.
                      ResultSetIterator(jdbcConn.getMetaData.getTables(catalog, schemaPattern, null, {
                        if (tableTypes.nonEmpty) tableTypes
                        else null
                      }))
                        .toIterator(rs ⇒ {
                          val tableSchema = rs.getString("TABLE_SCHEM")
                          val tableName = rs.getString("TABLE_NAME")
                          val tableType = rs.getString("TABLE_TYPE")
                          Json.obj("table_schema" → tableSchema, "table_name" → tableName, "table_type" → tableType) ++ {
                            // Keys are looked up per table with two more metadata calls each, made
                            // while the outer getTables result set is still being read.
                            if (!refreshMode.contains("Keys") && !refreshMode.contains("Columns")) Json.obj()
                            else {
                              val primaryKeys = ResultSetIterator(jdbcConn.getMetaData.getPrimaryKeys(catalog, tableSchema, tableName))
                                .toIterator(rs ⇒ Json.obj("column_name" → rs.getString("COLUMN_NAME"), "key_seq" → rs.getShort("KEY_SEQ"))).toSeq
                              val foreignKeys = ResultSetIterator(jdbcConn.getMetaData.getImportedKeys(catalog, tableSchema, tableName))
                                .toIterator(rs ⇒ Json.obj("fk_name" → rs.getString("FK_NAME"), "pk_table_schema" → rs.getString("PKTABLE_SCHEM")
                                  , "pk_table_name" → rs.getString("PKTABLE_NAME"), "pk_column_name" → rs.getString("PKCOLUMN_NAME")
                                  , "fk_column_name" → rs.getString("FKCOLUMN_NAME"), "key_seq" → rs.getShort("KEY_SEQ"))
                                ).toSeq
                              Json.obj(
                                "primary_key" → primaryKeys
                                , "foreign_keys" → foreignKeys
                              )
                            }
                          }
                        })
                        .grouped(batchSize)
                    }
                  // Columns are gathered whenever Keys or Columns is requested, even without
                  // Tables. They cover every schema in the catalog, as arrays of [schema, table,
                  // column, java.sql.Types code].
                  val columns =
                    if (!refreshMode.contains("Keys") && !refreshMode.contains("Columns")) Iterator[Seq[JsValue]]()
                    else {
                      ResultSetIterator(jdbcConn.getMetaData.getColumns(catalog, null, "%", "%"))
                        .toIterator(rs ⇒ Json.arr(rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")
                          , rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"))
                        ).grouped(columnBatchSize)
                    }
                  TestResult(
                    tables = tables,
                    columns = columns
                  )
                } catch {
                  // Closes the connection before rethrowing, so a failure while building iterators
                  // doesn't leave it open; the outer finally's isClosed-free close is still
                  // reached afterwards.
                  case e: Exception =>
                    if (!jdbcConn.isClosed) jdbcConn.close()
                    throw e
                }
              }
              else throw new Exception("Connection not in valid state")
          }
        }
        // Writes follow a fixed order: a start flag with refresh_metadata, then table batches,
        // then column batches, then a complete flag, then prc_process_connection_tables. Consuming
        // the iterators here is what actually runs the source queries.
        metadataResult match {
          case Success(result) =>
            try {
              withPG { implicit conn =>
                SQL("select meta.svc_update_connection_table({connection_id},{jsonObj})")
                  .on("connection_id" -> id, "jsonObj" -> convertToObject(Json.obj("start_flag" -> true, "refresh_metadata" -> true))).execute()
              }
              // Each batch is its own withPG call, so batches written before a failure stay stored
              // and no complete flag follows them.
              result.tables.foreach { batch ⇒
                withPG { implicit conn =>
                  SQL("select meta.svc_update_connection_table({connection_id},{jsonObj})")
                    .on("connection_id" -> id, "jsonObj" -> convertToObject(Json.obj("tables" → batch))).execute()
                }
              }
              result.columns.foreach { batch ⇒
                withPG { implicit conn =>
                  SQL("select meta.svc_update_connection_table({connection_id},{jsonObj})")
                    .on("connection_id" -> id, "jsonObj" -> convertToObject(Json.obj("columns" -> batch))).execute()
                }
              }

              // The complete flag and the processing procedure share one withPG block, so
              // processing runs only after every batch has been sent.
              withPG { implicit conn =>
                SQL("select meta.svc_update_connection_table({connection_id},{jsonObj})")
                  .on("connection_id" -> id, "jsonObj" -> convertToObject(Json.obj("complete_flag" -> true))).execute()
                SQL("SELECT meta.prc_process_connection_tables({connection_id})")
                  .on("connection_id" -> id).execute()
              }
            } catch {
              case e: Exception ⇒
                logConnectionTestError(id, e)
                e.printStackTrace(System.err)
            }
          case Failure(e) =>
            logConnectionTestError(id, e)
            e.printStackTrace(System.err)
        }

      } catch {
        case e: Exception ⇒
          logConnectionTestError(id, e)
          e.printStackTrace(System.err)
      } finally if (jdbcConn != null) jdbcConn.close()
    }
    }

    // Blocks with no time limit until every connection's Future has finished; only then is
    // completion logged and the process ended with "P".
    Await.result(Future.sequence(futSeq), Duration.Inf)
    writeLog("Connection test complete", "I")
    endProcess("P")

  }

  /**
   * Logs the error and stores its message as an "error" entry for the connection through the same
   * update function used for metadata.
   */
  private def logConnectionTestError(id: Int, e: Throwable): Unit = {
    logger.error(s"Connection test failed for connection_id $id. Error: $e")
    val payload = Json.obj("error" → e.getMessage)
    withPG { implicit conn =>
      SQL("select meta.svc_update_connection_table({connection_id},{jsonObj})")
        .on("connection_id" -> id, "jsonObj" -> convertToObject(payload)).execute()
    }
  }

  /**
   * Unlike the other sources, this list is built eagerly: for each database, a table is labelled
   * VIEW when its name is in that database's view list, and TABLE otherwise. reduce throws
   * UnsupportedOperationException when listDatabases returns nothing.
   */
  private def listHiveTables: Iterator[Seq[JsObject]] = {
    spark.sessionState.catalog.listDatabases().map { dbName ⇒
      // The "*" pattern matches every view name in the database.
      val viewList = spark.sessionState.catalog.listViews(dbName, "*").map(_.table).toSet
      spark.sessionState.catalog.listTables(dbName, "*", false).map(t ⇒
        Json.obj("table_schema" → t.database, "table_name" → t.table, "table_type" → (if (viewList.contains(t.table)) "VIEW" else "TABLE"))
      )
    }.reduce(_ ++ _)
      .grouped(batchSize)
  }
}
