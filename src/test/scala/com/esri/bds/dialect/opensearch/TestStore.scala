package com.esri.bds.dialect.opensearch

import com.esri.arcgis.bds.json.JacksonUtil
import com.esri.arcgis.bds.opensearch.{BDSRestHighLevelClientFactory, HttpBDSClientFactory}
import com.esri.arcgis.bds.{ServiceDefinition, ServiceType}
import com.esri.bds.{ConnectionInfo, ConnectionInfoFactory, LocalOpenSearch}
import org.apache.http.util.EntityUtils
import org.opensearch.client.Request

/** Test support: the local node, data sources made from a mapping, their documents and service definitions. */
object TestStore {

  /** The local node's URL; the node starts on first use. */
  lazy val url: String = LocalOpenSearch.start()

  private def info: ConnectionInfo = {
    url
    ConnectionInfoFactory.getInfo(None)
  }

  /** Sends a request to the node and answers the response body (empty for HEAD). */
  def send(method: String, path: String, body: String = null): String = {
    val request = new Request(method, path)
    if (body != null) request.setJsonEntity(body)
    val entity = BDSRestHighLevelClientFactory.getClient(info).getLowLevelClient.performRequest(request).getEntity
    if (entity == null) "" else EntityUtils.toString(entity)
  }

  /**
    * Creates the index of a data source anew from its mapping, e.g. {"_meta": {"layerName": "...", "timeStampFieldName":
    * "...", "properties": {...}}, "properties": {"objectid": {"type": "long"}, ...}}, and indexes the documents.
    */
  def createDataSource(name: String, mapping: String, docs: Seq[String] = Nil): Unit = {
    val index = name.toLowerCase
    if (BDSRestHighLevelClientFactory.getClient(info).getLowLevelClient.performRequest(new Request("HEAD", s"/$index"))
      .getStatusLine.getStatusCode == 200) send("DELETE", s"/$index")
    send("PUT", s"/$index", s"""{"mappings": $mapping}""")
    addDocuments(name, docs)
  }

  /** Indexes documents (JSON objects) into a data source and refreshes it. */
  def addDocuments(name: String, docs: Seq[String]): Unit =
    if (docs.nonEmpty) send("POST", s"/${name.toLowerCase}/_bulk?refresh=true",
      docs.map(doc => s"""{"index": {}}\n${JacksonUtil.mapper.readTree(doc)}\n""").mkString)

  /** Stores a service definition whose jsonProperties is the service JSON (with layers and tables) and answers it. */
  def serviceDefinition(portalItemId: String, serviceName: String, dataSourceName: String, jsonProperties: String,
                        serviceType: ServiceType = ServiceType.FeatureServer, isView: Boolean = false): ServiceDefinition = {
    val sd = ServiceDefinition(portalItemId, serviceName, serviceType, dataSourceName, isView, s"""{"jsonProperties": $jsonProperties}""")
    val response = HttpBDSClientFactory.getClient(info).updateServiceDefinition(portalItemId, sd)
    require(!response.hasFailed, response.getFailureMessage)
    sd
  }
}
