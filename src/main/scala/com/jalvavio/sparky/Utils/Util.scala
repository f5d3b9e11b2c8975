/*
 * Flattens a JSON parameter object into a string map, keeping only keys in the optional include
 * list and dropping keys whose value is JSON null.
 */
package com.jalvavio.sparky.Utils

import play.api.libs.json.{JsNull, JsObject, JsString}

object Util {
  def activeParameters(parameters: JsObject, includeFilter: Seq[String] = Nil): Map[String, String] = {
    def checkFilter(key: String) = includeFilter.isEmpty || includeFilter.contains(key)
    parameters.keys.filter(key=> checkFilter(key) && (parameters \ key).get != JsNull ).map(key => {
    val value =  (parameters \ key).get
      val parsedValue = value match {
        case JsString(s) => {
          //parameters requiring escape characters processing go here
          if (Seq("lineSep").contains(key)) StringContext.processEscapes(s) else s
        }
        // Non-string values keep their JSON text, so the number 5 becomes "5".
        case _ => value.toString
      }
      (key,parsedValue)
    }
    ).toMap
  }
}
