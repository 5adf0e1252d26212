/*
 * Tests the OpenSearch dialect against the local node that TestStore starts. Each test first
 * builds its own state there: an index made from a mapping and documents, a stored service
 * definition, or both. It then calls OpenSearchQueryDialect, or DataSourceFactory directly, with a
 * Config read back from a stored definition. The checks cover finding service definitions, the
 * layer schema, the errors for an unknown data source, dynamic metadata with its cache, and the
 * cache of data sources. The node and its stored definitions are shared by every test, so each
 * test uses its own names.
 */
package com.esri.bds.dialect.opensearch

import com.esri.arcgis.bds.ServiceType
import com.esri.arcgis.st.geometry.GeometryType
import com.esri.bds.Config
import com.esri.bds.model.{FeatureLayerInfo, LayerDynamicMetadata}
import com.esri.rf.HttpException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** J2 service definitions, J3 layer schema, J4 layer dynamic metadata, J25 the data source cache. */
class StoreJobsTest {

  /**
   * One dialect instance serves every test, so cached answers can carry over between calls within
   * a test.
   */
  private val dialect = new OpenSearchQueryDialect

  /**
   * The fields of this mapping are objectid, name, pop, code, ts and geometry, so "ghost" in the
   * configured fields of config has no mapped field, and "code" is configured as an integer but
   * mapped as a keyword.
   */
  private val mapping = """{"_meta": {"layerName": "Places", "timeStampFieldName": "ts"}, "properties": {
    "objectid": {"type": "long"}, "name": {"type": "keyword"}, "pop": {"type": "long"}, "code": {"type": "keyword"},
    "ts": {"type": "date"}, "geometry": {"type": "geo_point"}}}"""

  /** The Config the host builds from a stored definition of one point layer over the data source. */
  private def config(id: String, dataSource: String, layer: String = ""): Config =
    // The layer argument is spliced into the layer object just before "fields", so a non-empty
    // value must be JSON members ending with a comma, as at the extent passed in
    // dynamicMetadataFromIndexedDocumentsAndItsCache; the default adds nothing.
    Config.fromServiceDefinition(Option(TestStore.serviceDefinition(id, id, dataSource, s"""{"layers": [{"id": 0,
      "name": "Places", "geometryType": "esriGeometryPoint", "objectIdField": "objectid",
      "adminLayerInfo": {"geometryField": {"name": "geometry"}}, "timeInfo": {"startTimeField": "ts"}, $layer
      "fields": [{"name": "ts", "type": "esriFieldTypeDate"}, {"name": "pop", "type": "esriFieldTypeDouble"},
      {"name": "objectid", "type": "esriFieldTypeOID"}, {"name": "name", "type": "esriFieldTypeString"},
      {"name": "ghost", "type": "esriFieldTypeString"}, {"name": "code", "type": "esriFieldTypeInteger"}]}], "tables": []}""")))

  /**
   * The geometry is written in the geo_point array form, which OpenSearch reads as [lon, lat].
   */
  private def doc(oid: Int, ts: Long, lon: Double, lat: Double) = s"""{"objectid": $oid, "ts": $ts, "geometry": [$lon, $lat]}"""

  private def assertBounds(expected: Seq[Double], m: LayerDynamicMetadata): Unit =
    // The expected values are compared in the order xmin, ymin, xmax, ymax, with a tolerance of
    // 1e-6.
    assertArrayEquals(expected.toArray, Array(m.extent.getXMin, m.extent.getYMin, m.extent.getXMax, m.extent.getYMax), 1e-6)

  @Test
  def serviceDefinitionsByIdNameTypeAndDataSource(): Unit = {
    val json = (name: String) => s"""{"layers": [{"id": 0, "name": "$name"}], "tables": []}"""
    TestStore.serviceDefinition("sjt-2", "sjt_zeta", "SjtServices", json("Zeta"))
    TestStore.serviceDefinition("sjt-1", "sjt_alpha", "SjtServices", json("Alpha"))
    TestStore.serviceDefinition("sjt-3", "sjt_map", "SjtOther", json("Map"), ServiceType.MapServer)
    // A single argument is looked up as a portal item id, so "sjt-1" finds sjt_alpha, and an
    // unknown id gives None rather than an exception.
    val byId = dialect.getServiceDefinition(null, "sjt-1").get
    assertEquals(("sjt_alpha", "SjtServices", ServiceType.FeatureServer), (byId.serviceName, byId.dataSourceName, byId.serviceType))
    assertEquals(None, dialect.getServiceDefinition(null, "sjt-none"))
    // With a service type, the argument is matched as a service name of that type, so the
    // MapServer sjt_map is not found as a FeatureServer.
    assertEquals(Some("sjt-3"), dialect.getServiceDefinition(null, "sjt_map", ServiceType.MapServer).map(_.portalItemId))
    assertEquals(None, dialect.getServiceDefinition(null, "sjt_map", ServiceType.FeatureServer))
    // Zeta was stored before Alpha, yet Alpha comes first, so the list is ordered by service name
    // and not by storing order.
    assertEquals(Seq("sjt_alpha", "sjt_zeta"), dialect.getServiceDefinitions(null, Some("SjtServices")).map(_.serviceName).toSeq)
    // Other tests store definitions on the same node, so only the presence of these three names
    // and the overall sort order are checked.
    val all = dialect.getServiceDefinitions(null).map(_.serviceName).toSeq
    assertTrue(Seq("sjt_alpha", "sjt_map", "sjt_zeta").forall(all.contains))
    assertEquals(all.sorted, all)
    val services = dialect.getServices(null, Some("SjtServices"))
    assertEquals(Seq("sjt_alpha", "sjt_zeta"), services.map(_.serviceName).toSeq)
    // services(1) is sjt_zeta, and getJsonProperties gives the service JSON that was stored under
    // jsonProperties.
    assertEquals("Zeta", services(1).getJsonProperties.getJSONArray("layers").getJSONObject(0).getString("name"))
  }

  /** Configured fields survive when name and type match the mapping (a long also as a double); sorted after the id. */
  @Test
  def layerSchemaKeepsConfiguredFieldsThatMatchTheMapping(): Unit = {
    TestStore.createDataSource("SjtSchema", mapping)
    val cfg = config("sjt-schema", "SjtSchema")
    assertEquals(Seq(FeatureLayerInfo(0, "Places")), dialect.getLayerInfos(cfg, "SjtSchema").toSeq)
    assertEquals("Places", dialect.getLayerName(cfg, "SjtSchema", 0))
    val metadata = dialect.getLayerMetadata(cfg, "SjtSchema", 0)
    assertEquals(("Places", GeometryType.Point), (metadata.name, metadata.geometryType))
    // Trace: "ghost" is dropped because it is not mapped, "code" because its configured type is
    // not its keyword mapping, and "pop" is kept because long may stand as a double. The rest
    // follow objectid by name, and geometry comes last although it is not among the configured
    // fields.
    assertEquals(Seq("objectid", "name", "pop", "ts", "geometry"), metadata.fields.fields.map(_.name).toSeq)
    assertEquals((Some("ts"), Some("name")), (metadata.fields.startTimeField.map(_.name), metadata.fields.displayField.map(_.name)))
  }

  @Test
  def unknownDataSourceIsAnHttpException(): Unit = {
    // Neither an index nor a stored definition exists under this name.
    val cfg = Config(dataSourceName = "SjtNowhere")
    // The name and layer lookups answer an empty result for a missing data source, while the
    // metadata calls below throw.
    assertEquals(("", 0), (dialect.getLayerName(cfg, "SjtNowhere", 0), dialect.getLayerInfos(cfg, "SjtNowhere").length))
    val e = assertThrows(classOf[HttpException], () => dialect.getLayerMetadata(cfg, "SjtNowhere", 0))
    assertEquals("The service for data source SjtNowhere does not exist.", e.getMessage)
    assertThrows(classOf[HttpException], () => dialect.getLayerDynamicMetadata(cfg, "SjtNowhere", 0, true))
  }

  /** Extent, time extent and last edit date come from the documents; the cached answer stays until updates are asked. */
  @Test
  def dynamicMetadataFromIndexedDocumentsAndItsCache(): Unit = {
    // Trace of the expected bounds: lon runs from -10.5 to 30.75 and lat from -5.5 to 40. Times
    // run from doc 1 to doc 2, and doc 2, not the last indexed, has the latest ts.
    TestStore.createDataSource("SjtDynamic", mapping,
      Seq(doc(1, 1600000000000L, -10.5, 20.25), doc(2, 1600000500000L, 30.75, -5.5), doc(3, 1600000100000L, 5, 40)))
    // The configured extent of 0..1 is overridden whenever documents exist, as the bounds checked
    // below show.
    val cfg = config("sjt-dynamic", "SjtDynamic", """"extent": {"xmin": 0, "ymin": 0, "xmax": 1, "ymax": 1},""")
    val first = dialect.getLayerDynamicMetadata(cfg, "SjtDynamic", 0, true)
    assertEquals("Places", first.name)
    assertBounds(Seq(-10.5, -5.5, 30.75, 40), first)
    assertEquals(Seq(1600000000000L, 1600000500000L), first.timeExtent.toSeq)
    // The last edit date equals the greatest ts, 1600000500000.
    assertEquals(1600000500000L, first.editingInfo.lastEditDate)
    TestStore.addDocuments("SjtDynamic", Seq(doc(4, 1600000900000L, 50, 60)))
    // Passing false answers the very cached instance, so doc 4 is not yet seen.
    assertSame(first, dialect.getLayerDynamicMetadata(cfg, "SjtDynamic", 0, false))
    // Passing true recomputes, so doc 4 at (50, 60) widens the upper bounds and its ts ends the
    // time extent.
    val updated = dialect.getLayerDynamicMetadata(cfg, "SjtDynamic", 0, true)
    assertBounds(Seq(-10.5, -5.5, 50, 60), updated)
    assertEquals((1600000900000L, 1600000900000L), (updated.timeExtent(1), updated.editingInfo.lastEditDate))
    // a live-data layer reuses the cached answer for one second only
    val live = cfg.copy(timeInfo = cfg.timeInfo.copy(hasLiveData = true))
    TestStore.addDocuments("SjtDynamic", Seq(doc(5, 1600001000000L, 70, 80)))
    // The sleep of 1100 ms passes the one-second limit with some margin, so the false call below
    // sees doc 5 at (70, 80).
    Thread.sleep(1100)
    assertBounds(Seq(-10.5, -5.5, 70, 80), dialect.getLayerDynamicMetadata(live, "SjtDynamic", 0, false))
  }

  /** Without documents there are no bounds: the configured extent (here Web Mercator) in WGS84, no time extent. */
  @Test
  def emptyLayerFallsBackToTheConfiguredExtent(): Unit = {
    TestStore.createDataSource("SjtEmpty", mapping)
    // 102100 is Web Mercator, and these metres are 10 degrees of longitude and latitude from the
    // origin, hence the bounds 0, 0, 10, 10 expected below.
    val cfg = config("sjt-empty", "SjtEmpty", """"extent": {"xmin": 0, "ymin": 0, "xmax": 1113194.9079327357,
      "ymax": 1118889.9748579594, "spatialReference": {"wkid": 102100}},""")
    val metadata = dialect.getLayerDynamicMetadata(cfg, "SjtEmpty", 0, true)
    assertBounds(Seq(0, 0, 10, 10), metadata)
    // Without documents the time extent is empty and the last edit date is 0.
    assertEquals((0, 0L), (metadata.timeExtent.length, metadata.editingInfo.lastEditDate))
  }

  @Test
  def dataSourceCacheRefetchesEntriesOlderThanTheAgeLimit(): Unit = {
    // createDataSource lowercases the index name, which is why the mapping is later changed at
    // /sjtcached.
    TestStore.createDataSource("SjtCached", """{"_meta": {"layerName": "Before"}, "properties": {"objectid": {"type": "long"}}}""")
    val client = BDSClientFactory.getClient(null)
    // Clearing first makes the cache state independent of earlier tests that use the same factory.
    DataSourceFactory.clearCache()
    assertFalse(DataSourceFactory.hasInCache("SjtCached"))
    assertEquals("Before", DataSourceFactory.getFromCache("SjtCached", client).layerName)
    assertTrue(DataSourceFactory.hasInCache("SjtCached"))
    // This changes only _meta.layerName in the index, not the cached entry.
    TestStore.send("PUT", "/sjtcached/_mapping", """{"_meta": {"layerName": "After"}}""")
    // The entry is still young under the default age limit, so the old layer name is answered.
    assertEquals("Before", DataSourceFactory.getFromCache("SjtCached", client).layerName)
    Thread.sleep(60)
    // After 60 ms, an age limit of 50 ms makes the entry stale, so it is fetched again and the new
    // name appears.
    assertEquals("After", DataSourceFactory.getFromCache("SjtCached", client, 50).layerName)
    // Removing an entry answers the entry that was removed, and removing it again answers null.
    assertEquals("After", DataSourceFactory.removeFromCache("SjtCached").layerName)
    assertFalse(DataSourceFactory.hasInCache("SjtCached"))
    assertNull(DataSourceFactory.removeFromCache("SjtCached"))
    // A data source without an index gives null and leaves nothing in the cache.
    assertNull(DataSourceFactory.getFromCache("SjtMissing", client))
    assertFalse(DataSourceFactory.hasInCache("SjtMissing"))
    DataSourceFactory.getFromCache("SjtCached", client)
    DataSourceFactory.clearCache()
    assertFalse(DataSourceFactory.hasInCache("SjtCached"))
  }
}
