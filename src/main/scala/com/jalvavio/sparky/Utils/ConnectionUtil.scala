package com.jalvavio.sparky.Utils

import anorm.{Row, SimpleSql}
import com.jalvavio.sparky.Main
import org.postgresql.util.PGobject
import play.api.libs.json.JsValue

import java.sql.Connection
import scala.concurrent.{ExecutionContext, Future}

trait ConnectionUtil {
  /**
   * Borrows a connection from Main.pgDataSource for the call and gives it back afterwards.
   */
  def withPG[A](f: Connection => A): A = {
    val conn = Main.pgDataSource.getConnection
    try f(conn) finally conn.close()
  }

  /**
   * Fired asynchronously and not awaited.
   */
  def AsyncSQL(sql: SimpleSql[anorm.Row]): Future[Boolean] = Future(withPG { implicit conn => sql.execute() })(ExecutionContext.global)

  def convertToObject(json: JsValue): anorm.Object = convertToObject(json.toString)

  /**
   * Binds the text as a json parameter.
   */
  def convertToObject(json: String): anorm.Object = {
    val pgObject = new PGobject()
    pgObject.setType("json")
    pgObject.setValue(json)
    anorm.Object(pgObject)
  }

  def coreApiCall(route: String): JsValue = CoreAPI.coreApiCallFull(route, "GET", None)
}
