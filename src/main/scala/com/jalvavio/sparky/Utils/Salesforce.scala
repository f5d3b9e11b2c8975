/*
 * Authenticates a Salesforce connection over OAuth and supplies Play JSON readers for the
 * describe, composite and bulk query job replies that mixing classes parse. sfdcAuthenticate reads
 * settings from a JSON connection document and picks one of three grant types from
 * cloud_credentials. It checks the secrets that grant needs, then posts them to the login URL's
 * token endpoint. The sttp reply comes back for the caller to unpack. Logging comes from
 * PgLogging.
 */
package com.jalvavio.sparky.Utils

import play.api.libs.json.Reads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.JodaReads._
import play.api.libs.json._
import sttp.client3._
import sttp.client3.playJson._
import pdi.jwt.{JwtAlgorithm, JwtJson}
import java.time.Instant

trait Salesforce extends PgLogging {

  /**
   * Column metadata from a describe reply. Json.reads fails when any of these non-Option keys is
   * absent, so every field object must carry all ten.
   */
  case class Field(calculated: Boolean,
                       custom: Boolean,
                       label: String,
                       name: String,
                       nillable: Boolean,
                       precision: Int,
                       scale: Int,
                       `type`:String,
                       unique: Boolean,
                       referenceTo: Array[String]
                      )

  implicit val FieldResponseReads = Json.reads[Field]

  /**
   * Parsing the fields array depends on the Field reader above being in implicit scope.
   */
  case class SfObjectDetail(custom: Boolean,
                      fields: Array[Field],
                      label: String,
                      name: String,
                      queryable: Boolean
                     )
  implicit val SfObjectDetailResponseReads = Json.reads[SfObjectDetail]

  case class SfObject(custom: Boolean,
                label: String,
                name: String,
                queryable: Boolean
               )
  implicit val sfObjectResponseReads = Json.reads[SfObject]

  case class SfDescribeGlobal(maxBatchSize: Int,
                              sobjects: Array[SfObject]
                             )
  implicit val SfDescribeGlobalResponseReads = Json.reads[SfDescribeGlobal]

  /**
   * Each subrequest body is read as SfObjectDetail, so a composite reply can only hold describe
   * results.
   */
  case class CompositeSubrequestResult(body: SfObjectDetail,
                                       referenceId: String)

  implicit val CompositeSubrequestResultResponseReads = Json.reads[CompositeSubrequestResult]

  case class CompositeResponse(
                              compositeResponse: Array[CompositeSubrequestResult])
  implicit val CompositeResponseReads = Json.reads[CompositeResponse]

  /**
   * Only numberRecordsProcessed is optional, so a job whose reply omits it or sends null still
   * parses. Every other key is required.
   */
  case class QueryJobInformation(id: String,
                                 operation: String,
                                 `object`: String,
                                 createdById: String,
                                 createdDate: String,
                                 systemModstamp: String,
                                 state: String,
                                 concurrencyMode: String,
                                 contentType: String,
                                 apiVersion: Double,
                                 jobType: String,
                                 lineEnding: String,
                                 columnDelimiter: String,
                                 numberRecordsProcessed: Option[Int],
                                 retries: Int,
                                 totalProcessingTime: Int
                                )
  implicit val QueryJobInformationReads = Json.reads[QueryJobInformation]

  /**
   * Same as QueryJobInformation without jobType, the record counts, retries or processing time,
   * for replies that lack them.
   */
  case class QueryJob(id: String, operation: String, `object`: String, createdById: String, createdDate: String, systemModstamp: String,
                      state: String, concurrencyMode: String, contentType: String, apiVersion: Double, lineEnding: String, columnDelimiter: String
                     )
  implicit val QueryJobResponseReads = Json.reads[QueryJob]

  /**
   * Only these four keys are read from the token reply. Any others are ignored.
   */
  case class TokenResponse(access_token: String,
                           instance_url: String,
                           id: String,
                           token_type: String
                          )
  implicit val tokenResponseReads = Json.reads[TokenResponse]

  /**
   * Runs synchronously on an Identity backend. It throws before any request is sent when a
   * required parameter for the chosen flow is missing. Otherwise the Response holds Left for a
   * non-2xx status or an unparseable body.
   */
  def sfdcAuthenticate(connectionParametersRaw: JsValue, backend: SttpBackend[Identity, Any]) = {

    // Seconds added to the current time for the JWT expiry. It is used only in the JWT flow. With
    // now = 1000 and no setting, exp becomes "8200".
    val jwtTimeout = (connectionParametersRaw \ "parameters" \ "jwt_timeout").asOpt[Int].getOrElse(7200)
    // The .as reads throw JsResultException when the key is missing or not a string.
    val sfLoginURL = (connectionParametersRaw \ "parameters" \ "login_url").as[String]
    val sfApiVersion = (connectionParametersRaw \ "parameters" \ "api_version").as[String]
    val authenticationType = (connectionParametersRaw \ "cloud_credentials").as[String]
    // Only non-secret settings are logged.
    writeLog(s"Authenticating to Salesforce. AuthenticationType=${authenticationType} sfApiVersion=${sfApiVersion} sfLoginURL=${sfLoginURL}", "I")

    import sttp.client3.playJson._
    // The consumer key is required for every flow. The other values are optional here and are
    // checked per flow below.
    val sfKey = (connectionParametersRaw \ "parameters" \ "consumer_key").as[String]
    val sfSecret = (connectionParametersRaw \ "parameters" \ "consumer_secret").asOpt[String]
    val sfUsername = (connectionParametersRaw \ "parameters" \ "user_name").asOpt[String]
    val privateCertKey = (connectionParametersRaw \ "parameters" \ "private_key").asOpt[String]
    val sfPassword = (connectionParametersRaw \ "parameters" \ "password").asOpt[String]

    // Matching is exact, and any other cloud_credentials value, including an unknown one, falls
    // through to the username-password flow.
    val oAuthBody: Map[String, String] = if (authenticationType == "sf_jwt_bearer") {
      if (sfUsername.isEmpty || privateCertKey.isEmpty) throw new Exception("Missing parameter for authentication. Username or Private Key missing, please ensure connection is saved correctly")
      // The exp claim is sent as a decimal string of epoch seconds rather than a JSON number.
      val claim = Json.obj(
        "iss" -> sfKey,
        "sub" -> sfUsername.get,
        "aud" -> "https://login.salesforce.com",
        "exp" -> java.lang.Long.toString(Instant.now().getEpochSecond+jwtTimeout))

      // Signed RS256 with the private_key text as the signing key.
      val jwt = JwtJson.encode(claim, privateCertKey.get, JwtAlgorithm.RS256)

      // Standard OAuth JWT bearer grant: the signed token travels as the assertion.
      Map("grant_type" -> "urn:ietf:params:oauth:grant-type:jwt-bearer",
        "assertion" -> jwt)
    }
    else if (authenticationType == "sf_client_credentials")
      {
        if (sfSecret.isEmpty) throw new Exception("Missing parameter for authentication. Consumer Secret is missing, please ensure connection is saved correctly")
        Map("grant_type" -> "client_credentials",
          "client_id" -> sfKey,
          "client_secret" -> sfSecret.get)
      }
    else //Username-Password flow
      {
        if (sfSecret.isEmpty || sfUsername.isEmpty || sfPassword.isEmpty) throw new Exception("Missing parameter for authentication. Consumer Secret, Username, or Password are missing, please ensure connection is saved correctly")
        Map("grant_type" -> "password",
          "client_id" -> sfKey,
          "client_secret" -> sfSecret.get,
          "username" -> sfUsername.get,
          "password" -> sfPassword.get)
      }

    // A Map body is sent form-encoded. asJson decodes a successful reply into TokenResponse.
    basicRequest.post(uri"$sfLoginURL/services/oauth2/token")
      .body(oAuthBody)
      .response(asJson[TokenResponse])
      .send(backend)

}
}
