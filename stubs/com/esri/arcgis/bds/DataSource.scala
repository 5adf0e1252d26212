// Stand-in for the store client library's data source and service definition model (com.esri.arcgis.bds),
// written from the project's callers. A data source is an OpenSearch index; see HttpBDSClient.getDataSource.
package com.esri.arcgis.bds

case class DataSourceField(name: String, `type`: BDSFieldType)

/**
  * @param name               the index name.
  * @param layerName          _meta.layerName of the index mapping.
  * @param timeStampFieldName _meta.timeStampFieldName, or null.
  * @param fields             the mapped fields of a known type.
  * @param props              _meta.properties as strings.
  */
class DataSource(val name: String, val layerName: String, val timeStampFieldName: String,
                 val fields: Array[DataSourceField], props: java.util.Map[String, String]) {
  def getProperties: java.util.Map[String, String] = props

  def properties(): java.util.Map[String, String] = props
}

/**
  * A service stored in the index service_definitions under its portal item id. definitionJson is a JSON text
  * whose member "jsonProperties" is the service JSON.
  */
case class ServiceDefinition(portalItemId: String, serviceName: String, serviceType: ServiceType, dataSourceName: String,
                             isView: Boolean, definitionJson: String) {
  def withDefinitionJson(json: String): ServiceDefinition = copy(definitionJson = json)
}
