/*
 * Extends a source's raw attributes by checking, through Postgres functions and Spark SQL, that
 * downstream rules still work with a changed datatype schema. extendRawAttributes asks the
 * database which attributes to extend, registers a small typed sample view, and tests each
 * attribute concurrently on its own thread pool. Each test loops: the database returns rule
 * expressions, Spark evaluates them into result schemas or errors, and the annotated rows go back
 * one level deeper until the database reports completion or errors. Each attribute's outcome is
 * recorded with status P or F.
 */
package com.jalvavio.sparky.Utils

import scala.concurrent.{Await, ExecutionContext, Future}
import play.api.libs.json._
import anorm._
import anorm.postgresql.{jsObjectColumn, jsValueColumn}
import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.{Main, RunProcess}
import scala.concurrent.duration._

trait TypeChange extends ConnectionUtil{
  def process: ProcessRecord
  def writeLog(message:String, severity:String)
  /**
   * Returns false when the check finds nothing to extend, throws if any attribute fails, and
   * returns true otherwise.
   */
  def extendRawAttributes: Boolean = {
    val attList = withPG {implicit conn =>
      SQL( "SELECT sparky.extend_raw_attribute_check({sourceId})").on(
        'sourceId -> process.sourceId
      ).as(SqlParser.scalar[Option[play.api.libs.json.JsValue]].single)
    }
    // A SQL NULL from the check function maps to None, meaning no attributes need extending.
    if (!attList.isDefined) {
      return false
    }
    Main.logger.info(s"Extending attributes $attList for source ${process.sourceId}")
    // Pool size is cores minus running executions, floored at one: 8 cores with 3 running gives 5,
    // and 2 cores with 5 running gives 1.
    val executor = java.util.concurrent.Executors.newFixedThreadPool((Runtime.getRuntime().availableProcessors()-RunProcess.runningExecutions.size).max(1))
    implicit val ecTypeChange = ExecutionContext.fromExecutor(executor)
    // sample rows with one column per datatype, queried by the rule test expressions
    spark.sql(
      """SELECT CAST(-87.68 as DECIMAL(10,2)) `decimal` , CAST(13518864 as BIGINT) `bigint`, CAST('Western Ave & Walton St' as STRING) `string`, CAST(130 AS INT) `int`, CAST(130 AS INT) `integer`, CAST(41.90331 as FLOAT) `float` , CAST(87.67695 as DOUBLE) `double`, CAST('2017-03-31' as DATE) `date`, CAST('2017-03-31T23:19:17.000+0000' as TIMESTAMP) `timestamp` , true `boolean`, CAST(9999999999 as BIGINT) `long`
        UNION ALL
        SELECT CAST(-8127.68 as DECIMAL(10,2)) `decimal` , CAST(1518864 as BIGINT) `bigint`, CAST('Western Ave & Walton St' as STRING) `string`, CAST(130 AS INT) `int`, CAST(130 AS INT) `integer`, CAST(41.90331 as FLOAT) `float` , CAST(87.67695 as DOUBLE) `double`, CAST('2020-03-31' as DATE) `date`, CAST('2020-03-31T23:19:17' as TIMESTAMP) `timestamp` , true `boolean`, CAST(99999999991 as BIGINT) `long`
        """).createOrReplaceTempView("datatypes")

    // Each element of the returned JSON array is tested as a separate Future on the pool.
    val testResults = attList.get.as[Seq[JsValue]].map {raw => testRawDownstreamRules(raw)(ecTypeChange)}
    val resultsFuture = Future.sequence(testResults)
    // All per-attribute results are ANDed, so one false fails the whole run; the pool is shut down
    // even on timeout or failure.
    val result = try Await.result(resultsFuture.map{case results => results.reduce(_ && _)}, 15.minutes)
    finally executor.shutdown()
    if (!result) {
      throw new Exception("Failed to extend raw attribute(s)")
    }
    Main.logger.info(s"Successfully extended attributes for source ${process.sourceId}")
  true
  }

def testRawDownstreamRules(attribute: JsValue)(implicit ecTypeChange:ExecutionContext): Future[Boolean] = {
  // The root id is "RA" plus the numeric id, so id 42 becomes "RA42"; testing starts at level 0
  // with only the attribute's schema.
  testDownstreamRules("RA" + (attribute \ "raw_attribute_id").as[Int],0,Json.obj("datatype_schema"->(attribute \ "datatype_schema").as[JsValue])) map {
    // Only an explicit complete=true counts as success; a missing or non-boolean flag falls to the
    // failure case.
    case r if (r \ "complete").asOpt[Boolean].getOrElse(false) => {
      withPG {implicit conn =>
        SQL("SELECT sparky.extend_raw_attribute({rawAttributeId},{status},{processId})").on(
          'rawAttributeId -> (attribute \ "raw_attribute_id").as[Int],
          'status -> "P",
          'processId -> process.processId
        ).execute()
      }
      true
    }
    case r => {
      writeLog(s"Unable to extend $attribute Details: $r", "E")
      withPG {implicit conn =>
        SQL("SELECT sparky.extend_raw_attribute({rawAttributeId},{status},{processId})").on(
          'rawAttributeId -> (attribute \ "raw_attribute_id").as[Int],
          'status -> "F",
          'processId -> process.processId
    ).execute() }
      false
    }
  }
}

private def testDownstreamRules(rootId:String, level: Int, listJs: JsValue)(implicit ecTypeChange:ExecutionContext): Future[JsObject] = {
  val testResult = withPG {implicit conn =>
    // Wrapping the JSON in a PGobject of type json sends it as json rather than text.
    val pgObject = new org.postgresql.util.PGobject()
    pgObject.setType("json")
    pgObject.setValue(listJs.toString)

    SQL("SELECT meta.u_test_downstream_rules({rootId},{level},{listJs})").on(
      'rootId -> rootId,
      'level -> level,
      'listJs -> anorm.Object(pgObject)
    ).as(SqlParser.scalar[JsObject].single)
  }

  // Completion or errors end the recursion; either object is returned unchanged.
  if ((testResult \"complete").asOpt[Boolean].getOrElse(false)) return Future(testResult)
  if ((testResult \ "errors").isDefined) return Future(testResult)

  if ((testResult \ "expressions").isDefined) {
    // schema test expressions
    val newListSeqFutures = (testResult \ "expressions").as[Seq[JsObject]].map { row =>
      executeQuery(row("expression").as[String]).map{
        case ExpressionValidationError(error) => row ++ Json.obj("error" -> error)
        case ExpressionValidationSuccess(schema) => row ++ Json.obj("datatype_schema" -> schema)
      }
    }
    // Waits for every expression in this level, then sends the annotated rows back with level
    // incremented.
    Future.sequence(newListSeqFutures).flatMap(newListSeq => testDownstreamRules(rootId,level+1,JsArray(newListSeq)))
  }
  else Future(Json.obj("error"->"Error testing downstream rule type changes"))
}

  private def executeQuery(query: String)(implicit ecTypeChange:ExecutionContext):  Future[ExpressionValidationResult] = {

    Future{
      try {
        val df = spark.sql(query)

        val field = df.schema.fields(0)
        val colName = field.name
        // Every decimal type is widened, so "decimal(10,2)" in the schema JSON becomes
        // "decimal(38,12)".
        val attSchema = Json.parse("decimal\\(\\d+,\\d+\\)".r.replaceAllIn(field.dataType.json, "decimal(38,12)")) //making sure precision is max possible

        // Any expression whose first result column is not named col1 is reported as extraneous
        // input.
        if (colName != "col1") {
          ExpressionValidationError("Extraneous input detected at end of expression")
        }
        else {
          ExpressionValidationSuccess(attSchema)
        }
      }
      catch {
        // Spark parse or analysis failures become a validation error carrying the exception
        // message.
        case e: Exception => {
          println("expression test exception, printing stack trace")
          e.printStackTrace(System.err)
          ExpressionValidationError(e.getMessage)
        }
      }
    }

  }
}

/**
 * Success has no error and carries a schema; failure carries the error text and a JsNull schema.
 */
trait ExpressionValidationResult {
  def error: Option[String]
  def schema: JsValue
}
case class ExpressionValidationSuccess(schema: JsValue) extends ExpressionValidationResult{
  val error = None
}
case class ExpressionValidationError(error_text: String) extends ExpressionValidationResult {
  val error = Some(error_text)
  val schema = JsNull
}
