/*
 * Loads one input for a Sparky process into the data lake, choosing a file-copy path or a
 * DataFrame path from the process record's connection type. For files, `startFileIngestion` globs
 * a mounted path and copies each matching file or folder into a raw area. It registers an input
 * record per file and can archive or delete the source. All other types build a DataFrame through
 * `startAPITableIngestion`, from loopback views, SQL tables, JDBC, Snowflake, Kafka or the
 * Salesforce Bulk API 2.0 (`startAPIIngestion` and `getJobresults`), then normalize it, add row
 * ids and write Parquet. Both paths report their outcome back to Postgres metadata functions
 * through `withPG`.
 */
package com.jalvavio.sparky.processes.legacy

import anorm.SqlParser.scalar
import anorm._
import anorm.postgresql._
import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.Main
import com.jalvavio.sparky.Main.{spark, systemConfiguration}
import com.jalvavio.sparky.Utils._
import org.apache.commons.io.FilenameUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, SaveMode}
import org.apache.spark.sql.jdbc.{JdbcDialect, JdbcDialects}
import play.api.libs.json._
import sttp.client3.{HttpError, HttpURLConnectionBackend, Identity, SttpBackend, UriContext, basicRequest}
import sttp.client3.playJson.asJson

import java.util.concurrent.TimeUnit
import scala.concurrent.duration.{Deadline, DurationInt, FiniteDuration}
import java.time.Instant

/**
 * Runs the ingestion step for a single `ProcessRecord`; every method reads its ids and parameters
 * from `process` and the JSON `parameters` object, and throws on any missing required key because
 * `.as[...]` is used rather than `asOpt`.
 */
class Ingestion(val process: ProcessRecord) extends ProcessExecution with HubTableCheck with Salesforce {
  /**
   * Entry point: `connectionType` must be present (`.get` throws otherwise); "file" goes to the
   * file copier, and every other value is handed to the DataFrame ingestion, which rejects unknown
   * types itself.
   */
  def start(): Unit = {

    val processId = process.processId
    val inputId = process.inputId
    val sourceId = process.sourceId
    val parametersRaw = process.parameters
    val ingestionType = process.connectionType.get
    val trimStringData = (parametersRaw \ "trim_string_data").asOpt[String].getOrElse("no_trim")

    writeLog(s"Starting Sparky $ingestionType Ingestion for input id " + inputId, "I")
    writeLog(s"using parameters: " + process.parameters, "I")

    ingestionType match {
      case "file" => startFileIngestion(parametersRaw, processId, sourceId)
      case _ => startAPITableIngestion(sourceId, inputId, ingestionType, processId, parametersRaw)
    }
  }

  /**
   * Asks the metadata database to build the source query for `sourceId`; the delimiter argument is
   * passed through unchanged ("tz" for Salesforce, "" for table sources).
   */
  private def queryCDCLatestReplace(datetimeFormatDelimiter: String, sourceId: Int): String = {
    val result: JsValue = withPG { conn =>
      SQL("""select meta.svc_ingestion_query({source_id}, {datetime_format_delimiter})""")
        .on(NamedParameter("source_id", sourceId), NamedParameter("datetime_format_delimiter", datetimeFormatDelimiter))
        .as(scalar[JsValue].single)(conn)
    }

    // The function returns a JSON object; an "error" key takes priority and aborts before the
    // query is even looked at.
    val error = (result \ "error").asOpt[String]

    if (error.isDefined)
      throw new Exception(s"Error in source query ${error.get}")

    val query = (result \ "query").asOpt[String]

    if (query.isEmpty)
      throw new Exception(s"Source query is empty")

    query.get
  }

  /**
   * Downloads all result pages of a completed Bulk API 2.0 query job, one page per recursive call,
   * and returns them as a single typed DataFrame. Pass `None` and an empty list on the first call;
   * each call appends its page's RDD to `resultRDDList` and follows the `Sforce-Locator` header
   * until Salesforce reports the string "null". Tail recursion keeps the call stack flat however
   * many pages there are.
   */
  @scala.annotation.tailrec
  private def getJobresults(locator: Option[String], resultRDDList: List[RDD[Row]], sfLoginURL: String, sfApiVersion: String, completedJob: QueryJobInformation, maxRecords: Int, token: String, backend: SttpBackend[Identity, Any], hiveTypeMap: Map[String, String], fieldMapping: Map[String, Field]): DataFrame = {
    object SalesforceExceptions {
      class MissingLocatorException extends RuntimeException
    }
    // Rebuilt from each page's CSV header; only the value set on the final call is used to build
    // the DataFrame.
    var sparkSchemaStrings: org.apache.spark.sql.types.StructType = null

    // The first page is requested without a locator; later pages pass the locator from the
    // previous response. `maxRecords` caps the rows per page, not the total.
    val results = if (locator.isEmpty) {
      val uri = uri"$sfLoginURL/services/data/v$sfApiVersion/jobs/query/${completedJob.id}/results?maxRecords=$maxRecords"
      basicRequest
        .get(uri)
        .auth.bearer(token)
        .send(backend)
    } else {
      val uri = uri"$sfLoginURL/services/data/v$sfApiVersion/jobs/query/${completedJob.id}/results?locator=${locator.get}&maxRecords=$maxRecords"
      basicRequest
        .get(uri)
        .auth.bearer(token)
        .send(backend)
    }

    val combinedList = results.body match {
      case Left(error) => throw HttpError(error, results.code)
      // Each page is CSV text whose first row is the header; every remaining row becomes a Row of
      // strings.
      case Right(response) =>
        val iterator = com.github.tototoshi.csv.CSVReader.open(scala.io.Source.fromString(response)).iterator
        if (iterator.isEmpty) throw new Exception("API did not return header row. Please check your query SELECT list and WHERE clause")
        val headerRow = iterator.next()
        sparkSchemaStrings = org.apache.spark.sql.types.StructType(headerRow.map(org.apache.spark.sql.types.StructField(_, org.apache.spark.sql.types.StringType)))
        // The page is read into memory on the driver before being parallelized, so `maxRecords`
        // bounds driver memory per page.
        val data = iterator.toSeq

        val pageRdd = Main.spark.sparkContext.parallelize(data.map(org.apache.spark.sql.Row.fromSeq(_)))
        resultRDDList :+ pageRdd
    }

    // A response without the locator header aborts with `MissingLocatorException` instead of
    // paging on.
    val header = results.headers.find(_.name == "Sforce-Locator").toRight(new SalesforceExceptions.MissingLocatorException) match {
      case Left(error) => throw error
      case Right(header) => header
    }
    val resultRecords = results.headers.find(_.name == "Sforce-NumberOfRecords").get.value

    // Salesforce sends the literal text "null" as the locator on the last page; any other value is
    // the cursor for the next page.
    if (header.value != "null") {
      writeLog(s"Successfully downloaded $resultRecords rows from Salesforce, retrieving next batch", "I")
      getJobresults(Some(header.value), combinedList, sfLoginURL, sfApiVersion, completedJob, maxRecords, token, backend, hiveTypeMap, fieldMapping)
    }
    else {
      writeLog(s"Successfully downloaded $resultRecords rows from Salesforce. This is the final batch", "I")
      writeLog("Successfully downloaded all rows from Salesforce", "I")
      // All pages are unioned into one RDD, and the string schema from the last header row is
      // applied.
      val combinedRDD = Main.spark.sparkContext.union(combinedList)
      val stringsDataframe = Main.spark.createDataFrame(combinedRDD, sparkSchemaStrings)
      // Builds one expression per column, casting the string value to the Hive type mapped from
      // the field's Salesforce type and applying NULLIF against 'null'. For a column `Amount`
      // whose metadata type is "currency" the expression reads NULLIF(CAST(Amount AS
      // <hiveTypeMap("currency")>),'null') Amount. A header name absent from `fieldMapping`, or a
      // type absent from `hiveTypeMap`, throws `NoSuchElementException`.
      val sparkSelectExpression = stringsDataframe.schema.map(field => "NULLIF(CAST(" + field.name + " AS " + hiveTypeMap(fieldMapping(field.name).`type`) + "),'null') " + field.name)
      stringsDataframe.selectExpr(sparkSelectExpression: _*)
    }

  }

  /**
   * Runs a Salesforce Bulk API 2.0 query end to end. It authenticates, reads the queried object's
   * metadata and expands `*` into field names, then submits the job. Once the job leaves its
   * in-progress states, it pages the results into a DataFrame. Only the "salesforce" connection
   * sub-type is accepted.
   */
  private def startAPIIngestion(parametersRaw: JsValue, sourceId: Int): DataFrame = {
    val connectionId = (parametersRaw \ "connection_id").as[Int]
    val connectionParametersRaw = getConnectionParameters(connectionId)
    val connectionSubType = (connectionParametersRaw \ "connection_sub_type").as[String]
    if (connectionSubType != "salesforce") throw new Exception(s"API ingestion type $connectionSubType not implemented")

    // Read but not passed on here; defaults to 7200 when the connection has no `jwt_timeout`.
    val sfJwtTimeout = (connectionParametersRaw \ "parameters" \ "jwt_timeout").asOpt[Int].getOrElse(7200)
    val sfLoginURL = (connectionParametersRaw \ "parameters" \ "login_url").as[String]
    val sfApiVersion = (connectionParametersRaw \ "parameters" \ "api_version").as[String]
    val soqlQuery = queryCDCLatestReplace("tz", sourceId)
    writeLog("Executing query: " + soqlQuery, "I")

    val sfQueryAll = (parametersRaw \ "query_all").as[Boolean]
    val maxRecords: Int = (parametersRaw \ "max_records").as[Int]
    // The timeout is in seconds; the deadline below starts counting now, so authentication and
    // metadata calls also use up its time.
    val bulkAPITimeoutSec: Int = (parametersRaw \ "bulk_api_timeout").as[Int]

    //deadline for waiting on the Bulk API job
    val sfBulkAPITimeout: Deadline = new FiniteDuration(bulkAPITimeoutSec, TimeUnit.SECONDS).fromNow

    writeLog(s"Using query $soqlQuery sfQueryAll=$sfQueryAll maxRecords=$maxRecords", "I")
    // Synchronous backend: every `send` below blocks until the HTTP response arrives.
    implicit val backend = HttpURLConnectionBackend()

    writeLog("Attempting to authenticate using provided credentials", "I")

    val authResponse = sfdcAuthenticate(connectionParametersRaw, backend)

    authResponse.body match {
      case Left(error) =>
        throw error
      case Right(value) =>
        writeLog("Authentication successful. Parsing SOQL Statement", "I")
        val token = value.access_token
        //get salesforce object name from soql statement
        val fromObjectPattern = "(?i)(from)(\\s+)([a-z0-9_]+)".r

        // Takes the identifier after the first case-insensitive "from" plus whitespace; for
        // "SELECT Id FROM Account WHERE ..." group 3 is "Account". A "from" inside an earlier
        // field name or string literal would match first.
        val sfObject = fromObjectPattern.findFirstMatchIn(soqlQuery) match {
          case Some(matchSuccess) =>
            writeLog("found Salesforce Object " + matchSuccess.group(3) + " in SOQL Query", "I")
            matchSuccess.group(3)
          case None =>
            writeLog("No salesforce object found in SOQL statement. Please check SOQL query syntax", "E")
            throw new Exception("No salesforce object found in SOQL statement. Please check SOQL query syntax")
        }
        writeLog("Succesfully parsed Salesforce Object " + sfObject + " from SOQL Statement", "I")

        //retrive list of fields from salesforce object, convert to array
        val objectMetadataResponse = basicRequest
          .get(uri"$sfLoginURL/services/data/v$sfApiVersion/sobjects/$sfObject/describe/")
          .auth.bearer(token)
          .response(asJson[SfObjectDetail])
          .send(backend)

        val fields = objectMetadataResponse.body match {
          case Left(error) =>
            throw error
          case Right(value) =>
            // Compound address and location fields are dropped, so they never reach the `*`
            // expansion or the field map.
            value.fields.filter(field => !(field.`type` == "address" || field.`type` == "location")) //remove address and location types
        }

        writeLog("Succesfully retrieved object metadata", "I")
        writeLog("Full Object field list: " + fields.map(field => (field.name, field.`type`)).mkString("Array(", ", ", ")"), "I")

        //build hashmap of fields keyed on field name
        val fieldMap = fields.map(field => field.name).zip(fields).toMap

        //replace wildcard (*) with all field names from object metadata response
        val selectStarPattern = "\\*".r

        // Each `*` becomes the comma-joined list of remaining field names: for fields Id and Name
        // the fold yields "Id,Name," and `dropRight(1)` trims the trailing comma to "Id,Name".
        val soqlQueryResolved = selectStarPattern.replaceAllIn(soqlQuery, m => fields.foldLeft("")((query: String, field: Field) => query + field.name + ",").dropRight(1))
        writeLog("Parsed and Resolved SOQL Query: " + soqlQueryResolved, "I")

        writeLog("Submitting Bulk API 2.0 Query to Salesforce API", "I")

        //build job request json body
        val queryJobPostBody = Json.obj(
          "operation" -> { if (sfQueryAll) "queryAll" else "query" },
          "query" -> soqlQueryResolved
        )

        //submit a Bulk query API job, convert response to case class
        val queryJobResponse = basicRequest
          .post(uri"$sfLoginURL/services/data/v$sfApiVersion/jobs/query")
          .contentType("application/json")
          .auth.bearer(token)
          .body(queryJobPostBody.toString())
          .response(asJson[QueryJob])
          .send(backend)

        val completedJob = queryJobResponse.body match {
          case Left(error) =>
            throw error
          case Right(queryJob) =>
            writeLog("Bulk API 2.0 Job created, waiting for Job to complete in Salesforce", "I")

            // Polls the job status every 2 seconds and recurses while the state is "InProgress" or
            // "UploadComplete". Any other state, including failure states, is returned as-is for
            // the download step.
            def waitForJobComplete(queryJob: QueryJob): QueryJobInformation = {
              val queryInformationResponse = basicRequest
                .get(uri"$sfLoginURL/services/data/v$sfApiVersion/jobs/query/${queryJob.id}")
                .auth.bearer(token)
                .response(asJson[QueryJobInformation])
                .send(backend)

              queryInformationResponse.body match {
                case Left(error) => {
                  // A 2xx response whose body failed to parse rethrows the parsing error; a
                  // non-2xx response becomes an `HttpError` carrying the status code.
                  if (queryInformationResponse.code.isSuccess) throw error
                  throw HttpError(error.toString, queryInformationResponse.code)
                }
                case Right(queryInformationResponseValue) => queryInformationResponseValue.state match {
                  case "InProgress" | "UploadComplete" =>
                    Thread.sleep(2000)
                    sfBulkAPITimeout + 2000.milli
                    // Once the deadline from `bulk_api_timeout` has passed, polling stops with an
                    // exception.
                    if (sfBulkAPITimeout.hasTimeLeft()) waitForJobComplete(queryJob)
                    else throw new Exception("Salesforce Bulk API Timeout expired")
                  case _ => queryInformationResponseValue
                }
              }
            }

            waitForJobComplete(queryJob)

        }

        //download results into a Spark dataframe
        writeLog("Bulk API 2.0 Job completed, downloading and converting results to Dataframe", "I")

        // Maps Salesforce field types to Hive type names for the casts in `getJobresults`.
        val hiveTypeMap = getSourceConnectionTypeMap("salesforce")

        // Starts paging with no locator and an empty RDD list.
        getJobresults(None, List(), sfLoginURL, sfApiVersion, completedJob, maxRecords, token, backend, hiveTypeMap, fieldMap)
    }
  }

  /**
   * Reads the source into a DataFrame according to `ingestionType`. The data is then normalized
   * and, unless the refresh type is "unmanaged", written as Parquet under
   * parsed/parsed_input_<inputId>. The run ends by posting status, size and row count to the input
   * record.
   */
  private def startAPITableIngestion(sourceId: Int, inputId: Int, ingestionType: String, processId: Int, parametersRaw: JsValue): Unit = {
    val destFilePath = systemConfiguration.datalakePath + "/source_" + sourceId + "/parsed/parsed_input_" + inputId

    // When a previous input exists the partition count of its parsed Parquet output is reused,
    // keeping file layout stable between runs; unmanaged external tables and first runs fall back
    // to the cluster core count.
    val targetPartitionCount = if (process.previousInputId.isDefined) {
      if (ingestionType != "unmanaged_external") {
        val previousInputPath = systemConfiguration.datalakePath + "/source_" + sourceId + "/parsed/parsed_input_" + process.previousInputId.get
        partitionCount(previousInputPath)
      } else
        totalClusterCores
    }
    else
      totalClusterCores

    val rawIngestedDF = ingestionType match {
      // Loopback first creates an input record for this process, then asks the database which Hive
      // view to read for the source.
      case "loopback" => {
        writeLog(s"Creating input record for loopback ingestion", "I")
        withPG { conn =>
          SQL("""select sparky.create_input({parameters})""")
            .on(NamedParameter("parameters", convertToObject(Json.obj(
              "process_id" -> processId
            ))))
            .execute()(conn)
        }
        writeLog(s"Starting Loopback ingestion input id: $inputId", "I")
        writeLog("Calling api for loopback parameters.", "I")
        val loopbackParameters = withPG { conn =>
          SQL("""select sparky.get_loopback_parameters({parameters})""")
            .on(NamedParameter("parameters", convertToObject(Json.obj("source_id" -> sourceId))))
            .as(scalar[JsValue].single)(conn)
        }
        writeLog("Loopback parameters received.", "I")

        val viewName = (loopbackParameters \ "view_name").as[String]
        val schemaName = (loopbackParameters \ "schema_name").as[String]
        writeLog(s"Reading view $schemaName.$viewName", "I")
        // REFRESH drops Spark's cached file listing so the view reflects the latest underlying
        // data.
        spark.sql(s"REFRESH TABLE hive_metastore.$schemaName.$viewName")
        spark.sql(s"SELECT * FROM hive_metastore.$schemaName.$viewName")
      }
      case "table" => {
        val query = queryCDCLatestReplace("", sourceId)
        writeLog("Executing query: " + query, "I")
        val connectionId = (parametersRaw \ "connection_id").as[Int]
        val connectionParametersRaw = getConnectionParameters(connectionId)
        val databaseType = (connectionParametersRaw \ "connection_sub_type").as[String]
        val catalog = (connectionParametersRaw \ "parameters" \ "catalog").asOpt[String]

        databaseType match {
          case "hive" | "unity" | "delta_lake" => {
            writeLog("Starting sparky " + databaseType + " ingestion for input id: " + inputId, "I")

            // Switches catalog only for non-default catalogs; the catalog is reset to
            // hive_metastore after the write further down.
            if (catalog.nonEmpty && catalog.get != "hive_metastore")
              spark.sql("USE CATALOG " + catalog.get)

            spark.sql(query)
          }
          case "snowflake" => {
            writeLog("Starting sparky snowflake ingestion query " + query, "I")
            readSnowflakeDf(connectionParametersRaw, query)
          }
          case _ => {
            val jdbcUrlProps: JDBCUrlProps = getJDBCurlProps(connectionParametersRaw)
            val fetchSize = (parametersRaw \ "fetch_size").asOpt[Int]
            if (fetchSize.isDefined)
              jdbcUrlProps.properties.setProperty("fetchsize", fetchSize.get.toString)
            if (jdbcUrlProps.url.startsWith("jdbc:databricks:")) {
              // Registers a dialect for Databricks JDBC URLs whose `quoteIdentifier` returns
              // column names unchanged, so Spark sends them without added quotes. It is registered
              // again each time this branch runs.
              JdbcDialects.registerDialect(new JdbcDialect() {
                override def canHandle(url: String): Boolean = {
                  url.toLowerCase.startsWith("jdbc:databricks:")
                }

                override def quoteIdentifier(column: String): String = {
                  column
                }
              })
            }

            // Every value under `spark_jdbc_parameters` must be a JSON string; a number or boolean
            // makes `.as[String]` throw. Keys set here override `fetch_size` if both set
            // "fetchsize".
            val jdbcParameters: JsObject = (parametersRaw \ "spark_jdbc_parameters").asOpt[JsObject].getOrElse(Json.obj())
            jdbcParameters.keys.foreach { key =>
              jdbcUrlProps.properties.setProperty(key, (jdbcParameters \ key).as[String])
            }

            writeLog("Executing query using jdbc connection", "I")
            // Spark's JDBC reader accepts a parenthesized subquery with an alias in place of a
            // table name, so the generated query runs on the remote database.
            spark.read.jdbc(jdbcUrlProps.url, s"($query) t", jdbcUrlProps.properties)
          }
        }
      }
      case "api" => {
        startAPIIngestion(parametersRaw, sourceId)
      }
      case "unmanaged_external" => {
        val table = (parametersRaw \ "table_name").as[String]
        writeLog(s"Starting sparky hive ingestion input id: $inputId", "I")
        spark.table(table)
      }
      case "event" => {
        writeLog("Starting event ingestion for input id: " + inputId, "I")
        val connectionId = (parametersRaw \ "connection_id").as[Int]
        val connectionParametersRaw = getConnectionParameters(connectionId)
        val connectionSubType = (connectionParametersRaw \ "connection_sub_type").as[String]
        val connParams = (connectionParametersRaw \ "parameters").as[JsValue]

        writeLog("Event ingestion type: " + connectionSubType, "I")
        if (connectionSubType != "kafka")
          throw new Exception(s"${connectionSubType} event type is not supported for sparky ingestion")

        val bootstrapServers = (connParams \ "kafka_bootstrap_servers").as[String]
        val topicName = (parametersRaw \ "topic_name").as[String]

        val userDefinedStartingOffsets = (parametersRaw \ "starting_offsets").asOpt[String]
        val userDefinedEndingOffsets = (parametersRaw \ "ending_offsets").asOpt[String].getOrElse("latest")
        val numberOfTopicPartitions = (parametersRaw \ "number_of_topic_partitions").asOpt[Int]
        // Merges four optional objects with `++`, where a later object wins on duplicate keys.
        // Connection-level sensitive parameters therefore override connection parameters, which
        // override process-level sensitive parameters, which override process parameters. Any
        // non-string value makes `.validate(...).get` throw.
        val kafkaParameters = ((parametersRaw \ "kafka_parameters").asOpt[JsObject]
          .getOrElse(Json.obj()) ++
          (parametersRaw \ "kafka_sensitive_parameters").asOpt[JsObject]
            .getOrElse(Json.obj()) ++
          (connParams \ "kafka_parameters").asOpt[JsObject]
            .getOrElse(Json.obj()) ++
          (connParams \ "kafka_sensitive_parameters").asOpt[JsObject]
            .getOrElse(Json.obj()))
          .validate[Map[String, String]].get

        val processOffsetsResult = withPG { implicit conn =>
          SQL(s"select sparky.get_latest_event_offsets($sourceId)").as(scalar[JsValue].single)
        }

        // Offsets saved by the latest passed input for this source, if there are any.
        val processOffsets = (processOffsetsResult \ "event_offsets").asOpt[JsValue]

        // Seeds every partition 0 to n-1 with -2, Spark's Kafka marker for earliest. With 3
        // partitions this yields {"0":-2,"1":-2,"2":-2}, so partitions missing from the stored
        // offsets start from the beginning.
        val fillMissingPartitionOffsets: JsObject =
          if (numberOfTopicPartitions.isDefined)
            (0 until numberOfTopicPartitions.get)
              .foldLeft(Json.obj())((acc, ele) => acc ++ Json.obj(ele.toString -> -2))
          else
            Json.obj()

        val kafkaParametersWithOffsets = {
          // "deltas" with stored offsets resumes from them, with stored values overriding the -2
          // seeds, e.g. {"topic":{"0":100,"1":-2,"2":-2}}. Any other explicit value is passed
          // straight to Kafka. "deltas" without stored offsets, or no setting at all, reads from
          // earliest.
          if (processOffsets.isDefined && userDefinedStartingOffsets.isDefined && userDefinedStartingOffsets.get == "deltas") {
            val startingOffsetsResolved = Json.obj(topicName -> (fillMissingPartitionOffsets ++ processOffsets.get.as[JsObject])).toString()
            writeLog("Using starting offsets from latest passed input: " + startingOffsetsResolved, "I")
            kafkaParameters ++ Map("startingOffsets" -> startingOffsetsResolved)
          }
          else if (userDefinedStartingOffsets.isDefined && userDefinedStartingOffsets.get != "deltas") {
            writeLog("Using user defined starting offsets: " + userDefinedStartingOffsets.get, "I")
            kafkaParameters ++ Map("startingOffsets" -> userDefinedStartingOffsets.get)
          } else {
            writeLog("Using starting offsets: earliest", "I")
            kafkaParameters ++ Map("startingOffsets" -> "earliest")
          }
        }

        writeLog("Using ending offsets: " + userDefinedEndingOffsets, "I")
        val df = spark.read.format("kafka")
          .option("kafka.bootstrap.servers", bootstrapServers)
          .options(kafkaParametersWithOffsets)
          .option("endingOffsets", userDefinedEndingOffsets)
          .option("subscribe", topicName)
          .option("kafka.client.id", "Databricks")
          .load()

        val (keyColumn, valueColumn) = setKeyAndValueColumns(df, parametersRaw, connParams, "ingestion")
        import spark.implicits._
        // Keeps the Kafka metadata columns alongside whichever key and value columns
        // `setKeyAndValueColumns` chose.
        df.select($"partition", $"offset", $"timestamp", $"timestampType", keyColumn, valueColumn)
      }
      case _ => throw new Exception(s"$ingestionType is not supported for sparky ingestion")
    }

    writeLog("Data read successfully. Normalizing schema.", "I")

    // Unmanaged refresh skips both normalization and the Parquet write; `refreshType` must be
    // defined.
    val skipNormalizationFlag: Boolean = process.refreshType.get == "unmanaged"

    val dfUpdate = normalizeSchema(rawIngestedDF, skipNormalizationFlag)

    // For unmanaged runs the input is marked passed with zero size and zero rows, since nothing
    // was written.
    val inputUpdateJson = if (skipNormalizationFlag) {

      Json.obj(
        "ingestion_status_code" -> "P",
        "extract_datetime" -> Instant.now.toString,
        "file_size" -> 0,
        "process_id" -> processId,
        "input_id" -> inputId,
        "row_counts" -> Json.obj("Total" -> 0)
      )
    } else {
      val dfFinal = AddRowID(dfUpdate).addRowId(parametersRaw)

      writeLog("Writing file " + destFilePath + " with " + targetPartitionCount + " partitions", "I")
      // Overwrite replaces any earlier output for this input id, so a rerun does not duplicate
      // rows.
      dfFinal
        .repartition(targetPartitionCount)
        .write
        .format("parquet")
        .mode(SaveMode.Overwrite)
        .save(destFilePath)

      // Rows are counted from the Parquet just written rather than from the DataFrame, so the
      // figure matches what is on disk.
      val rowCount = spark.read.format("parquet").load(destFilePath).count()

      writeLog(" Wrote File with " + rowCount + " rows. Getting File Size.", "I")
      // Sums the sizes of the entries listed directly under the output folder.
      val fileSize = dbutils.fs.ls(destFilePath).foldLeft(0L)((res, file) => res + file.size)

      // An empty result is recorded with status "Z" rather than "P".
      val status = if (rowCount > 0) "P" else "Z"
      Json.obj(
        "ingestion_status_code" -> status,
        "extract_datetime" -> Instant.now.toString,
        "file_size" -> fileSize,
        "process_id" -> processId,
        "input_id" -> inputId,
        "row_counts" -> Json.obj("Total" -> rowCount)
      )
    }
    // Resets the catalog a "table" ingestion may have switched, so later statements in this
    // session use hive_metastore.
    spark.sql("USE CATALOG hive_metastore")
    writeLog("Ingestion complete for input id: " + inputId + " Wrote file: " + destFilePath, "I")
    withPG { conn =>
      SQL("""select meta.prc_iw_in_update_input_record({parameters})""")
        .on(NamedParameter("parameters", convertToObject(inputUpdateJson)))
        .execute()(conn)
    }

    coreApiCall("core/release-check")
  }

  /**
   * Copies every file or folder matching `file_mask` under the connection's base path into
   * raw/raw_input_<id> for this source, registering an input record for each. Each copied source
   * can then be archived and deleted. Input ids are reported to the database as a successful
   * batch, or as a failed one if any step throws.
   */
  private def startFileIngestion(parametersRaw: JsValue, processId: Int, sourceId: Int): Unit = {
    val deleteFile = (parametersRaw \ "delete_file").asOpt[Boolean].getOrElse(true)
    val connectionId = (parametersRaw \ "connection_id").as[Int]
    val connectionParametersRaw = getConnectionParameters(connectionId)
    val connectionSubType = (connectionParametersRaw \ "connection_sub_type").as[String]
    // S3 connections first set the access keys on the file system, then use the configured path;
    // Azure Blob builds its base URI from the connection. Any other sub-type is rejected.
    val connPath =
      connectionSubType match {
        case "s3" => {
          setS3FSaccessKey(connectionParametersRaw)
          (connectionParametersRaw \ "parameters" \ "file_path").as[String]
        }
        case "azure_blob" =>
          getAzureFSbaseUri(connectionParametersRaw)
        case _ => throw new Exception(s"Unknown connection sub-type ${connectionSubType}")
      }

    val fileMask = (parametersRaw \ "file_mask").as[String]
    val archiveFolder = (parametersRaw \ "archive_folder").asOpt[String].getOrElse("archive")
    val archiveFlag = (parametersRaw \ "archive_file").asOpt[Boolean].getOrElse(false)

    val sourceFileType = (parametersRaw \ "source_file_type").as[String]
    val fileType = (parametersRaw \ "file_type").as[String]

    val searchPath = new org.apache.hadoop.fs.Path(connPath + addSlash(fileMask))
    val hdfs =
      org.apache.hadoop.fs.FileSystem.get(
        java.net.URI.create(connPath),
        Main.sc.hadoopConfiguration
      )

    // `globStatus` can return null as well as an empty array when nothing matches, so both are
    // checked.
    val files = hdfs.globStatus(searchPath)

    if (files == null || files.isEmpty)
      throw new Exception("No files found in path " + searchPath)

    // Grows as files are processed; it decides the first-input flag and is reported even when a
    // later file fails.
    var savedInputIds = Seq[Int]()

    try {

      for (file <- files) {
        var foundFileFlag = false
        var sourceFileFullPath = file.getPath.toString
        val sourceFileName = file.getPath.getName
        val fileSize = file.getLen

        var fileModificationTime = 0L

        // "multipart_file" accepts only directories and "single_file" accepts only plain files;
        // any other match is logged and skipped.
        if (sourceFileType.equals("multipart_file")) {
          if (file.isDirectory) {
            writeLog("Found multi_part file " + sourceFileFullPath)

            // Takes the modification time from the first status returned by globbing the
            // directory's own path.
            val firstFile = hdfs.globStatus(file.getPath).headOption

            if (firstFile.isDefined) {
              foundFileFlag = true
              fileModificationTime = firstFile.get.getModificationTime
            }

          } else
            writeLog("Skipped matching single_part file " + sourceFileFullPath)
        } else if (sourceFileType.equals("single_file"))
          if (!file.isDirectory) {
            writeLog("Found single_part file " + sourceFileFullPath, "I")
            foundFileFlag = true
            fileModificationTime = file.getModificationTime
          } else
            writeLog("Skipped matching multi_part file " + sourceFileFullPath, "I")
        else
          writeLog(s"Unknown file type $sourceFileType Skipped file at " + sourceFileFullPath + s" isDirectory=${file.isDirectory}", "W")

        if (foundFileFlag) {

          // The first saved file passes `first_input_flag` true and later ones false; the function
          // returns the input id to use in the raw path.
          val nextInputId: Int = withPG { conn =>
            SQL("SELECT sparky.upsert_input_record({process_id}, {first_input_flag}, {source_file_name}, {received_datetime},{file_size})")
              .on(NamedParameter("process_id", processId), NamedParameter("first_input_flag", savedInputIds.isEmpty), NamedParameter("source_file_name", sourceFileName)
                , NamedParameter("received_datetime", fileModificationTime), NamedParameter("file_size", fileSize))
              .as(scalar[Int].single)(conn)
          }

          val locatedFileExtension = FilenameUtils.getExtension(sourceFileName)
          // The source extension is kept except for avro and parquet or when there is none:
          // "data.csv" gives ".csv", while a parquet file gets no suffix.
          val fileExtension = if (fileType == "avro" || fileType == "parquet" || locatedFileExtension == "") "" else "." + locatedFileExtension

          val rawDestPath = systemConfiguration.datalakePath + "/source_" + sourceId + "/raw/raw_input_" + nextInputId + fileExtension

          writeLog("Copying file " + sourceFileFullPath + " to " + rawDestPath, "I")
          // Copies recursively when the match is a directory.
          dbutils.fs.cp(sourceFileFullPath, rawDestPath, file.isDirectory)
          writeLog("Copied file " + sourceFileName + " to " + rawDestPath, "I")

          //archive file

          if (archiveFlag) {
            val archiveFolderPath = new org.apache.hadoop.fs.Path(connPath, addSlash(archiveFolder) + addSlash(sourceFileName))
            if (dbutils.fs.cp(sourceFileFullPath, archiveFolderPath.toString, file.isDirectory))
              writeLog("Copied file " + sourceFileName + " to archive path " + archiveFolderPath + s" folderFlag=${file.isDirectory}", "I")
            else
              writeLog("Could not archive file " + sourceFileFullPath + " Check cluster logs for additional details", "W")
          }

          //delete file
          if (deleteFile) {
            // A failed archive only logs a warning, so the source may still be deleted when
            // `delete_file` is true.
            if (dbutils.fs.rm(sourceFileFullPath, file.isDirectory))
              writeLog("Deleted file " + sourceFileFullPath, "I")
            else
              writeLog("Could not delete file " + sourceFileFullPath + " Check cluster logs for additional details", "W")
          }

          // Recorded only after copy, archive and delete have all returned for this file.
          savedInputIds :+= nextInputId

        }
      }
    } catch {
      case e: Exception =>
        //add external location error handling
        if (e.toString.contains("External Location")) {
          val user = sys.env.get("DB_USER")
          val clusterTags = spark.conf.get("spark.databricks.clusterUsageTags.clusterAllTags")
          val creatorTags = Json.parse(clusterTags).as[JsArray].value.filter(ele => (ele \ "key").as[String].contains("Creator"))
          val userResolved = {
            if (user.isDefined)
              "User: " + user.get
            else {
              if (!creatorTags.isEmpty)
                "Service Principal ID: " + (creatorTags.head \ "value").as[String]
              else
                "Unknown user or service principal"
            }
          }
          writeLog(s"Cluster is running as ${userResolved}. Please update the user permissions on the External Location to give access to the user" +
            " or service principal and try again." +
            " External Location permissions override Connection keys when configured on the same bucket/storage location", "I")
        }

        // Inputs already copied before the failure are reported with the error flag true before
        // the exception is rethrown.
        if (savedInputIds.nonEmpty) {
          withPG { implicit conn =>
            SQL("SELECT sparky.upsert_ingestion_process({processId}, true, ARRAY[{inputIds}])")
              .on(NamedParameter("processId", processId), NamedParameter("inputIds", savedInputIds))
              .execute()
          }
        }

        throw e
    }

    // The glob can match only entries of the wrong kind, leaving nothing saved; that is treated as
    // a failure too.
    if (savedInputIds.isEmpty)
      throw new Exception("No matching files found in path " + searchPath)

    // Success reports all saved input ids with the error flag false, then the process is closed
    // with status "P".
    withPG { implicit conn =>
      SQL("SELECT sparky.upsert_ingestion_process({processId}, false, ARRAY[{inputIds}])")
        .on(NamedParameter("processId", processId), NamedParameter("inputIds", savedInputIds))
        .execute()
    }
    writeLog("File(s) ingested successfully. Created inputs: " + savedInputIds, "I")

    endProcess("P")
  }

}
