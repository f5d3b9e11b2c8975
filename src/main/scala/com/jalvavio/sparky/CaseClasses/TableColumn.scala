/*
 * Models table columns as name-type pairs and column expressions, and provides implicit Play JSON
 * readers that decode them.
 */
package com.jalvavio.sparky.CaseClasses

import play.api.libs.json._
import play.api.libs.json.Reads._

case class TableColumn(
                        name: String,
                        `dataType`: String
                      ) {
  override def toString = s"$name ${`dataType`}"
}

case class ColumnExpression(
                             expression: String,
                             alias: String
                           ) {
  override def toString = s"$expression ${alias}"
}

object TableColumnReads {
  implicit val tableColumnReads = Json.reads[TableColumn]

  /**
   * Reads only the "name" field and lowercases it into alias, leaving expression empty; for
   * example {"name":"Id"} becomes ColumnExpression("", "id").
   */
  implicit val columnExpressionReads: Reads[ColumnExpression] = (
    (__ \ "name").read[String].map(name => ColumnExpression("", name.toLowerCase))
    )
}
