// Stand-in for the host framework's statistics helper (com.esri.bds.util.OutStatisticsUtils), written from the
// project's callers; JTS computes the hull.
package com.esri.bds.util

import com.esri.core.geometry.{CoreGeometryOps, Geometry, Point}
import org.locationtech.jts.geom.{LineString, Point => JPoint, Polygon => JPolygon}

object OutStatisticsUtils {
  /** The convex hull of both geometries (either may be null): a polygon, a polyline or a point; null when empty. */
  def combineConvexHulls(a: Geometry, b: Geometry): Geometry = {
    val parts = Seq(a, b).filter(g => g != null && !g.isEmpty).map(CoreGeometryOps.toJts)
    CoreGeometryOps.factory.buildGeometry(scala.collection.JavaConverters.seqAsJavaList(parts)).convexHull() match {
      case p: JPolygon => CoreGeometryOps.polygonFromJts(p)
      case l: LineString =>
        CoreGeometryOps.polylineFromPaths(Seq(l.getCoordinates.toSeq.map(c => new Point(c.x, c.y))))
      case p: JPoint if !p.isEmpty => new Point(p.getX, p.getY)
      case _ => null
    }
  }
}
