package com.jalvavio.sparky.Utils

import org.apache.spark.sql.types.DataType

/**
 * One attribute of a lake table: its column name and its Spark SQL type (e.g. "decimal(38,12)").
 */
case class AttributeSchema(name: String, dataType: String) {
  def sparkType: DataType = DataType.fromDDL(dataType)
}
