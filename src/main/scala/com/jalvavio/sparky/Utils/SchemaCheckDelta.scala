/*
 * Brings a Delta table's columns into line with the schema of an output DataFrame, creating the
 * table when it does not exist yet. checkSchema first decides whether the table exists, then walks
 * the output fields to retype, rename or add columns, and drops target columns the output no
 * longer has. It then hands off to alterDeltaLakeTable, which removes partitioning and sets table
 * properties and clustering on s_output_source_id. The result is false when the table was just
 * created and true after an existing table was evolved. All SQL runs on the shared Main.spark
 * session.
 */
package com.jalvavio.sparky.Utils

import com.jalvavio.sparky.CaseClasses._
import com.jalvavio.sparky.Main
import com.jalvavio.sparky.Main.spark
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConverters._

trait SchemaCheckDelta extends ProcessUtil  {
  /**
   * tableSchema and tableName are Options read with .get throughout, so both must be set or a
   * NoSuchElementException is thrown.
   */
  def checkSchema(connectionParameters: TableConnectionParameters
                  , outputTableParameters: TablePackageParameters
                  , outputDf: DataFrame
                  , deleteOldChannelsQuery: Option[String]
                 ): Boolean = {
    
    import spark.implicits._

    val tableExists =
      // Hive metastore tables are looked up through spark.catalog after switching catalog. Other
      // catalogs are checked through their information_schema, which keeps names in lower case.
      if (connectionParameters.catalog == "hive_metastore") 
      {
        // USE CATALOG changes the session's current catalog, and that setting stays in place for
        // later SQL in the same session.
        spark.sql("USE CATALOG hive_metastore")
        spark.catalog.tableExists(outputTableParameters.tableSchema.get, outputTableParameters.tableName.get)
      } else {
        !spark.sql(
          s"select 1 from ${connectionParameters.catalog}.information_schema.tables where table_name = '${outputTableParameters.tableName.get.toLowerCase}' and table_schema = '${outputTableParameters.tableSchema.get.toLowerCase}'")
          .isEmpty
      }
    writeLog(s"Delta lake table ${connectionParameters.catalog}.${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get} existence: " + tableExists)

    if (!tableExists) {
      createDeltaLakeTable(connectionParameters.catalog, outputTableParameters.tableSchema.get, outputTableParameters.tableName.get, outputDf)
      // Returning here skips evolution, property changes and deleteOldChannelsQuery, so a freshly
      // created table never runs the delete.
      return false //no evolution needed
    }

    //get map of output_column_name->prior_output_column_name for renames
    val namesMap = outputTableParameters.tableDdlSchema.filter(_.priorName.isDefined).map(f => (f.name, f.priorName.get)).toMap

    //schema evolution needed?
    writeLog("Checking for schema changes")
    
    val targetTableName = s"${connectionParameters.catalog}.${outputTableParameters.tableSchema.get}.${outputTableParameters.tableName.get}"
    val targetTable = spark.table(targetTableName)
    val targetSchemaFields = targetTable.schema.fields
    // Output fields are visited in schema order, and names are matched exactly, so a difference in
    // letter case counts as a different column.
    for (att <- outputDf.schema) {
      // targetSchemaFields is a snapshot taken before the loop, so ALTERs made in earlier
      // iterations are not seen by this lookup.
      val column = targetSchemaFields.find(_.name == att.name) //find column in schema
      if (column.isDefined) { //column exists - check type
        val originalType = column.get.dataType
        // Types are compared by their SQL text, so INT against BIGINT triggers a replacement;
        // nullability is not compared.
        if (originalType.sql != att.dataType.sql)
        {
          writeLog(s"Column datatype mismatch - ${column.get.dataType.sql} in delta lake table versus ${att.dataType.sql} in output query. Replacing column.")
          //change column type - drop and create

          spark.sql(s"ALTER TABLE $targetTableName DROP COLUMN `${column.get.name}`")
          // The column is dropped and re-added rather than cast, so values held in the old column
          // are not carried over.
          spark.sql(s"ALTER TABLE $targetTableName ADD COLUMN `${att.name}` ${att.dataType.sql}")
        }

      }
      else {
        val priorName = namesMap.get(att.name) //check if column is being renamed
        // A rename happens only while the prior name still exists. On a later run the new name
        // already exists, so the rename is found at the match above and not repeated.
        if (priorName.isDefined && targetSchemaFields.exists(_.name == priorName.get)) {
          //rename column
          writeLog(s"Renaming column ${priorName.get} TO ${att.name} on delta table $targetTableName")
          spark.sql(s"ALTER TABLE $targetTableName RENAME COLUMN `${priorName.get}` TO `${att.name}`")
        }
        else {
          //add column
          writeLog(s"Adding column ${att.name} ${att.dataType.sql} to delta table $targetTableName")
          spark.sql(s"ALTER TABLE $targetTableName ADD COLUMN `${att.name}` ${att.dataType.sql}")

        }
      }
    }

    //drop columns that are no longer in the output
    val currentColumns = spark.table(targetTableName).columns
    // The table is re-read here so that columns added or renamed above count as current. A name
    // renamed away is therefore already gone and is not dropped twice.
    for (targetColumn <- currentColumns){
      if (!outputDf.schema.exists(sourceField => sourceField.name == targetColumn) ){
        writeLog(s"Dropping column $targetColumn on delta table $targetTableName")
        spark.sql(s"ALTER TABLE $targetTableName DROP COLUMN `$targetColumn`")
      }
    }

   
    alterDeltaLakeTable(connectionParameters.catalog, outputTableParameters.tableSchema.get, outputTableParameters.tableName.get)

    if (deleteOldChannelsQuery.isDefined) {
        // Every double quote is stripped from the query before it runs.
        spark.sql(deleteOldChannelsQuery.get.replaceAll("\"", "")) //delete old channels
        writeLog("Executed old channel delete")
    }

    return true;
  }

  def createDeltaLakeTable(catalogName:String, schemaName: String, tableName: String, df: DataFrame): Unit = {
    val fullTableName = s"$catalogName.$schemaName.$tableName"
    // toDDL writes NOT NULL for non-nullable fields; removing it makes every created column
    // nullable.
    val columnDdl = df.schema.toDDL.replace("NOT NULL", "") //remove NOT NULL
    // Only hive_metastore tables get an explicit LOCATION under the data lake path, built from the
    // schema and table names; other catalogs choose storage themselves. Both forms cluster by
    // s_output_source_id, so df must contain that column.
    val createTableSql = if(catalogName == "hive_metastore")
      s"CREATE TABLE $fullTableName($columnDdl) USING DELTA LOCATION '${Main.systemConfiguration.datalakePathResolved}/output/${schemaName}/delta/${tableName}' CLUSTER BY (s_output_source_id)"
    else
      s"CREATE TABLE $fullTableName($columnDdl) CLUSTER BY (s_output_source_id)"

    
    writeLog(s"Creating new delta lake table $fullTableName")
    // These are the same three properties that alterDeltaLakeTable sets, so new tables and evolved
    // tables end up alike.
    val createTableStatement = s"$createTableSql TBLPROPERTIES ('delta.columnMapping.mode' = 'name', 'delta.enableDeletionVectors' = 'true', 'delta.dataSkippingStatsColumns' = 's_output_source_id,s_input_id,s_key,s_timestamp,s_sequence')"
    logger.info(createTableStatement)
    spark.sql(createTableStatement)

  }

  private def alterDeltaLakeTable(catalog: String, schemaName: String, tableName: String) = {
    //check for partitions and cluster by
    val tableDetails = spark.sql(s"DESCRIBE DETAIL $catalog.$schemaName.$tableName").head
    // The CTAS rewrite has no PARTITIONED BY, so the replaced table is unpartitioned. tableDetails
    // was read before the rewrite, so after one the properties are read again.
    val partitions = tableDetails.getAs[Seq[String]]("partitionColumns")
    if (partitions.nonEmpty) {
      writeLog("Overwriting output table to remove legacy partitioning")
      spark.sql(s"CREATE OR REPLACE TABLE $catalog.$schemaName.$tableName AS SELECT * FROM $catalog.$schemaName.$tableName")
    }

    val tableProperties = (if (partitions.nonEmpty) spark.sql(s"DESCRIBE DETAIL $catalog.$schemaName.$tableName").head else tableDetails)
      .getAs[Map[String,String]]("properties")
    // A change is needed unless all three hold: deletion vectors are "true", column mapping is
    // "name", and the stats columns contain s_output_source_id. For example, a mapping mode of
    // "none" makes this true.
    val propsChangeRequired = if (tableProperties.getOrElse("delta.enableDeletionVectors","false")=="true"){ //enableDeletionVectors is true
          if (tableProperties.getOrElse("delta.columnMapping.mode", "")=="name"  //columnMapping.mode is name
              && tableProperties.getOrElse("delta.dataSkippingStatsColumns", "").contains("s_output_source_id")) { //dataSkippingStatsColumns includes s_output_source_id
              false
          } else true
        } else true

    if (propsChangeRequired){
      writeLog("Modifying table properties to support concurrent updates")
      spark.sql(s"ALTER TABLE $catalog.$schemaName.$tableName SET TBLPROPERTIES ('delta.columnMapping.mode' = 'name', 'delta.enableDeletionVectors' = 'true', 'delta.dataSkippingStatsColumns' = 's_output_source_id,s_input_id,s_key,s_timestamp,s_sequence')")
    }

    // Clustering is read from the details taken before any CTAS rewrite.
    val clusteringCols = tableDetails.getAs[Seq[String]]("clusteringColumns")
    if(!clusteringCols.contains("s_output_source_id")) {
        writeLog("Modifying table cluster by clause")
        spark.sql(s"ALTER TABLE $catalog.$schemaName.$tableName CLUSTER BY (s_output_source_id)")
    }
  }

}
