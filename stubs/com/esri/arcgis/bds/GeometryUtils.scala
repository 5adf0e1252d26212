// Stand-in for the store client library's geometry helper (com.esri.arcgis.bds.GeometryUtils), written from the
// project's callers.
package com.esri.arcgis.bds

import com.esri.core.geometry.{CoreGeometryOps, Geometry, Point2D}

object GeometryUtils {
  /** A point's own position, an envelope's middle, otherwise the centroid (JTS). */
  def calculateCenterPoint2D(geometry: Geometry): Point2D = CoreGeometryOps.center(geometry)
}
