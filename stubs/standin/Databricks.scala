// Stand-in for the Databricks host that runs the worker as a JAR task: it supplies the Spark settings a
// Databricks cluster has (as spark.* system properties, which the SparkConf of Main's bare
// SparkSession.builder reads), installs dbutils, then calls the task's main class.
// Catalog names: hive_metastore, system, and those in env SPARKY_CATALOGS (comma-separated, default
// "lake", the system configuration's datalake-db-name). s3:// and s3a:// paths go to the S3 stand-in
// (S3Server) on localhost. A property already set is left as it is.
package standin

object Databricks {

  val catalogs: Seq[String] =
    Seq("hive_metastore", "system") ++ sys.env.getOrElse("SPARKY_CATALOGS", "lake").split(",").map(_.trim).filter(_.nonEmpty)

  val settings: Seq[(String, String)] = Seq(
    "spark.sql.extensions" -> s"io.delta.sql.DeltaSparkSessionExtension,${classOf[Extensions].getName}",
    "spark.sql.catalog.spark_catalog" -> classOf[SessionDeltaCatalog].getName,
    "spark.sql.sources.default" -> "delta",
    "spark.sql.legacy.createHiveTableByDefault" -> "false",
    "spark.sql.warehouse.dir" -> "/tmp/sparky/warehouse",
    "spark.databricks.clusterUsageTags.clusterAllTags" -> "[]"
  ) ++ catalogs.map(catalog => s"spark.sql.catalog.$catalog" -> classOf[AliasCatalog].getName) ++
    S3Server.hadoopSettings(S3Server.DefaultPort)

  private lazy val installed: Unit = {
    settings.foreach { case (key, value) => sys.props.getOrElseUpdate(key, value) }
    DBUtils.install()
  }

  /** Settings and dbutils; call it before the first SparkSession is built. Repeated calls do nothing. */
  def install(): Unit = installed

  def main(args: Array[String]): Unit = {
    install()
    com.jalvavio.sparky.Main.main(args)
  }
}
