// Stand-in for the store client library's stored cell key settings and helpers (com.esri.arcgis.bds), written from
// the project's callers.
package com.esri.arcgis.bds

import java.util.UUID

import com.esri.arcgis.bds.json.JacksonUtil

/** Stored cell keys of one style in one spatial reference (srId, e.g. "3857"), with lods digits. */
class EsriGeoHash(val style: GeoHashStyle, val sr: String, val lods: Int)

object EsriGeoHash {
  /** Reads the data source property esriGeoHashAttributes: [{"style": "square", "sr": "3857", "lods": 20}, ...]. */
  def parseEsriGeoHashArrayJson(json: String): Array[EsriGeoHash] =
    JacksonUtil.elementsAsArray(JacksonUtil.mapper.readTree(json)).map(node =>
      new EsriGeoHash(GeoHashStyle.fromString(node.path("style").asText), node.path("sr").asText, node.path("lods").asInt))
}

object BDSUtils {
  /** The keyword field that holds the cell keys of esriGeoHash. */
  def generateEsriHashStringFieldName(esriGeoHash: EsriGeoHash): String =
    s"esrigeohash_${esriGeoHash.style}_${esriGeoHash.sr}_${esriGeoHash.lods}"
}

object UUIDUtils {
  def generateGlobalId: String = "{" + UUID.randomUUID.toString.toUpperCase + "}"
}
