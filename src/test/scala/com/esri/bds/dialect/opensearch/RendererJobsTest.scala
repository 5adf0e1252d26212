/*
 * Checks generateRenderer for class-breaks and unique-value definitions on six documents in an
 * index named renderer_regions. The config is lazy, so the index is written when a check first
 * calls renderer; under JUnit's default per-method lifecycle each check gets a new instance, and
 * so runs that setup again. renderer parses the returned JSON string, and breaks reduces it to
 * pairs of class minimum and maximum.
 */
package com.esri.bds.dialect.opensearch

import com.esri.bds.Config
import com.esri.bds.model.GenerateRendererRequest
import com.esri.rf.HttpException
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** J14: generateRenderer through OpenSearchQueryResultProvider on indexed values. */
class RendererJobsTest {

  private val dialect = new OpenSearchQueryDialect
  /**
   * Also used as the layer name and as dataSourceName in every request.
   */
  private val name = "renderer_regions" // lower case: the provider searches the index of this very name

  /**
   * stripMargin removes the leading margins inside the mapping string; the layer declares no
   * geometry field.
   */
  private lazy val config: Config = {
    // pop/area ratios: 2, 4, 3, 10, 4, 1; kinds: a x2, b x1, c x3.
    TestStore.createDataSource(name,
      """{"_meta": {"layerName": "renderer_regions"}, "properties": {"objectid": {"type": "long"},
        |"pop": {"type": "double"}, "area": {"type": "double"}, "kind": {"type": "keyword"}}}""".stripMargin,
      Seq((1, 10, 5, "a"), (2, 20, 5, "b"), (3, 30, 10, "a"), (4, 50, 5, "c"), (5, 40, 10, "c"), (6, 1000, 1000, "c"))
        .map { case (id, pop, area, kind) => s"""{"objectid": $id, "pop": $pop.0, "area": $area.0, "kind": "$kind"}""" })
    val fields = Seq("objectid" -> "esriFieldTypeOID", "pop" -> "esriFieldTypeDouble", "area" -> "esriFieldTypeDouble",
      "kind" -> "esriFieldTypeString").map { case (f, t) => s"""{"name": "$f", "type": "$t"}""" }.mkString(",")
    Config.fromServiceDefinition(Option(TestStore.serviceDefinition("rendererItem", name, name,
      s"""{"layers": [{"id": 0, "name": "$name", "objectIdField": "objectid", "fields": [$fields]}], "tables": []}""")))
  }

  /**
   * A match-all where by default; the checks narrow it to drop the outlier row 6.
   */
  private def renderer(classificationDef: String, where: String = "1=1"): JSONObject =
    new JSONObject(dialect.generateRenderer(config,
      GenerateRendererRequest(name, where = Some(where), classificationDef = classificationDef)).get)

  /**
   * Reads the class breaks in the order the answer lists them.
   */
  private def breaks(json: JSONObject): Seq[(Double, Double)] = {
    val infos = json.getJSONArray("classBreakInfos")
    (0 until infos.length).map(infos.getJSONObject).map(i => (i.getDouble("classMinValue"), i.getDouble("classMaxValue")))
  }

  @Test
  def equalIntervalBreaksSpanTheMatchingValues(): Unit = {
    // The where clause leaves out pop 1000, so the bounds are the data's 10 and 50.
    val json = renderer("""{"type": "classBreaksDef", "classificationField": "pop",
      "classificationMethod": "esriClassifyEqualInterval", "breakCount": 4}""", "pop < 100")
    assertEquals("pop", json.getString("field"))
    assertEquals(10.0, json.getDouble("minValue"), 1e-9)
    // pop < 100 leaves 10 to 50, so four equal classes are each (50 - 10) / 4 = 10 wide.
    assertEquals(Seq((10.0, 20.0), (20.0, 30.0), (30.0, 40.0), (40.0, 50.0)), breaks(json))
  }

  @Test
  def quantileBreaksNormalizedByAField(): Unit = {
    // Classified on pop/area (1, 2, 3, 4, 4, 10), not on pop.
    val json = renderer("""{"type": "classBreaksDef", "classificationField": "pop",
      "classificationMethod": "esriClassifyQuantile", "breakCount": 2,
      "normalizationType": "esriNormalizeByField", "normalizationField": "area"}""")
    assertEquals("esriNormalizeByField", json.getString("normalizationType"))
    assertEquals("area", json.getString("normalizationField"))
    // Sorted ratios 1, 2, 3, 4, 4, 10 split into two quantiles at 3.
    assertEquals(Seq((1.0, 3.0), (3.0, 10.0)), breaks(json))
  }

  @Test
  def uniqueValuesWithTheirCounts(): Unit = {
    val json = renderer("""{"type": "uniqueValueDef", "uniqueValueFields": ["kind"]}""")
    assertEquals("kind", json.getString("field1"))
    val infos = json.getJSONArray("uniqueValueInfos")
    // Values come back sorted, each with its number of rows.
    assertEquals(Seq("a" -> 2L, "b" -> 1L, "c" -> 3L),
      (0 until infos.length).map(infos.getJSONObject).map(i => i.getString("value") -> i.getLong("count")))
    // with two fields, each combination of their values
    val pairs = renderer("""{"type": "uniqueValueDef", "uniqueValueFields": ["kind", "area"]}""", "pop < 100")
      .getJSONArray("uniqueValueInfos")
    // pop < 100 drops row 6 (c, area 1000); each value pair is joined by a comma, with area
    // written as a double.
    assertEquals(Seq("a,5.0" -> 1L, "a,10.0" -> 1L, "b,5.0" -> 1L, "c,5.0" -> 1L, "c,10.0" -> 1L),
      (0 until pairs.length).map(pairs.getJSONObject).map(i => i.getString("value") -> i.getLong("count")))
  }

  @Test
  def aFieldTheLayerLacksIsAnHttpException(): Unit = {
    for (classificationDef <- Seq(
      """{"type": "classBreaksDef", "classificationField": "height", "classificationMethod": "esriClassifyEqualInterval", "breakCount": 2}""",
      """{"type": "uniqueValueDef", "uniqueValueFields": ["height"]}""")) {
      val e = assertThrows(classOf[HttpException], () => renderer(classificationDef))
      assertEquals(500, e.getStatus)
      // Both definition types give the same 500 with the exact message naming the missing field
      // and the data source.
      assertEquals(s"The field height does not exist in data source $name.", e.getMessage)
    }
  }
}
