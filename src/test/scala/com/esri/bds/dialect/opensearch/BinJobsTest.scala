/*
 * Checks top features per group and date binning in the query dialect, on six rows in three
 * cities. A lazily built Config creates the data source and its service definition on first use.
 * request fills in the defaults, and outStatistics is sent only when a bin is given. Every invalid
 * input is expected as an HttpException whose message begins with a fixed prefix.
 */
package com.esri.bds.dialect.opensearch

import java.time.Instant

import com.esri.bds.Config
import com.esri.bds.model._
import com.esri.rf.HttpException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** J11 top features and J12 date bins. */
class BinJobsTest {

  private val dialect = new OpenSearchQueryDialect
  /**
   * Parses an ISO instant to epoch milliseconds, the form stored in ts and answered as bin
   * boundaries.
   */
  private def t(s: String): Long = Instant.parse(s).toEpochMilli

  // (objectid, city, pop, time)
  private val rows = Seq((1, "A", 10, "2024-01-01T01:00:00Z"), (2, "A", 30, "2024-01-01T05:00:00Z"),
    (3, "A", 20, "2024-01-01T23:00:00Z"), (4, "B", 5, "2024-01-03T03:00:00Z"), (5, "B", 50, "2024-01-03T04:00:00Z"),
    (6, "C", 7, "2024-01-03T06:00:00Z"))

  /**
   * Built on first use, so the data source is created when the first test needs it. Each row's
   * geometry x is its object id.
   */
  private lazy val config: Config = {
    TestStore.createDataSource("BinJobs", """{"_meta": {"layerName": "BinJobs", "timeStampFieldName": "ts",
      "properties": {"oidFieldName": "objectid"}}, "properties": {"objectid": {"type": "long"},
      "city": {"type": "keyword"}, "pop": {"type": "long"}, "ts": {"type": "date"}, "geometry": {"type": "geo_point"}}}""",
      rows.map { case (id, city, pop, ts) => s"""{"objectid": $id, "city": "$city", "pop": $pop, "ts": ${t(ts)}, "geometry": [$id, 1]}""" })
    val field = (n: String, ty: String) => s"""{"name": "$n", "type": "esriFieldType$ty", "alias": "$n"}"""
    Config.fromServiceDefinition(Option(TestStore.serviceDefinition("binjobs-item", "binjobs", "BinJobs",
      s"""{"layers": [{"id": 0, "name": "BinJobs", "geometryType": "esriGeometryPoint", "objectIdField": "objectid",
        "fields": [${field("objectid", "OID")}, ${field("city", "String")}, ${field("pop", "Integer")}, ${field("ts", "Date")}],
        "adminLayerInfo": {"geometryField": {"name": "geometry"}}}], "tables": []}""")))
  }

  /**
   * Statistics are attached only when a bin is set. A request without a bin therefore has no
   * outStatistics, which the last invalid case relies on.
   */
  private def request(topFilter: Option[TopFilter] = None, bin: Option[DateBin] = None, binField: Option[String] = Some("ts"),
                      binOrder: Option[String] = None, alias: Option[String] = None,
                      stats: Array[OutStatistics] = Array(OutStatistics(StatisticType.Count, "objectid", "n"),
                        OutStatistics(StatisticType.Sum, "pop", "total"))) =
    QueryRequest(f = Some("json"), dataSourceName = "BinJobs", where = Some("1=1"), outFields = Some("objectid,city,pop"),
      topFilter = topFilter, bin = bin, binField = binField, binOrder = binOrder, binBoundaryAlias = alias,
      outStatistics = if (bin.isDefined) Some(stats) else None)

  /**
   * Answers the attribute maps of a feature set and fails the test for any other result, including
   * None.
   */
  private def features(result: Option[ResultSet]): Seq[Map[String, Any]] = result match {
    case Some(fs: FeatureSet) => fs.features.map(_.attributes).toSeq
    case other => fail(s"not a feature set: $other")
  }

  /**
   * The call runs inside a thunk returning Unit so that any result type can be passed. The message
   * must begin with prefix, not merely contain it.
   */
  private def assertError(prefix: String)(call: => Any): Unit = {
    val e = assertThrows(classOf[HttpException], () => { call; () }, prefix)
    assertTrue(e.getMessage.startsWith(prefix), e.getMessage)
  }

  @Test
  def topFeaturesPerGroup(): Unit = {
    // Worked example: city A has pop 30, 20 and 10, so objects 2 and 3 are kept. City B keeps 5
    // then 4, and city C has only object 6. Within each group, rows come in pop DESC order.
    val top = features(dialect.queryTopFeatures(config, request(Some(TopFilter("city", 2, "pop DESC")))))
    assertEquals(Seq(("A", 2L), ("A", 3L), ("B", 5L), ("B", 4L), ("C", 6L)),
      top.map(a => (a("city"), a("objectid").toString.toLong)))
  }

  @Test
  def invalidTopFilterIsAnHttpException(): Unit = {
    // Two cases are refused: a count of 0 and a blank group field. A field missing from the layer
    // is refused in groupByFields and in orderByFields alike. The request's own orderByFields is
    // checked separately.
    Seq(TopFilter("city", 0, "pop DESC") -> "Invalid topFilter: ", TopFilter(" ", 2, "pop DESC") -> "Invalid topFilter: ",
      TopFilter("nope", 2, "pop DESC") -> "Invalid groupByFields in topFilter: ",
      TopFilter("city", 2, "nope DESC") -> "Invalid orderByFields in topFilter: ").foreach { case (tf, prefix) =>
      assertError(prefix)(dialect.queryTopFeatures(config, request(Some(tf))))
    }
    assertError("Invalid orderByFields: nope")(dialect.queryTopFeatures(config,
      request(Some(TopFilter("city", 2, "pop DESC"))).copy(orderByFields = Some("nope"))))
  }

  /**
   * Each bin is reduced to its boundary, the count n and the pop sum total.
   */
  private def bins(r: QueryRequest, key: String) =
    features(dialect.queryDateBins(config, r)).map(a => (a(key), a("n"), a("total")))

  @Test
  def fixedBinsWithOffsetDescending(): Unit = {
    // 25 days are 600 hours, 12 hours past a multiple of 14
    val fixed = DateFixedBin(FixedBin(14, "hour", Some(BinOffset(25, "day"))))
    // Worked example: the boundaries are 14 hours apart and listed newest first because binOrder
    // is desc. Objects 1 and 2 give count 2 and sum 40, object 3 gives 20, and objects 4 to 6 give
    // 5 + 50 + 7 = 62. The empty bin between them still appears, with count 0 and sum 0.0.
    assertEquals(Seq((t("2024-01-02T18:00:00Z"), 3L, 62.0), (t("2024-01-02T04:00:00Z"), 0L, 0.0),
      (t("2024-01-01T14:00:00Z"), 1L, 20.0), (t("2024-01-01T00:00:00Z"), 2L, 40.0)),
      bins(request(bin = Some(fixed), binOrder = Some("desc"), alias = Some("binStart")), "binStart"))
  }

  @Test
  def calendarBinsInATimeZoneWithOffset(): Unit = {
    val calendar = DateCalendarBin(CalendarBin("day", Some("America/New_York"), Some(BinOffset(1, "hour"))))
    // With no alias the boundary is read from the key boundary. Each day starts at 06:00 UTC,
    // which is 01:00 in that zone with the hour offset. Object 6, at exactly 06:00, opens the last
    // bin, so a boundary belongs to the bin it starts.
    assertEquals(Seq((t("2023-12-31T06:00:00Z"), 2L, 40.0), (t("2024-01-01T06:00:00Z"), 1L, 20.0),
      (t("2024-01-02T06:00:00Z"), 2L, 55.0), (t("2024-01-03T06:00:00Z"), 1L, 7.0)), bins(request(bin = Some(calendar)), "boundary"))
  }

  @Test
  def invalidDateBinIsAnHttpException(): Unit = {
    val day = Some(DateFixedBin(FixedBin(1, "day")))
    // Refused cases: a zero count, an unknown unit, an unknown zone and an unknown calendar unit.
    // Also refused are a non-date bin field, a missing bin field, an unknown order, a statistic on
    // a missing field, an alias with a bad character, and a request with no bin at all.
    Seq(request(bin = Some(DateFixedBin(FixedBin(0, "day")))) -> "Invalid fixed bin: {",
      request(bin = Some(DateFixedBin(FixedBin(1, "month")))) -> "Invalid fixed bin: {",
      request(bin = Some(DateCalendarBin(CalendarBin("day", Some("Nowhere/Zone"))))) -> "Invalid calendar bin: {",
      request(bin = Some(DateCalendarBin(CalendarBin("fortnight")))) -> "Invalid calendar bin: {",
      request(bin = day, binField = Some("city")) -> "Invalid binField: city", request(bin = day, binField = None) -> "Invalid binField: ",
      request(bin = day, binOrder = Some("up")) -> "Invalid binOrder: up",
      request(bin = day, stats = Array(OutStatistics(StatisticType.Sum, "nope", "x"))) -> "Invalid outStatistics for date bins: [",
      request(bin = day, alias = Some("bad!")) -> "The bin boundary alias contains the invalid character",
      request(bin = day).copy(bin = None) -> "Invalid date bin parameters: ").foreach { case (r, prefix) =>
      assertError(prefix)(dialect.queryDateBins(config, r))
    }
  }
}
