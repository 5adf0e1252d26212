// Stand-in for the store client library's OpenSearch client (com.esri.arcgis.bds.opensearch), written from the
// project's callers. It talks to the store over HTTP with OpenSearch's low-level RestClient.
package com.esri.arcgis.bds.opensearch

import java.io.IOException

import com.esri.arcgis.bds._
import com.esri.arcgis.bds.aggregation.util.EsriGeoHashUtils
import com.esri.arcgis.bds.json.JacksonUtil
import com.esri.arcgis.bds.json.JacksonUtil.mapper
import com.esri.arcgis.st.geometry.ImplicitGeometryOps
import com.esri.bds.ConnectionInfo
import com.esri.core.geometry.{Point, Point2D}
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.{NullNode, ObjectNode}
import org.apache.http.HttpHost
import org.json4s.JValue
import org.json4s.jackson.JsonMethods
import org.opensearch.client.{Request, ResponseException, RestClient, RestClientBuilder, RestHighLevelClient}
import org.opensearch.index.query.{QueryBuilder, QueryBuilders}
import org.opensearch.search.aggregations.AggregationBuilders
import org.opensearch.search.builder.SearchSourceBuilder

import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap

/**
  * A data source is an index (its name lower-cased) whose mapping _meta holds layerName, timeStampFieldName and
  * properties; service definitions are the documents of the index service_definitions.
  */
class HttpBDSClient(info: ConnectionInfo) {

  import HttpBDSClient._

  private lazy val client = restClientBuilder(info).build()

  def connectionInfo(): ConnectionInfo = info

  private def send(method: String, path: String, body: String = null): JsonNode = {
    val request = new Request(method, path)
    if (body != null) request.setJsonEntity(body)
    mapper.readTree(client.performRequest(request).getEntity.getContent)
  }

  /** Answers default when OpenSearch says 404 (no such index or document). */
  private def unlessNotFound[T](default: T)(f: => T): T =
    try f catch { case e: ResponseException if e.getResponse.getStatusLine.getStatusCode == 404 => default }

  private def text(node: JsonNode, field: String): String = JacksonUtil.asText(node, field, null)

  def isConnected: Boolean = scala.util.Try(send("GET", "/")).isSuccess

  def isHealthy: Boolean = scala.util.Try(send("GET", "/_cluster/health").path("status").asText != "red").getOrElse(false)

  /** The data source of an index, read from its mapping; null when there is no such index. */
  def getDataSource(name: String): DataSource = unlessNotFound(null: DataSource) {
    val index = name.toLowerCase
    val mapping = send("GET", s"/$index/_mapping").elements.next.path("mappings")
    val meta = mapping.path("_meta")
    val fields = mapping.path("properties").fields.asScala.flatMap(e =>
      BDSFieldType.fromMappingType(e.getValue.path("type").asText).map(DataSourceField(e.getKey, _))).toArray
    val properties = new java.util.LinkedHashMap[String, String]()
    meta.path("properties").fields.asScala.foreach(e =>
      properties.put(e.getKey, if (e.getValue.isTextual) e.getValue.asText else e.getValue.toString))
    new DataSource(index, Option(text(meta, "layerName")).getOrElse(index), text(meta, "timeStampFieldName"), fields, properties)
  }

  private def toServiceDefinition(source: JsonNode): ServiceDefinition =
    ServiceDefinition(text(source, "portalItemId"), text(source, "serviceName"), ServiceType.fromString(text(source, "serviceType")),
      text(source, "dataSourceName"), source.path("isView").asBoolean, text(source, "definitionJson"))

  private def findServiceDefinitions(query: QueryBuilder): Array[ServiceDefinition] = unlessNotFound(Array.empty[ServiceDefinition]) {
    val body = new SearchSourceBuilder().query(query).size(BATCH_SIZE).toString
    JacksonUtil.elementsAsArray(send("POST", s"/$SERVICE_DEFINITIONS/_search", body).path("hits").path("hits"))
      .map(hit => toServiceDefinition(hit.path("_source")))
  }

  def getServiceDefinition(portalItemId: String): ServiceDefinition = unlessNotFound(null: ServiceDefinition) {
    toServiceDefinition(send("GET", s"/$SERVICE_DEFINITIONS/_doc/${encode(portalItemId)}").path("_source"))
  }

  def getServiceDefinition(serviceName: String, serviceType: ServiceType): ServiceDefinition =
    findServiceDefinitions(QueryBuilders.boolQuery()
      .filter(QueryBuilders.termQuery("serviceName", serviceName))
      .filter(QueryBuilders.termQuery("serviceType", serviceType.toString))).headOption.orNull

  def getServiceDefinitions(dataSourceName: String): Array[ServiceDefinition] =
    findServiceDefinitions(QueryBuilders.termQuery("dataSourceName", dataSourceName))

  def getServiceDefinitions: Array[ServiceDefinition] = findServiceDefinitions(QueryBuilders.matchAllQuery())

  /** Stores the definition under portalItemId, creating the index service_definitions when it is missing. */
  def updateServiceDefinition(portalItemId: String, sd: ServiceDefinition): SaveResponse = try {
    if (client.performRequest(new Request("HEAD", s"/$SERVICE_DEFINITIONS")).getStatusLine.getStatusCode == 404)
      send("PUT", s"/$SERVICE_DEFINITIONS", SERVICE_DEFINITIONS_MAPPING)
    val doc = mapper.createObjectNode().put("portalItemId", portalItemId).put("serviceName", sd.serviceName)
      .put("serviceType", sd.serviceType.toString).put("dataSourceName", sd.dataSourceName).put("isView", sd.isView)
      .put("definitionJson", sd.definitionJson)
    send("PUT", s"/$SERVICE_DEFINITIONS/_doc/${encode(portalItemId)}?refresh=true", doc.toString)
    new SaveResponse(Array.empty, false, null, 1, 0)
  } catch {
    case e: IOException => new SaveResponse(Array.empty, true, e.getMessage, 0, 1)
  }

  /**
    * Runs a search; a search that OpenSearch refuses answers hasFailed and the error. A hit's fields are its
    * _source with its "fields" section put over it. The body alone says what is fetched; the flags change nothing.
    */
  def query(indexName: String, searchSourceJson: String, b3: Boolean, returnIdsOnly: Boolean): QueryResponse = try {
    val root = send("POST", s"/${indexName.toLowerCase}/_search", searchSourceJson)
    val hits = root.path("hits")
    val items = JacksonUtil.elementsAsArray(hits.path("hits")).map { hit =>
      val fields = Option(JacksonUtil.parseAsMap(hit.get("_source"))).getOrElse(new java.util.HashMap[String, Any]())
      Option(JacksonUtil.parseAsMap(hit.get("fields"))).foreach(fields.putAll)
      new QueryResponseItem(text(hit, "_id"), text(hit, "_index"), text(hit, "_type"), fields)
    }
    val total = hits.path("total")
    new QueryResponse(if (total.isObject) total.path("value").asLong else total.asLong(items.length), items,
      Option(root.get("aggregations")))
  } catch {
    case e: IOException => new QueryResponse(0, Array.empty, None, true, e.getMessage)
  }

  private def geometryField(dataSource: DataSource): Option[DataSourceField] = {
    val geoFields = dataSource.fields.filter(f => f.`type` == BDSFieldType.GeoPoint || f.`type` == BDSFieldType.GeoShape)
    Option(dataSource.getProperties.get("geometryFieldName")).flatMap(n => geoFields.find(_.name == n)).orElse(geoFields.headOption)
  }

  /**
    * The document of a record: its attributes, its time in timeStampFieldName, and (withGeometry) its geometry as
    * GeoJSON for a geo_shape field or [lon, lat] for a geo_point field, plus the stored cell keys of its centre
    * for each entry of the property esriGeoHashAttributes, and its centre [lon, lat] in ---geo_hash--- (read back as
    * the centroid) when the property esriGeoHashes is not empty.
    */
  private def document(dataSource: DataSource, record: Record, withGeometry: Boolean): ObjectNode = {
    val doc = mapper.createObjectNode()
    record.attributes.asScala.foreach { case (name, value) => doc.set[JsonNode](name, toJson(value)) }
    if (dataSource.timeStampFieldName != null && record.time != null) doc.put(dataSource.timeStampFieldName, record.time.toEpochMilli)
    if (withGeometry && record.hasGeometry) geometryField(dataSource).foreach { field =>
      if (record.geometry == null || record.geometry.isEmpty) doc.putNull(field.name)
      else {
        val center = record.geometry match {
          case p: Point => new Point2D(p.getX, p.getY)
          case g => ImplicitGeometryOps(g).calculateCenterPoint2D()
        }
        if (field.`type` == BDSFieldType.GeoPoint) doc.putArray(field.name).add(center.x).add(center.y)
        else doc.set[JsonNode](field.name, mapper.readTree(ImplicitGeometryOps(record.geometry).toGeoJson))
        Option(dataSource.getProperties.get("esriGeoHashAttributes")).filter(_.trim.nonEmpty).toArray
          .flatMap(EsriGeoHash.parseEsriGeoHashArrayJson).foreach(hash =>
            doc.put(BDSUtils.generateEsriHashStringFieldName(hash), EsriGeoHashUtils.encode(center.x, center.y, hash.sr, hash.lods)))
        if (Option(dataSource.getProperties.get("esriGeoHashes")).exists(_.trim.nonEmpty))
          doc.putArray("---geo_hash---").add(center.x).add(center.y)
      }
    }
    doc
  }

  /** Sends the bulk lines of the records that have them; a record without lines fails with noLinesMessage. */
  private def bulk(index: String, lines: Array[(Record, Option[String])], noLinesMessage: String): SaveResponse = try {
    val toSend = lines.filter(_._2.isDefined)
    val items = if (toSend.isEmpty) Array.empty[JsonNode]
    else JacksonUtil.elementsAsArray(send("POST", s"/$index/_bulk", toSend.map(_._2.get).mkString("", "\n", "\n")).path("items"))
    val outcomes = toSend.map(_._1).zip(items.map(_.elements.next)).toMap
    val results = lines.map { case (record, _) =>
      outcomes.get(record) match {
        case Some(item) if item.has("error") => new SaveResult(record, true, item.path("error").toString)
        case Some(_) => new SaveResult(record, false, null)
        case None => new SaveResult(record, true, noLinesMessage)
      }
    }
    new SaveResponse(results, false, null, results.count(!_.hasFailed), results.count(_.hasFailed))
  } catch {
    case e: IOException => new SaveResponse(Array.empty, true, e.getMessage, 0, lines.length)
  }

  def appendRecords(dataSource: DataSource, records: Array[Record], editOptions: EditOptions): SaveResponse =
    bulk(dataSource.name, records.map { record =>
      val target = mapper.createObjectNode()
      Option(record.id).foreach(id => target.put("_id", id))
      val action = mapper.createObjectNode().set[ObjectNode]("index", target)
      (record, Option(s"$action\n${document(dataSource, record, withGeometry = true)}"))
    }, null)

  /**
    * Updates in place the document whose editOptions.objectIdFieldName value equals the record's; without that
    * field name, the document whose id is the record's id (made when missing).
    */
  def upsertRecords(dataSource: DataSource, records: Array[Record], editOptions: EditOptions): SaveResponse = {
    val oidField = editOptions.objectIdFieldName
    val ids: Map[Long, String] = if (oidField == null) Map.empty else {
      val oids = records.map(_.getAsLong(oidField, -1))
      val body = new SearchSourceBuilder().query(QueryBuilders.termsQuery(oidField, oids: _*))
        .fetchSource(oidField, null).size(oids.length).toString
      query(dataSource.name, body, b3 = true, returnIdsOnly = false).hits.map(hit => SafeCast.asLong(hit.fields, oidField, -1) -> hit.id).toMap
    }
    bulk(dataSource.name, records.map { record =>
      val id = if (oidField == null) Option(record.id) else ids.get(record.getAsLong(oidField, -1))
      val update = mapper.createObjectNode().set[ObjectNode]("update", mapper.createObjectNode().put("_id", id.orNull))
      val doc = mapper.createObjectNode().set[ObjectNode]("doc", document(dataSource, record, editOptions.allowGeometryUpdates))
        .put("doc_as_upsert", oidField == null)
      (record, id.map(_ => s"$update\n$doc"))
    }, "No feature with this object id.")
  }

  /**
    * Deletes the documents that match query and filter (either may be null): searches their ids and deletes them in
    * bulk, a batch at a time, until none match or a delete fails.
    */
  def deleteFeatures(indexName: String, query: QueryBuilder, filter: QueryBuilder): SaveResponse = try {
    val index = indexName.toLowerCase
    val bool = QueryBuilders.boolQuery()
    Option(query).foreach(bool.must)
    Option(filter).foreach(bool.filter)
    val body = new SearchSourceBuilder().query(bool).fetchSource(false).size(BATCH_SIZE).toString
    var (deleted, failures, batch) = (0, Array.empty[JsonNode], Array.empty[JsonNode])
    do {
      batch = JacksonUtil.elementsAsArray(send("POST", s"/$index/_search", body).path("hits").path("hits"))
      if (batch.nonEmpty) {
        val lines = batch.map(hit => mapper.createObjectNode().set[ObjectNode]("delete", mapper.createObjectNode().put("_id", text(hit, "_id"))))
        val items = JacksonUtil.elementsAsArray(send("POST", s"/$index/_bulk?refresh=true", lines.mkString("", "\n", "\n")).path("items"))
          .map(_.path("delete"))
        deleted += items.count(!_.has("error"))
        failures = items.filter(_.has("error")).map(_.path("error"))
      }
    } while (batch.length == BATCH_SIZE && failures.isEmpty)
    new SaveResponse(Array.empty, failures.nonEmpty, if (failures.nonEmpty) failures.mkString(", ") else null, deleted, failures.length)
  } catch {
    case e: IOException => new SaveResponse(Array.empty, true, e.getMessage, 0, 0)
  }

  def refresh(indexName: String): Unit = send("POST", s"/${indexName.toLowerCase}/_refresh")

  private def max(indexName: String, field: String): Option[Long] = {
    val body = new SearchSourceBuilder().size(0).aggregation(AggregationBuilders.max("max").field(field)).toString
    query(indexName, body, b3 = true, returnIdsOnly = false).aggregations.map(_.path("max").path("value")).filter(_.isNumber).map(_.asLong)
  }

  /** Hands out ids above the largest object id (data source property oidFieldName, else objectid) in the index. */
  def getObjectIdGenerator(indexName: String): ObjectIdGenerator = {
    val dataSource = Option(getDataSource(indexName))
    val name = dataSource.flatMap(ds => Option(ds.getProperties.get("oidFieldName"))).getOrElse("objectid")
    val field = dataSource.flatMap(_.fields.find(_.name.equalsIgnoreCase(name))).map(_.name).getOrElse(name)
    new ObjectIdGenerator(max(indexName, field).getOrElse(0L))
  }

  /** The newest time written to the data source's timeStampFieldName, else default. */
  def getLastEditDate(indexName: String, default: Long): Long =
    Option(getDataSource(indexName)).flatMap(ds => Option(ds.timeStampFieldName)).flatMap(max(indexName, _)).getOrElse(default)
}

object HttpBDSClient {
  private val SERVICE_DEFINITIONS = "service_definitions"

  private val BATCH_SIZE = 10000

  private val SERVICE_DEFINITIONS_MAPPING =
    """{"mappings": {"properties": {"portalItemId": {"type": "keyword"}, "serviceName": {"type": "keyword"},
      |"serviceType": {"type": "keyword"}, "dataSourceName": {"type": "keyword"}, "isView": {"type": "boolean"},
      |"definitionJson": {"type": "text", "index": false}}}}""".stripMargin

  /** Clients run on daemon threads, so that a program using them ends when its main thread does. */
  private[opensearch] def restClientBuilder(info: ConnectionInfo): RestClientBuilder =
    RestClient.builder(HttpHost.create(info.url)).setHttpClientConfigCallback(_.setThreadFactory { runnable: Runnable =>
      val thread = new Thread(runnable)
      thread.setDaemon(true)
      thread
    })

  private def encode(id: String): String = java.net.URLEncoder.encode(id, "UTF-8")

  private def toJson(value: Any): JsonNode = value match {
    case json: JValue => JsonMethods.asJsonNode(json)
    case Some(x) => toJson(x)
    case None | null => NullNode.instance
    case n: BigInt => mapper.valueToTree[JsonNode](n.bigInteger)
    case n: BigDecimal => mapper.valueToTree[JsonNode](n.bigDecimal)
    case x => mapper.valueToTree[JsonNode](x)
  }

  /** Whether a refused search failed because a field does not support the operation asked of it. */
  def unSupportedFieldOperationError(message: String, cause: Throwable): Boolean =
    Seq(message, Option(cause).map(_.getMessage).orNull).exists(m => m != null &&
      (m.contains("is not supported for aggregation") || m.contains("unsupported on fields of type")))
}

object HttpBDSClientFactory {
  private val clients = TrieMap.empty[ConnectionInfo, HttpBDSClient]

  def getClient(info: ConnectionInfo): HttpBDSClient = clients.getOrElseUpdate(info, new HttpBDSClient(info))
}

object BDSRestHighLevelClientFactory {
  private val clients = TrieMap.empty[ConnectionInfo, RestHighLevelClient]

  def getClient(info: ConnectionInfo): RestHighLevelClient =
    clients.getOrElseUpdate(info, new RestHighLevelClient(HttpBDSClient.restClientBuilder(info)))
}

/** OpenSearch mapping type names of the field types, which the host's FieldType.toEsriFieldType turns into service field type names. */
object BDSFieldTypeUtils {
  def toEsFieldTypePrimitive(fieldType: BDSFieldType): String = fieldType.mappingType

  /** The layer's geometry type does not change the name. */
  def toEsFieldType(fieldType: BDSFieldType, geometryType: EsriGeometryType): String = toEsFieldTypePrimitive(fieldType)
}
