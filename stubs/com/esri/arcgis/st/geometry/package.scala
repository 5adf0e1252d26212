// Stand-in for the host's geometry facade (com.esri.arcgis.st.geometry), written from the project's callers: the
// names it shares with com.esri.core.geometry are type aliases of those classes (so wildcard imports of both agree),
// with companion-like factories, the geometry type enum and the implicit operations the project imports by name.
package com.esri.arcgis.st

import _root_.com.esri.core.{geometry => core}
import _root_.com.esri.core.geometry.CoreGeometryOps

package object geometry {
  type Geometry = core.Geometry
  type Point = core.Point
  type Envelope = core.Envelope
  type Polygon = core.Polygon
  type Polyline = core.Polyline
  type Line = core.Line
  type SpatialReference = core.SpatialReference
  type MapGeometry = core.MapGeometry

  object Point {
    def apply(x: Double, y: Double): Point = new core.Point(x, y)

    def apply(p: core.Point2D): Point = new core.Point(p)
  }

  object Envelope {
    def apply(xmin: Double, ymin: Double, xmax: Double, ymax: Double): Envelope = new core.Envelope(xmin, ymin, xmax, ymax)
  }

  /** Rings in any orientation; the polygon comes back simple, outer rings clockwise and holes counter-clockwise. */
  object Polygon {
    def apply(rings: Seq[Seq[Point]]): Polygon = CoreGeometryOps.polygonFromRings(rings)
  }

  object Polyline {
    def apply(paths: Seq[Seq[Point]]): Polyline = CoreGeometryOps.polylineFromPaths(paths)
  }

  object MapGeometry {
    def apply(geometry: Geometry, sr: SpatialReference): MapGeometry = new core.MapGeometry(geometry, sr)
  }

  sealed abstract class GeometryType(private[geometry] val esriName: String)

  object GeometryType {
    case object Point extends GeometryType("esriGeometryPoint")
    case object MultiPoint extends GeometryType("esriGeometryMultipoint")
    case object Polyline extends GeometryType("esriGeometryPolyline")
    case object Polygon extends GeometryType("esriGeometryPolygon")
    case object Envelope extends GeometryType("esriGeometryEnvelope")
    case object Line extends GeometryType("esriGeometryLine")
    case object Unknown extends GeometryType("esriGeometryTypeUnknown")

    private val known = Seq(Point, MultiPoint, Polyline, Polygon, Envelope, Line)

    /** Any other name, e.g. "esriGeometryUnknown" or "esriGeometryTypeUnknown", is Unknown. */
    def fromEsriType(s: String): GeometryType = known.find(_.esriName == s).getOrElse(Unknown)

    def toEsriTypeString(t: GeometryType): String = Option(t).getOrElse(Unknown).esriName
  }

  implicit class ImplicitGeometryOps(g: core.Geometry) {
    /** GeoJSON in lon/lat order that OpenSearch's geo_shape accepts (an envelope as its "envelope" type). */
    def toGeoJson: String = CoreGeometryOps.toGeoJson(g)

    def calculateCenterPoint2D(): core.Point2D = CoreGeometryOps.center(g)

    def envelope: core.Envelope = CoreGeometryOps.envelopeOf(g)
  }

  implicit class ImplicitEnvelopeOperations(e: core.Envelope) {
    /** One clockwise ring through the corners. */
    def toPolygon: core.Polygon = {
      val p = new core.Polygon()
      p.startPath(e.getXMin, e.getYMin)
      p.lineTo(e.getXMin, e.getYMax)
      p.lineTo(e.getXMax, e.getYMax)
      p.lineTo(e.getXMax, e.getYMin)
      p
    }
  }
}
