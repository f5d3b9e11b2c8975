// Stand-in for sttp client3's play-json module (not served): asJson, reading a response body with one implicit Reads.
package sttp.client3

import play.api.libs.json.{JsError, JsSuccess, Json, Reads}

import scala.util.{Failure, Success, Try}

/**
 * Turns success bodies into validated values; HTTP errors and parse or validation failures become
 * Left.
 */
package object playJson {
  implicit val showJsError: ShowError[JsError] = (error: JsError) => error.toString

  def asJson[B](implicit reads: Reads[B]): ResponseAs[Either[ResponseException[String, JsError], B], Any] =
    asString.mapWithMetadata { (body, meta) =>
      body match {
        case Left(errorBody) => Left(HttpError(errorBody, meta.code))
        case Right(text) => Try(Json.parse(text)) match {
          case Success(json) => json.validate[B] match {
            case JsSuccess(value, _) => Right(value)
            case error: JsError => Left(DeserializationException(text, error))
          }
          case Failure(e) => Left(DeserializationException(text, JsError(e.getMessage)))
        }
      }
    }
}
