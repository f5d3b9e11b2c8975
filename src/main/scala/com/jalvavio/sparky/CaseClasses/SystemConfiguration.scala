/*
 * Holds the system settings and derives a data lake path that uses the s3a scheme instead of s3.
 */
package com.jalvavio.sparky.CaseClasses

case class SystemConfiguration(datalakePath: String, dbName: String, hiveSchemaName: String, pgConnectionStringRead: String, targetParquetFileSize: Int,
                              logCharacterLimit: Int) extends Product with Serializable
{   val datalakePathResolved =  datalakePath.replace("s3://","s3a://") }
