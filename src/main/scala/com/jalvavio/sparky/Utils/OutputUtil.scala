package com.jalvavio.sparky.Utils

import com.jalvavio.sparky.CaseClasses.{ProcessRecord, TablePackageParameters}
import anorm._
import anorm.postgresql._
import play.api.libs.json.JsValue

trait OutputUtil extends ConnectionUtil{
    def removeOldTempTables(process: ProcessRecord, 
        dfReader: org.apache.spark.sql.DataFrameReader, 
        outputTableParameters: TablePackageParameters, 
        execStatement: java.sql.Statement): Unit = {
        //get list of active output process IDs
        val checkProcesses = withPG{ implicit conn =>
            SQL("select sparky.get_active_output_processes({process_id})")
            .on("process_id" -> process.processId)
            .as(SqlParser.scalar[JsValue].single)
        }

        // The result must hold an integer array under "active_processes", or as throws.
        val activeProcessList = (checkProcesses \ "active_processes").as[Seq[Int]]

        //find orphaned temp tables
        val tableSchema = outputTableParameters.tableSchema.get
        val tableName = outputTableParameters.tableName.get
        // Single quotes are doubled so the names stay inside SQL string literals, and each "_" is
        // escaped so LIKE matches only the literal "<tableName>_temp_" prefix. Tables ending in an
        // active process id are kept by the filter below.
        dfReader.option("query",s"select table_name from information_schema.tables where lower(table_schema)=lower('${tableSchema.replace("'", "''")}') and lower(table_name) like lower('${tableName.replace("'", "''").replace("_", "!_")}!_temp!_%') escape '!'")
                .load()
                .collect()
                .map(_.getString(0))
                .filter (f => !activeProcessList.exists(s => f.endsWith(s"_${s.toString}"))) //skip over active process ids
                .foreach { s => //drop orphaned tables
                    // One drop runs per orphaned table, with both names quoted so their case is kept.
                    execStatement.execute(s"""DROP TABLE IF EXISTS "${tableSchema.replace("\"", "\"\"")}"."${s.replace("\"", "\"\"")}";""")
                }

        
        
    }
}
