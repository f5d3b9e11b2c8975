// Stand-in for the anorm-postgres module (not served): the two JSON column parsers the worker imports.
package anorm

import org.postgresql.util.PGobject
import play.api.libs.json.{JsObject, JsValue, Json}

package object postgresql {
  /** Reads a json/jsonb value, or text holding JSON. */
  implicit val jsValueColumn: Column[JsValue] = Column.nonNull { (value, meta) =>
    value match {
      case json: PGobject => Right(Json.parse(json.getValue))
      case text: String => Right(Json.parse(text))
      case clob: java.sql.Clob => Right(Json.parse(clob.getSubString(1, clob.length.toInt)))
      case _ => Left(TypeDoesNotMatch(s"Cannot convert $value: ${value.getClass} to JsValue for column ${meta.column}"))
    }
  }

  implicit val jsObjectColumn: Column[JsObject] = Column.nonNull { (value, meta) =>
    jsValueColumn(value, meta).flatMap {
      case obj: JsObject => Right(obj)
      case other => Left(TypeDoesNotMatch(s"Cannot convert $other to JsObject for column ${meta.column}"))
    }
  }
}
