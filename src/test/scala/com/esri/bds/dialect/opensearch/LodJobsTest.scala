/*
 * Checks level-of-detail binning, space-time binning and convex-hull statistics of
 * OpenSearchQueryDialect.query against six points written once for the class. createData builds
 * two data sources from the same rows: config declares its cell styles through esriGeoHashes,
 * while keyed declares stored per-document cell keys through esriGeoHashAttributes. Each check
 * copies the base request, runs it through features, and for bins reduces the resulting cells to a
 * map from cell key to count and envelope. The PER_CLASS lifecycle lets the @BeforeAll method be
 * non-static and fill config and keyed before any check runs.
 */
package com.esri.bds.dialect.opensearch

import com.esri.arcgis.st.geometry.ImplicitGeometryOps
import com.esri.arcgis.st.time.TimeUnit
import com.esri.bds.Config
import com.esri.bds.model._
import com.esri.core.geometry.{Envelope, Geometry, MapGeometry, MultiPath, Point, Polygon, SpatialReference}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

/** J9 (LOD bins), J10 (space-time bins) and J7's convex hull: OpenSearchQueryDialect.query on points made here. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LodJobsTest {

  private val dialect = new OpenSearchQueryDialect
  /**
   * Rows sit at offsets 0, 60000, hour and hour + 60000 from here, so hourly bins put rows 1, 2
   * and 4 in the t0 bucket and rows 3, 5 and 6 in the t0 + hour bucket.
   */
  private val t0 = 1599998400000L // the start of an hour
  private val hour = 3600000L
  private val wm = SpatialReference.create(3857)
  /**
   * Compared after assertBox rounds to five decimals, so the five given decimals must match
   * exactly.
   */
  private val mercatorLat = 66.51326 // the top of a level-2 Web Mercator cell
  // objectid (also num), kind, lon, lat, time after t0, stored level-4 key of the Web Mercator lattice
  private val rows = Seq((1, "A", 10, 10, 0L, "1222"), (2, "A", 20, -10, 60000L, "3000"), (3, "A", -20, 5, hour, "0333"),
    (4, "B", -30, -20, 0L, "2110"), (5, "B", -35, 25, hour, "0330"), (6, "B", 50, 30, hour + 60000L, "1230"))
  // level-2 cells (either lattice): "12" lon 0..90 north, "30" lon 0..90 south, "03" lon -90..0 north, "21" south
  private val level2 = Map("12" -> 2L, "30" -> 1L, "03" -> 2L, "21" -> 1L)
  private var config, keyed: Config = _

  @BeforeAll
  def createData(): Unit = {
    // Writes the index mapping and documents under ds, then builds a one-layer point Config from a
    // service definition named item; properties is spliced into the _meta properties, so it must
    // be valid JSON members.
    def make(ds: String, item: String, properties: String): Config = {
      // Each row is written with the same key in both the square and flatTriangle key fields, so
      // either style reads identical cells.
      TestStore.createDataSource(ds, s"""{"_meta": {"layerName": "L", "timeStampFieldName": "ts",
        "properties": {"oidFieldName": "objectid", $properties}}, "properties": {"objectid": {"type": "long"},
        "kind": {"type": "keyword"}, "num": {"type": "long"}, "ts": {"type": "date"}, "geometry": {"type": "geo_point"},
        "esrigeohash_square_3857_4": {"type": "keyword"}, "esrigeohash_flatTriangle_3857_4": {"type": "keyword"}}}""",
        rows.map { case (i, k, x, y, dt, key) => s"""{"objectid": $i, "kind": "$k", "num": $i, "ts": ${t0 + dt},
          "geometry": [$x, $y], "esrigeohash_square_3857_4": "$key", "esrigeohash_flatTriangle_3857_4": "$key"}""" })
      // Alias always equals the field name.
      val field = (n: String, t: String) => s"""{"name": "$n", "type": "esriFieldType$t", "alias": "$n"}"""
      Config.fromServiceDefinition(Option(TestStore.serviceDefinition(item, item, ds, s"""{"tables": [],
        "layers": [{"id": 0, "name": "L", "geometryType": "esriGeometryPoint", "objectIdField": "objectid",
         "timeInfo": {"startTimeField": "ts"}, "adminLayerInfo": {"geometryField": {"name": "geometry"}},
         "fields": [${field("objectid", "OID")}, ${field("kind", "String")}, ${field("num", "Integer")},
          ${field("ts", "Date")}]}]}""")))
    }
    // The two sources need different names so that both indexes exist side by side.
    config = make("LodJobsT6", "lodjobs-t6", """"esriGeoHashes": ["geohash", "square", "flatTriangle"]""")
    // The stored keys go down to lods 4, the depth that the level-5 request in
    // binsThatNothingServesFail exceeds.
    keyed = make("LodKeysT6", "lodkeys-t6", """"esriGeoHashAttributes": [{"style": "square", "sr": "3857", "lods": 4},
      {"style": "flatTriangle", "sr": "3857", "lods": 4}]""")
  }

  /**
   * A match-all request on config that returns every field and the geometry; each check copies it
   * to add its LOD or time options.
   */
  private def request(c: Config = config) = QueryRequest(f = Some("json"), dataSourceName = c.dataSourceName,
    where = Some("1=1"), outFields = Some("*"), returnGeometry = Some(true))

  /**
   * The .get and the cast throw if the query fails or answers something other than a FeatureSet.
   */
  private def features(r: QueryRequest, c: Config = config) = dialect.query(c, r).get.asInstanceOf[FeatureSet].features

  private def bins(r: QueryRequest, c: Config = config) = cells(features(r, c))

  /** cell key -> (count, extent of the cell's geometry) */
  private def cells(fs: Array[Feature]): Map[String, (Long, Envelope)] =
    // Keys by the geohash attribute, so two cells with the same key would collapse into one entry;
    // geometry.get throws on a cell without geometry, which is why the unprojected case reads
    // features directly.
    fs.map(f => f.attributes("geohash").toString -> (f.attributes("count").toString.toLong, f.geometry.get.envelope)).toMap

  private def counts(cs: Map[String, (Long, Envelope)]) = cs.map { case (k, (n, _)) => k -> n }

  private def assertBox(e: Envelope, xmin: Double, ymin: Double, xmax: Double, ymax: Double): Unit =
    // Rounding to five decimals lets projected doubles be compared with exact literals, e.g.
    // -5009377.0857 for longitude -45 in Web Mercator.
    assertEquals(Seq(xmin, ymin, xmax, ymax), Seq(e.getXMin, e.getYMin, e.getXMax, e.getYMax).map(v => math.round(v * 1e5) / 1e5))

  private def assertXY(g: Geometry, x: Double, y: Double): Unit = {
    val p = g.asInstanceOf[Point]
    // Exact comparison without tolerance, so the centre must be returned unrounded.
    assertEquals((x, y), (p.getX, p.getY))
  }

  /** The vertices of a polygon, rounded (geo_point doc values are a little off). */
  private def vertices(g: Geometry): Set[(Double, Double)] = {
    // Viewed as a MultiPath for getPointCount and getPoint; collecting into a Set ignores ring
    // order and the repeated closing vertex.
    val m = g.asInstanceOf[Polygon]: MultiPath
    (0 until m.getPointCount).map(i => (math.round(m.getPoint(i).getX * 1e5) / 1e5, math.round(m.getPoint(i).getY * 1e5) / 1e5)).toSet
  }

  @Test
  def lodBinsByGeohashSquareAndTriangle(): Unit = {
    // geohash cells are WGS84, answered here in Web Mercator
    val geohash = bins(request().copy(lod = Some("1"), lodType = Some(LodType.geohash), outSR = wm))
    // Level-1 geohash cells are 45 by 45 degrees: rows 3 (-20, 5) and 5 (-35, 25) share "e" (lon
    // -45..0, lat 0..45), and each other row has its own cell.
    assertEquals(Map("s" -> 1L, "k" -> 1L, "e" -> 2L, "7" -> 1L, "t" -> 1L), counts(geohash))
    // Cell "e" projected: longitude -45 gives x -5009377.0857 and latitude 45 gives y
    // 5621521.48619.
    assertBox(geohash("e")._2, -5009377.08570, 0, 0, 5621521.48619)
    // cells whose projection fails keep their counts, without geometry
    val unprojected = features(request().copy(lod = Some("1"), lodType = Some(LodType.geohash), outSR = SpatialReference.create(999999)))
    // Counts per key equal those of the projected query; only the geometry goes missing.
    assertEquals(counts(geohash), unprojected.map(f => f.attributes("geohash").toString -> f.attributes("count").toString.toLong).toMap)
    assertTrue(unprojected.forall(_.geometry.isEmpty))
    // square: the lattice of the outSR (WGS84), 90 x 45 degree cells at level 2
    val square = bins(request().copy(lod = Some("2"), lodType = Some(LodType.square)))
    // Row 1 (10, 10) and row 6 (50, 30) land in "12", rows 3 and 5 in "03", row 2 in "30" and row
    // 4 in "21".
    assertEquals(level2, counts(square))
    assertBox(square("30")._2, 0, -45, 90, 0)
    // a triangle style (drawn as squares) in the Web Mercator lattice, cells answered in WGS84
    val triangle = bins(request().copy(lod = Some("2"), lodType = Some(LodType.flatTriangle), lodSR = wm))
    assertEquals(level2, counts(triangle))
    // In the Web Mercator lattice the northern cell reaches mercatorLat instead of 45; all rows
    // lie within 30 degrees of the equator, so the counts match the WGS84 lattice.
    assertBox(triangle("12")._2, 0, 0, 90, mercatorLat)
  }

  @Test
  def lodWithCentroidsAnswersFeaturesAndWithClustersCellCenters(): Unit = {
    val lod = request().copy(lod = Some("2"), lodType = Some(LodType.square))
    val withCentroids = features(lod.copy(returnCentroid = Some(true)))
    // With returnCentroid the answer is the six features themselves, not their cells.
    assertEquals(6, withCentroids.length)
    assertXY(withCentroids.find(_.attributes("objectid").toString == "6").get.centroid.get, 50, 30)
    val clusters = features(lod.copy(returnClusters = Some(true)))
    // With returnClusters the cell counts together cover all six rows.
    assertEquals(level2.values.sum, clusters.map(_.attributes("count").toString.toLong).sum)
    // Cell "12" spans lon 0..90 and lat 0..45 in the WGS84 lattice, so its centre is (45, 22.5).
    assertXY(clusters.find(_.attributes("geohash") == "12").get.geometry.get, 45, 22.5)
    // without geometry the centroid is the centre the store keeps, also for a feature added through the editor
    val editor = new OpenSearchEditorDialect
    val added = editor.addFeatures(config, AddFeaturesRequest(config.dataSourceName, 0, Some(Array(FeatureWithMapGeometry(
      Map("kind" -> "C"), Some(new MapGeometry(new Point(60, 40), SpatialReference.create(4326))))))), None, None).get.addResults.head
    // The added feature's id, used both to select it and to delete it.
    val ids = Array(added.objectId.get.toString)
    val centroids = lod.copy(returnCentroid = Some(true), returnGeometry = Some(false), outFields = Some("objectid"), objectIds = ids)
    // The finally removes the added feature, so the other checks in this class, which share the
    // data source, still see exactly six rows.
    try assertXY(features(centroids).head.centroid.get, 60, 40)
    finally editor.deleteFeatures(config, QueryRequest(dataSourceName = config.dataSourceName, objectIds = ids), None, Some(true), None)
  }

  @Test
  def fullLodGridOverTheFilterGeometry(): Unit = {
    // Level 2 of the Web Mercator lattice, asking for every cell touched by the filter envelope
    // rather than only the cells holding points.
    val r = request().copy(lod = Some("2"), lodType = Some(LodType.square), lodSR = wm, returnFullLodGrid = Some(true),
      geometry = Some(new Envelope(-10, -10, 10, 10)))
    val grid = features(r)
    // The envelope -10..10 straddles the origin and so touches four cells, answered in key order.
    assertEquals(Seq("03", "12", "21", "30"), grid.map(_.attributes("geohash")).toSeq)
    // Grid cells receive object ids 1 to 4 in that order.
    assertEquals(Seq(1L, 2L, 3L, 4L), grid.map(_.attributes("objectid")).toSeq)
    // grid(3) is "30": lon 0..90 and from -mercatorLat up to the equator.
    assertBox(grid(3).geometry.get.envelope, 0, -mercatorLat, 90, 0)
    // The count-only answer counts grid cells (4), not the points inside the envelope.
    assertEquals(FeatureSetCountOnly(4), dialect.query(config, r.copy(returnCountOnly = Some(true))).get)
  }

  @Test
  def lodBinsFromStoredCellKeysAlsoFoldedIntoHexagons(): Unit = {
    // Bins come from the stored level-4 keys: the level-2 cell is the key's first two digits, e.g.
    // "1222" and "1230" give "12" twice.
    val r = request(keyed).copy(lod = Some("2"), lodType = Some(LodType.square), lodSR = wm)
    val square = bins(r, keyed)
    assertEquals(level2, counts(square))
    assertBox(square("21")._2, -90, -mercatorLat, 0, 0)
    // The previous value is kept so the finally below can restore it, or clear the property if it
    // was unset, leaving other checks unaffected.
    val aoss = System.getProperty("bds.aoss")
    System.setProperty("bds.aoss", "true")
    try {
      // The hexagon style yields the same level-2 counts from the same stored keys.
      val hexagons = bins(r.copy(lodType = Some(LodType.flatHexagon)), keyed)
      assertEquals(level2, counts(hexagons))
      assertBox(hexagons("03")._2, -90, 0, 0, mercatorLat)
    } finally if (aoss == null) System.clearProperty("bds.aoss") else System.setProperty("bds.aoss", aoss)
  }

  @Test
  def binsThatNothingServesFail(): Unit = {
    // stored keys have 4 levels
    val deep = request(keyed).copy(lod = Some("5"), lodType = Some(LodType.square), lodSR = wm)
    // Level 5 is deeper than the four stored levels.
    assertThrows(classOf[IllegalArgumentException], () => dialect.query(keyed, deep))
    val timeAlone = request().copy(timeInterval = Some(1), timeUnit = Some(TimeUnit.Hours))
    // Time binning without a lod has no path in the dialect and ends in NotImplementedError.
    assertThrows(classOf[NotImplementedError], () => dialect.query(config, timeAlone))
  }

  @Test
  def spaceTimeBinsWithLodAndWithStatistics(): Unit = {
    val time = request().copy(timeInterval = Some(1), timeUnit = Some(TimeUnit.Hours))
    // Hourly buckets of level-1 geohash cells; the answer maps each bucket start to its own cells.
    val lod = dialect.query(config, time.copy(lod = Some("1"), lodType = Some(LodType.geohash))).get.asInstanceOf[SpaceTimeFeatureSet]
    assertEquals(Map("s" -> 1L, "k" -> 1L, "7" -> 1L), counts(cells(lod.spaceTimeFeatures(t0))))
    // Rows 3 and 5 share "e" in the second hour.
    assertEquals(Map("e" -> 2L, "t" -> 1L), counts(cells(lod.spaceTimeFeatures(t0 + hour))))
    // countMax is 2, the largest cell count over all buckets, from "e" in the second hour.
    assertEquals((t0, t0 + hour, 1, 2L), (lod.metadata.startTime, lod.metadata.endTime, lod.metadata.interval, lod.metadata.countMax))
    val sum = OutStatistics(StatisticType.Sum, "num", "total")
    val stats = dialect.query(config, time.copy(outStatistics = Some(Array(sum)))).get.asInstanceOf[SpaceTimeFeatureSet]
    // num equals objectid, so the sums are 1 + 2 + 4 = 7 for the first hour and 3 + 5 + 6 = 14 for
    // the second.
    assertEquals(Map(t0 -> 7.0, (t0 + hour) -> 14.0),
      stats.spaceTimeFeatures.map { case (t, fs) => t -> fs.head.attributes("total").toString.toDouble })
  }

  @Test
  def convexHullOverBothSidesOfLongitudeZeroAlsoPerGroup(): Unit = {
    val hull = Some(Array(OutStatistics(StatisticType.ConvexHullAggregate, "geometry", "hull")))
    val all = features(request().copy(outStatistics = hull)).head.aggregateGeometries.get("hull")
    // Rows 1 (10, 10) and 3 (-20, 5) lie inside the hull of the other four, so only those four are
    // vertices.
    assertEquals(Set((-30.0, -20.0), (20.0, -10.0), (50.0, 30.0), (-35.0, 25.0)), vertices(all))
    // With grouping, each kind's three points form a triangle, so all three are vertices.
    val groups = features(request().copy(outStatistics = hull, groupByFieldsForStatistics = Some("kind")))
      .map(f => f.attributes("kind") -> vertices(f.aggregateGeometries.get("hull"))).toMap
    assertEquals(Map("A" -> Set((10.0, 10.0), (20.0, -10.0), (-20.0, 5.0)),
      "B" -> Set((-30.0, -20.0), (-35.0, 25.0), (50.0, 30.0))), groups)
  }
}
