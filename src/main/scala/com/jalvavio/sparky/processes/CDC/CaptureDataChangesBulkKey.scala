/*
 * Rebuilds the change-capture, enrichment and hub tables of a keyed source from all of its
 * completed inputs, or strips deleted inputs from them. start reads its settings from a Postgres
 * function. It then either deletes rows by input id or truncates the hub and enrichment tables and
 * builds one chain of Spark SQL CTEs that rank, filter and classify every row per key. The
 * resulting DataFrame is cached and shared by two concurrent futures: one writes the CDC table,
 * the other runs enrichment and then writes the enrichment and hub tables. Counts from both are
 * sent back through updateEffectiveRecordCounts before input metadata is deleted and endProcess
 * runs.
 */
package com.jalvavio.sparky.processes.CDC

import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.CaseClasses.TableColumnReads._
import com.jalvavio.sparky.Utils._
import anorm._
import anorm.postgresql._
import play.api.libs.json.{JsValue, Json}
import org.apache.spark.storage.StorageLevel

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.concurrent.Future


class CaptureDataChangesBulkKey(val process: ProcessRecord) extends ProcessExecution with HubTableCheck {
  /**
   * The Spark conf key can override the default level, and it must name a valid StorageLevel or
   * construction fails. The level is used for cdcDf, which both write futures read.
   */
  val cachingStorageLevel = StorageLevel.fromString(spark.conf.get("dataforge.reset_cdc.storage_level", "MEMORY_AND_DISK_SER"))

  def start(): Unit = {

    // The rebuild runs only when checkAndTruncate returns false. The input_delete metadata step
    // and endProcess below run in either case.
    if (!checkAndTruncate()) {
      val enrQuery = (process.parameters \ "query").as[String]
      val recalcQuery = (process.parameters \ "recalc_query").asOpt[String]
      val deleteInputIds = (process.parameters \ "input_ids").asOpt[JsValue]

      // The function receives the source id plus a JSON object with the ids to delete and the
      // operation type. It returns one JSON document, and .single fails unless exactly one row
      // comes back.
      val parameters = withPG { implicit conn =>
        SQL("select sparky.cdc_get_params_key_source({sourceId},{parameters})")
          .on("sourceId" -> process.sourceId,
            "parameters" -> convertToObject(Json.obj("delete_input_ids" -> deleteInputIds, "operation_type" -> process.operationType)))
          .as(SqlParser.scalar[JsValue].single)
      }

      val inputIdsCheck = (parameters \ "input_ids").asOpt[Seq[JsValue]]

      // asOpt gives None when input_ids is absent or is not an array, so the operation cannot go
      // on without at least one input.
      if (inputIdsCheck.isEmpty)
        throw new Exception("No completed inputs exist in the source. At least one successfully completed input is required to complete this operation. Alternatively, you may delete all source data")

      val inputIds = inputIdsCheck.get

      val sourceMetadata = (parameters \ "raw_attributes").as[Seq[JsValue]]
      val metadataOnlyFlag = (parameters \ "metadata_only_flag").as[Boolean]
      val dateColumn = (parameters \ "date_column").asOpt[Vector[String]]
      val keyColumn = (parameters \ "key_columns").asOpt[Vector[String]].getOrElse(throw new Exception("Key column does not exist or is not defined"))
      writeLog("Key Column(s): " + keyColumn)
      val excludeFromCdc = (parameters \ "exclude_from_cdc").asOpt[Vector[String]]
      val dateFormat = (parameters \ "date_format").asOpt[String]
      val getDateFromFileName = (parameters \ "get_date_from_file_name").as[Boolean]

      // This path needs input_ids in the process parameters, because deleteInputIds.get has no
      // fallback. For example, ids [3,7] become "3,7" and each of the four tables drops rows with
      // S_INPUT_ID IN (3,7).
      if (process.operationType == "input_delete" && metadataOnlyFlag) {
        val inputList = deleteInputIds.get.as[Seq[Int]].mkString(",")
        spark.sql(s"DELETE FROM ${process.hubTable} WHERE S_INPUT_ID IN ($inputList)")
        spark.sql(s"DELETE FROM ${process.enrTable} WHERE S_INPUT_ID IN ($inputList)")
        spark.sql(s"DELETE FROM ${process.cdcTable} WHERE S_INPUT_ID IN ($inputList)")
        spark.sql(s"DELETE FROM ${process.parsedTable} WHERE S_INPUT_ID IN ($inputList)")
        writeLog("Hub tables updated deleteInputIds=" + inputList)
      } else {

        hubTableCheck()

        // The hub and enrichment tables are emptied before the rebuild. The CDC table is replaced
        // later by an overwrite.
        spark.sql("TRUNCATE TABLE " + process.hubTable)
        spark.sql("TRUNCATE TABLE " + process.enrTable)

        val inputIdsList = inputIds.map(row => (row \ "input_id").as[Int]).mkString(",")
        // S_ROW_ID is added to the column list so that it is selected and can break ties when
        // duplicate keys are ranked.
        val inputColumns = sourceMetadata.map(_.as[TableColumn]) :+ TableColumn("S_ROW_ID", "NUMBER(38,0)")
                               
        //Build CDC records from new parsed records
        var cdcSql = if(process.operationType=="input_delete") {
          //no need to build new sql for CDC - just filter out the deleted input ids
          val columnList = spark.table(process.cdcTable).columns.filter(_!="s_record_status_code").mkString(",")          
          // The stored CDC rows are reused, limited to the inputs that remain. The old status
          // column is left out so that the sc CTE below computes it again against the new
          // neighbours.
          s"WITH rr AS (SELECT $columnList FROM ${process.cdcTable} WHERE S_INPUT_ID IN ($inputIdsList))"          
        } else { //build CDC for new source input
          //new CDC records sql
          import spark.implicits._
          //map input id to its timestamp
          inputIds.map(row => {
            // Each input's timestamp comes either from its file name or from extract_datetime. It
            // is exposed as PG_INPUT._TS and is used when no date column is configured.
            val inputId = (row \ "input_id").as[Int]
            val ts: String = if (getDateFromFileName)
              extractDateFromFileName(dateFormat, (row \ "source_file_name").asOpt[String]).toString
            else
              (row \ "extract_datetime").as[String]
            (inputId, ts)
          }).toDF("_input_id", "_ts").createOrReplaceTempView("PG_INPUT")
         
          //Excluding any columns
          val excludeFromHash = excludeFromCdc.getOrElse(Vector()) ++ keyColumn ++ dateColumn.getOrElse(Vector()) :+ "S_ROW_ID"          
          writeLog("Excluding columns from CDC hash calculation: " + excludeFromHash.mkString(", "))
          // For example, with columns A, B, K and D, key K and date column D, only A and B feed
          // the hash, so a change to the key or the date alone never counts as a content change.
          val filteredColumns = inputColumns.filter(col => !excludeFromHash.contains(col.name))
          
          //CDC query
          writeLog("Adding system columns.")
          val hashCol =  if (filteredColumns.nonEmpty) {
            writeLog("Calculating and adding hash column")
            val filteredList = filteredColumns.map(_.name).mkString(",")
            s"HASH($filteredList)"    
          }
          else {
            writeLog("All columns are part of the key. Setting s_hash to null")
            // With every column excluded, S_HASH is the same constant on every row, so the status
            // depends only on whether the timestamp moved.
            s"HASH(null)"
          }
            
          //add key column
          val keyCol = s"CONCAT_WS('|', ${keyColumn.mkString(",")})"          
          // Keys [id, region] with values 5 and EU give S_KEY "5|EU". CONCAT_WS skips nulls, so
          // different null patterns can collapse to the same key.
          writeLog("S_KEY has been set to " + keyCol)
          
          //add timestamp column
          val dateCol = if (dateColumn.isDefined) { 
            if (dateFormat.isDefined)  
              // Single quotes in the format are escaped so it stays a valid SQL string literal.
              // Several date columns are joined with a space before they are parsed.
              s"TO_TIMESTAMP(CONCAT_WS(' ',${dateColumn.get.mkString(",")}), '${dateFormat.get.replace("'", "\\'")}')"            
            else
              s"TO_TIMESTAMP(CONCAT_WS(' ',${dateColumn.get.mkString(",")}))"
          }
          else "TO_TIMESTAMP(_TS)" //if date is not provided, use input timestamp

          // scSelectList renders these through toString, while insertList uses only their alias
          // names.
          val systemColumns = Seq[ColumnExpression](
            ColumnExpression(hashCol, "S_HASH"),
            ColumnExpression(keyCol, "S_KEY"),
            ColumnExpression(dateCol, "S_UPDATE_TIMESTAMP"),
            ColumnExpression("S_INPUT_ID", "S_INPUT_ID"))            
                                  
          var scSelectList = (inputColumns.map(_.name) ++ systemColumns.map(_.toString)).mkString(",")
          var insertList = (inputColumns.map(_.name) ++ systemColumns.map(_.alias) ++ Seq("S_DUPLICATE_RANK")).mkString(",")
  
          // ct joins the parsed rows to their input timestamps. dr numbers rows that share the
          // same input and key, earliest timestamp first and then lowest S_ROW_ID, so rank 1 is
          // the earliest duplicate.
          var tmpTableSql = s"""WITH ct AS (SELECT $scSelectList FROM ${process.parsedTable} P
               |JOIN PG_INPUT _I ON P.S_INPUT_ID = _I._INPUT_ID)
               |, dr AS(SELECT *, ROW_NUMBER() OVER(PARTITION BY S_INPUT_ID,S_KEY ORDER BY S_UPDATE_TIMESTAMP, S_ROW_ID) S_DUPLICATE_RANK FROM ct)""".stripMargin
           
          tmpTableSql += (if (dateColumn.isDefined) {
              writeLog("Modified date column(s) configured - filtering out old records")
              // For each key, _LAST_MAX_TIMESTAMP is the latest timestamp among rows from lower
              // input ids, because RANGE on an integer id up to 1 PRECEDING excludes the current
              // id. If input 1 has 10:00 and input 2 has 09:00 for the same key, input 2's row is
              // dropped as older.
              s""", ft AS (SELECT *, MAX(S_UPDATE_TIMESTAMP) OVER (PARTITION BY S_KEY ORDER BY S_INPUT_ID RANGE BETWEEN UNBOUNDED PRECEDING AND 1 PRECEDING) as _LAST_MAX_TIMESTAMP
               |FROM dr WHERE S_DUPLICATE_RANK = 1)
               |, rr AS (SELECT $insertList FROM ft
               |WHERE _LAST_MAX_TIMESTAMP IS NULL OR _LAST_MAX_TIMESTAMP <= S_UPDATE_TIMESTAMP)""".stripMargin
            } else s", rr AS (SELECT * FROM dr WHERE S_DUPLICATE_RANK = 1)" )
          
          tmpTableSql
        }
        
        // Each row is compared with the previous row kept for its key, in input order. N means no
        // earlier row, S means same hash and same timestamp, U means same hash with a later
        // timestamp, and C covers everything else, including the same hash with an earlier
        // timestamp. S_LATEST_FLAG marks exactly one row per key, preferring N, C or U over S,
        // then the latest timestamp, then the highest input id.
        cdcSql += s""", l AS (SELECT *, LAG(named_struct('S_HASH',S_HASH,'S_UPDATE_TIMESTAMP',S_UPDATE_TIMESTAMP))
             |OVER (PARTITION BY S_KEY ORDER BY S_INPUT_ID) as __last__ FROM rr)
             |, sc AS (SELECT *, CASE WHEN __last__.S_HASH IS NULL THEN 'N'
             |  WHEN __last__.S_HASH = S_HASH AND S_UPDATE_TIMESTAMP = __last__.S_UPDATE_TIMESTAMP THEN 'S'
             |  WHEN __last__.S_HASH = S_HASH AND S_UPDATE_TIMESTAMP > __last__.S_UPDATE_TIMESTAMP THEN 'U' ELSE 'C' END as S_RECORD_STATUS_CODE
             | FROM l)
             | SELECT *, ROW_NUMBER() OVER (PARTITION BY S_KEY
             | ORDER BY S_RECORD_STATUS_CODE IN ('N','C','U') DESC, S_UPDATE_TIMESTAMP DESC, S_INPUT_ID DESC) = 1 S_LATEST_FLAG
             | FROM sc""".stripMargin           
        
        // The helper __last__ struct is removed before caching, because cdcDf is read by both
        // futures below.
        val cdcDf = spark.sql(cdcSql)
          .drop("__last__")
          .persist(cachingStorageLevel)
        cdcDf.createOrReplaceTempView("CDC_RESET")
        
        writeLog("CDC_RESET Temp view created")      
                                
        // The CDC table stores every classified row without the latest flag. The per-input counts
        // are collected as JSON for the final report.
        val cdcCountFuture = Future { 
          cdcDf.drop("S_LATEST_FLAG") 
            .write.mode("overwrite").saveAsTable(process.cdcTable)           
          writeLog("CDC table updated")
          val cdcCount = spark.sql(s"SELECT s_input_id, count(1) as count FROM ${process.cdcTable} GROUP BY s_input_id")
            .toJSON.collect.toSeq.map(Json.parse)
          writeLog("Completed CDC row count")
          cdcCount
        }

        val hubTableSizeFuture = Future {
          writeLog("Running enrichment query")
          // Enrichment sees only N, C and U rows, so S rows reach neither the enrichment table nor
          // the hub. The enrichment and hub writes then run in parallel, and the hub keeps only
          // rows flagged latest, optionally passed through the recalculation query.
          runQueryAndCheckCounts(enrQuery, cdcDf.filter("S_RECORD_STATUS_CODE IN ('N','C','U')")).df
          }.flatMap { enrDf => 
            val enrWriteFuture = Future {
               enrDf.drop("S_LATEST_FLAG").write.mode("overwrite").saveAsTable(process.enrTable)
               writeLog("ENR table updated")
            }
            val hubDfFuture = Future {
              val hubDf = if (recalcQuery.isDefined) {
                writeLog("Running recalculation query")
                runQueryAndCheckCounts(recalcQuery.get, enrDf.filter("S_LATEST_FLAG")).df
              } else 
                enrDf.filter("S_LATEST_FLAG")
              
              hubDf.drop("S_LATEST_FLAG").write.mode("overwrite").saveAsTable(process.hubTable)
              writeLog("HUB table updated")
            } 
            enrWriteFuture.flatMap {_ =>
              hubDfFuture.map {_ =>
                getTableStats(process.hubTable).bytes
              }
            }
          }
        
        // Both chains must finish before the cache is released. A failure in either one surfaces
        // here as an exception from Await.result.
        val (cdcCount, hubTableSize) = Await.result(cdcCountFuture.flatMap {cdcCount =>
          hubTableSizeFuture.map {hubTableSize => (cdcCount, hubTableSize)}
        }, Duration.Inf)
        cdcDf.unpersist()
        
        writeLog("Completed writes, updating hub view")
        writeLog("Counting records in hub table")
        
        // Counts are grouped by input. S rows count only toward total_record_count, and U rows are
        // reported as latest_timestamp_update.
        val recordCountJson = spark.sql(s"""SELECT s_input_id, count(1) as total_record_count,
            SUM(CAST(s_record_status_code = 'N' as int)) as new, SUM(CAST(s_record_status_code = 'C' as int)) as changed, SUM(CAST(s_record_status_code = 'U' as int)) as latest_timestamp_update
            FROM ${process.hubTable}
            GROUP BY s_input_id""")
          .toJSON.collect.map(Json.parse)
          
        writeLog("Updating record counts")
        updateEffectiveRecordCounts(Json.obj("effective_record_counts" -> recordCountJson, "hub_table_size" -> hubTableSize, "source_id" -> process.sourceId, "total_counts" -> cdcCount))
      }
    }

    //delete metadata only if all of the data had been deleted successfully
    if (process.operationType == "input_delete")
      // This runs after the data has been removed or rebuilt, and also when checkAndTruncate
      // returned true.
      deleteInputMetadata()

    endProcess("P")
  }      
}
