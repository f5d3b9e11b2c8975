/*
 * Brings a destination database table into line with a source column list over JDBC, choosing SQL
 * per dialect from the outputSubType string. checkSchema bundles the connection settings into
 * TableSchemaCheckParameters, first renames columns that carry a prior name, then compares the
 * source columns with the INFORMATION_SCHEMA rows and drops, adds or retypes columns. For
 * sql_server it can also add a clustered columnstore index. Renames run before the comparison so a
 * renamed column is matched by its new name instead of being dropped and re-added. Altering an
 * existing table needs manageTable, and an error whose message mentions a deadlock reruns the
 * whole check, up to three attempts in total.
 */
package com.jalvavio.sparky.Utils

import com.jalvavio.sparky.CaseClasses.{ColumnSchema, TableConnectionParameters, TablePackageParameters, TableSchemaCheckParameters}

trait SchemaCheck extends ProcessUtil{
  def checkSchema(jdbcConn: java.sql.Connection, connectionParameters: TableConnectionParameters, outputTableParameters: TablePackageParameters, retryCount: Int = 1): Unit = {
    // Read once before the try so the deadlock log line can name the process.
    val processId = process.processId
    try {
      //get database type
      val databaseType = outputTableParameters.outputSubType.get

      // Closed only after both steps have succeeded.
      val destinationStatement = jdbcConn.createStatement()

      val tableSchemaCheckParameters = TableSchemaCheckParameters(
        databaseType,
        outputTableParameters.manageTable,
        connectionParameters.databaseName.get,
        outputTableParameters.createCciFlag.get,
        destinationStatement,
        jdbcConn)

      writeLog(s"Checking schema for name changes.", "I")
      // Must run before checkAndAlterTableSchema: a rename left undone would show the old column
      // as a delete and the new one as an insert.
      val nameChanges = changeColumnNames(outputTableParameters.tableName.get, outputTableParameters.tableSchema.get, outputTableParameters.tableDdlSchema, outputTableParameters.manageTable, databaseType, jdbcConn)
      for ((priorName, newName) <- nameChanges) {
        writeLog(s"Column name changed: " + priorName + " to " + newName, "I")
      }

      // Update table schema to match source
      writeLog(s"Checking schema for datatype changes.", "I")
      // tableSchema supplies the schema name and tableDdlSchema the source columns, matching the
      // parameter order of the callee.
      checkAndAlterTableSchema(outputTableParameters.tableName.get, outputTableParameters.tableSchema.get, outputTableParameters.tableDdlSchema, tableSchemaCheckParameters)
      destinationStatement.close()
      writeLog(s"Schema checked", "I")
      writeLog("Output Schema updated successfully.", "I")
    }
    catch {
      case e: Exception =>
        // String.valueOf turns a null message into "null", so the contains check below cannot
        // throw.
        val message = String.valueOf(e.getMessage)
        // retryCount starts at 1, so calls run with 1, 2 and 3; on the third a deadlock is
        // rethrown like any other error.
        if (message.contains("deadlocked") && retryCount < 3) {
          writeLog("Deadlock on SQL Table for process Id " + processId + ". Restarting Output Worker. Retry Count is " + retryCount, "I")
          // Reuses the same connection; an exception from the retry propagates out of this catch
          // unchanged.
          checkSchema(jdbcConn, connectionParameters, outputTableParameters, retryCount + 1)
        }
        else {
          writeLog("Output worker failed: " + e, "E")
          throw e
        }
    }
  }

  /** Renames columns that have a prior name. Returns the (prior name, new name) pairs */
  private def changeColumnNames( table: String, schema: String,  columnNames: Seq[ColumnSchema], manageTable: Boolean, databaseType: String, jdbcConn: java.sql.Connection): Seq[(String, String)] = {
    // Pairs are (priorName, name) in source order; duplicates are kept. For example, a column
    // "cust_id" with prior name "customer_id" gives ("customer_id", "cust_id").
    val namesMap = columnNames.filter(_.priorName.isDefined).map(field => (field.priorName.get, field.name))
    writeLog("Column name changes - " + namesMap, "I")
    // Throws before any SQL whenever a prior name is present, even if the rename was done on an
    // earlier run, so sources with prior names need manageTable.
    if (!manageTable && namesMap.nonEmpty) {
      throw new Exception("Table needs to be altered but manage table is set to false")
    }
    databaseType match {
      case "sql_server" => {
        for ((priorName, newName) <- namesMap) {
          // One T-SQL batch checks that the old column exists and only then calls sp_rename. The
          // check binds parameters, but sp_rename's arguments are inlined: schema dbo, table t,
          // prior a gives '[dbo].[t].[a]'. The new name is a plain literal, not bracketed.
          val jdbcNameChange = jdbcConn.prepareStatement(
            "IF EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? AND COLUMN_NAME=?)"
              + "BEGIN EXECUTE sp_rename "
              + quoteLiteral(bracketIdentifier(schema) + "." + bracketIdentifier(table) + "." + bracketIdentifier(priorName)) + ","
              + quoteLiteral(newName) + ",'COLUMN' END")
          jdbcNameChange.setString(1, schema)
          jdbcNameChange.setString(2, table)
          jdbcNameChange.setString(3, priorName)
          jdbcNameChange.execute()
          jdbcNameChange.close()
        }
      }
      case "snowflake" => {
        for ((priorName, newName) <- namesMap) {
          // Looks up the old column first, so a missing column, for example one already renamed,
          // is skipped silently and the step can be rerun.
          val jdbcCheckExistsStmt = jdbcConn.prepareStatement("SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS " +
            "   WHERE TABLE_SCHEMA = ? AND TABLE_NAME=? AND COLUMN_NAME=?")
          jdbcCheckExistsStmt.setString(1, schema)
          jdbcCheckExistsStmt.setString(2, table)
          jdbcCheckExistsStmt.setString(3, priorName)
          val checkExistsResultSet = jdbcCheckExistsStmt.executeQuery()
          if (checkExistsResultSet.next) {
            // Names are double-quoted, so case is kept exactly as given.
            val jdbcNameChange = "ALTER TABLE IF EXISTS " + quoteIdentifier(schema) + "." + quoteIdentifier(table) + " RENAME COLUMN " + quoteIdentifier(priorName) + " TO " + quoteIdentifier(newName) + " "
            val jdbcNameChangeStmt = jdbcConn.createStatement()
            jdbcNameChangeStmt.executeUpdate(jdbcNameChange)
            jdbcNameChangeStmt.close()
          }
          // Closing the statement also closes its result set under JDBC rules.
          jdbcCheckExistsStmt.close()
        }
      }
      case "postgres" => {
        for ((priorName, newName) <- namesMap) {
          // Same existence check as the snowflake branch, against the lowercase information_schema
          // names.
          val jdbcCheckExistsStmt = jdbcConn.prepareStatement("SELECT 1" +
            "    FROM information_schema.columns" +
            "    WHERE table_schema = ? AND table_name=? AND column_name=?")
          jdbcCheckExistsStmt.setString(1, schema)
          jdbcCheckExistsStmt.setString(2, table)
          jdbcCheckExistsStmt.setString(3, priorName)
          val checkExistsResultSet = jdbcCheckExistsStmt.executeQuery()
          if (checkExistsResultSet.next) {
            val postgresNameChange = "ALTER TABLE " + quoteIdentifier(schema) + "." + quoteIdentifier(table) + " RENAME COLUMN " + quoteIdentifier(priorName) + " TO " + quoteIdentifier(newName) + ";"
            val jdbcNameChangeStmt = jdbcConn.createStatement()
            jdbcNameChangeStmt.executeUpdate(postgresNameChange)
            jdbcNameChangeStmt.close()
          }
          jdbcCheckExistsStmt.close()
        }
      }
    }
    // Returns every pair, including those skipped because the old column was not found.
    namesMap
  }

  /** Compares and updates table schema */
  private def checkAndAlterTableSchema(table: String, schemaName: String, schema: Seq[ColumnSchema], tableSchemaCheckParameters: TableSchemaCheckParameters): Unit = {
    //get JDBC information for existing table
    val jdbcInfoPrep = tableSchemaCheckParameters.jdbcConn.prepareStatement("""
        select COLUMN_NAME as "name", DATA_TYPE as "datatype", NUMERIC_PRECISION as "precision", NUMERIC_SCALE as "scale"
        from INFORMATION_SCHEMA.COLUMNS
        where TABLE_SCHEMA=? AND TABLE_NAME=?""")
    jdbcInfoPrep.setString(1, schemaName)
    jdbcInfoPrep.setString(2, table)

    // Each element is a two-entry Map of name and datatype. Immutable Maps this small keep
    // insertion order, so values(0) is the name and values(1) the type.
    val jdbcInfoMap = tableSchemaCheckParameters.databaseType match {
      case "redshift" =>
        val redshiftInfoPrep = tableSchemaCheckParameters.jdbcConn.prepareStatement(
          "select COLUMN_NAME as \"name\", DATA_TYPE as \"datatype\" from INFORMATION_SCHEMA.COLUMNS "
            + "where TABLE_SCHEMA=? AND TABLE_NAME=?")
        // Names are lowercased for redshift before matching INFORMATION_SCHEMA.
        redshiftInfoPrep.setString(1, schemaName.toLowerCase)
        redshiftInfoPrep.setString(2, table.toLowerCase)
        try resultSetToMap(redshiftInfoPrep.executeQuery(), false) finally redshiftInfoPrep.close()
      case _ => resultSetToMap(jdbcInfoPrep.executeQuery(), false)
    }
    // Closed on both paths, including the redshift path, which prepared its own statement.
    jdbcInfoPrep.close()
    logger.info("jdbcInfoMap: " + jdbcInfoMap)

    //compare source schema with existing columns
    logger.info("schema: " + schema)
    val schemaActions = for {
      sourceElem <- schema
      // do any columns need to be added or datatypes changed?
      (colName, dataType, precision, scale) = tableSchemaCheckParameters.databaseType match {
        // For example, source "BIGINT" becomes "NUMBER" with (38, 0), and a column with hasScale
        // gets (38, 12) and keeps its type name. "DOUBLE" becomes "FLOAT" and "STRING" becomes
        // "TEXT".
        case "snowflake" => (
          sourceElem.name,
          sourceElem.dataType
            .replace("BIGINT", "NUMBER")
            .replace("INT", "NUMBER")
            .replace("DOUBLE", "FLOAT")
            .replace("STRING", "TEXT")
          ,
          if (sourceElem.dataType == "INT" || sourceElem.dataType == "BIGINT" || sourceElem.hasScale) Some(38) else None,
          if (sourceElem.dataType == "INT" || sourceElem.dataType == "BIGINT") Some(0) else if (sourceElem.hasScale) Some(12) else None
        )
        // Types pass through unchanged; only "decimal" and "numeric" get (38, 12).
        case "sql_server" | "postgres" => (sourceElem.name,
          sourceElem.dataType,
          if (List("decimal", "numeric").contains(sourceElem.dataType)) Some(38) else None,
          if (List("decimal", "numeric").contains(sourceElem.dataType)) Some(12) else None)
        // Any other type, redshift included, throws here as soon as the source has a column,
        // before any change is made.
        case _ => {
          throw new Exception("This table type not yet supported. Please contact support.")
        }
      }
      // Exact, case-sensitive comparison of the converted source name with the destination name.
      matchedColumn = jdbcInfoMap.filter(destElem =>
        (destElem.values.toVector)(0) == colName
      )
    } yield if (matchedColumn.nonEmpty) { //if matched column found, check its data type
      // Only the first match is used if several share a name.
      val checkJdbc = matchedColumn.head.values.toVector
      var checkJdbcResolved =
        // Strips a precision suffix, so "NUMBER(38,0)" compares as "NUMBER". A bare type
        // containing "varchar", such as "nvarchar", compares as "varchar(max)".
        if (checkJdbc(1).indexOf("(") != -1) {
          checkJdbc(1).substring(0, checkJdbc(1).indexOf("("))
        } else {
          if (checkJdbc(1).contains("varchar")){
            "varchar(max)"
          } else {
            checkJdbc(1)
          }
        }
      if (dataType != checkJdbcResolved) { //if data types do not match add column name, data type, precision and scale and set flag for update
        (colName, dataType, precision, scale, "Update")
      }
      else { //if data types match
        // Precision is compared only when both values were derived and the destination type has
        // parentheses. Snowflake NUMBER(38,0) against a source INT gives "(38,0)" on both sides,
        // so the action is "None".
        if (!precision.isEmpty && !scale.isEmpty && checkJdbc(1).indexOf("(") != -1) { //if differing precision/scale add column name, data type, precision and scale and set flag for update
          if ("(" + precision.get + "," + scale.get + ")" != checkJdbc(1).substring(checkJdbc(1).indexOf("("), checkJdbc(1).length)) {
            (colName, dataType, precision, scale, "Update")
          }
          else {
            (colName, dataType, precision, scale, "None") //if matching precision and scale add column name, data type, precision and scale and set flag for no action
          }
        }
        else { //if no precision/scale add column name, data type, precision and scale and set flag for no action
          (colName, dataType, precision, scale, "None")
        }
      }
    } else { //if matched column not found add column name, data type, precision and scale and set flag for insert
      (colName, dataType, precision, scale, "Insert")
    }
    writeLog(s"Columns updated", "I")

    // Each source column carries exactly one action; columns marked "None" need no change.
    val typeUpdates = schemaActions.filter(_._5 == "Update")
    val fieldInserts = schemaActions.filter(_._5 == "Insert")
    // Collects destination columns whose name appears nowhere in the source; after the renames,
    // old names no longer exist.
    val schemaDeletes = (for { //check destination columns against source columns
      destElem <- jdbcInfoMap
      fieldInfo = destElem.values.toVector
      matchedColumn = schema.filter(sourceElem =>
        sourceElem.name == fieldInfo(0)
      )
    } yield if (matchedColumn.nonEmpty) { //if destination column also exists in source, add column name and set flag for no action
      (fieldInfo(0), "None")
    }
    else { //if destination column does not exist in source, add column name and set flag for deletion
      (fieldInfo(0), "Delete")
    }
      ).filter(_._2 == "Delete")

    //delete destination table columns as required
    if (schemaDeletes.nonEmpty) {
      // Checked before any drop, so the table is left untouched when changes are not allowed.
      if (!tableSchemaCheckParameters.manageTable) {
        writeLog("Table needs to be altered but manage table is set to false", "E")
        throw new Exception("Table needs to be altered but manage table is set to false")
      }

      var jdbcDropColumnStmt = tableSchemaCheckParameters.jdbcConn.createStatement()
      tableSchemaCheckParameters.databaseType match {
        case "redshift" => {
          // Redshift gets one ALTER per column, joined by semicolons and sent in one
          // executeUpdate.
          val sqlDropBuild = new StringBuilder()
          for (col <- schemaDeletes) {
            sqlDropBuild.append("ALTER TABLE " + quoteIdentifier(schemaName) + "." + quoteIdentifier(table) + " DROP COLUMN ")
            sqlDropBuild.append(quoteIdentifier(col._1) + "; ")
          }
          writeLog("Altering table - " + sqlDropBuild.toString(), "I")
          jdbcDropColumnStmt.executeUpdate(sqlDropBuild.toString())
        }
        case _ => {
          // sql_server and snowflake write DROP COLUMN once, giving ALTER TABLE "s"."t" DROP
          // COLUMN "a","b". Postgres repeats the clause per column: DROP COLUMN "a", DROP COLUMN
          // "b".
          val sqlDropBuild = new StringBuilder("ALTER TABLE " + quoteIdentifier(schemaName) + "." + quoteIdentifier(table))
          tableSchemaCheckParameters.databaseType match {
            case "sql_server" => sqlDropBuild.append(" DROP COLUMN ")
            case "snowflake" => sqlDropBuild.append(" DROP COLUMN ")
            case _ =>
          }
          for (col <- schemaDeletes) {
            tableSchemaCheckParameters.databaseType match {
              case "postgres" => sqlDropBuild.append(" DROP COLUMN ")
              case "redshift" => sqlDropBuild.append(" DROP COLUMN ")
              case _ =>
            }
            sqlDropBuild.append(quoteIdentifier(col._1))
            sqlDropBuild.append(",")
          }
          // Removes the trailing comma left by the loop.
          sqlDropBuild.replace(sqlDropBuild.size - 1, sqlDropBuild.size, "")
          writeLog("Altering table - " + sqlDropBuild.toString(), "I")
          jdbcDropColumnStmt.executeUpdate(sqlDropBuild.toString())
        }
      }
      jdbcDropColumnStmt.close()
    }

    //Add destination table columns as required
    if (fieldInserts.nonEmpty) { //add columns
      // The destination has no columns, so the table is created with all the source columns. This
      // path does not consult manageTable.
      if (jdbcInfoMap.isEmpty) { //no columns exist yet, create table
        // With no destination columns, every source column is an insert, so this builds the whole
        // table. For example: CREATE TABLE "s"."t"("id" NUMBER(38,0),"name" TEXT).
        var jdbcCreateTableStmt = tableSchemaCheckParameters.jdbcConn.createStatement()
        val sqlCreateBuild = new StringBuilder("CREATE TABLE " + quoteIdentifier(schemaName) + "." + quoteIdentifier(table) + "(")
        for (col <- fieldInserts) {
          writeLog(s"new column: " + col, "I")
          sqlCreateBuild.append(quoteIdentifier(col._1) + " " + col._2)
          if (col._3.isDefined && col._4.isDefined) {
            sqlCreateBuild.append("(" + col._3.get + "," + col._4.get + ")")
          }
          sqlCreateBuild.append(",")
        }
        // Removes the last comma before closing the parenthesis.
        sqlCreateBuild.replace(sqlCreateBuild.size - 1, sqlCreateBuild.size, "")
        sqlCreateBuild.append(")")
        writeLog("Creating table - " + sqlCreateBuild.toString(), "I")
        jdbcCreateTableStmt.executeUpdate(sqlCreateBuild.toString())
        jdbcCreateTableStmt.close()
      }
      else { //columns exist, alter table add required columns
        // Unlike the create path, adding columns to an existing table needs manageTable.
        if (!tableSchemaCheckParameters.manageTable) {
          writeLog("Table needs to be altered but manage table is set to false", "E")
          throw new Exception("Table needs to be altered but manage table is set to false")
        }
        var jdbcAlterTableStmt = tableSchemaCheckParameters.jdbcConn.createStatement()
        tableSchemaCheckParameters.databaseType match {
          // No ALTER is built for redshift; the statement is only closed.
          case "redshift" => {}
          case _ => {
            val sqlAlterBuild = new StringBuilder("ALTER TABLE " + quoteIdentifier(schemaName) + "." + quoteIdentifier(table))
            tableSchemaCheckParameters.databaseType match {
              // sql_server and snowflake take one ADD with a comma list, as in ADD "a" TEXT,"b"
              // FLOAT. Postgres repeats ADD COLUMN for each column.
              case "sql_server" => sqlAlterBuild.append(" ADD ")
              case "snowflake" => sqlAlterBuild.append(" ADD ")
              case _ =>
            }
            for (col <- fieldInserts) {
              tableSchemaCheckParameters.databaseType match {
                case "postgres" => sqlAlterBuild.append(" ADD COLUMN ")
                case "redshift" => sqlAlterBuild.append(" ADD COLUMN ")
                case _ =>
              }
              sqlAlterBuild.append(quoteIdentifier(col._1) + " " + col._2)
              if (col._3.isDefined && col._4.isDefined) {
                sqlAlterBuild.append("(" + col._3.get + "," + col._4.get + ")")
              }
              sqlAlterBuild.append(",")
            }
            // Removes the trailing comma.
            sqlAlterBuild.replace(sqlAlterBuild.size - 1, sqlAlterBuild.size, "")
            writeLog("Altering table - " + sqlAlterBuild.toString(), "I")
            jdbcAlterTableStmt.executeUpdate(sqlAlterBuild.toString())
          }
        }
        jdbcAlterTableStmt.close()
      }
    }

    //Update destination table column types as required
    if (typeUpdates.nonEmpty) { //change column types
      if (!tableSchemaCheckParameters.manageTable) {
        writeLog("Table needs to be altered but manage table is set to false", "E")
        throw new Exception("Table needs to be altered but manage table is set to false")
      }
      var jdbcAlterTableStmt = tableSchemaCheckParameters.jdbcConn.createStatement()
      // Each column is changed in its own statement, so a failure affects only that column.
      typeUpdates.foreach { update =>
        val sqlAlterBuild = new StringBuilder("ALTER TABLE " + quoteIdentifier(schemaName) + "." + quoteIdentifier(table) + " ALTER COLUMN " + quoteIdentifier(update._1) + " ")
        // sql_server uses ALTER COLUMN "a" decimal(38,12); the others use ALTER COLUMN "a" TYPE
        // NUMBER(38,0).
        if (tableSchemaCheckParameters.databaseType != "sql_server") {
          sqlAlterBuild.append(" TYPE ")
        }
        sqlAlterBuild.append(update._2)
        if (update._3.isDefined && update._4.isDefined) {
          sqlAlterBuild.append("(" + update._3.get + "," + update._4.get + ")")
        }
        sqlAlterBuild.append(";")
        writeLog("Changing field " + update._1 + " - " + sqlAlterBuild.toString(), "I")
        try {
          jdbcAlterTableStmt.executeUpdate(sqlAlterBuild.toString())
        }
        catch {
          // When the type change fails, the column is dropped and added again, so its current
          // values are not kept, and the column moves to the end of the table.
          case e: Exception => {
            writeLog("Unable to convert column " + update._1 + ". Dropping and recreating instead.", "I")

            // If this drop or the following add fails, the exception leaves the method and the
            // table may be left without the column.
            val sqlDropBuild = new StringBuilder("ALTER TABLE " + quoteIdentifier(schemaName) + "." + quoteIdentifier(table) + " DROP COLUMN " + quoteIdentifier(update._1) + ";")
            writeLog("Altering table - " + sqlDropBuild.toString(), "I")
            jdbcAlterTableStmt.executeUpdate(sqlDropBuild.toString())

            val sqlAddBuild = new StringBuilder("ALTER TABLE " + quoteIdentifier(schemaName) + "." + quoteIdentifier(table) + " ADD  " + quoteIdentifier(update._1) + " " + update._2)
            if (update._3.isDefined && update._4.isDefined) {
              sqlAddBuild.append("(" + update._3.get + "," + update._4.get + ")")
            }
            sqlAddBuild.append(";")
            writeLog("Altering table - " + sqlAddBuild.toString(), "I")
            jdbcAlterTableStmt.executeUpdate(sqlAddBuild.toString())

          }
        }
      }
      jdbcAlterTableStmt.close()
    }
    if (tableSchemaCheckParameters.databaseType == "sql_server") {
      writeLog("Create CCI Flag: " + tableSchemaCheckParameters.createCciFlag, "I")
    }

    //add clustered columnstore index if missing
    if (tableSchemaCheckParameters.manageTable == true && tableSchemaCheckParameters.databaseType == "sql_server" && tableSchemaCheckParameters.createCciFlag) {
      try {
        //check for creation of CCI
        val jdbcCciCheckPrep = tableSchemaCheckParameters.jdbcConn.prepareStatement("""
               SELECT COUNT(1) AS cci_exists
                 FROM sys.all_objects ao
                INNER JOIN sys.schemas sch
                   ON ao.[schema_id] = sch.[schema_id]
                INNER JOIN sys.indexes i
                   ON ao.object_id = i.object_id
                WHERE ao.[type] = N'U'
                  AND i.[type] = 5
                  AND sch.[name] = ?
                  AND ao.[name] = ?""")
        jdbcCciCheckPrep.setString(1, schemaName)
        jdbcCciCheckPrep.setString(2, table)
        val jdbcCciCheckResultSet = jdbcCciCheckPrep.executeQuery()
        // COUNT always returns one row, so next() is not checked.
        jdbcCciCheckResultSet.next()
        if (jdbcCciCheckResultSet.getInt("cci_exists") == 0) {
          // The index name joins schema and table; schema dbo with table sales gives
          // "cci_dbo_sales".
          val sqlCciBuild = new StringBuilder("CREATE CLUSTERED COLUMNSTORE INDEX " +
            quoteIdentifier("cci_" + schemaName + "_" + table) + " ON " + quoteIdentifier(schemaName) + "." + quoteIdentifier(table))

          val jdbcCciStmt = tableSchemaCheckParameters.jdbcConn.createStatement()
          writeLog("Adding CCI to table - " + sqlCciBuild.toString(), "I")
          jdbcCciStmt.executeUpdate(sqlCciBuild.toString())
          jdbcCciStmt.close()
          writeLog("CCI added to table successfully.", "I")
        }
        jdbcCciCheckPrep.close()
      }
      catch {
        // The rethrown exception carries only the original's text, not the original as its cause.
        case e: Exception => {writeLog("Failed to add CCI to table - " + e,"E");
          throw new Exception(e.toString)}
      }
    }
  }

  /**
   * With fromMetadata true, the columns of the result set itself are described and no rows are read.
   * With false, one map per row is read. Both build maps with "name" first and "datatype" second,
   * which the positional reads depend on.
   */
  def resultSetToMap(queryResult: java.sql.ResultSet, fromMetadata: Boolean): scala.collection.immutable.Vector[Map[String,String]] = {
    // Describes the columns of the result set itself; numeric columns get their precision and
    // scale appended, as in "numeric(18,2)".
    if (fromMetadata) { //read column information from the result set metadata
      val md = queryResult.getMetaData
      val colNames = (1 to md.getColumnCount()) map md.getColumnName toVector //get column names
      val colTypes = (1 to md.getColumnCount()) map md.getColumnTypeName toVector //get column data types
      val precision = (1 to md.getColumnCount()) map md.getPrecision toVector //get precision
      val scale = (1 to md.getColumnCount()) map md.getScale toVector //get scale
      var infoMap = scala.collection.immutable.Vector.empty[Map[String, String]]
      // count is the position shared between colNames and the parallel type, precision and scale
      // vectors.
      var count = 0
      colNames.foreach {
        elem => {
          infoMap = infoMap :+ Map("name"->elem, "datatype"-> {if (colTypes(count) == "numeric") "numeric(" + precision(count) + "," + scale(count) + ")" else colTypes(count)}
          )
          count = count + 1
        }
      }
      infoMap
    }
    else { //read column information from the result rows
      var infoMap = scala.collection.immutable.Vector.empty[Map[String, String]]
      // Reads one map per row. For Snowflake, a NUMBER row with precision 38 and scale 0 becomes
      // "NUMBER(38,0)", which the comparison above splits again.
      while (queryResult.next()) {
        infoMap = infoMap :+  Map("name"->queryResult.getString("name"),
          "datatype"-> {
            if (queryResult.getString("datatype") == "numeric") "numeric(" + queryResult.getString("precision") + "," + queryResult.getString("scale") + ")"
            else if (queryResult.getString("datatype") == "NUMBER") "NUMBER(" + queryResult.getString("precision") + "," + queryResult.getString("scale") + ")"
            else queryResult.getString("datatype")}
        )
      }
      infoMap
    }
  }

  /**
   * Doubles embedded quotes: a"b becomes "a""b".
   */
  private def quoteIdentifier(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

  /**
   * Doubles closing brackets: a]b becomes [a]]b].
   */
  private def bracketIdentifier(name: String): String = "[" + name.replace("]", "]]") + "]"

  /**
   * Doubles single quotes: O'Brien becomes 'O''Brien'.
   */
  private def quoteLiteral(value: String): String = "'" + value.replace("'", "''") + "'"

}
