/*
 * Checks spatial filters and the shaping of returned geometry with OpenSearchQueryDialect.query on
 * two small layers: polygons in a geo_shape index and points in a geo_point index. Each layer is
 * lazy and written on first use; features runs a request against a layer and sorts the answer by
 * objectid. ids filters by a geometry with an optional spatialRel or distance in kilometres, and
 * geometries asks for the stored shapes under given output options, which xys reduces to
 * coordinates for comparison.
 */
package com.esri.bds.dialect.opensearch

import com.esri.arcgis.st.geometry.{Envelope, Point, Polygon}
import com.esri.bds.Config
import com.esri.bds.model._
import com.esri.core.geometry.{Geometry, SpatialReference}
import com.esri.rf.HttpException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The spatial part of J5 (query): geometry with spatialRel, point with distance, outSR, maxAllowableOffset, geometryPrecision. */
class SpatialJobsTest {

  private val dialect = new OpenSearchQueryDialect

  /**
   * Documents get objectid 1, 2, ... in the order given, so each object id is its position in docs
   * plus one.
   */
  private def layer(name: String, geoType: String, esriType: String, docs: Seq[String]): Config = {
    TestStore.createDataSource(name, s"""{"_meta": {"layerName": "$name"}, "properties": {
      "objectid": {"type": "long"}, "geometry": {"type": "$geoType"}}}""",
      docs.zipWithIndex.map { case (g, i) => s"""{"objectid": ${i + 1}, "geometry": $g}""" })
    Config.fromServiceDefinition(Option(TestStore.serviceDefinition(name + "Item", name, name,
      s"""{"layers": [{"id": 0, "name": "$name", "geometryType": "$esriType", "objectIdField": "objectid",
        "adminLayerInfo": {"geometryField": {"name": "geometry"}},
        "fields": [{"name": "objectid", "type": "esriFieldTypeOID"}]}], "tables": []}""")))
  }

  /**
   * A closed GeoJSON ring running from (x0, y0) through the other three corners and back to the
   * start.
   */
  private def square(x0: Double, y0: Double, x1: Double, y1: Double): String =
    s"""{"type": "Polygon", "coordinates": [[[$x0, $y0], [$x1, $y0], [$x1, $y1], [$x0, $y1], [$x0, $y0]]]}"""

  // 1 inside the query polygon, 2 inside its hole, 3 far away (with a vertex 0.001 off its top edge), 4 across its edge
  private lazy val polygons = layer("SpatialPolys", "geo_shape", "esriGeometryPolygon", Seq(square(1, 1, 2, 2),
    square(4.5, 4.5, 5.5, 5.5), """{"type": "Polygon", "coordinates": [[[20.123456, 20.123456], [21.123456, 20.123456],
      [21.123456, 21.123456], [20.623456, 21.124456], [20.123456, 21.123456], [20.123456, 20.123456]]]}""", square(-0.5, 4, 0.5, 5)))

  /**
   * Point ids 1 to 5 in this order.
   */
  private val stored = Seq((1.5, 1.5), (5.0, 5.0), (20.5, 20.5), (9.5, 0.5), (-120.25, -33.75))
  private lazy val points = layer("SpatialPoints", "geo_point", "esriGeometryPoint", stored.map { case (x, y) => s"[$x, $y]" })

  // outer ring 0..10 with a hole 3..7
  private val withHole = Polygon(Seq(Seq(Point(0, 0), Point(0, 10), Point(10, 10), Point(10, 0)),
    Seq(Point(3, 3), Point(7, 3), Point(7, 7), Point(3, 7))))

  /**
   * dataSourceName is set from the config, so callers may pass an empty name.
   */
  private def features(config: Config, request: QueryRequest): Seq[Feature] =
    dialect.query(config, request.copy(dataSourceName = config.dataSourceName)).get.asInstanceOf[FeatureSet]
      .features.toSeq.sortBy(_.attributes("objectid").toString.toLong)

  /**
   * Option turns a null spatialRel or distance into None, leaving the dialect's default relation
   * and no buffer.
   */
  private def ids(config: Config, geometry: Geometry, spatialRel: String = null, distance: String = null): Seq[Long] =
    features(config, QueryRequest(dataSourceName = "", where = Some("1=1"), outFields = Some("*"), geometry = Some(geometry),
      spatialRel = Option(spatialRel), distance = Option(distance), units = Some("esriSRUnit_Kilometer")))
      .map(_.attributes("objectid").toString.toLong)

  private def geometries(config: Config, request: QueryRequest): Seq[Geometry] =
    features(config, request.copy(where = Some("1=1"), outFields = Some("objectid"), returnGeometry = Some(true))).map(_.geometry.get)

  /**
   * Polygon vertices are deduplicated, which drops the closing point, and sorted, so ring order
   * doesn't matter; any other geometry type ends in a MatchError.
   */
  private def xys(g: Geometry): Seq[(Double, Double)] = g match {
    case p: Point => Seq((p.getX, p.getY))
    case p: Polygon => (0 until p.getPointCount).map(i => (p.getPoint(i).getX, p.getPoint(i).getY)).distinct.sorted
  }

  /**
   * Spherical Web Mercator with radius 6378137; for example longitude 1 gives x ≈ 111319.49
   * metres.
   */
  private def webMercator(lon: Double, lat: Double): (Double, Double) =
    (6378137 * math.toRadians(lon), 6378137 * math.log(math.tan(math.Pi / 4 + math.toRadians(lat) / 2)))

  private def assertXys(expected: Seq[(Double, Double)], actual: Seq[(Double, Double)], tolerance: Double): Unit = {
    assertEquals(expected.size, actual.size, actual.toString)
    expected.zip(actual).foreach { case ((ex, ey), (ax, ay)) => assertEquals(ex, ax, tolerance); assertEquals(ey, ay, tolerance) }
  }

  @Test
  def polygonLayerByEnvelopeAndPolygonWithHole(): Unit = {
    // Without spatialRel the envelope 15..25 catches only polygon 3.
    assertEquals(Seq(3L), ids(polygons, Envelope(15, 15, 25, 25)))
    // Polygon 2 (4.5..5.5) sits in the hole 3..7 and polygon 4 (-0.5..0.5) crosses x = 0, so only
    // polygon 1 lies within.
    assertEquals(Seq(1L), ids(polygons, withHole, "esriSpatialRelWithin"))
    assertEquals(Seq(1L, 4L), ids(polygons, withHole, "esriSpatialRelIntersects"))
    // Disjoint is the complement of intersects here: the polygon in the hole and the far one.
    assertEquals(Seq(2L, 3L), ids(polygons, withHole, "esriSpatialRelDisjoint"))
  }

  @Test
  def pointLayerByEnvelopePolygonWithHoleAndDistance(): Unit = {
    // Points (1.5, 1.5), (5, 5) and (9.5, 0.5) fall in the envelope.
    assertEquals(Seq(1L, 2L, 4L), ids(points, Envelope(0, 0, 10, 10)))
    // Point 2 at (5, 5) lies in the hole and drops out.
    assertEquals(Seq(1L, 4L), ids(points, withHole))
    // Point 3 at (20.5, 20.5) is about 76 km from (20, 20), inside 100 km; the rest are far away.
    assertEquals(Seq(3L), ids(points, Point(20, 20), distance = "100"))
  }

  @Test
  def unsupportedSpatialRelIsHttpException400(): Unit = {
    val e = assertThrows(classOf[HttpException], () => ids(polygons, withHole, "esriSpatialRelTouches"))
    assertEquals(400, e.getStatus)
    // The unsupported relation is named in the message.
    assertTrue(e.getMessage.contains("esriSpatialRelTouches"), e.getMessage)
  }

  @Test
  def outSR102100AnswersWebMercatorCoordinates(): Unit = {
    val mercator = QueryRequest(dataSourceName = "", outSR = SpatialReference.create(102100))
    // Points come back in id order and are compared to the formula within a millimetre.
    assertXys(stored.map { case (x, y) => webMercator(x, y) }, geometries(points, mercator).flatMap(xys), 1e-3)
    // Polygon 1's four corners, projected and compared in sorted order.
    assertXys(Seq((1.0, 1.0), (1.0, 2.0), (2.0, 1.0), (2.0, 2.0)).map { case (x, y) => webMercator(x, y) },
      xys(geometries(polygons, mercator).head), 1e-3)
  }

  @Test
  def maxAllowableOffsetAndGeometryPrecisionShapeReturnedGeometry(): Unit = {
    val far = QueryRequest(dataSourceName = "")
    // Without options polygon 3 keeps all five vertices, including the one 0.001 above its top
    // edge.
    assertXys(Seq((20.123456, 20.123456), (20.123456, 21.123456), (20.623456, 21.124456), (21.123456, 20.123456),
      (21.123456, 21.123456)), xys(geometries(polygons, far)(2)), 1e-9)
    // Offset 0.01 drops that vertex, and precision 2 rounds 20.123456 to 20.12.
    assertXys(Seq((20.12, 20.12), (20.12, 21.12), (21.12, 20.12), (21.12, 21.12)),
      xys(geometries(polygons, far.copy(maxAllowableOffset = Some("0.01"), geometryPrecision = Some("2")))(2)), 1e-9)
    // Precision 0 rounds point 1 from (1.5, 1.5) to (2, 2).
    assertXys(Seq((2.0, 2.0)), xys(geometries(points, far.copy(geometryPrecision = Some("0"))).head), 1e-9)
  }
}
