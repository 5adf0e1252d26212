// Stand-in for the store client library's LOD cell types (com.esri.arcgis.bds.aggregation.esrigeohash), written from
// the project's callers. A plain stand-in: square quadkey cells stand in for triangles and hexagons.
package com.esri.arcgis.bds.aggregation.esrigeohash

import com.esri.core.geometry.Geometry

/** One cell of a full LOD grid: its polygon (in the LOD spatial reference) and its key. */
class GeoHashBin(val polygon: Geometry, val encoding: String)

/** The lattice (srId) and level of triangle keys, with the orientation of the hexagons folded from them. */
class TriangleHashInfo(val srId: String, val level: Int, orientation: String) {
  def getOrientation: String = orientation
}
