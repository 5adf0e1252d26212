// Stand-in for the host framework's JSON base trait of the model (com.esri.bds.model.Json4sLike), written from the project's callers.
package com.esri.bds.model

import org.json4s.jackson.{JsonMethods, Serialization}

import scala.language.implicitConversions

/** A model class that writes itself as JSON with json4s. */
trait Json4sLike {
  def toJson(): String = Serialization.write(this)(formats)
}

object Json4sLike {

  /** Reads a model value (or an array of them) from JSON text. */
  def fromJson[T](json: String)(implicit mf: Manifest[T]): T = JsonMethods.parse(json).extract[T](formats, mf)

  /** An optional model value writes as its JSON, or as an empty string when absent. */
  implicit class OptionalJson4sLike(val value: Option[Json4sLike]) {
    def toJson: String = value.map(_.toJson()).getOrElse("")
  }

}
