/*
 * Checks adding, updating and deleting features and applying edits with the editor dialect. Every
 * outcome is read back through the query dialect. Before each test the data source is recreated
 * with four features, values 10 to 40 and global ids g1 to g4, and the Config is rebuilt, so tests
 * do not depend on one another. Geometries go in as WGS84 or Web Mercator points and are read back
 * as WGS84 points.
 */
package com.esri.bds.dialect.opensearch

import scala.math._

import com.esri.bds.Config
import com.esri.bds.applyEdits.AsyncJobStatus
import com.esri.bds.model._
import com.esri.core.geometry.{Envelope, MapGeometry, Point, SpatialReference}
import com.esri.rf.HttpException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

/** J15-J18: adding, updating and deleting features and applying edits, each read back through the query dialect. */
class EditJobsTest {

  private val DS = "EditJobs"
  private val qd = new OpenSearchQueryDialect
  private val ed = new OpenSearchEditorDialect
  /**
   * Reassigned before each test, since the store is rebuilt there.
   */
  private var config: Config = _

  @BeforeEach
  def store(): Unit = {
    TestStore.createDataSource(DS, """{"_meta": {"layerName": "EditJobs", "timeStampFieldName": "ts",
      "properties": {"oidFieldName": "objectid", "objectIdStrategy": "ObjectId64Bit"}},
      "properties": {"objectid": {"type": "long"}, "globalid": {"type": "keyword"}, "name": {"type": "keyword"},
      "value": {"type": "long"}, "ts": {"type": "date"}, "geometry": {"type": "geo_point"}}}""",
      Seq((1, "a", 1, 1), (2, "b", 2, 2), (3, "c", 50, 50), (4, "d", -100, -10)).map { case (id, name, lon, lat) =>
        s"""{"objectid": $id, "globalid": "g$id", "name": "$name", "value": ${id * 10}, "geometry": [$lon, $lat]}""" })
    config = Config.fromServiceDefinition(Some(TestStore.serviceDefinition("editjobs1", "editjobs", DS,
      """{"spatialReference": {"wkid": 4326}, "tables": [], "layers": [{"id": 0, "name": "EditJobs",
      "geometryType": "esriGeometryPoint", "objectIdField": "objectid", "globalIdField": "globalid",
      "capabilities": "Query,Create,Update,Delete", "adminLayerInfo": {"geometryField": {"name": "geometry"}},
      "fields": [{"name": "objectid", "type": "esriFieldTypeOID"}, {"name": "globalid", "type": "esriFieldTypeGlobalID"},
      {"name": "name", "type": "esriFieldTypeString"}, {"name": "value", "type": "esriFieldTypeInteger"}]}]}""")))
  }

  /** The stored features matching the where clause, by object id. */
  private def stored(where: String): Array[Feature] =
    // Ordered by objectid, so the sequences the tests compare are stable.
    qd.query(config, QueryRequest(f = Some("json"), dataSourceName = DS, where = Some(where), outFields = Some("*"),
      returnGeometry = Some(true), orderByFields = Some("objectid"))) match {
      case Some(fs: FeatureSet) => fs.features
      case other => fail(s"not a feature set: $other")
    }

  private def ids(where: String = "1=1"): Seq[Long] = stored(where).map(_.attributes("objectid").toString.toLong).toSeq

  /**
   * Only point geometries are expected; any other geometry type ends in a MatchError.
   */
  private def xy(f: Feature): (Double, Double) = f.geometry.get match { case p: Point => (p.getX, p.getY) }

  private def assertXY(x: Double, y: Double, f: Feature): Unit = {
    assertEquals(x, xy(f)._1, 1e-6)
    assertEquals(y, xy(f)._2, 1e-6)
  }

  private def feature(attributes: (String, AnyRef)*)(geometry: Option[MapGeometry] = None) =
    FeatureWithMapGeometry(attributes.toMap, geometry)

  private def wgs84(x: Double, y: Double) = Some(new MapGeometry(new Point(x, y), SpatialReference.create(4326)))

  /** A lon/lat point in Web Mercator (102100). */
  private def mercator(lon: Double, lat: Double) = Some(new MapGeometry(new Point(6378137 * toRadians(lon),
    6378137 * log(tan(Pi / 4 + toRadians(lat) / 2))), SpatialReference.create(102100)))

  private def add(features: FeatureWithMapGeometry*) =
    ed.addFeatures(config, AddFeaturesRequest(DS, 0, Some(features.toArray)), None, None)

  private def update(c: Config, features: FeatureWithMapGeometry*) =
    ed.updateFeatures(c, UpdateFeaturesRequest(DS, 0, Some(features.toArray)), None, None).get.updateResults

  /**
   * Answers the delete result directly, so a None answer fails the test with
   * NoSuchElementException.
   */
  private def delete(request: QueryRequest) = ed.deleteFeatures(config, request, None, Some(true), None).get

  @Test
  def addFeaturesStoresWgs84WithNewIds(): Unit = {
    // The given objectid 99 and globalid "given" are replaced. New ids continue after the largest
    // stored id, 4, giving 5 and 6, and each feature gets its own global id. The Mercator input is
    // read back as WGS84, for example (10, 20).
    val results = add(feature("name" -> "e", "value" -> Long.box(50), "objectid" -> Long.box(99), "globalid" -> "given")(mercator(10, 20)),
      feature("name" -> "f")(mercator(-30, -40))).get.addResults
    assertEquals(Seq(Some(5L), Some(6L)), results.map(_.objectId).toSeq)
    assertTrue(results.forall(r => r.success && r.error.isEmpty))
    val globalIds = results.map(_.globalId.get).toSeq
    assertEquals(2, globalIds.distinct.size)
    assertFalse(globalIds.contains("given"))
    val added = stored("objectid > 4")
    assertEquals(Seq("e", "f"), added.map(_.attributes("name")).toSeq)
    assertEquals(globalIds, added.map(_.attributes("globalid")).toSeq)
    assertEquals(50L, added(0).attributes("value").toString.toLong)
    assertXY(10, 20, added(0))
    assertXY(-30, -40, added(1))
    assertEquals(Seq(1L, 2L, 3L, 4L, 5L, 6L), ids())
  }

  @Test
  def addFeaturesWithoutFeaturesAnswersNone(): Unit = {
    // An empty feature array and a missing one both answer None, and nothing is stored.
    assertEquals(None, add())
    assertEquals(None, ed.addFeatures(config, AddFeaturesRequest(DS, 0, None), None, None))
    assertEquals(4, ids().size)
  }

  @Test
  def operationsTheCapabilitiesDoNotAllowAreRefused(): Unit = {
    // Capabilities of Query alone refuse adds, updates and deletes with HttpException. The four
    // stored features stay as they were.
    val queryOnly = config.copy(capabilities = Some("Query"))
    assertThrows(classOf[HttpException], () => ed.addFeatures(queryOnly, AddFeaturesRequest(DS, 0, Some(Array(feature("name" -> "x")(wgs84(0, 0))))), None, None))
    assertThrows(classOf[HttpException], () => update(queryOnly, feature("objectid" -> Long.box(1), "name" -> "x")()))
    assertThrows(classOf[HttpException], () => ed.deleteFeatures(queryOnly, QueryRequest(dataSourceName = DS, where = Some("1=1")), None, Some(true), None))
    // applyEdits without rollback collects the refusal, fails the job and answers it as an HttpException
    val request = ApplyEditsRequest(DS, Some(Array(LayerEdits(0, deletes = Some(Array("1"))))))
    assertThrows(classOf[HttpException], () => ed.applyEdits(queryOnly, request, None, None, Some("editjobs-refused")))
    assertEquals(Some(AsyncJobStatus.Failed), AsyncJobStatus.getJob("editjobs-refused").flatMap(_.status))
    assertEquals(Seq(1L, 2L, 3L, 4L), ids())
    assertEquals("a", stored("objectid = 1").head.attributes("name"))
  }

  @Test
  def updateFeaturesChangesInPlaceAndGeometryOnlyWhereAllowed(): Unit = {
    // Updating a missing id, 42, is reported per feature with success false and an error, without
    // failing object 2's update.
    val results = update(config, feature("objectid" -> Long.box(2), "name" -> "b2")(wgs84(5, 6)),
      feature("objectid" -> Long.box(42), "name" -> "none")())
    assertEquals(Seq((Some(2L), true), (Some(42L), false)), results.map(r => (r.objectId, r.success)).toSeq)
    assertTrue(results(1).error.isDefined)
    val updated = stored("objectid = 2").head
    // an update without the global id keeps the stored one
    assertEquals(("b2", 20L, "g2"),
      (updated.attributes("name"), updated.attributes("value").toString.toLong, updated.attributes("globalid")))
    assertXY(5, 6, updated)
    // With allowGeometryUpdates off, the attributes change and the geometry stays at (5, 6).
    assertTrue(update(config.copy(allowGeometryUpdates = false), feature("objectid" -> Long.box(2), "name" -> "b3")(wgs84(7, 8))).head.success)
    val kept = stored("objectid = 2").head
    assertEquals("b3", kept.attributes("name"))
    assertXY(5, 6, kept)
    assertEquals(Seq(1L, 2L, 3L, 4L), ids())
    // the object id is found whatever the letter case of its name
    assertTrue(update(config, feature("OBJECTID" -> Long.box(3), "name" -> "c2")()).head.success)
    assertEquals(Seq("a", "b3", "c2", "d"), stored("1=1").map(_.attributes("name")).toSeq)
  }

  @Test
  def deleteFeaturesByWhereIdsAndGeometry(): Unit = {
    // A where delete answers an empty deleteResults but still counts one success. A delete by ids
    // answers a result for each id.
    val byWhere = delete(QueryRequest(dataSourceName = DS, where = Some("name = 'a'")))
    assertEquals((0, 1, 0, true), (byWhere.deleteResults.get.length, byWhere.successCount, byWhere.failureCount, byWhere.success))
    val byIds = delete(QueryRequest(dataSourceName = DS, objectIds = Array("2")))
    assertEquals(Seq(EditResult(Some(2L), success = true)), byIds.deleteResults.get.toSeq)
    assertEquals(1, byIds.successCount)
    // The envelope from 40 to 60 holds only feature 3 at (50, 50), so only feature 4 is left
    // afterwards.
    val byGeometry = delete(QueryRequest(dataSourceName = DS, geometry = Some(new Envelope(40, 40, 60, 60)),
      spatialRel = Some("esriSpatialRelIntersects")))
    assertEquals((1, true), (byGeometry.successCount, byGeometry.success))
    assertEquals(Seq(4L), ids())
  }

  @Test
  def applyEditsAddsUpdatesAndDeletes(): Unit = {
    // One layer's adds, updates and deletes in one call. Deletes name object ids here, and the
    // later calls show a where clause is taken too.
    val first = ApplyEditsRequest(DS, Some(Array(LayerEdits(0,
      adds = Some(Array(feature("name" -> "e", "value" -> Long.box(50))(wgs84(3, 3)))),
      updates = Some(Array(feature("objectid" -> Long.box(1), "name" -> "a2")())),
      deletes = Some(Array("2", "3"))))))
    val answer = ed.applyEdits(config, first, None, None, Some("editjobs-1")).get
    assertTrue(answer.success)
    val layer = answer.results.get.head
    assertEquals(Some(0), layer.id)
    assertEquals(Seq(Some(5L)), layer.addResults.get.map(_.objectId).toSeq)
    assertEquals(Seq((Some(1L), true)), layer.updateResults.get.map(r => (r.objectId, r.success)).toSeq)
    assertEquals(Seq(Some(2L), Some(3L)), layer.deleteResults.get.map(_.objectId).toSeq)
    assertEquals(Seq(1L, 4L, 5L), ids())
    assertEquals("a2", stored("objectid = 1").head.attributes("name"))
    assertXY(3, 3, stored("objectid = 5").head)
    val job = AsyncJobStatus.getJob("editjobs-1").get
    assertEquals(Some(AsyncJobStatus.Completed), job.status)
    // The job result holds the same result objects the call answered, not copies.
    assertSame(answer.results.get.head, job.result.get.asInstanceOf[Array[ApplyEditResult]].head)

    // with rollbackOnFailure a failed update ends the call before the layer's deletes
    val failing = ApplyEditsRequest(DS, Some(Array(LayerEdits(0, updates = Some(Array(feature("objectid" -> Long.box(42), "name" -> "x")())),
      deletes = Some(Array("name = 'd'"))))))
    // The update of 42 fails, so with rollback the layer's deletes are never run. Feature 4
    // survives, yet the job still ends Completed while the answer reports failure.
    assertFalse(ed.applyEdits(config, failing, None, Some(true), Some("editjobs-rollback")).get.success)
    assertEquals(Seq(1L, 4L, 5L), ids())
    assertEquals(Some(AsyncJobStatus.Completed), AsyncJobStatus.getJob("editjobs-rollback").flatMap(_.status))
    // A where delete removes feature 4 (name d) and feature 5 (value 50), leaving only feature 1.
    val byWhere = ApplyEditsRequest(DS, Some(Array(LayerEdits(0, deletes = Some(Array("name = 'd' OR value = 50"))))))
    val deleted = ed.applyEdits(config, byWhere, None, Some(true)).get
    assertTrue(deleted.success)
    assertEquals(Seq(1L), ids())

    // without rollback a failed update of the first layer fails the answer, though the second layer's edits succeed
    val twoLayers = ApplyEditsRequest(DS, Some(Array(
      LayerEdits(0, updates = Some(Array(feature("objectid" -> Long.box(42), "name" -> "x")()))),
      LayerEdits(1, updates = Some(Array(feature("objectid" -> Long.box(1), "name" -> "a3")()))))))
    // Layer 1's update still runs and changes feature 1, yet the answer is unsuccessful because
    // layer 0 failed.
    assertFalse(ed.applyEdits(config, twoLayers, None, None).get.success)
    assertEquals("a3", stored("objectid = 1").head.attributes("name"))
  }
}
