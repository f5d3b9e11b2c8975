// Stand-in for Salesforce, not the worker's own code. A small HTTP server on localhost answering the
// seven endpoints the worker calls (Utils/Salesforce.scala, Ingestion/IngestionAPI.scala, the
// salesforce branch of ConnectionTest.scala and the API parts of legacy/Ingestion.scala):
//   POST /services/oauth2/token                         password, client_credentials, JWT-bearer (RS256)
//   GET  /services/data/vNN.N/sobjects/                 describe global
//   GET  /services/data/vNN.N/sobjects/{obj}/describe/  describe one object
//   POST /services/data/vNN.N/composite                 subrequests run against the same handlers
//   POST /services/data/vNN.N/jobs/query                Bulk API 2.0 query job (the SOQL runs at creation)
//   GET  /services/data/vNN.N/jobs/query/{id}           job status (JobComplete)
//   GET  /services/data/vNN.N/jobs/query/{id}/results   CSV, paged by maxRecords/locator
// Objects, records and accepted credentials come from $SALESFORCE_STANDIN_DATA, or
// stubs/standin/salesforce-data.json when that is unset. Every endpoint but the token one needs a
// bearer token the token endpoint gave out. SOQL: `SELECT f1, f2 FROM Obj [WHERE cond] [LIMIT n]`,
// cond being `field op literal` (=, !=, <>, <, <=, >, >=) joined by AND/OR/NOT and parentheses.
// A query with no rows answers an empty results body (no header row), NumberOfRecords 0.
package standin

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json._

import java.math.BigDecimal
import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.security.{KeyFactory, Signature}
import java.security.spec.X509EncodedKeySpec
import java.time.{Instant, LocalDate, OffsetDateTime}
import java.util.{Base64, UUID}
import java.util.concurrent.{ConcurrentHashMap, Executors}
import java.util.concurrent.atomic.AtomicInteger

/**
 * Reads the data file once when the server starts and builds an object catalogue from it, filling
 * in default attributes for each field unless that field's own keys set them. It then binds one
 * HTTP context on localhost that sends the token path to token and every other path to data. token
 * adds each access token it issues to a shared concurrent set, and data checks that set before any
 * route, so a token request has to come first. Creating a query job runs Soql.run at once and
 * stores the finished rows in the shared jobs map, where the status and results routes look them
 * up by id. Composite sends each subrequest back through data with the caller's Authorization
 * value, and any exception other than SoqlError raised while building a reply becomes a 500
 * UNKNOWN_EXCEPTION.
 */
object SalesforceServer {

  /** A reply: status, body, content type and extra headers. */
  case class Reply(code: Int, body: String, contentType: String = "application/json", headers: Seq[(String, String)] = Nil)
  private def json(code: Int, body: JsValue) = Reply(code, Json.stringify(body))
  private def errors(code: Int, errorCode: String, message: String) =
    json(code, Json.arr(Json.obj("errorCode" -> errorCode, "message" -> message)))
  private def oauthError(error: String, description: String) =
    json(400, Json.obj("error" -> error, "error_description" -> description))
  private val NotFound = errors(404, "NOT_FOUND", "The requested resource does not exist")

  case class SfField(js: JsObject) {
    val name: String = (js \ "name").as[String]
    val typ: String = (js \ "type").as[String]
  }
  case class SfObj(name: String, label: String, custom: Boolean, queryable: Boolean, fields: Seq[SfField], records: Seq[JsObject]) {
    def field(n: String): Option[SfField] = fields.find(_.name.equalsIgnoreCase(n))
  }
  /** A finished query job: its status JSON, CSV header (field names as the SOQL wrote them) and rows. */
  case class Job(info: JsObject, header: Seq[String], rows: Seq[Seq[String]])
  class SoqlError(val errorCode: String, msg: String) extends Exception(msg)

  def start(port: Int = 0): HttpServer = {
    val file = Json.parse(Files.readAllBytes(Paths.get(sys.env.getOrElse("SALESFORCE_STANDIN_DATA", "stubs/standin/salesforce-data.json"))))
    val creds = (file \ "connection_parameters").as[JsObject]
    def cred(k: String) = (creds \ k).as[String]
    val audiences = (file \ "jwt_audiences").as[Seq[String]]
    val publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder.decode(
      cred("jwt_public_key").replaceAll("-----[A-Z ]+-----", ""))))
    val objects = (file \ "objects").as[Seq[JsObject]].map { o =>
      SfObj((o \ "name").as[String], (o \ "label").as[String], (o \ "custom").as[Boolean], (o \ "queryable").as[Boolean],
        (o \ "fields").as[Seq[JsObject]].map { f =>
          val name = (f \ "name").as[String]
          SfField(Json.obj("calculated" -> false, "custom" -> name.endsWith("__c"), "label" -> name, "nillable" -> true,
            "precision" -> 0, "scale" -> 0, "unique" -> false, "referenceTo" -> Json.arr()) ++ f)
        }, (o \ "records").as[Seq[JsObject]])
    }
    def obj(n: String) = objects.find(_.name.equalsIgnoreCase(n))
    // Tokens are only ever added to this set, never removed, so in this stub an issued token stays
    // valid until the server stops, unlike Salesforce, whose sessions time out and can be revoked.
    val tokens = ConcurrentHashMap.newKeySet[String]()
    val jobs = new ConcurrentHashMap[String, Job]()
    val jobSeq = new AtomicInteger(0)
    val orgId = "00D5g00000StAnDEAV"
    val userId = "0055g00000StAnDAAV"

    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    val base = s"http://localhost:${server.getAddress.getPort}"

    def token(form: Map[String, String]): Reply = {
      def issue(scope: Option[String]) = {
        val t = s"$orgId!standin.${UUID.randomUUID().toString.replace("-", "")}"
        tokens.add(t)
        val issuedAt = System.currentTimeMillis().toString
        val id = s"$base/id/$orgId/$userId"
        val mac = javax.crypto.Mac.getInstance("HmacSHA256")
        mac.init(new javax.crypto.spec.SecretKeySpec(cred("consumer_secret").getBytes(UTF_8), "HmacSHA256"))
        json(200, Json.obj("access_token" -> t) ++ scope.fold(Json.obj())(s => Json.obj("scope" -> s)) ++ Json.obj(
          "instance_url" -> base, "id" -> id, "token_type" -> "Bearer", "issued_at" -> issuedAt,
          "signature" -> Base64.getEncoder.encodeToString(mac.doFinal((id + issuedAt).getBytes(UTF_8)))))
      }
      def client(next: => Reply) =
        if (!form.get("client_id").contains(cred("consumer_key"))) oauthError("invalid_client_id", "client identifier invalid")
        else if (!form.get("client_secret").contains(cred("consumer_secret"))) oauthError("invalid_client", "invalid client credentials")
        else next
      form.get("grant_type") match {
        case Some("password") => client(
          if (form.get("username").exists(_.equalsIgnoreCase(cred("user_name"))) && form.get("password").contains(cred("password"))) issue(None)
          else oauthError("invalid_grant", "authentication failure"))
        case Some("client_credentials") => client(issue(None))
        case Some("urn:ietf:params:oauth:grant-type:jwt-bearer") =>
          val parts = form.getOrElse("assertion", "").split('.')
          def b64(s: String) = Base64.getUrlDecoder.decode(s)
          val verified = parts.length == 3 && scala.util.Try {
            val alg = (Json.parse(b64(parts(0))) \ "alg").asOpt[String]
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initVerify(publicKey)
            sig.update(s"${parts(0)}.${parts(1)}".getBytes(UTF_8))
            alg.contains("RS256") && sig.verify(b64(parts(2)))
          }.getOrElse(false)
          if (!verified) oauthError("invalid_grant", "invalid assertion")
          else {
            val claims = Json.parse(b64(parts(1)))
            def claim(k: String) = (claims \ k).asOpt[JsValue].map { case JsString(s) => s; case v => v.toString }
            val exp = claim("exp").flatMap(e => scala.util.Try(e.toLong).toOption)
            if (!claim("iss").contains(cred("consumer_key"))) oauthError("invalid_client_id", "client identifier invalid")
            else if (!claim("aud").exists(audiences.contains)) oauthError("invalid_grant", "audience is invalid")
            else if (!exp.exists(_ > Instant.now().getEpochSecond)) oauthError("invalid_grant", "expired assertion")
            else if (!claim("sub").exists(_.equalsIgnoreCase(cred("user_name")))) oauthError("invalid_grant", "user hasn't approved this consumer")
            else issue(Some("api"))
          }
        case _ => oauthError("unsupported_grant_type", "grant type not supported")
      }
    }

    def describe(o: SfObj, full: Boolean): JsObject =
      Json.obj("name" -> o.name, "label" -> o.label, "custom" -> o.custom, "queryable" -> o.queryable) ++
        (if (full) Json.obj("fields" -> o.fields.map(_.js)) else Json.obj())

    def createJob(version: String, body: JsValue): Reply = {
      val operation = (body \ "operation").asOpt[String]
      val query = (body \ "query").asOpt[String]
      if (!operation.exists(Set("query", "queryAll")) || query.isEmpty)
        return errors(400, "INVALIDJOB", "InvalidJob : operation must be query or queryAll, and query must be given")
      try {
        val (o, header, rows) = Soql.run(query.get, obj, operation.contains("queryAll"))
        val id = f"7505g00000StA${jobSeq.incrementAndGet()}%05d"
        val now = OffsetDateTime.now(java.time.ZoneOffset.UTC).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"))
        val info = Json.obj("id" -> id, "operation" -> operation.get, "object" -> o.name, "createdById" -> userId,
          "createdDate" -> now, "systemModstamp" -> now, "state" -> "UploadComplete", "concurrencyMode" -> "Parallel",
          "contentType" -> "CSV", "apiVersion" -> version.toDouble, "lineEnding" -> "LF", "columnDelimiter" -> "COMMA")
        jobs.put(id, Job(info, header, rows))
        json(200, info)
      } catch {
        case e: SoqlError => errors(400, e.errorCode, e.getMessage)
      }
    }

    def results(job: Job, q: Map[String, String]): Reply = {
      val offset = q.get("locator").map(l => scala.util.Try(new String(Base64.getUrlDecoder.decode(l), UTF_8).toInt).getOrElse(-1)).getOrElse(0)
      val max = q.get("maxRecords").map(m => scala.util.Try(m.toInt).getOrElse(-1)).getOrElse(Int.MaxValue)
      if (offset < 0 || offset > job.rows.size) errors(400, "INVALIDLOCATOR", "Invalid locator")
      else if (max <= 0) errors(400, "INVALIDMAXRECORDS", "maxRecords must be a positive integer")
      else {
        val page = job.rows.slice(offset, offset + max)
        val next = offset + page.size
        def quote(s: String) = "\"" + s.replace("\"", "\"\"") + "\""
        val csv = if (job.rows.isEmpty) "" else (job.header +: page).map(_.map(quote).mkString(",")).mkString("", "\n", "\n")
        Reply(200, csv, "text/csv", Seq("Sforce-NumberOfRecords" -> page.size.toString,
          "Sforce-Locator" -> (if (next < job.rows.size) Base64.getUrlEncoder.withoutPadding.encodeToString(next.toString.getBytes(UTF_8)) else "null")))
      }
    }

    val DataPath = "/services/data/v([0-9]+\\.[0-9])(/.*)".r
    val Describe = "/sobjects/([A-Za-z0-9_]+)/describe/?".r
    val JobPath = "/jobs/query/([A-Za-z0-9]+)/?".r
    val JobResults = "/jobs/query/([A-Za-z0-9]+)/results/?".r

    /** Answers one request to /services/data/...; composite subrequests come back here too. */
    def data(method: String, path: String, q: Map[String, String], body: String, auth: Option[String]): Reply = {
      if (!auth.exists(a => a.startsWith("Bearer ") && tokens.contains(a.stripPrefix("Bearer "))))
        return errors(401, "INVALID_SESSION_ID", "Session expired or invalid")
      def only(m: String)(r: => Reply) = if (method == m) r else errors(405, "METHOD_NOT_ALLOWED", s"HTTP Method '$method' not allowed. Allowed are $m")
      lazy val parsed = scala.util.Try(Json.parse(body)).toOption
      path match {
        case DataPath(version, rest) => rest match {
          case "/sobjects" | "/sobjects/" => only("GET")(json(200, Json.obj("encoding" -> "UTF-8", "maxBatchSize" -> 200, "sobjects" -> objects.map(describe(_, full = false)))))
          case Describe(name) => only("GET")(obj(name).fold(NotFound)(o => json(200, describe(o, full = true))))
          case "/composite" | "/composite/" => only("POST")(parsed.flatMap(j => (j \ "compositeRequest").asOpt[Seq[JsObject]]) match {
            case None => errors(400, "JSON_PARSER_ERROR", "compositeRequest must be an array of subrequests")
            case Some(subs) if subs.size > 25 => errors(400, "LIMIT_EXCEEDED", "Maximum number of subrequests is 25")
            case Some(subs) =>
              val allOrNone = parsed.flatMap(j => (j \ "allOrNone").asOpt[JsValue]).exists(v => v == JsTrue || v == JsString("true"))
              val answered = subs.map { s =>
                val url = (s \ "url").asOpt[String].getOrElse("")
                val (p, query) = url.split("\\?", 2) match { case Array(p, qs) => (p, form(qs)); case Array(p) => (p, Map.empty[String, String]) }
                // Each subrequest's url, method and body go through as given. Salesforce composite
                // resolves @{referenceId...} expressions against earlier subrequests' results, but
                // this stub substitutes nothing, so a subrequest that refers to an earlier one
                // receives the literal text.
                val r = if (p.contains("/composite")) errors(400, "INVALID_API_INPUT", "composite cannot be nested")
                  else data((s \ "method").asOpt[String].getOrElse("GET"), p, query, (s \ "body").asOpt[JsValue].fold("")(Json.stringify), auth)
                ((s \ "referenceId").asOpt[String].getOrElse(""), r)
              }
              val failed = allOrNone && answered.exists(_._2.code >= 400)
              json(200, Json.obj("compositeResponse" -> answered.map { case (ref, r) =>
                val shown = if (failed && r.code < 400) errors(400, "PROCESSING_HALTED", "The transaction was rolled back since another operation in the same transaction failed.") else r
                val body: JsValue = scala.util.Try(Json.parse(shown.body)).getOrElse(JsString(shown.body))
                Json.obj("body" -> body, "httpHeaders" -> JsObject(shown.headers.map { case (k, v) => k -> (JsString(v): JsValue) }),
                  "httpStatusCode" -> shown.code, "referenceId" -> ref)
              }))
          })
          case "/jobs/query" | "/jobs/query/" => only("POST")(parsed.fold(errors(400, "JSON_PARSER_ERROR", "body is not JSON"))(createJob(version, _)))
          case JobResults(id) => only("GET")(Option(jobs.get(id)).fold(NotFound)(results(_, q)))
          case JobPath(id) => only("GET")(Option(jobs.get(id)).fold(NotFound)(j => json(200, j.info ++ Json.obj("state" -> "JobComplete",
            "jobType" -> "V2Query", "numberRecordsProcessed" -> j.rows.size, "retries" -> 0, "totalProcessingTime" -> 1))))
          case _ => NotFound
        }
        case _ => NotFound
      }
    }

    def form(s: String): Map[String, String] = s.split('&').filter(_.nonEmpty).map { kv =>
      val (k, v) = kv.span(_ != '=')
      URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v.drop(1), "UTF-8")
    }.toMap

    server.setExecutor(Executors.newFixedThreadPool(4, (r: Runnable) => { val t = new Thread(r, "salesforce-standin"); t.setDaemon(true); t }))
    server.createContext("/", (ex: HttpExchange) => {
      try {
        val body = new String(ex.getRequestBody.readAllBytes(), UTF_8)
        val path = ex.getRequestURI.getPath
        val q = Option(ex.getRequestURI.getRawQuery).fold(Map.empty[String, String])(form)
        val r = try {
          if (path == "/services/oauth2/token")
            if (ex.getRequestMethod == "POST") token(form(body)) else errors(405, "METHOD_NOT_ALLOWED", "Allowed are POST")
          else data(ex.getRequestMethod, path, q, body, Option(ex.getRequestHeaders.getFirst("Authorization")))
        } catch { case e: Exception => errors(500, "UNKNOWN_EXCEPTION", e.toString) }
        val bytes = r.body.getBytes(UTF_8)
        ex.getResponseHeaders.set("Content-Type", s"${r.contentType};charset=UTF-8")
        // Headers lowercases all but a name's first letter ("Sforce-locator"), and the worker matches
        // "Sforce-Locator" exactly. The JDK writes each name char as its low byte, so an uppercase
        // letter shifted by 0x100 escapes the lowercasing and still reaches the wire as itself.
        r.headers.foreach { case (k, v) => ex.getResponseHeaders.set(k.head + k.tail.map(c => if (c >= 'A' && c <= 'Z') (c + 0x100).toChar else c), v) }
        ex.sendResponseHeaders(r.code, if (bytes.isEmpty) -1 else bytes.length.toLong)
        if (bytes.nonEmpty) ex.getResponseBody.write(bytes)
      } finally ex.close()
    })
    server.start()
    server
  }

  /** The SOQL subset: parse, check against the object's fields, and run over its records. */
  object Soql {
    private val Token = """\s*('(?:[^'\\]|\\.)*'|\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(?:\.\d+)?(?:Z|[+-]\d{2}:?\d{2})|\d{4}-\d{2}-\d{2}|-?\d+(?:\.\d+)?|[A-Za-z_][A-Za-z0-9_.]*|!=|<>|<=|>=|[=<>(),])""".r
    private val Keywords = Set("SELECT", "FROM", "WHERE", "LIMIT", "AND", "OR", "NOT")

    /** Returns the object, the CSV header (field names as written) and the rows. */
    def run(soql: String, lookup: String => Option[SfObj], all: Boolean): (SfObj, Seq[String], Seq[Seq[String]]) = {
      val toks = Token.findAllMatchIn(soql).map(_.group(1)).toVector
      if (toks.mkString.replaceAll("\\s", "") != soql.replaceAll("\\s", "")) throw malformed(soql, "unexpected token")
      var i = 0
      def peek = if (i < toks.size) toks(i) else ""
      def kw(k: String) = if (peek.equalsIgnoreCase(k)) { i += 1; true } else false
      def next() = { val t = peek; if (t.isEmpty) throw malformed(soql, "unexpected end of query"); i += 1; t }
      def ident() = { val t = next(); if (!t.head.isLetter && t.head != '_' || Keywords(t.toUpperCase)) throw malformed(soql, s"unexpected token: '$t'"); t }
      if (!kw("SELECT")) throw malformed(soql, "expected SELECT")
      val selected = { val b = Vector.newBuilder[String]; b += ident(); while (peek == ",") { next(); b += ident() }; b.result() }
      if (!kw("FROM")) throw malformed(soql, "expected FROM")
      val name = ident()
      val o = lookup(name).getOrElse(throw new SoqlError("INVALID_TYPE", s"sObject type '$name' is not supported. If you are attempting to use a custom object, be sure to append the '__c' after the entity name. Please reference your WSDL or the describe call for the appropriate names."))
      def field(n: String) = o.field(n).getOrElse(throw new SoqlError("INVALID_FIELD", s"No such column '$n' on entity '${o.name}'. If you are attempting to use a custom field, be sure to append the '__c' after the custom field name. Please reference your WSDL or the describe call for the appropriate names."))
      val fields = selected.map(field)
      fields.find(f => f.typ == "address" || f.typ == "location").foreach(f => throw new SoqlError("FeatureNotEnabled", s"Compound data not supported in Bulk Query: ${f.name}"))

      type Pred = JsObject => Boolean
      def or(): Pred = { val l = and(); if (kw("OR")) { val r = or(); x => l(x) || r(x) } else l }
      def and(): Pred = { val l = not(); if (kw("AND")) { val r = and(); x => l(x) && r(x) } else l }
      def not(): Pred = if (kw("NOT")) { val p = not(); x => !p(x) } else if (peek == "(") { next(); val p = or(); if (next() != ")") throw malformed(soql, "expected )"); p } else comparison()
      def comparison(): Pred = {
        val f = field(ident())
        val op = next()
        if (!Set("=", "!=", "<>", "<", "<=", ">", ">=")(op)) throw malformed(soql, s"unexpected token: '$op'")
        val lit = next()
        val wanted = value(f, JsString(lit), literal = true) // the literal, typed as the field
        r => {
          val have = (r \ f.name).asOpt[JsValue].filter(_ != JsNull).flatMap(value(f, _, literal = false))
          (have, wanted) match {
            case (h, None) => if (op == "=") h.isEmpty else if (op == "!=" || op == "<>") h.nonEmpty else false
            case (None, _) => op == "!=" || op == "<>"
            case (Some(h), Some(w)) =>
              val c = h.asInstanceOf[Comparable[AnyRef]].compareTo(w)
              op match { case "=" => c == 0; case "!=" | "<>" => c != 0; case "<" => c < 0; case "<=" => c <= 0; case ">" => c > 0; case _ => c >= 0 }
          }
        }
      }
      /** A record value or SOQL literal as a Comparable of the field's type (None = null). */
      def value(f: SfField, v: JsValue, literal: Boolean): Option[AnyRef] = {
        val raw = v match { case JsString(s) => s; case other => other.toString }
        val quoted = literal && raw.startsWith("'")
        def bad = new SoqlError("INVALID_FIELD", s"value of filter criterion for field '${f.name}' must be of type ${f.typ} and should not be enclosed in quotes")
        def typed(parse: String => AnyRef) =
          if (literal && quoted) throw bad else Some(scala.util.Try(parse(raw)).getOrElse(throw bad))
        if (literal && raw.equalsIgnoreCase("null")) None
        else f.typ match {
          case "datetime" => typed(s => OffsetDateTime.parse(s.replaceAll("([+-]\\d{2})(\\d{2})$", "$1:$2")).toInstant)
          case "date" => typed(LocalDate.parse(_))
          case "int" | "double" | "currency" | "percent" => typed(new BigDecimal(_))
          case "boolean" => typed(s => java.lang.Boolean.valueOf(if (s.equalsIgnoreCase("true")) true else if (s.equalsIgnoreCase("false")) false else sys.error(s)))
          case _ => // text types compare case-insensitively and need quoted literals
            if (literal && !quoted) throw new SoqlError("MALFORMED_QUERY", s"value of filter criterion for field '${f.name}' must be enclosed in quotes")
            Some((if (literal) raw.substring(1, raw.length - 1).replaceAll("\\\\(.)", "$1") else raw).toLowerCase)
        }
      }

      val where: Pred = if (kw("WHERE")) or() else _ => true
      val limit = if (kw("LIMIT")) scala.util.Try(next().toInt).toOption.filter(_ >= 0).getOrElse(throw malformed(soql, "LIMIT needs a non-negative integer")) else Int.MaxValue
      if (peek.nonEmpty) throw malformed(soql, s"unexpected token: '$peek'")
      val rows = o.records.filter(r => all || !(r \ "IsDeleted").asOpt[Boolean].contains(true)).filter(where).take(limit)
        .map(r => fields.map(f => (r \ f.name).asOpt[JsValue] match {
          case None | Some(JsNull) => ""
          case Some(JsString(s)) => s
          case Some(v) => v.toString
        }))
      (o, selected, rows)
    }

    private def malformed(soql: String, why: String) = new SoqlError("MALFORMED_QUERY", s"\n$soql\n$why")
  }

  def main(args: Array[String]): Unit = {
    val server = start(args.headOption.map(_.toInt).getOrElse(8443))
    println(s"Salesforce stand-in listening on http://localhost:${server.getAddress.getPort}")
  }
}
