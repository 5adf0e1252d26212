// Stand-in for the store client library's JSON helpers (com.esri.arcgis.bds.json), written from the project's callers.
package com.esri.arcgis.bds.json

import com.esri.arcgis.bds.EsriGeometryType
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}

import scala.collection.JavaConverters._

object JacksonUtil {
  val mapper = new ObjectMapper()

  /** The elements of an array node; a null, missing or non-array node has none. */
  def elementsAsArray(node: JsonNode): Array[JsonNode] =
    if (node != null && node.isArray) node.elements.asScala.toArray else Array.empty

  private def member(node: JsonNode, field: String): Option[JsonNode] =
    Option(node).flatMap(n => Option(n.get(field))).filterNot(_.isNull)

  def asText(node: JsonNode, field: String, default: String): String = member(node, field).map(_.asText).getOrElse(default)

  def asLong(node: JsonNode, field: String, default: Long): Long = member(node, field).map(_.asLong(default)).getOrElse(default)

  def asDouble(node: JsonNode, field: String, default: Double): Double =
    member(node, field).map(_.asDouble(default)).getOrElse(default)

  /** An object node as a mutable map of plain values (maps, lists, strings, numbers, booleans); else null. */
  def parseAsMap(node: JsonNode): java.util.Map[String, Any] =
    if (node != null && node.isObject) mapper.convertValue(node, classOf[java.util.Map[String, Any]]) else null
}

/** The geometry type of a result, as the host writes it out. */
class EsriGeometryTypeWrapper(val geometryType: EsriGeometryType) {
  override def toString: String = geometryType.toString
}
