/*
 * Reads a hit's geometry field and turns it into an Esri geometry, choosing the path by the
 * layer's geometry type. Points come from a coordinate array, a string or a list, and the other
 * shapes come from a GeoJSON-style map. The companion builds a parser from a SearchRequest and
 * decides Z output from both the request and the config. It also rounds a geometry's coordinates
 * in place to a given number of decimal places.
 */
package com.esri.bds.dialect.opensearch.query

import java.util.{ArrayList => JArrayList, Map => JMap}

import com.esri.arcgis.bds._
import com.esri.arcgis.st.geometry._
import com.esri.bds.util.GeometryUtils
import com.esri.core.geometry._

case class GeometryParser(esriGeometryType: EsriGeometryType, geometryFieldName: String,
                          outSR: SpatialReference = GeometryUtils.SR_WGS84, returnZ: Boolean = true,
                          maxAllowableOffset: Option[String] = None, geometryPrecision: Int = -1) {

  /**
   * Returns None for a null hit or an absent field. Otherwise it returns Some geometry, which
   * holds null when the value's form or the geometry type is not handled.
   */
  def parse(hit: QueryResponseItem): Option[Geometry] = {
    if (hit == null) {
      None
    } else {
      val geometryOpt = Option(hit.fields.get(geometryFieldName))
      geometryOpt.map { geometryVal =>
        esriGeometryType match {
          case EsriGeometryType.esriGeometryPoint => // expects a coordinate array, a string or a list
            geometryVal match {
              case ds: Array[Double] => GeometryUtils.fromGeoPoint(ds, returnZ)
              case s: String => GeometryUtils.fromGeoPoint(s)
              case list: JArrayList[Double] => GeometryUtils.fromGeoPoint(list, returnZ)
              case _ => null
            }
          case EsriGeometryType.esriGeometryPolyline | EsriGeometryType.esriGeometryPolygon |
               EsriGeometryType.esriGeometryMultipoint | EsriGeometryType.esriGeometryEnvelope |
               EsriGeometryType.esriGeometryLine =>
            geometryVal match {
              case values: JMap[String, AnyRef] => // geojson geometry
                try {
                  val fromGeoShapeGeometry = GeometryUtils.fromGeoShape(values, esriGeometryType)
                  // When Z output is off, Z is removed in place by dropping vertex attribute
                  // semantic 1, which the Esri geometry library uses for Z.
                  if (!returnZ) fromGeoShapeGeometry.dropAttribute(1)
                  fromGeoShapeGeometry
                } catch {
                  // Any failure during conversion becomes a null geometry instead of propagating
                  // to the caller.
                  case _: Throwable => null
                }
              case _ => null
            }
          case _ => null // other geometry types are not parsed
        }
      }
    }
  }
}

object GeometryParser {

  def apply(request: SearchRequest, geometryType: EsriGeometryType, geometryFieldName: String): GeometryParser = {
    // Z is returned only when the request asks for it and the configured layer has Z, and an unset
    // request flag means no Z. The other parser settings keep their defaults.
    val returnZ = request.queryRequest.returnZ.getOrElse(false) && request.config.hasZ
    new GeometryParser(geometryType, geometryFieldName, returnZ = returnZ)
  }

  def round2GeometryPrecision(geometry: Geometry, precision: Int): Unit = {
    // Example: precision 2 gives scale 100, so x 12.3456 becomes round(1234.56)/100 = 12.35. A
    // negative precision rounds to tens, hundreds and so on, and geometry types not matched below
    // are left unchanged.
    val scale = math.pow(10, precision)
    geometry match {
      case p: Point =>
        p.setX(math.round(p.getX * scale) / scale)
        p.setY(math.round(p.getY * scale) / scale)
      case e: Envelope =>
        e.setXMin(math.round(e.getXMin * scale) / scale)
        e.setXMax(math.round(e.getXMax * scale) / scale)
        e.setYMin(math.round(e.getYMin * scale) / scale)
        e.setYMax(math.round(e.getYMax * scale) / scale)
      case p: Polyline =>
        for (index <- 0 until p.getPointCount) {
          val point = p.getPoint(index)
          point.setX(math.round(point.getX * scale) / scale)
          point.setY(math.round(point.getY * scale) / scale)
          // The rounded point is stored back with setPoint so the change reaches the path.
          p.setPoint(index, point)
        }
      case p: Polygon =>
        for (index <- 0 until p.getPointCount) {
          val point = p.getPoint(index)
          point.setX(math.round(point.getX * scale) / scale)
          point.setY(math.round(point.getY * scale) / scale)
          p.setPoint(index, point)
        }
      case l: Line =>
        val start = l.getStartXY
        start.setCoords(math.round(start.x * scale) / scale, math.round(start.y * scale) / scale)
        // Start and end are each written back through their setter after rounding.
        l.setStartXY(start)
        val end = l.getEndXY
        end.setCoords(math.round(end.x * scale) / scale, math.round(end.y * scale) / scale)
        l.setEndXY(end)
      case _ =>
    }
  }
}
