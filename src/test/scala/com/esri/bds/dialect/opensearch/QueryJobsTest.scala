/*
 * Checks non-spatial filters, paging, counts, ids, extents, statistics, grouping and distinct
 * values of OpenSearchQueryDialect.query against six documents written once for the class.
 * createData writes the index and builds config; each check builds a request, runs it and reads
 * object ids or attributes through small helpers. num and str accept attribute values whether or
 * not they come wrapped in Some. Where the order of results isn't under test, ids are compared
 * through sorted.
 */
package com.esri.bds.dialect.opensearch

import com.esri.bds.Config
import com.esri.bds.model._
import com.esri.core.geometry.{Envelope, Point}
import com.esri.rf.HttpException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

/** J5 (non-spatial), J6, J7 (no convex hull) and J8: OpenSearchQueryDialect.query on data made here. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QueryJobsTest {

  /**
   * Serves both as the index name and as the request's dataSourceName.
   */
  private val ds = "QueryJobsT4"
  private val dialect = new OpenSearchQueryDialect
  private val t0 = 1600000000000L
  /**
   * Null until createData runs under the PER_CLASS lifecycle.
   */
  private var config: Config = _

  // objectid i: name, cat, pop = 10 * i, ts = t0 + i * 1000, point
  private val rows = Seq((1, "Alpha", "A", 10, 10), (2, "Beta", "A", 20, 15), (3, "Gamma", "A", -30, -20),
    (4, "Delta", "B", -40, 25), (5, "Alpine", "B", -10, -5), (6, "Omega", "C", 50, 30))

  @BeforeAll
  def createData(): Unit = {
    // The rows give pop = 10 * i and ts = t0 + i * 1000, so both grow with objectid.
    TestStore.createDataSource(ds, """{"_meta": {"layerName": "QJ", "timeStampFieldName": "ts",
      "properties": {"oidFieldName": "objectid", "maxRecordCount": "1000"}},
      "properties": {"objectid": {"type": "long"}, "name": {"type": "keyword"}, "cat": {"type": "keyword"},
       "pop": {"type": "long"}, "ts": {"type": "date"}, "geometry": {"type": "geo_point"}}}""",
      rows.map { case (i, n, c, x, y) =>
        s"""{"objectid": $i, "name": "$n", "cat": "$c", "pop": ${10 * i}, "ts": ${t0 + i * 1000}, "geometry": [$x, $y]}"""
      })
    val field = (n: String, t: String) => s"""{"name": "$n", "type": "esriFieldType$t", "alias": "$n"}"""
    // maxRecordCount 1000 is well above six, so paging only bites where a check lowers it through
    // config.copy.
    val sd = TestStore.serviceDefinition("qjobs-t4", "qjobs", ds, s"""{"maxRecordCount": 1000, "tables": [],
      "layers": [{"id": 0, "name": "QJ", "geometryType": "esriGeometryPoint", "objectIdField": "objectid",
       "displayField": "name", "timeInfo": {"startTimeField": "ts"}, "adminLayerInfo": {"geometryField": {"name": "geometry"}},
       "fields": [${field("objectid", "OID")}, ${field("name", "String")}, ${field("cat", "String")},
        ${field("pop", "Integer")}, ${field("ts", "Date")}]}]}""")
    config = Config.fromServiceDefinition(Option(sd))
  }

  /**
   * Option(where) turns null into None, so request(null) sends no where clause and lets a single
   * other filter act alone.
   */
  private def request(where: String = "1=1") = QueryRequest(f = Some("json"), dataSourceName = ds, where = Option(where), outFields = Some("*"))

  private def run(r: QueryRequest, c: Config = config) = dialect.query(c, r).get

  private def features(r: QueryRequest, c: Config = config) = run(r, c).asInstanceOf[FeatureSet].features

  /**
   * Unwraps nested Somes, then parses the text form, so Long, Double and numeric strings all give
   * a Double.
   */
  private def num(v: Any): Double = v match {
    case Some(x) => num(x)
    case x => x.toString.toDouble
  }

  /**
   * String.valueOf turns a null attribute into "null" instead of throwing.
   */
  private def str(v: Any): String = v match {
    case Some(x) => str(x)
    case x => String.valueOf(x)
  }

  /**
   * Keeps the answer's order; sorted is used where that order isn't under test.
   */
  private def oids(r: QueryRequest, c: Config = config): Seq[Long] = features(r, c).map(f => num(f.attributes("objectid")).toLong).toSeq

  private def sorted(r: QueryRequest, c: Config = config) = oids(r, c).sorted

  @Test
  def featuresByEachNonSpatialFilter(): Unit = {
    // pop >= 40 gives ids 4, 5 and 6; cat <> 'Z' holds for every row.
    assertEquals(Seq(4L, 5L, 6L), sorted(request("pop >= 40 AND cat <> 'Z'")))
    // The unknown id 9 is simply absent from the answer.
    assertEquals(Seq(2L, 6L), sorted(request(null).copy(objectIds = Array("2", "6", "9"))))
    // several predicates are ANDed
    assertEquals(Seq(2L), sorted(request("cat = 'A'").copy(objectIds = Array("1", "2", "4"), text = Some("Beta"))))
    // Exact text matches Alpha, not Alpine.
    assertEquals(Seq(1L), sorted(request(null).copy(text = Some("Alpha"))))
    // The fuzzy match ignores case and matches both Alpha and Alpine.
    assertEquals(Seq(1L, 5L), sorted(request(null).copy(text = Some("ALP"), searchTextFuzzyMatch = true)))
    // Row 2 at t0 + 2000 is in and row 4 at t0 + 4000 is out, so the start counts and the end does
    // not.
    assertEquals(Seq(2L, 3L), sorted(request(null).copy(time = Some(s"${t0 + 2000},${t0 + 4000}"))))
    assertEquals(Seq(5L), sorted(request(null).copy(time = Some(s"${t0 + 5000}"))))
    // An open end keeps every row from t0 + 4000 on.
    assertEquals(Seq(4L, 5L, 6L), sorted(request(null).copy(time = Some(s"${t0 + 4000},"))))
    // geohash "s" is lon 0..45, lat 0..45
    assertEquals(Seq(1L, 2L), sorted(request(null).copy(geoHash = Some("s"))))
    // The layer-0 definition selects pop 30 and 40.
    assertEquals(Seq(3L, 4L), sorted(request(null).copy(layerDefs = Some("""{"0": "pop IN (30, 40)"}"""))))
    // the layer's definition query is ANDed onto the layer definition
    assertEquals(Seq(4L), sorted(request(null).copy(layerDefs = Some("""{"0": "pop IN (30, 40)"}""")),
      config.copy(definitionQuery = Some("pop >= 40"))))
    // the definition expression narrows every query, also a match-all one and a where
    val defined = config.copy(definitionExpression = Some("cat = 'A'"))
    // Even the match-all where is narrowed to cat A.
    assertEquals(Seq(1L, 2L, 3L), sorted(request(), defined))
    assertEquals(Seq(2L, 3L), sorted(request("pop > 10"), defined))
    // the layer's definition query and the view's are ANDed into the where clause
    assertEquals(Seq(5L, 6L), sorted(request("pop > 30"), config.copy(definitionQuery = Some("cat <> 'A'"), viewDefinitionQuery = Some("pop > 40"))))
  }

  @Test
  def uniqueIdsOnlyThenFeaturesByThoseIds(): Unit = {
    // The unique ids are passed back untouched as uniqueIds below.
    val ids = run(request("cat = 'B'").copy(returnUniqueIdsOnly = Some(true))).asInstanceOf[FeatureSetUniqueIdsOnly].uniqueIds
    assertEquals(2, ids.length)
    assertEquals(Seq(4L, 5L), sorted(request(null).copy(uniqueIds = ids)))
  }

  @Test
  def outFieldsOrderGeometryAndPaging(): Unit = {
    // pop > 10 ordered by pop descending is 6, 5, 4, 3, 2; offset 1 with two records gives rows 5
    // and 4.
    val r = request("pop > 10").copy(outFields = Some("name,pop"), orderByFields = Some("pop DESC"),
      resultOffset = Some("1"), resultRecordCount = Some(2), returnGeometry = Some(false))
    val page = features(r)
    assertEquals(Seq("Alpine", "Delta"), page.map(f => str(f.attributes("name"))).toSeq)
    assertEquals(Seq(50.0, 40.0), page.map(f => num(f.attributes("pop"))).toSeq)
    // Only the listed outFields come back and no geometry is returned.
    assertTrue(page.forall(f => f.geometry.isEmpty && !f.attributes.contains("cat")))
    // Without orderByFields the page still comes back in objectid order, skipping row 1.
    assertEquals(Seq(2L, 3L), oids(request().copy(resultOffset = Some("1"), resultRecordCount = Some(2))))
    val withGeometry = features(request("objectid = 1").copy(returnGeometry = Some(true))).head.geometry.get.asInstanceOf[Point]
    assertEquals(10.0, withGeometry.getX, 1e-6)
    assertEquals(10.0, withGeometry.getY, 1e-6)
  }

  @Test
  def offsetPastMaxRecordCountPagesWithSearchAfter(): Unit = {
    // Lowers maxRecordCount to 2 so that offsets go past it.
    val small = config.copy(maxRecordCount = 2)
    // Offset 3 skips rows 1 to 3, and the page holds two records, the cap.
    assertEquals(Seq(4L, 5L), oids(request().copy(resultOffset = Some("3")), small))
    // pop DESC orders 6, 5, 4, 3, 2, 1, and offset 3 gives 3 and 2.
    assertEquals(Seq(3L, 2L), oids(request().copy(resultOffset = Some("3"), orderByFields = Some("pop DESC")), small))
    // An offset equal to the row count gives an empty page, not an error.
    assertEquals(Seq.empty, oids(request().copy(resultOffset = Some("6")), small))
  }

  @Test
  def invalidWhereIs400(): Unit = {
    val e = assertThrows(classOf[HttpException], () => run(request("pop >>> 'x")))
    // The bad where clause maps to status 400, with the clause quoted in the message.
    assertEquals(400, e.getStatus)
    assertTrue(e.getMessage.contains("pop >>> 'x"))
  }

  @Test
  def invalidOrderByFieldsIs500(): Unit = {
    val e = assertThrows(classOf[HttpException], () => run(request().copy(orderByFields = Some("nosuch DESC"))))
    // Unlike a bad where clause, an unknown sort field surfaces as status 500, naming the field.
    assertEquals(500, e.getStatus)
    assertTrue(e.getMessage.contains("nosuch"))
  }

  @Test
  def countsIdsAndExtents(): Unit = {
    // Rows 3 to 6 have pop of 30 or more.
    assertEquals(4L, run(request("pop >= 30").copy(returnCountOnly = Some(true))).asInstanceOf[FeatureSetCountOnly].count)
    val ids = run(request("pop >= 30").copy(returnIdsOnly = Some(true))).asInstanceOf[FeatureSetObjectIdsOnly]
    assertEquals("objectid", ids.objectIdFieldName)
    assertEquals(Seq(3L, 4L, 5L, 6L), ids.objectIds.toSeq.sorted)
    // Cat A points (10, 10), (20, 15) and (-30, -20) give the envelope -30, -20, 20, 15.
    def assertEnvelope(e: Envelope): Unit = {
      assertEquals(-30.0, e.getXMin, 1e-6); assertEquals(-20.0, e.getYMin, 1e-6)
      assertEquals(20.0, e.getXMax, 1e-6); assertEquals(15.0, e.getYMax, 1e-6)
    }
    val r = request("cat = 'A'").copy(returnExtentOnly = Some(true))
    assertEnvelope(run(r).asInstanceOf[FeatureSetExtentOnly].extent.getGeometry.asInstanceOf[Envelope])
    // With both flags the answer carries the count and the extent together.
    val both = run(r.copy(returnCountOnly = Some(true))).asInstanceOf[FeatureSetCountAndExtentOnly]
    assertEquals(3L, both.count)
    assertEnvelope(both.extent.getGeometry.asInstanceOf[Envelope])
  }

  @Test
  def statistics(): Unit = {
    import StatisticType._
    val stats = Array(OutStatistics(Count, "pop", "n"), OutStatistics(Sum, "pop", "total"), OutStatistics(Min, "pop", "low"),
      OutStatistics(Max, "pop", "high"), OutStatistics(Avg, "pop", "mean"), OutStatistics(Stddev, "pop", "sd"),
      OutStatistics(Var, "pop", "v"), OutStatistics(CountDistinct, "cat", "cats"))
    val a = features(request().copy(outStatistics = Some(stats))).head.attributes
    // pop 10 to 60 sums to 210, with a mean of 35.
    val expected = Map("n" -> 6.0, "total" -> 210.0, "low" -> 10.0, "high" -> 60.0, "mean" -> 35.0, "cats" -> 3.0)
    expected.foreach { case (k, v) => assertEquals(v, num(a(k)), 1e-9, k) }
    // population variance of 10..60 (the extended stats' variance)
    assertEquals(875.0 / 3, num(a("v")), 1e-6)
    assertEquals(math.sqrt(875.0 / 3), num(a("sd")), 1e-6)

    val spatial = features(request("cat = 'A'").copy(outStatistics = Some(Array(
      OutStatistics(EnvelopeAggregate, "geometry", "env"), OutStatistics(CentroidAggregate, "geometry", "mid"))))).head
    val env = spatial.aggregateGeometries.get("env").asInstanceOf[Envelope]
    assertEquals(-30.0, env.getXMin, 1e-6); assertEquals(15.0, env.getYMax, 1e-6)
    val mid = spatial.aggregateGeometries.get("mid").asInstanceOf[Point]
    // The centroid of the three cat A points is (0, 5 / 3): x = (10 + 20 - 30) / 3 and y = (10 +
    // 15 - 20) / 3.
    assertEquals(0.0, mid.getX, 1e-5); assertEquals(5.0 / 3, mid.getY, 1e-5)
  }

  @Test
  def groupByWithHaving(): Unit = {
    val r = request().copy(groupByFieldsForStatistics = Some("cat"), orderByFields = Some("cat"),
      outStatistics = Some(Array(OutStatistics(StatisticType.Sum, "pop", "total"), OutStatistics(StatisticType.Count, "pop", "n"))),
      havingClause = Some("SUM(pop) > 60"))
    val groups = features(r).map(f => (str(f.attributes("cat")), num(f.attributes("total")), num(f.attributes("n")))).toSeq
    // The sums are A 60, B 90 and C 60, so only B passes SUM(pop) > 60.
    assertEquals(Seq(("B", 90.0, 2.0)), groups)
    // with two group-by fields the having clause and the order apply to the inner groups
    val two = r.copy(groupByFieldsForStatistics = Some("cat,name"), orderByFields = Some("total DESC"), havingClause = Some("SUM(pop) > 30"))
    val pairs = features(two).map(f => (str(f.attributes("cat")), str(f.attributes("name")), num(f.attributes("total")))).toSeq
    // Each cat and name pair holds one row, and pop > 30 leaves Delta 40, Alpine 50 and Omega 60;
    // groups stay in cat order, sorted by total descending within each cat.
    assertEquals(Seq(("B", "Alpine", 50.0), ("B", "Delta", 40.0), ("C", "Omega", 60.0)), pairs)
  }

  @Test
  def distinctValues(): Unit = {
    val r = request("pop > 10").copy(outFields = Some("cat"), returnDistinctValues = Some(true), orderByFields = Some("cat"))
    val values = features(r).map(f => (str(f.attributes("cat")), num(f.attributes("count")))).toSeq
    // pop > 10 leaves rows 2 to 6: cat A rows 2 and 3, cat B rows 4 and 5, and cat C row 6, each
    // value answered with its count.
    assertEquals(Seq(("A", 2.0), ("B", 2.0), ("C", 1.0)), values)
  }
}
