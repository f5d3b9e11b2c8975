/*
 * Loads the rows of one Salesforce object into a Spark DataFrame through a Bulk API 2.0 query job.
 * ingestDf authenticates and takes the object name that follows FROM in the SOQL text. It then
 * reads the object's describe metadata, expands `*` into the non-spatial field names and submits
 * the query job. It polls the job until it leaves the InProgress and UploadComplete states, then
 * downloads the CSV results page by page using the locator header. All HTTP calls share one
 * backend and one bearer token, and results can only be fetched after polling returns the
 * completed job's id.
 */
package com.jalvavio.sparky.processes.Ingestion

import com.jalvavio.sparky.CaseClasses.ProcessRecord
import org.apache.spark.sql.types.{StringType, StructField}
import org.apache.spark.sql.{DataFrame, Row}
import play.api.libs.json.{Json, _}
import sttp.client3._
import sttp.client3.playJson.asJson
import com.jalvavio.sparky.Main.spark
import org.apache.spark.rdd.RDD

import scala.concurrent.duration._

class IngestionAPI(override val process: ProcessRecord) extends Ingestion with com.jalvavio.sparky.Utils.Salesforce {
  def ingestDf: DataFrame = {
    // Only the "salesforce" sub-type is handled; any other value, or a missing key, stops
    // ingestion with an exception before any request is sent.
    val connectionSubType = (connectionParameters \ "connection_sub_type").as[String]
    if (connectionSubType != "salesforce")
      throw new Exception(s"API ingestion type ${connectionSubType} not implemented")
    val jwtTimeout = (connectionParameters \ "parameters" \ "jwt_timeout").asOpt[Int].getOrElse(7200)
    val sfLoginURL = (connectionParameters \ "parameters" \ "login_url").as[String]
    val sfApiVersion = (connectionParameters \ "parameters" \ "api_version").as[String]
    val soqlQuery = queryCDCLatestReplace("tz")
    writeLog(s"Executing query: ${soqlQuery}")
    val sfQueryAll = (process.parameters \ "query_all").as[Boolean]
    val maxRecords = (process.parameters \ "max_records").as[Int]
    val bulkAPITimeoutSec = (process.parameters \ "bulk_api_timeout").as[Int]
    // The deadline is fixed here with fromNow, so authentication, metadata lookup and job
    // submission all use up part of the bulk_api_timeout budget before polling starts.
    val sfBulkAPITimeout = new FiniteDuration(bulkAPITimeoutSec, SECONDS).fromNow
    writeLog(s"Using query ${soqlQuery} sfQueryAll=${sfQueryAll} maxRecords=${maxRecords}")

    val backend = HttpURLConnectionBackend()
    writeLog("Attempting to authenticate using provided credentials")
    val authResponse = sfdcAuthenticate(connectionParameters, backend)

    // When authentication fails, the error carried in Left is rethrown, so no later request runs
    // without a token.
    val tokenResponse = authResponse.body match {
      case Left(error) => throw error
      case Right(value) => value
    }
    writeLog("Authentication successful. Parsing SOQL Statement")
    val token = tokenResponse.access_token
    // The name is taken from the third group, matched case-insensitively; for "select Id from
    // Account where x = 1" the object is "Account". The first FROM in the text wins.
    val fromObjectPattern = "(?i)(from)(\\s+)([a-z0-9_]+)".r
    val sfObjectMatches = fromObjectPattern.findFirstMatchIn(soqlQuery)
    val sfObject =
      sfObjectMatches match {
        case Some(matchSuccess) => {
          writeLog(s"found Salesforce Object ${matchSuccess.group(3)} in SOQL Query")
          matchSuccess.group(3)
        }
        case None => {
          writeLog("No salesforce object found in SOQL statement. Please check SOQL query syntax", "E")
          throw new Exception("No salesforce object found in SOQL statement. Please check SOQL query syntax")
        }
      }
    writeLog(s"Succesfully parsed Salesforce Object ${sfObject} from SOQL Statement")
    // The describe response is decoded into SfObjectDetail; a non-success status or a body that
    // fails to decode arrives as Left and is thrown below.
    val objectMetadataResponse = basicRequest.get(uri"${sfLoginURL}/services/data/v${sfApiVersion}/sobjects/${sfObject}/describe/").auth.bearer(token).response(asJson[SfObjectDetail]).send(backend)

    val sfObjectDetails = objectMetadataResponse.body match {
      case Left(error) => throw error
      case Right(value) => value
    }

    //remove spatial fields from field list
    val fields = sfObjectDetails.fields.filter(field => field.`type` != "address" && field.`type` != "location")

    writeLog("Succesfully retrieved object metadata")
    writeLog(s"Full Object field list: ${fields.map(field => (field.name, field.`type`)).mkString("Array(", ", ", ")")}")
    // Keyed by field name so the final cast can find each CSV column's Salesforce type; if two
    // fields share a name, toMap keeps the later one.
    val fieldMap: Map[String, Field] = fields.map(field => field.name).zip(fields).toMap

    //replace star with field list
    val selectStarPattern = """\*""".r
    // Every `*` in the query is replaced by the comma-joined names, and dropRight removes the
    // trailing comma; fields Id and Name turn "SELECT * FROM Account" into "SELECT Id,Name FROM
    // Account".
    val soqlQueryResolved = selectStarPattern.replaceAllIn(soqlQuery, _ => fields.foldLeft("")((query, field) => query + field.name + ",").dropRight(1))

    writeLog(s"Parsed and Resolved SOQL Query: ${soqlQueryResolved}")
    writeLog("Submitting Bulk API 2.0 Query to Salesforce API")
    // queryAll is chosen by the process flag; plain query is used otherwise.
    var queryJobPostBody = Json.obj(
      "operation" -> {if (sfQueryAll) "queryAll" else "query"},
      "query" -> soqlQueryResolved
    )
    val queryJobResponse = basicRequest.post(uri"${sfLoginURL}/services/data/v${sfApiVersion}/jobs/query")
      .contentType("application/json")
      .auth.bearer(token)
      .body(queryJobPostBody.toString())
      .response(asJson[QueryJob]).send(backend)

    val queryJob = queryJobResponse.body match {
      case Left(error) => throw error
      case Right(value) => value
    }

    // poll the job state every 2 seconds until it is no longer running or the timeout has passed
    def waitForJobComplete(): QueryJobInformation = {
      // Each call fetches the job's current state once and recurses until the state settles or the
      // deadline passes.
      val queryInformationResponse = basicRequest.get(uri"${sfLoginURL}/services/data/v${sfApiVersion}/jobs/query/${queryJob.id}")
        .auth.bearer(token)
        .response(asJson[QueryJobInformation])
        .send(backend)

      val queryInformationResponseValue = queryInformationResponse.body match {
        // A success status with a Left body means the JSON did not decode, so that error is thrown
        // as is; any other status is wrapped in HttpError with the response code.
        case Left(error) => if (queryInformationResponse.code.isSuccess)
          throw error
        else
          throw HttpError(error.toString(), queryInformationResponse.code)
        case Right(value) => value
      }
      // Only InProgress and UploadComplete keep polling; every other state, whether or not the job
      // finished well, ends polling and is returned unchanged.
      queryInformationResponseValue.state match {
        case "InProgress" => {
          Thread.sleep(2000)
          val timeout = sfBulkAPITimeout + 2000.milli
          // The deadline is checked after the 2-second sleep, so the timeout exception fires on
          // the first check made once the deadline has passed.
          if (sfBulkAPITimeout.hasTimeLeft()) {
            waitForJobComplete()
          }
          else {
            throw new Exception("Salesforce Bulk API Timeout expired")
          }
        }
        case "UploadComplete" => {
          Thread.sleep(2000)
          val timeout = sfBulkAPITimeout + 2000.milli
          if (sfBulkAPITimeout.hasTimeLeft()) {
            waitForJobComplete()
          }
          else {
            throw new Exception("Salesforce Bulk API Timeout expired")
          }
        }
        case default => queryInformationResponseValue
      }
    }

    writeLog("Bulk API 2.0 Job created, waiting for Job to complete in Salesforce")
    val completedJob = waitForJobComplete()
    writeLog("Bulk API 2.0 Job completed, downloading and converting results")
    val hiveTypeMap = getSourceConnectionTypeMap("salesforce")

    // Results are paged: each call downloads one page of up to maxRecords rows, adds it to the
    // list of page RDDs, and recurses with the next locator until the last page is reached.
    def getJobresults(locator: Option[String], resultRDDList: List[RDD[Row]]): DataFrame = {
      val uri = {
        if (locator.isEmpty) {
          // The first page is requested without a locator; later pages pass the value returned in
          // the previous response.
          uri"${sfLoginURL}/services/data/v${sfApiVersion}/jobs/query/${completedJob.id}/results?maxRecords=${maxRecords}"
        }
        else {
          uri"${sfLoginURL}/services/data/v${sfApiVersion}/jobs/query/${completedJob.id}/results?locator=${locator.get}&maxRecords=${maxRecords}"
        }
      }
      val results = basicRequest.get(uri).auth.bearer(token).send(backend)

      results.body match {
        case Left(error) => throw HttpError(error, results.code)
        case Right(csv) => {
          import scala.io.Source
          import com.github.tototoshi.csv._

          object SalesforceExceptions {
            class MissingLocatorException extends RuntimeException
          }

          val iterator: Iterator[Seq[String]] = CSVReader.open(Source.fromString(csv)).iterator
          // A response with no lines at all means even the header row is absent, which is reported
          // as a query problem.
          if (iterator.isEmpty)
            throw new Exception("API did not return header row. Please check your query SELECT list and WHERE clause")

          //get field names from header row
          val headerRow = iterator.next()
          // Every column starts as a string, and typing is deferred to the cast after all pages
          // are combined.
          val sparkSchemaStrings = org.apache.spark.sql.types.StructType(
            headerRow.map(fieldName => StructField(fieldName, StringType))
          )

          //write each batch to an rdd all strings and union
          val data = iterator.toSeq
          // Each page is parsed on the driver and then distributed, so a page's rows are held in
          // driver memory while its RDD is built.
          val pageRdd = spark.sparkContext.parallelize(data.map(x => Row.fromSeq(x)))
          val combinedList = resultRDDList :+ pageRdd

          // A response without the Sforce-Locator header throws MissingLocatorException, because
          // there is no way to know whether more pages follow.
          val header = results.headers.find((header) => header.name == "Sforce-Locator").toRight(new SalesforceExceptions.MissingLocatorException) match {
            case Left(error) => throw error
            case Right(h) => h
          }
          // If the record-count header is absent, .get throws NoSuchElementException.
          val resultRecords = results.headers.find((header) => header.name == "Sforce-NumberOfRecords").get.value
          // Salesforce signals the last page with the literal text "null" in the locator header,
          // not by omitting the header.
          if (header.value != "null") {
            writeLog(s"Successfully downloaded ${resultRecords} rows from Salesforce, retrieving next batch")
            //if there are more results keep calling recursively until all batches are downloaded
            getJobresults(Some(header.value), combinedList)
          }
          //when all batches have been downloaded, turn results into dataframe and assign datatypes according to field map
          else {
            writeLog(s"Successfully downloaded ${resultRecords} rows from Salesforce. This is the final batch")
            writeLog(s"Successfully downloaded all rows from Salesforce")
            // All pages are unioned and given the header schema of the last page, so every page is
            // taken to have the same column order.
            val combinedRDD = spark.sparkContext.union(combinedList)
            val stringsDataframe = spark.createDataFrame(combinedRDD, sparkSchemaStrings)
            // Each string column is cast to the Hive type mapped from its Salesforce field type,
            // and cells whose cast value equals the text 'null' become SQL NULL. A CSV column name
            // missing from fieldMap or hiveTypeMap makes the Map lookup throw.
            val sparkSelectExpression = stringsDataframe.schema.map(field => s"NULLIF(CAST(${field.name} AS ${hiveTypeMap(fieldMap(field.name).`type`)}),'null') ${field.name}")
            stringsDataframe.selectExpr(sparkSelectExpression: _*)
          }
        }
      }
    }
    // Paging starts with no locator and no pages collected.
    getJobresults(Option.empty, List.empty)
  }
}
