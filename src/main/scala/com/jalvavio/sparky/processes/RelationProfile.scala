/*
 * Profiles candidate keys and relations for one project in three chained stages. Candidate columns
 * come from Postgres, and each becomes a Spark SQL query that returns a JSON descriptor only when
 * the column has no nulls and no duplicates. The columns that pass are saved back to Postgres.
 * Postgres then supplies relation candidates, whose queries return a descriptor only when every
 * non-null value finds a match in the related table. Queries run as UNION ALL batches on a fixed
 * thread pool, and start blocks until the chain ends, records the process status and shuts the
 * pool down.
 */
package com.jalvavio.sparky.processes

import com.jalvavio.sparky.Main
import play.api.libs.json._
import anorm._
import anorm.postgresql._
import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Utils._
import java.util.concurrent.Executors

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Failure, Success}

class RelationProfile(val process: ProcessRecord) extends ProcessExecution with HubTableCheck {
  /**
   * Bounds how many batches run at once, because every batch future is scheduled on ecProfile; the
   * default is 2.
   */
  private val poolSize: Int = Main.spark.conf.get("dataforge.pool_size", "2").toInt
  /**
   * This pool is shut down in start's finally block, so an instance can run start only once.
   */
  private val executor = Executors.newFixedThreadPool(poolSize)
  private val ecProfile = ExecutionContext.fromExecutor(executor)
  /**
   * The default is ten times the processor count, so 8 cores give 80 queries unioned into one
   * Spark statement.
   */
  private val batchSize = Main.spark.conf.get("dataforge.batch_size", (Runtime.getRuntime.availableProcessors * 10).toString).toInt  // Batch size indicates how many queries will be in a single batch

  def start(): Unit = {
    // If project_id is missing or not an integer, as[Int] throws here, before any stage or status
    // update runs.
    val projectId = (process.parameters \ "project_id").as[Int]

    writeLog(s"Starting relation profile for project_id: $projectId with batch size $batchSize")

    val keyCandidates = withPG {
      implicit conn =>
        // When the function returns no row, getOrElse supplies an empty array, and no key queries
        // are built.
        SQL("select sparky.get_relation_profile_keys({projectId})").on("projectId" -> projectId).as(SqlParser.scalar[JsValue].singleOpt)
    }.getOrElse(JsArray.empty).as[Seq[JsValue]]

    /** Generate one "unique" profile query per candidate column.
     * Each query returns the column definition only when the column has no nulls and no duplicate values. */
    val uniqueKeyQueries = keyCandidates.flatMap {src =>
      val sourceId = (src \ "source_id").as[Int]
      val hubTable = (src \ "hub_table").as[String]
      val columns = (src \ "columns").as[Seq[String]]

      columns.map{column_name =>
        // we add the source id in column name to construct a full column definition (source_id, col_name)
        val res = Json.stringify(Json.obj("source_id"-> sourceId, "column_name"-> column_name))

        // The descriptor is embedded as a string literal, so the row appears only when both NOT
        // EXISTS checks hold; values 1, 2, 2 give a group with count 2, and the column is dropped.
        s"""SELECT '$res' WHERE NOT EXISTS(SELECT 1 FROM $hubTable WHERE $column_name IS NULL)
           |AND NOT EXISTS(SELECT $column_name FROM $hubTable GROUP BY $column_name HAVING COUNT(1) > 1)
           |""".stripMargin
      }
    }

    writeLog(s"Executing ${uniqueKeyQueries.length} unique key profile queries")

    // Each surviving row string is parsed and rebuilt, keeping only source_id and column_name.
    val execFuture: Future[Boolean] = executeQueries(uniqueKeyQueries).map {
      uniqueColumns =>
        uniqueColumns.map{colStr =>
          val colJs = Json.parse(colStr)

          val sourceId = (colJs \"source_id").as[Int]
          val columnName =(colJs \ "column_name").as[String]

          Json.obj("source_id"-> sourceId, "column_name"-> columnName)
        }
    }.flatMap {
      //STAGE 2: get all unique column and write results to the DB.
      uniqueKeys =>
        writeLog(s"${uniqueKeys.length} unique keys identified, saving results")

        // Generate relation test queries
        val testRelationQueries = withPG {
          implicit conn =>

            // The keys are saved on the same connection that is then used to fetch the relation
            // candidates.
            SQL("select sparky.update_relation_profile_keys({json})").on("json" -> convertToObject(JsArray(uniqueKeys))).execute()

            writeLog("keys saved, getting relation test queries")

            SQL("select sparky.get_relation_profile_relations({projectId})").on("projectId" -> projectId).as(SqlParser.scalar[JsValue].*)
        }

        writeLog(s"${testRelationQueries.length} test relation queries received")

        val queries = testRelationQueries.map {
          rel =>
            val columnName = (rel \ "column_name").as[String]
            val sourceId = (rel \ "source_id").as[Int]
            val relatedSourceId = (rel \ "related_source_id").as[Int]
            val relatedColumnName = (rel \ "related_column_name").as[String]

            val relatedTableName = (rel \ "related_hub_table").as[String]
            val tableName = (rel \ "hub_table").as[String]

            val res = Json.stringify(Json.obj("source_id"-> sourceId, "column_name"-> columnName, "related_source_id"-> relatedSourceId, "related_column_name"-> relatedColumnName))

            // For each non-null T value with no equal R value, the left join leaves R null, the
            // inner query finds a row, and the relation is rejected.
            s"""SELECT '$res' rel WHERE NOT EXISTS (SELECT 1 FROM $tableName T
               |LEFT JOIN $relatedTableName R ON T.$columnName = R.$relatedColumnName
               |WHERE T.$columnName IS NOT NULL AND R.$relatedColumnName IS NULL)
               |""".stripMargin
        }

        writeLog(s"Executing ${queries.length} foreign key match queries")

        executeQueries(queries)

      //STAGE 3: Receive and save relations to the DB
    }.map(relations => {

      writeLog(s"${relations.length} relations identified, saving results")

      val relationsJs = relations.map(r=>{
        Json.parse(r)
      })

      withPG {
        implicit conn =>
          SQL("select sparky.update_relation_profile_relations({parameters})").on("parameters" -> convertToObject(JsArray(relationsJs))).execute()
      }

    })

    // andThen runs the status update but keeps the original outcome, so Await below still sees a
    // failure.
    val completed = execFuture andThen  {
      case Success(r)=>
        writeLog("Relation profile successfully completed")
        endProcess("P")
      case Failure(e)=>
        writeLog(s"Relation profile failed with $e")
        e.printStackTrace()
        endProcess("F")
    }

    // Blocks start() until all stages and the status above finish; on failure Await.result rethrows the exception.
    try Await.result(completed,Duration.Inf)
    finally executor.shutdown()
  }

  /** executes a sequence of queries in batches */
  private def executeQueries(sqlQueries: Seq[String]): Future[Seq[String]] = {

    if(sqlQueries.isEmpty) {
      Future.successful(Seq[String]())
    }
    else {
      // For example, 250 queries with a batch size of 80 give 4 batches, and the last one holds
      // 10.
      val totalBatches = math.ceil(sqlQueries.length / batchSize.toDouble).toInt

      writeLog(s"Number of batches to execute: $totalBatches")

      // Future.sequence keeps the batch order, and flatten merges every batch's rows into one
      // sequence.
      Future.sequence(
        // group into batches
        sqlQueries.grouped(batchSize).zipWithIndex.map { case (batch, index) =>
          Future({
            // union each batch
            val batchSql = batch.mkString("\nUNION ALL\n")
            writeLog(s"Executing batch ${index + 1}")
            // Each query selects a single string literal, so column 0 is the descriptor.
            val res = Main.spark.sql(batchSql).collect().map(row => row.getString(0)).toSeq
            logger.info(s"batch ${index + 1} complete")
            res
          })(ecProfile)
            .recover{ case e: Exception =>
              // Only an Exception is recovered, and it yields no rows, so the batch's columns or
              // relations count as not found.
              writeLog(s"Batch ${index + 1} execution failed with $e. Batch skipped. See details in databricks logs","W")
              logger.error(s"Error executing query batch: ${batch}")
              Seq[String]()
            }(ec)
        }
      ).map(_.flatten.toSeq)(ec)
    }
  }
}
