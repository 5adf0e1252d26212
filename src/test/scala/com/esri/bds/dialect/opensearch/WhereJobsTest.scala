/*
 * Tests SQL checking and where filtering of OpenSearchQueryDialect against one index of seven
 * features. The index and its service definition are built once, on first use, and every test
 * reads them through config. ids runs a query with the given where clause and answers the matching
 * object ids in ascending order.
 */
package com.esri.bds.dialect.opensearch

import com.esri.bds.Config
import com.esri.bds.model._
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** J13 (validateSQL) and the where clause of J5 (query). */
class WhereJobsTest {

  private val dialect = new OpenSearchQueryDialect

  /**
   * Being lazy, the setup runs on the first test that touches it and is then shared, and
   * createDataSource recreates the index each time the class is loaded.
   */
  private lazy val config: Config = {
    TestStore.createDataSource("WhereJobs", """{"_meta": {"layerName": "WhereJobs"}, "properties": {
      "objectid": {"type": "long"}, "name": {"type": "keyword"}, "kind": {"type": "keyword"}, "pop": {"type": "integer"}}}""",
      Seq((1, "Spring", "park", 10), (2, "Stone", "lake", 500), (3, "Sandy", "beach", 20), (4, "Oak", "park", 30),
        (5, "Big", "town", 950), (6, "Swan", "lake", 5), (7, "Elm", "town", 40))
        .map { case (id, name, kind, pop) => s"""{"objectid": $id, "name": "$name", "kind": "$kind", "pop": $pop}""" })
    Config.fromServiceDefinition(Option(TestStore.serviceDefinition("whereJobsItem", "WhereJobs", "WhereJobs",
      """{"layers": [{"id": 0, "name": "WhereJobs", "geometryType": "esriGeometryTypeUnknown", "objectIdField": "objectid",
        "fields": [{"name": "objectid", "type": "esriFieldTypeOID"}, {"name": "name", "type": "esriFieldTypeString"},
          {"name": "kind", "type": "esriFieldTypeString"}, {"name": "pop", "type": "esriFieldTypeInteger"}]}], "tables": []}""")))
  }

  private def ids(where: String): Seq[Long] =
    // outFields "*" keeps objectid among the attributes, and sorting makes the comparison
    // independent of hit order.
    dialect.query(config, QueryRequest(f = Some("json"), dataSourceName = "WhereJobs", where = Some(where), outFields = Some("*")))
      .get.asInstanceOf[FeatureSet].features.map(_.attributes("objectid").toString.toLong).toSeq.sorted

  @Test
  def validateSqlAnswersValidAndTheParsersMessage(): Unit = {
    val valid = dialect.validateSQL(config, ValidateSQLRequest(Some("pop > 5 AND name LIKE 'S%' OR kind IN ('lake')")))
    assertTrue(valid.isValidSQL)
    assertTrue(valid.validationErrors.isEmpty)

    // The doubled operator and the trailing AND make this text unparsable.
    val bad = "pop >> 5 AND"
    val invalid = dialect.validateSQL(config, ValidateSQLRequest(Some(bad)))
    assertFalse(invalid.isValidSQL)
    val errors = invalid.validationErrors.get
    assertEquals(1, errors.length)
    assertEquals(500, errors(0).code)
    // The description must equal the parser's own message for the same text, with the same second
    // argument false.
    val parserMessage = assertThrows(classOf[Exception], () => CCJSqlParserUtil.parseCondExpression(bad, false)).getMessage
    assertEquals(parserMessage, errors(0).description)
  }

  /**
   * Trace of the first clause: Spring, Stone and Swan are parks or lakes starting with S, while
   * Sandy is a beach. Elm is the town with l second. Big matches through pop 950.
   */
  @Test
  def whereWithAndOrInLikeReturnsExactlyTheMatchingFeatures(): Unit = {
    // parks or lakes whose name starts with S, or towns whose name has l as its second letter, or pop over 900
    assertEquals(Seq(1L, 2L, 5L, 6L, 7L), ids("(kind IN ('park', 'lake') AND name LIKE 'S%') OR (kind = 'town' AND name LIKE '_l%') OR pop > 900"))
    // Trace: the lakes 2 and 6 are excluded, BETWEEN includes both ends, so pops 20, 30 and 40
    // give 3, 4 and 7, and none of these is named Big.
    assertEquals(Seq(3L, 4L, 7L), ids("NOT kind IN ('lake') AND pop BETWEEN 20 AND 40 AND name NOT LIKE 'Big'"))
  }

}
