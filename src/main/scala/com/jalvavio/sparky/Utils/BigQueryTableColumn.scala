/*
 * Pairs a column name with its data type as strings, compared by value.
 */
package com.jalvavio.sparky.Utils

case class BigQueryTableColumn(name: String, dataType: String)
