// Stand-in for a Confluent-style schema registry, which cannot be had here: a small HTTP server on localhost
// keeping Avro schemas in memory, with the routes the worker's registry forms of from_avro/to_avro call:
//   POST /subjects/{subject}/versions {"schema": "<avro json>"} -> {"id": n}  (a schema already under the
//                                          subject keeps its id and version; ids are global, one per schema)
//   GET  /subjects                                    -> ["subject", ...]
//   GET  /subjects/{subject}/versions                 -> [1, 2, ...]
//   GET  /subjects/{subject}/versions/{n | latest}    -> {"subject", "version", "id", "schema"}
//   GET  /schemas/ids/{id}                            -> {"schema"}
// Errors: 404 {"error_code": 40401 | 40402 | 40403, "message"} for an unknown subject, version or id,
// 422 {"error_code": 42201} for a schema Avro cannot parse.
//   From a test:  val server = standin.SchemaRegistry.start(); s"http://localhost:${server.getAddress.getPort}"
//   From a shell: java -cp <classpath> standin.SchemaRegistry [port, default 8081]   (runs until killed)
package standin

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.avro.Schema
import play.api.libs.json.{JsValue, Json}

import java.net.{InetAddress, InetSocketAddress}
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import scala.collection.mutable
import scala.util.Try

object SchemaRegistry {
  private case class Failure(status: Int, code: Int, message: String) extends Exception(message)

  def start(port: Int = 0): HttpServer = {
    val schemas = mutable.ArrayBuffer.empty[String]                        // id - 1 -> schema
    val subjects = mutable.LinkedHashMap.empty[String, mutable.ArrayBuffer[Int]] // subject -> ids by version

    def versions(subject: String) = subjects.getOrElse(subject, throw Failure(404, 40401, s"Subject '$subject' not found."))
    def version(subject: String, v: String): JsValue = {
      val ids = versions(subject)
      val n = if (v == "latest") ids.size else Try(v.toInt).getOrElse(-1)
      if (n < 1 || n > ids.size) throw Failure(404, 40402, s"Version $v not found.")
      Json.obj("subject" -> subject, "version" -> n, "id" -> ids(n - 1), "schema" -> schemas(ids(n - 1) - 1))
    }
    def register(subject: String, body: String): JsValue = {
      val text = Try((Json.parse(body) \ "schema").as[String]).getOrElse(throw Failure(422, 42201, "Body must be {\"schema\": \"<avro schema>\"}"))
      val schema = Try(new Schema.Parser().parse(text).toString).getOrElse(throw Failure(422, 42201, "Invalid Avro schema"))
      val id = schemas.indexOf(schema) + 1 match { case 0 => schemas += schema; schemas.size; case found => found }
      val ids = subjects.getOrElseUpdate(subject, mutable.ArrayBuffer.empty)
      if (!ids.contains(id)) ids += id
      Json.obj("id" -> id)
    }

    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    server.setExecutor(Executors.newCachedThreadPool { (r: Runnable) => val t = new Thread(r, "schema-registry-standin"); t.setDaemon(true); t })
    server.createContext("/", (exchange: HttpExchange) => {
      val (status, answer) = try {
        val body = new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
        val route = exchange.getRequestURI.getPath.stripSuffix("/").split("/").toList.drop(1)
        schemas.synchronized {
          (exchange.getRequestMethod, route) match {
            case ("GET", List("subjects")) => (200, Json.toJson(subjects.keys.toSeq))
            case ("GET", List("subjects", s, "versions")) => (200, Json.toJson(1 to versions(s).size))
            case ("GET", List("subjects", s, "versions", v)) => (200, version(s, v))
            case ("POST", List("subjects", s, "versions")) => (200, register(s, body))
            case ("GET", List("schemas", "ids", id)) => Try(id.toInt).toOption.filter(i => i >= 1 && i <= schemas.size) match {
              case Some(i) => (200, Json.obj("schema" -> schemas(i - 1)))
              case None => throw Failure(404, 40403, s"Schema $id not found")
            }
            case (method, _) => throw Failure(404, 404, s"No route $method ${exchange.getRequestURI.getPath}")
          }
        }
      } catch {
        case Failure(status, code, message) => (status, Json.obj("error_code" -> code, "message" -> message))
        case e: Exception => (500, Json.obj("error_code" -> 50001, "message" -> e.toString))
      }
      val bytes = Json.stringify(answer).getBytes(StandardCharsets.UTF_8)
      exchange.getResponseHeaders.set("Content-Type", "application/vnd.schemaregistry.v1+json")
      exchange.sendResponseHeaders(status, bytes.length.toLong)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    val server = start(args.headOption.map(_.toInt).getOrElse(8081))
    println(s"Schema registry stand-in listening on http://localhost:${server.getAddress.getPort}")
  }
}
