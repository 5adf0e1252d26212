/*
 * Checks the admin side of the OpenSearch dialect, along with calculate and the map dialect,
 * against a live local store. Each test first calls the companion's config, which creates the
 * shared data source once and stores a service definition under its own portal item id. The test
 * then finds the dialect through the host registry by name, calls it, and reads the stored
 * definition back through the query dialect. Tests that use AdminUtils directly build a Config
 * from a bare Service instead. That drives the shaping path rather than the stored definition
 * path.
 */
package com.esri.bds.dialect.opensearch

import com.esri.arcgis.bds.ServiceDefinition
import com.esri.arcgis.discovery.admin.services.Service
import com.esri.bds.Config
import com.esri.bds.applyEdits.AsyncJobStatus
import com.esri.bds.dialect.{AdminDialect, EditorDialect, MapDialectBase, QueryDialect}
import com.esri.bds.model.{CalculateRequest, FeatureSet, QueryRequest}
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** J19-J24: calculate, the admin dialect, AdminUtils' shaped descriptions and the map dialect, through the host's registry. */
class AdminJobsTest {

  import AdminJobsTest._

  /**
   * Looked up through the registry on every use, so each test goes through the same name lookup
   * the host uses.
   */
  private def admin = AdminDialect.adminDialect(OpenSearchDialect.NAME)

  /**
   * Reads back what is actually stored, not what was sent. The service definition is fetched by
   * portal item id and its jsonProperties are parsed. The layer is taken by array position, which
   * is why layerId must be a position here. The .get fails the test if nothing is stored under the
   * id.
   */
  private def storedLayer(portalItemId: String, layerId: Int): JSONObject =
    Service.jsonPropertiesOf(QueryDialect.queryDialect(OpenSearchDialect.NAME).getServiceDefinition(null, portalItemId).get
      .definitionJson).getJSONArray("layers").getJSONObject(layerId)

  /**
   * Finds a field by exact name with a linear scan and answers null when no field matches, so a
   * missing field shows up as a NullPointerException in the caller.
   */
  private def field(layer: JSONObject, name: String): JSONObject = {
    val fields = layer.getJSONArray("fields")
    (0 until fields.length).map(fields.getJSONObject).find(_.getString("name") == name).orNull
  }

  /**
   * Calculate is not carried out by this dialect: the answer reports failure and zero updated
   * features, and the store is left as it was.
   */
  @Test
  def j19CalculateUpdatesAnswersNotDone(): Unit = {
    val response = EditorDialect.editorDialect(OpenSearchDialect.NAME).calculateUpdates(config("aj-calc"), CalculateRequest(DS))
    assertFalse(response.success)
    assertEquals(0L, response.updatedFeatureCount)
  }

  /**
   * Both describe calls answer the stored definition JSON unchanged. Layer 1 is the Notes table.
   */
  @Test
  def j20j21DescribeServiceAndLayerAnswerTheStoredJson(): Unit = {
    val c = config("aj-describe")
    assertTrue(new JSONObject(admin.describeService(c)).similar(new JSONObject(serviceJson(DS))))
    val layer = new JSONObject(admin.describeLayer(c, 1))
    assertEquals("Notes", layer.getString("name"))
    assertEquals("Table", layer.getString("type"))
  }

  /**
   * The update merges into layer 0 and leaves layer 1 untouched. The field extra matches no stored
   * field, so the count stays at 3 instead of becoming 4. The pop default "7" is stored as the
   * integer 7 because pop is esriFieldTypeInteger. Passing a job id records the answer on
   * AsyncJobStatus.
   */
  @Test
  def j22UpdateLayerDefinitionMergesAndStores(): Unit = {
    val c = config("aj-update")
    val answer = admin.updateLayerDefinition(c, 0, """{"description": "Updated", "maxRecordCount": 500, "fields": [
      {"name": "name", "alias": "Site name", "defaultValue": "none", "editable": false},
      {"name": "pop", "alias": "Population", "defaultValue": "7"}, {"name": "extra", "alias": "X"}]}""", Some("aj-job-ok"))
    assertTrue(new JSONObject(answer).getBoolean("success"))
    val layer = storedLayer("aj-update", 0)
    assertEquals("Updated", layer.getString("description"))
    assertEquals(500, layer.getInt("maxRecordCount"))
    assertEquals("Sites", layer.getString("name"))
    assertEquals(3, layer.getJSONArray("fields").length)
    assertEquals("Site name", field(layer, "name").getString("alias"))
    assertEquals("none", field(layer, "name").getString("defaultValue"))
    assertFalse(field(layer, "name").getBoolean("editable"))
    assertEquals(7, field(layer, "pop").getInt("defaultValue"))
    assertEquals("OID", field(layer, "objectid").getString("alias"))
    assertEquals("Notes", storedLayer("aj-update", 1).getString("name"))
    val job = AsyncJobStatus.getJob("aj-job-ok").get
    assertEquals(Some(AsyncJobStatus.Completed), job.status)
    assertEquals(Some(AdminUtils.returnSuccessJson), job.result)
    // layer 1's default values are converted with the fields of layer 1's Config
    admin.updateLayerDefinition(Config.fromServiceDefinition(c.serviceDefinition, 1), 1,
      """{"fields": [{"name": "zone", "defaultValue": "zone-y"}]}""")
    assertEquals("zone-y", field(storedLayer("aj-update", 1), "zone").getString("defaultValue"))
  }

  /**
   * A 600-character portal item id is more than the store accepts as a document id. The write is
   * refused, so the answer is the failed JSON with code 400, and the job is marked Failed with the
   * store's message.
   */
  @Test
  def j22ADefinitionTheStoreRefusesAnswersTheFailedJson(): Unit = {
    // OpenSearch refuses document ids longer than 512 bytes.
    val sd = ServiceDefinition("x" * 600, "adminjobs", com.esri.arcgis.bds.ServiceType.FeatureServer, DS, false,
      s"""{"jsonProperties": ${serviceJson(DS)}}""")
    val answer = admin.updateLayerDefinition(Config.fromServiceDefinition(Some(sd)), 0, """{"description": "y"}""", Some("aj-job-failed"))
    assertEquals(AdminUtils.returnFailedJson, answer)
    assertEquals(400, new JSONObject(answer).getJSONObject("error").getInt("code"))
    val job = AsyncJobStatus.getJob("aj-job-failed").get
    assertEquals(Some(AsyncJobStatus.Failed), job.status)
    assertTrue(job.result.get.toString.contains("too long"), job.result.toString)
  }

  /**
   * Properties outside the allowed list are refused with IllegalArgumentException, and so is a
   * non-view asking for viewDefinitionQuery. The refusal comes before anything is stored, which
   * the description and alias checks afterwards prove.
   */
  @Test
  def j22OnlyAllowedPropertiesAreMergedWithViewsOnTheirOwnList(): Unit = {
    val c = config("aj-allow")
    assertThrows(classOf[IllegalArgumentException], () => admin.updateLayerDefinition(c, 0, """{"description": "z", "objectIdField": "pop"}"""))
    assertThrows(classOf[IllegalArgumentException], () => admin.updateLayerDefinition(c, 0, """{"viewDefinitionQuery": "pop > 1"}"""))
    assertEquals("Sites of the tests", storedLayer("aj-allow", 0).getString("description"))
    // a default value that the field's type cannot take refuses the whole update
    assertThrows(classOf[IllegalArgumentException], () => admin.updateLayerDefinition(c, 0,
      """{"fields": [{"name": "pop", "alias": "P", "defaultValue": "many"}]}"""))
    assertEquals("pop", field(storedLayer("aj-allow", 0), "pop").getString("alias"))

    // As a view, the same layer has its own list. indexes is refused, while viewDefinitionQuery
    // and viewLayerDefinition are accepted. viewLayerDefinition is moved under
    // adminLayerInfo.viewLayerDefinition.table, and the fields the update names are marked
    // isOverridden.
    val view = config("aj-view", isView = true)
    assertThrows(classOf[IllegalArgumentException], () => admin.updateLayerDefinition(view, 0, """{"indexes": []}"""))
    admin.updateLayerDefinition(view, 0, """{"viewDefinitionQuery": "pop > 9", "viewLayerDefinition": {"sourceLayerId": 0,
      "filter": {"fieldName": "geometry", "operator": "esriSpatialRelIntersects", "geometryType": "esriGeometryEnvelope",
      "geometry": {"xmin": 0, "ymin": 0, "xmax": 10, "ymax": 10}}}, "fields": [{"name": "pop", "alias": "P"}]}""")
    val layer = storedLayer("aj-view", 0)
    assertEquals("pop > 9", layer.getString("viewDefinitionQuery"))
    assertFalse(layer.has("viewLayerDefinition"))
    assertEquals(0, layer.getJSONObject("adminLayerInfo").getJSONObject("viewLayerDefinition").getJSONObject("table").getInt("sourceLayerId"))
    assertTrue(field(layer, "pop").getBoolean("isOverridden"))
    assertFalse(field(layer, "name").has("isOverridden"))
    // the stored view filter and query narrow a query through the rebuilt Config to the site inside the envelope
    val query = QueryDialect.queryDialect(OpenSearchDialect.NAME)
    // Worked example: the view query pop > 9 keeps objects 2 and 3, and the envelope from 0 to 10
    // keeps objects 1 and 2. Only object 2, at (1, 1) with pop 12, passes both.
    val rebuilt = Config.fromServiceDefinition(query.getServiceDefinition(null, "aj-view"))
    val inside = query.query(rebuilt, QueryRequest(f = Some("json"), dataSourceName = DS, where = Some("1=1"),
      outFields = Some("objectid"))).get.asInstanceOf[FeatureSet].features
    assertEquals(Seq("2"), inside.map(_.attributes("objectid").toString).toSeq)
  }

  /**
   * When the Config holds a stored service definition, both describe calls answer its
   * definitionJson verbatim, even for a single layer.
   */
  @Test
  def j23FromAStoredDefinitionTheDefinitionIsAnsweredAsItIs(): Unit = {
    val c = config("aj-utils")
    assertEquals(c.serviceDefinition.get.definitionJson, AdminUtils.describeService(c))
    assertEquals(c.serviceDefinition.get.definitionJson, AdminUtils.describeLayer(c, 1))
  }

  /**
   * With only a Service in the Config, the description is shaped from its JSON properties.
   * layerIds is dropped, supportsAppend is forced false, and currentVersion is replaced by
   * Config.CURRENT_VERSION. Layers of type Table are moved into tables.
   */
  @Test
  def j23FromTheServiceJsonPropertiesTheDescriptionIsShaped(): Unit = {
    val c = Config(service = Some(new Service("adminjobs", new JSONObject(serviceJson(DS)))))
    val described = new JSONObject(AdminUtils.describeService(c))
    assertFalse(described.has("layerIds"))
    assertFalse(described.getBoolean("supportsAppend"))
    assertEquals(Config.CURRENT_VERSION, described.getDouble("currentVersion"))
    assertEquals(1, described.getJSONArray("layers").length)
    val table = described.getJSONArray("tables").getJSONObject(0)
    assertEquals("Notes", table.getString("name"))
    assertFalse(table.has("standardMaxRecordCountNoGeometry"))
    assertEquals(32000, table.getInt("standardMaxRecordCount"))
    assertEquals(8000, table.getInt("tileMaxRecordCount"))
    assertFalse(table.getJSONObject("advancedQueryCapabilities").has("supportsReturningQueryExtent"))

    // a synced layer is described from its viewName
    val synced = Config(service = Some(new Service("adminjobs", new JSONObject(serviceJson("AdminJobsNoSuchDS")
      .replace("\"syncEnabled\": false", s""""syncEnabled": true, "viewName": "$DS"""")))))
    // The same shaping is expected from describeService's layer, from describeLayer, and from a
    // synced service whose tableName names no data source but whose viewName does.
    // objectIdStrategy, owner and the maxResultWindow of 1500 appear only in the data source's
    // _meta. The definition query is the layer's definitionQuery and viewDefinitionQuery joined
    // with AND. The record counts are double those of the Notes table, and only Sites carries
    // maxRecordCountFactor 2.
    for (layer <- Seq(described.getJSONArray("layers").getJSONObject(0), new JSONObject(AdminUtils.describeLayer(c, 0)),
                      new JSONObject(AdminUtils.describeLayer(synced, 0)))) {
      assertEquals("Sites", layer.getString("name"))
      val adminLayerInfo = layer.getJSONObject("adminLayerInfo")
      assertEquals("ObjectId64Bit", adminLayerInfo.getJSONObject("tableMetadata").getString("objectIdStrategy"))
      assertEquals("tests", adminLayerInfo.getJSONObject("tableMetadata").getString("owner"))
      assertFalse(adminLayerInfo.getJSONObject("tableMetadata").has("maxRecordCount"))
      assertFalse(adminLayerInfo.has("publishInfo") || adminLayerInfo.has("syncEnabled"))
      assertEquals("name,kind", adminLayerInfo.getString("xssTrustedFields"))
      assertFalse(field(layer, "objectid").has("adminFieldInfo"))
      assertEquals(1500, layer.getInt("maxResultWindow"))
      assertEquals("kind = 'a' AND pop > 5", layer.getString("definitionQuery"))
      assertEquals(64000, layer.getInt("standardMaxRecordCountNoGeometry"))
      assertEquals(64000, layer.getInt("standardMaxRecordCount"))
      assertEquals(16000, layer.getInt("tileMaxRecordCount"))
      assertFalse(layer.getJSONObject("advancedQueryCapabilities").getBoolean("supportsReturningGeometryCentroid"))
      assertTrue(layer.getBoolean("supportsCalculate"))
    }

    // layer ids that are not array positions: each layer's record counts are still its own
    val swapped = Config(service = Some(new Service("adminjobs", new JSONObject(serviceJson(DS)
      .replace("{\"id\": 0, \"name\": \"Sites\"", "{\"id\": 1, \"name\": \"Sites\"")
      .replace("{\"id\": 1, \"name\": \"Notes\"", "{\"id\": 0, \"name\": \"Notes\"")))))
    // With the ids swapped, Sites has id 1 but is still at position 0. It keeps 64000 and 16000,
    // so the counts follow the layer itself, not the position.
    val sites = new JSONObject(AdminUtils.describeService(swapped)).getJSONArray("layers").getJSONObject(0)
    assertEquals((1, 64000, 16000), (sites.getInt("id"), sites.getInt("standardMaxRecordCount"), sites.getInt("tileMaxRecordCount")))
  }

  /**
   * A tableName naming no data source makes both describe calls answer null rather than throw.
   */
  @Test
  def j23AnUnknownDataSourceGivesNoDescription(): Unit = {
    val c = Config(service = Some(new Service("adminjobs", new JSONObject(serviceJson("AdminJobsNoSuchDS")))))
    assertNull(AdminUtils.describeService(c))
    assertNull(AdminUtils.describeLayer(c, 0))
  }

  /**
   * The map dialect is registered under the literal name "OpenSearch" and reports that name back.
   */
  @Test
  def j24TheMapDialectIsFoundByName(): Unit = {
    val dialect = MapDialectBase.mapDialect("OpenSearch")
    assertTrue(dialect.isInstanceOf[OpenSearchMapDialect])
    assertEquals("OpenSearch", dialect.dialectName)
  }
}

/**
 * Shared fixture: one data source, with a service JSON builder and a Config factory that every
 * test in the class uses.
 */
object AdminJobsTest {

  /**
   * The data source name. serviceJson always points adminServiceInfo at it, whatever table name it
   * is given.
   */
  val DS = "AdminJobsDS"

  /**
   * A lazy val in an object, so the data source and its three rows are created at most once, on
   * the first config call. Rows 1 and 2 lie inside the 0 to 10 envelope and row 3 does not. Their
   * pop values are 6, 12 and 20.
   */
  private lazy val dataSource: Unit = TestStore.createDataSource(DS, """{"_meta": {"layerName": "Sites", "timeStampFieldName": "ts",
    "properties": {"oidFieldName": "objectid", "maxRecordCount": "1500", "objectIdStrategy": "ObjectId64Bit", "owner": "tests"}},
    "properties": {"objectid": {"type": "long"}, "name": {"type": "keyword"}, "kind": {"type": "keyword"},
    "pop": {"type": "integer"}, "ts": {"type": "date"}, "geometry": {"type": "geo_point"}}}""",
    Seq("""{"objectid": 1, "name": "a1", "kind": "a", "pop": 6, "ts": 1700000000000, "geometry": [1.5, 2.5]}""",
      """{"objectid": 2, "name": "a2", "kind": "a", "pop": 12, "ts": 1700000000000, "geometry": [1, 1]}""",
      """{"objectid": 3, "name": "a3", "kind": "a", "pop": 20, "ts": 1700000000000, "geometry": [50, 50]}"""))

  /**
   * tableName goes into both layers' adminLayerInfo.tableName, which lets tests point a service at
   * a data source that does not exist. Sites is a view with a definition query, trusted fields and
   * admin-only keys that the shaping is expected to remove.
   */
  def serviceJson(tableName: String): String =
    s"""{"currentVersion": 11.3, "serviceDescription": "Admin jobs", "maxRecordCount": 2000, "capabilities": "Query",
      "adminServiceInfo": {"name": "adminjobs", "database": {"datasource": {"name": "$DS"}}}, "layerIds": [0, 1],
      "layers": [
       {"id": 0, "name": "Sites", "type": "Feature Layer", "geometryType": "esriGeometryPoint", "objectIdField": "objectid",
        "description": "Sites of the tests", "maxRecordCountFactor": 2, "isView": true, "definitionQuery": "kind = 'a'",
        "viewDefinitionQuery": "pop > 5", "adminLayerInfo": {"tableName": "$tableName", "geometryField": {"name": "geometry"},
        "publishInfo": {"by": "tests"}, "syncEnabled": false, "xssTrustedFields": ["name", "kind"]},
        "fields": [{"name": "objectid", "type": "esriFieldTypeOID", "alias": "OID", "editable": false, "adminFieldInfo": {"a": 1}},
         {"name": "name", "type": "esriFieldTypeString", "alias": "name"}, {"name": "pop", "type": "esriFieldTypeInteger", "alias": "pop"}]},
       {"id": 1, "name": "Notes", "type": "Table", "objectIdField": "objectid", "adminLayerInfo": {"tableName": "$tableName"},
        "fields": [{"name": "objectid", "type": "esriFieldTypeOID", "alias": "OID"},
         {"name": "zone", "type": "esriFieldTypeString", "alias": "zone"}]}],
      "tables": []}"""

  /** Stores a service definition of the data source and answers the host's Config of it. */
  def config(portalItemId: String, isView: Boolean = false): Config = {
    // Forces the lazy data source before the definition is stored, so the describe and query paths
    // find the data.
    dataSource
    // The portal item id doubles as the service name, so every test's definition is stored
    // separately.
    Config.fromServiceDefinition(Some(TestStore.serviceDefinition(portalItemId, portalItemId, DS, serviceJson(DS), isView = isView)))
  }
}
