/*
 * Boots the Spark job. It reads a system-configuration JSON from Postgres over a secret-provided
 * connection, derives the core URI from it, and asks the core API for the main connection string.
 * It then builds a Hikari pool and a local SparkSession, creates any missing lake schemas, and
 * runs the process loop unless in test mode.
 */
package com.jalvavio.sparky

import anorm.SqlParser.scalar
import anorm._
import anorm.postgresql._
import com.jalvavio.sparky.CaseClasses.SystemConfiguration
import com.jalvavio.sparky.Utils.{CoreAPI, LakeSchema, Logging}
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession
import play.api.libs.json._
import _root_.java.sql.DriverManager

object Main extends App with Logging {

  /**
   * A missing or non-numeric first argument throws at startup.
   */
  val jobRunId = args(0).toInt

  val testMode = args.length > 1 && args(1) == "test"

  val pgConnectionStringRead = com.databricks.dbutils_v1.DBUtilsHolder.dbutils
    .secrets
    .get(scope = "sparky", key = "pg_read")

  /**
   * The secret string must already carry a query part, because the application name is appended
   * with "&".
   */
  private val pgConnectionRead = DriverManager.getConnection(pgConnectionStringRead + "&ApplicationName=sparkyMain" + jobRunId)
  //get system config
  val systemConfig = SQL("select meta.prc_get_system_configuration('sparky')")
    .as(scalar[JsValue].single)(pgConnectionRead)

  // `single` throws unless the query returns exactly one row.
  pgConnectionRead.close()

  logger.info("Using system configuration: " + systemConfig)
  val coreUri =
    if ((systemConfig \ "architecture").as[String] == "saas") "https://" + (systemConfig \ "api-url").as[String]
  else "http://" + (systemConfig \ "etl-url").as[String] + ":7131"

  logger.info("Using core uri: " + coreUri)

  val pgConnectionString = (CoreAPI.coreApiCallFull("core/sparky-db-connection", "GET", None) \ "connection").as[String]

  //hikari connection pool
  val pgDataSource: HikariDataSource = new HikariDataSource(new HikariConfig {
    setDataSourceClassName("org.postgresql.ds.PGSimpleDataSource")
    addDataSourceProperty("url", pgConnectionString + "&ApplicationName=sparky")
    setMinimumIdle(2)
    setPoolName("sparky-pgPool")
    setAutoCommit(true)
    setRegisterMbeans(true)
    // Max lifetime is 15 minutes (900000 ms). Keepalive is 60000 ms.
    setMaxLifetime(15 * 60 * 1000)
    setKeepaliveTime(60 * 1000)
  })

  /**
   * A missing key throws, except log-character-limit, which defaults to 1000.
   */
  val systemConfiguration = new SystemConfiguration(
    datalakePath = (systemConfig \ "data-lake-path").as[String],
    dbName = (systemConfig \ "datalake-db-name").as[String],
    hiveSchemaName = (systemConfig \ "databricks-db-name").as[String],
    pgConnectionStringRead = pgConnectionStringRead,
    targetParquetFileSize = (systemConfig \ "target-parquet-file-size").as[Int],
    logCharacterLimit = (systemConfig \ "log-character-limit").asOpt[Int].getOrElse(1000)
  )

  val spark: SparkSession = SparkSession
    .builder
    .master("local")
    .getOrCreate

  //get spark context
  val sc: SparkContext = spark.sparkContext

  sc.setLogLevel("ERROR")

  //create missing schemas
  LakeSchema.lakeSchemas foreach (schema => {
    spark.sql(s"CREATE SCHEMA IF NOT EXISTS ${systemConfiguration.dbName}.${schema}")
  })

  // In test mode the pool is left open.
  if (!testMode) {
    RunProcess.runProcessLoop()

    pgDataSource.close()
  }

}
