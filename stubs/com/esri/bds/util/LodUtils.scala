// Stand-in for the host framework's level-of-detail helpers (com.esri.bds.util LodInfo, LodUtils, GeoHashUtils),
// written from the project's callers. Geohash cells are real geohashes (decoded by OpenSearch's Geohash); every other
// cell style uses the square quadkey lattice of com.esri.arcgis.bds.aggregation.util.EsriGeoHashUtils.
package com.esri.bds.util

import com.esri.arcgis.bds.aggregation.util.{GeometryUtils => LodGeometryUtils}
import com.esri.bds.model.LodType
import com.esri.core.geometry.{Envelope, Envelope2D, SpatialReference}
import org.opensearch.geometry.utils.Geohash

/** The levels a cell style offers in one spatial reference. */
case class LodInfo(lodType: String, lodSR: SpatialReference, minLod: Int, maxLod: Int) {
  def normalizeLod(lod: Int): Int = math.max(minLod, math.min(maxLod, lod))
}

object LodUtils {
  /** Geohash (also an unknown or missing style) is WGS84; other styles take the request's lodSR, else outSR when
    * it is WGS84 or Web Mercator, else Web Mercator. The readers build and project cells in the chosen SR. The level
    * range comes from the configured LodInfo of that style and spatial reference, else defaults. */
  def calcBestLodSR(outSR: SpatialReference, lodSR: SpatialReference, lodType: Option[LodType],
                    lodInfos: Array[LodInfo]): LodInfo = {
    val style = lodType.getOrElse(LodType.geohash).toString
    val geohash = style == LodType.geohash.toString || style == LodType.unknown.toString
    val sr = if (geohash) GeometryUtils.SR_WGS84
      else Option(lodSR).orElse(Option(outSR).filter(sr => Set("4326", "3857").contains(LodGeometryUtils.getSrId(sr, true))))
        .getOrElse(GeometryUtils.SR_WEB_MERCATOR)
    val srId = LodGeometryUtils.getSrId(sr, true)
    Option(lodInfos).getOrElse(Array.empty[LodInfo])
      .find(info => info.lodType == style && LodGeometryUtils.getSrId(info.lodSR, true) == srId)
      .getOrElse(LodInfo(style, sr, 1, if (geohash) GeoHashUtils.MAX_LOD else 22))
  }
}

object GeoHashUtils {
  val MAX_LOD = 12

  def normalizeLod(lod: Int): Int = math.max(1, math.min(MAX_LOD, lod))

  def decodeEnvelope(geohash: String): Envelope = {
    val r = Geohash.toBoundingBox(geohash)
    new Envelope(r.getMinLon, r.getMinLat, r.getMaxLon, r.getMaxLat)
  }

  def decodeEnvelope2D(geohash: String): Envelope2D = {
    val r = Geohash.toBoundingBox(geohash)
    new Envelope2D(r.getMinLon, r.getMinLat, r.getMaxLon, r.getMaxLat)
  }
}
