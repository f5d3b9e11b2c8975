// Stand-in for the platform's Core API, not the worker's own code. A small HTTP server on
// localhost (port 7131 by default, as the worker's coreUri expects for a non-saas architecture)
// answering the three routes the worker calls:
//   core/sparky-db-connection -> {"connection": <pg_read JDBC URL from the secrets file>}
//   core/connection/{id}      -> one row of meta.connection in the metadata database (404 if none)
//   core/release-check        -> {}
// Every request must carry "Authorization: Bearer <coreJWT>" (401 otherwise). The secrets file is
// $SPARKY_SECRETS, or stubs/secrets.json when that is unset.
package standin

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json.{JsObject, JsString, JsValue, Json}

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.sql.DriverManager
import java.util.concurrent.{Executors, ThreadFactory}

object CoreApiServer {

  /** The "sparky" scope of the secrets file. */
  private def secrets: JsObject = {
    val path = sys.env.getOrElse("SPARKY_SECRETS", "stubs/secrets.json")
    (Json.parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)) \ "sparky").as[JsObject]
  }

  private val ConnectionRoute = "/core/connection/([0-9]+)/?".r

  def start(port: Int = 7131): HttpServer = {
    val scope = secrets
    val pgUrl = (scope \ "pg_read").as[String]
    val token = (scope \ "coreJWT").as[String]

    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory {
      override def newThread(r: Runnable): Thread = {
        val t = new Thread(r, "core-api-standin")
        t.setDaemon(true)
        t
      }
    }))
    server.createContext("/", (exchange: HttpExchange) => {
      try {
        val (code, body) =
          if (exchange.getRequestHeaders.getFirst("Authorization") != s"Bearer $token")
            (401, Json.obj("error" -> "missing or wrong bearer token"))
          else exchange.getRequestURI.getPath match {
            case "/core/sparky-db-connection" => (200, Json.obj("connection" -> pgUrl))
            case "/core/release-check" => (200, JsObject.empty)
            case ConnectionRoute(id) => connection(pgUrl, id.toInt) match {
              case Some(c) => (200, c)
              case None => (404, Json.obj("error" -> s"connection $id not found"))
            }
            case other => (404, Json.obj("error" -> s"no route $other"))
          }
        respond(exchange, code, body)
      } catch {
        case e: Exception => respond(exchange, 500, Json.obj("error" -> e.toString))
      } finally exchange.close()
    })
    server.start()
    server
  }

  /** One connection's settings from meta.connection, as core/connection/{id} answers them. */
  private def connection(pgUrl: String, id: Int): Option[JsObject] = {
    val conn = DriverManager.getConnection(pgUrl)
    try {
      val st = conn.prepareStatement(
        "SELECT connection_sub_type, cloud_credentials, parameters::text FROM meta.connection WHERE connection_id = ?")
      st.setInt(1, id)
      val rs = st.executeQuery()
      if (!rs.next()) None
      else Some(
        Json.obj("connection_sub_type" -> rs.getString(1)) ++
          Option(rs.getString(2)).fold(JsObject.empty)(c => Json.obj("cloud_credentials" -> JsString(c))) ++
          Json.obj("parameters" -> Json.parse(rs.getString(3))))
    } finally conn.close()
  }

  private def respond(exchange: HttpExchange, code: Int, body: JsValue): Unit = {
    val bytes = Json.stringify(body).getBytes(StandardCharsets.UTF_8)
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, bytes.length.toLong)
    exchange.getResponseBody.write(bytes)
  }

  def main(args: Array[String]): Unit = {
    val port = args.headOption.map(_.toInt).getOrElse(7131)
    start(port)
    println(s"Core API stand-in listening on localhost:$port")
  }
}
