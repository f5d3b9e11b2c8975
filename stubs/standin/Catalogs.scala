// Stand-in for the Databricks catalogs (hive_metastore, the Unity catalog named by datalake-db-name,
// system): AliasCatalog, registered under each of those names, is an alias of the session catalog.
// name() stays spark_catalog, so Spark keeps its V1 paths (views, partitions) for them. Staged
// create/replace go to the session catalog (Delta's), so a replace that reads its own table keeps its rows.
// <catalog>.information_schema.tables and .columns are answered from the session catalog.
// SessionDeltaCatalog, the session catalog (spark_catalog), is Delta's DeltaCatalog with two differences:
// a stream can read a Delta table by name after the table was replaced, as on Databricks, and a database's
// table list leaves out temporary views (Databricks marks them temporary; Spark would list them here as
// tables without a namespace, which spark.catalog.listTables cannot parse).
package standin

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.catalog.CatalogTableType
import org.apache.spark.sql.connector.catalog._
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.connector.read.{LocalScan, Scan, ScanBuilder}
import org.apache.spark.sql.delta.catalog.{DeltaCatalog, DeltaTableV2}
import org.apache.spark.sql.types.{IntegerType, StringType, StructField, StructType}
import org.apache.spark.sql.util.CaseInsensitiveStringMap
import org.apache.spark.unsafe.types.UTF8String

import java.util
import scala.collection.JavaConverters._
import scala.util.Try

class AliasCatalog extends DelegatingCatalogExtension with StagingTableCatalog {

  private val spark = SparkSession.active
  private val catalogManager = spark.sessionState.catalogManager
  private val sessionCatalog = catalogManager.catalog("spark_catalog").asInstanceOf[TableCatalog]
  setDelegateCatalog(sessionCatalog)

  private def staging = sessionCatalog.asInstanceOf[StagingTableCatalog]

  /** The catalog names configured with this class (spark.sql.catalog.<name>). */
  private def aliases: Seq[String] = spark.conf.getAll.collect {
    case (key, value) if key.startsWith("spark.sql.catalog.") && value == getClass.getName => key.stripPrefix("spark.sql.catalog.")
  }.filterNot(_.contains(".")).toSeq.sorted

  /** The name this instance was registered under, as information_schema reports it. */
  private lazy val alias: String = aliases.find(catalogManager.catalog(_) eq this).getOrElse(name())

  override def loadTable(ident: Identifier): Table =
    if (ident.namespace.toSeq.map(_.toLowerCase) == Seq("information_schema") && InformationSchema.schemas.contains(ident.name.toLowerCase)) {
      val catalogs = if (alias == "system") aliases.filterNot(Set("system", "hive_metastore")) else Seq(alias)
      new InformationSchema(ident.name.toLowerCase, catalogs, spark)
    }
    else super.loadTable(ident)

  override def stageCreate(ident: Identifier, schema: StructType, partitions: Array[Transform], properties: util.Map[String, String]): StagedTable =
    staging.stageCreate(ident, schema, partitions, properties)

  override def stageCreate(ident: Identifier, columns: Array[Column], partitions: Array[Transform], properties: util.Map[String, String]): StagedTable =
    staging.stageCreate(ident, columns, partitions, properties)

  override def stageReplace(ident: Identifier, schema: StructType, partitions: Array[Transform], properties: util.Map[String, String]): StagedTable =
    staging.stageReplace(ident, schema, partitions, properties)

  override def stageReplace(ident: Identifier, columns: Array[Column], partitions: Array[Transform], properties: util.Map[String, String]): StagedTable =
    staging.stageReplace(ident, columns, partitions, properties)

  override def stageCreateOrReplace(ident: Identifier, schema: StructType, partitions: Array[Transform], properties: util.Map[String, String]): StagedTable =
    staging.stageCreateOrReplace(ident, schema, partitions, properties)

  override def stageCreateOrReplace(ident: Identifier, columns: Array[Column], partitions: Array[Transform], properties: util.Map[String, String]): StagedTable =
    staging.stageCreateOrReplace(ident, columns, partitions, properties)
}

/**
 * The session catalog: Delta's, except that loadTable hands a Delta table on with an empty catalog schema,
 * as the catalog holds it after CREATE. After a replace the entry has a schema, and a stream read by table
 * name would pass it to Delta as a read-time schema (DELTA_UNSUPPORTED_SCHEMA_DURING_READ), which
 * Databricks does not do.
 */
class SessionDeltaCatalog extends DeltaCatalog {
  override def loadTable(ident: Identifier): Table = super.loadTable(ident) match {
    case table: DeltaTableV2 if table.catalogTable.exists(_.schema.nonEmpty) =>
      table.copy(catalogTable = table.catalogTable.map(_.copy(schema = new StructType())))
    case table => table
  }

  override def listTables(namespace: Array[String]): Array[Identifier] = super.listTables(namespace).filter(_.namespace.nonEmpty)
}

/** information_schema.tables or .columns: every table and view of the session catalog, once per catalog name. */
class InformationSchema(table: String, catalogs: Seq[String], spark: SparkSession) extends Table with SupportsRead {

  override def name(): String = s"information_schema.$table"

  override def schema(): StructType = InformationSchema.schemas(table)

  override def capabilities(): util.Set[TableCapability] = Set(TableCapability.BATCH_READ).asJava

  override def newScanBuilder(options: CaseInsensitiveStringMap): ScanBuilder = new ScanBuilder with LocalScan {
    override def build(): Scan = this
    override def readSchema(): StructType = schema()
    override def rows(): Array[InternalRow] = (table match {
      case "tables" => for {(catalog, db, t, tableType) <- entries} yield Seq(catalog, db, t, tableType)
      case "columns" => for {
        (catalog, db, t, _) <- entries
        (field, position) <- columns(db, t).zipWithIndex
      } yield Seq(catalog, db, t, field.name, Int.box(position), if (field.nullable) "YES" else "NO",
        field.dataType.sql.takeWhile(c => c != '(' && c != '<'))
    }).map(values => InternalRow.fromSeq(values.map {
      case s: String => UTF8String.fromString(s)
      case other => other
    })).toArray
  }

  private def entries: Seq[(String, String, String, String)] = {
    val session = spark.sessionState.catalog
    for {
      db <- session.listDatabases()
      ident <- session.listTables(db, "*", includeLocalTempViews = false)
      tableType <- Try(session.getTableMetadata(ident).tableType).toOption.toSeq
      catalog <- catalogs
    } yield (catalog, db, ident.table, tableType match {
      case CatalogTableType.VIEW => "VIEW"
      case CatalogTableType.EXTERNAL => "EXTERNAL"
      case _ => "MANAGED"
    })
  }

  /** Columns as the session catalog loads the table, so a Delta table gives its log's schema. */
  private def columns(db: String, table: String): Seq[StructField] = {
    val catalog = spark.sessionState.catalogManager.catalog("spark_catalog").asInstanceOf[TableCatalog]
    Try(catalog.loadTable(Identifier.of(Array(db), table)).schema().fields.toSeq).getOrElse(Nil)
  }
}

object InformationSchema {
  private def strings(names: String*) = names.map(StructField(_, StringType))

  val schemas: Map[String, StructType] = Map(
    "tables" -> StructType(strings("table_catalog", "table_schema", "table_name", "table_type")),
    "columns" -> StructType(strings("table_catalog", "table_schema", "table_name", "column_name") ++
      Seq(StructField("ordinal_position", IntegerType)) ++ strings("is_nullable", "data_type")))
}
