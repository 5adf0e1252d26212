/*
 * Runs the whole host flow once against the local node and prints each answer. It creates an empty
 * data source and stores a service definition, then builds the Config from that definition. It
 * finds the query, editor and admin dialects through the registry by name. Then it adds three
 * cities, queries, counts, sums and describes, in that order, since each query depends on the
 * added features.
 */
package com.esri.bds.dialect.opensearch

import com.esri.arcgis.st.geometry.ImplicitGeometryOps
import com.esri.bds.Config
import com.esri.bds.dialect.{AdminDialect, EditorDialect, QueryDialect}
import com.esri.bds.model._
import com.esri.core.geometry.{MapGeometry, Point, SpatialReference}

/**
  * Does the host's part and no more: starts the local node, creates a data source and a service definition, builds the
  * Config from it, finds the dialects through the host registry and calls them, printing what they answer.
  */
object Example {

  /**
   * stripMargin removes the leading margin bars. The layer's capabilities allow the add below.
   */
  private val serviceJson =
    """{"serviceDescription": "Example cities", "maxRecordCount": 1000, "spatialReference": {"wkid": 4326},
      | "adminServiceInfo": {"name": "Cities", "database": {"datasource": {"name": "example_cities"}}},
      | "layers": [{"id": 0, "name": "Cities", "type": "Feature Layer", "geometryType": "esriGeometryPoint",
      |   "objectIdField": "objectid", "globalIdField": "globalid", "displayField": "name",
      |   "capabilities": "Query,Create,Update,Delete",
      |   "adminLayerInfo": {"geometryField": {"name": "geometry"}},
      |   "fields": [{"name": "objectid", "type": "esriFieldTypeOID", "alias": "Object ID"},
      |     {"name": "globalid", "type": "esriFieldTypeGlobalID", "alias": "Global ID"},
      |     {"name": "name", "type": "esriFieldTypeString", "alias": "Name"},
      |     {"name": "population", "type": "esriFieldTypeInteger", "alias": "Population"}]}],
      | "tables": []}""".stripMargin

  def main(args: Array[String]): Unit = {
    println(s"Local OpenSearch node: ${TestStore.url}")
    // Created with a mapping only, so the store starts with no documents and the three added
    // cities are all it holds.
    TestStore.createDataSource("example_cities",
      """{"_meta": {"layerName": "Cities", "properties": {"oidFieldName": "objectid"}},
        | "properties": {"objectid": {"type": "long"}, "globalid": {"type": "keyword"}, "name": {"type": "keyword"},
        |   "population": {"type": "integer"}, "geometry": {"type": "geo_point"}}}""".stripMargin)
    val config = Config.fromServiceDefinition(Option(TestStore.serviceDefinition("example-item", "Cities", "example_cities", serviceJson)))

    val queryDialect = QueryDialect.queryDialect(OpenSearchDialect.NAME)
    val editorDialect = EditorDialect.editorDialect(OpenSearchDialect.NAME)
    val adminDialect = AdminDialect.adminDialect(OpenSearchDialect.NAME)
    // The connection check takes the Config's data store path, unlike the tests, which pass null.
    println(s"Connected: ${queryDialect.isConnected(config.dataStorePath)}")

    val cities = Seq(("Lisbon", 545000, -9.14, 38.72), ("Madrid", 3300000, -3.70, 40.42), ("Rome", 2750000, 12.50, 41.90))
    // Features carry no objectid or globalid, so the editor assigns both, as the printed results
    // show.
    val features = cities.map { case (name, population, x, y) =>
      FeatureWithMapGeometry(Map("name" -> name, "population" -> Int.box(population)),
        Some(new MapGeometry(new Point(x, y), SpatialReference.create(4326))))
    }
    val added = editorDialect.addFeatures(config, AddFeaturesRequest(config.dataSourceName, 0, Some(features.toArray)), None, None)
    added.foreach(_.addResults.foreach(r => println(s"Added object ${r.objectId.getOrElse("")}: success ${r.success}, global id ${r.globalId.getOrElse("")}")))

    // Madrid and Rome pass the filter and print in descending population. Attributes are sorted by
    // name so the output order is stable.
    queryDialect.query(config, QueryRequest(dataSourceName = config.dataSourceName, where = Some("population > 1000000"),
      outFields = Some("*"), returnGeometry = Some(true), orderByFields = Some("population DESC"))) match {
      case Some(featureSet: FeatureSet) =>
        println("Cities with more than a million people:")
        featureSet.features.foreach(f => println(s"  ${f.attributes.toSeq.sortBy(_._1).mkString(", ")} at ${f.geometry.map(_.toGeoJson).getOrElse("")}"))
      case other => println(s"Query answered $other")
    }
    // With returnCountOnly the answer is printed whatever form it takes, without matching on a
    // feature set.
    queryDialect.query(config, QueryRequest(dataSourceName = config.dataSourceName, where = Some("1=1"),
      returnCountOnly = Some(true))).foreach(count => println(s"Count: $count"))
    // The sum statistic answers a single feature whose attribute total_population holds 545000 +
    // 3300000 + 2750000 = 6595000.
    queryDialect.query(config, QueryRequest(dataSourceName = config.dataSourceName, where = Some("1=1"),
      outStatistics = Some(Array(OutStatistics(StatisticType.Sum, "population", "total_population"))))) match {
      case Some(featureSet: FeatureSet) => println(s"Statistic: ${featureSet.features.map(_.attributes).mkString}")
      case other => println(s"Statistic answered $other")
    }
    println(s"Service description: ${adminDialect.describeService(config)}")
  }
}
