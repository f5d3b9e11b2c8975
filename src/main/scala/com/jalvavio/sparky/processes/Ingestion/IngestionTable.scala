/*
 * Loads the data of one ingestion process into a Spark DataFrame, picking the reader by the
 * connection's sub type. The query from queryCDCLatestReplace runs in Spark SQL for hive, unity
 * and delta_lake, goes through a BigQuery or Snowflake reader, or otherwise over JDBC.
 */
package com.jalvavio.sparky.processes.Ingestion

import com.jalvavio.sparky.CaseClasses.ProcessRecord
import com.jalvavio.sparky.Main.spark
import com.jalvavio.sparky.Utils.BigQuerySql
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.jdbc.{JdbcDialect, JdbcDialects}
import play.api.libs.json.{JsObject, Json}

class IngestionTable(val process: ProcessRecord) extends Ingestion {

  def ingestDf(): DataFrame = {
    val databaseType: String = (connectionParameters \ "connection_sub_type").as[String]
    val query = queryCDCLatestReplace()
    writeLog(s"Executing query: $query", "I")
    val catalog = (connectionParameters \ "parameters" \ "catalog").asOpt[String]

    writeLog(s"Starting $databaseType ingestion")

    if (databaseType == "hive" || databaseType == "unity" || databaseType == "delta_lake") {
      // USE CATALOG is skipped when no catalog is set or it is hive_metastore, and it changes the
      // session for later spark.sql calls too.
      if (catalog.nonEmpty && catalog.get != "hive_metastore") spark.sql(s"USE CATALOG ${catalog.get}")
      spark.sql(query)
    }
    else if (databaseType == "bigquery") {
      BigQuerySql((connectionParameters \ "parameters").as[JsObject]).dfReader
        .option("query", query)
        .load()
    }
    else if (databaseType == "snowflake") {
      readSnowflakeDf(connectionParameters, query)
    }
    else {
      val jdbcUrlProps = getJDBCurlProps((process.parameters \ "connection_id").as[Int])
      val fetchSize = (process.parameters \ "fetch_size").asOpt[Int]
      if (fetchSize.isDefined) jdbcUrlProps.properties.setProperty("fetchsize", fetchSize.get.toString)
      //override Databricks JDBC dialect that wraps column names in double quotes
      if (jdbcUrlProps.url.startsWith("jdbc:databricks:"))
        // The dialect stays registered for the whole Spark process, so later Databricks JDBC reads
        // also leave identifiers unquoted.
        JdbcDialects.registerDialect(new JdbcDialect() {
          override def canHandle(url: String): Boolean = url.toLowerCase().startsWith("jdbc:databricks:")

          override def quoteIdentifier(column: String): String = column
        })
      val jdbcParameters = (process.parameters \ "spark_jdbc_parameters").asOpt[JsObject].getOrElse(Json.obj())
      // Values must be JSON strings, and these are set after fetch_size, so a "fetchsize" key here
      // overrides it.
      jdbcParameters.keys.foreach { key => jdbcUrlProps.properties.setProperty(key, (jdbcParameters \ key).as[String]) }
      writeLog("Executing query using jdbc connection")
      // The alias t turns the query into a named derived table that the JDBC reader can use as its
      // table.
      spark.read.jdbc(jdbcUrlProps.url, s"($query) t", jdbcUrlProps.properties)
    }
  }
}
