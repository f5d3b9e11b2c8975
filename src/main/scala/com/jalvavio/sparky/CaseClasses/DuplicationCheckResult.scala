/*
 * Pairs a Spark DataFrame with a Long record count as one result value.
 */
package com.jalvavio.sparky.CaseClasses

import org.apache.spark.sql.DataFrame

case class DuplicationCheckResult(df: DataFrame, recordCount: Long)
