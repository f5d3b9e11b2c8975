/*
 * Sends an authenticated HTTP request to a route under Main.coreUri and returns the reply parsed
 * as JSON. A JSON body is attached only when one is given. Any status other than 200 throws, and
 * an empty reply becomes an empty JSON object.
 */
package com.jalvavio.sparky.Utils

import play.api.libs.json.{JsObject, JsValue, Json}

import scala.io.Source
import java.net.URL

import java.net.HttpURLConnection
import java.io.InputStream

import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import com.jalvavio.sparky.Main

object CoreAPI extends Logging {
  /**
   * Read from the secret scope on the object's first use, then reused as the bearer token on every
   * call.
   */
  private val coreJWTtoken = dbutils.secrets.get("sparky","coreJWT")

  def coreApiCallFull(route:String,verb: String, body: Option[JsValue]): JsValue = {

      val endPoint = s"${Main.coreUri}/$route"
      val connection: HttpURLConnection = new URL(endPoint).openConnection.asInstanceOf[HttpURLConnection]
      connection.setConnectTimeout(60000)
      connection.setReadTimeout(60000)
      connection.setRequestMethod(verb)
      connection.setRequestProperty("Authorization", s"Bearer $coreJWTtoken")

      if (body.isDefined) {
          connection.setRequestProperty(
              "Content-Type", "application/json")
          connection.setRequestProperty("Accept", "application/json")
          connection.setDoOutput(true)
          val payloadBytes = body.get.toString().getBytes("utf-8")
          // The body must be written before getResponseCode, which sends the request.
          connection.getOutputStream.write(payloadBytes, 0, payloadBytes.length)
      }

      val responseCode = connection.getResponseCode()

      // Any other status, including 201 or 204, throws with the endpoint, code and message.
      if (responseCode != 200) {
          throw new Exception(s"API Call to ${endPoint} did not give 200 OK response. HTTP Code: ${responseCode} Message: ${connection.getResponseMessage}")
      }

      logger.info(s"API Call to ${endPoint} succeeded")
      val msg = readInputStream(connection.getInputStream)
      // Json.parse would throw on an empty body, so an empty reply yields JsObject.empty.
      if (msg.nonEmpty)
          Json.parse(msg)
      else JsObject.empty
  }

  private def readInputStream(inputStream: InputStream): String = {
      if (inputStream != null) {
          val msg = Source.fromInputStream(inputStream).mkString
          inputStream.close()
          msg
      }
      else ""
  }

}
