// Stand-in for the host framework's service configuration (com.esri.bds.Config and its TimeInfo), written from the project's callers.
package com.esri.bds

import com.esri.arcgis.bds.ServiceDefinition
import com.esri.arcgis.discovery.admin.services.Service
import com.esri.arcgis.st.geometry.{GeometryType, ImplicitGeometryOps}
import com.esri.bds.model.{Field, ViewLayerDefinitionFilter}
import com.esri.bds.util.{GeometryUtils, LodInfo}
import com.esri.core.geometry.{Envelope, MapGeometry, SpatialReference}
import org.json.{JSONArray, JSONObject}

/** The time settings of a layer. */
case class TimeInfo(startTimeField: Option[String] = None,
                    endTimeField: Option[String] = None,
                    trackIdField: Option[String] = None,
                    hasLiveData: Boolean = false)

/**
 * What the host knows of one layer of a service when it calls a dialect. `dialectName` picks the registered dialect
 * (OpenSearch when absent); `jsonProperties` is the service JSON (with "layers" and "tables").
 */
case class Config(dataSourceName: String = null,
                  dataStorePath: String = null,
                  layerId: Int = 0,
                  fields: Array[Field] = Array.empty,
                  objectIdField: Option[String] = None,
                  globalIdField: Option[String] = None,
                  uniqueIdField: Option[String] = None,
                  displayField: String = null,
                  geometryField: String = null,
                  geometryType: GeometryType = GeometryType.Unknown,
                  hasZ: Boolean = false,
                  spatialReference: SpatialReference = null,
                  extent: Option[MapGeometry] = None,
                  timeInfo: TimeInfo = TimeInfo(),
                  definitionQuery: Option[String] = None,
                  viewDefinitionQuery: Option[String] = None,
                  definitionExpression: Option[String] = None,
                  viewLayerDefinitionFilter: Option[ViewLayerDefinitionFilter] = None,
                  maxRecordCount: Int = Config.DEFAULT_MAX_RECORD_COUNT,
                  standardMaxRecordCount: Int = Config.DEFAULT_MAX_RECORD_COUNT,
                  tileMaxRecordCount: Int = Config.DEFAULT_MAX_RECORD_COUNT,
                  capabilities: Option[String] = None,
                  allowGeometryUpdates: Boolean = true,
                  lodInfos: Array[LodInfo] = Array.empty,
                  dialectName: Option[String] = None,
                  serviceDefinition: Option[ServiceDefinition] = None,
                  service: Option[Service] = None,
                  jsonProperties: String = null) {

  def getJsonProperties: String = jsonProperties
}

object Config {

  val CURRENT_VERSION: Double = 11.3

  val DEFAULT_MAX_RECORD_COUNT = 2000

  /**
   * The Config of the layer or table whose id is layerId (layers first, then tables) of a stored service definition,
   * or null without one. Layer 0 falls back to the first of "layers", else of "tables".
   */
  def fromServiceDefinition(serviceDefinition: Option[ServiceDefinition], layerId: Int = 0): Config = serviceDefinition match {
    case Some(sd) =>
      val properties = Service.jsonPropertiesOf(sd.definitionJson)
      val all = Seq("layers", "tables").map(properties.optJSONArray).filter(_ != null)
        .flatMap(a => (0 until a.length).map(a.getJSONObject))
      val layer = all.find(_.optInt("id", 0) == layerId).orElse(all.headOption.filter(_ => layerId == 0))
        .getOrElse(new JSONObject())
      val adminLayerInfo = layer.optJSONObject("adminLayerInfo")
      val timeInfo = layer.optJSONObject("timeInfo")
      val viewFilter = Option(adminLayerInfo).flatMap(a => Option(a.optJSONObject("viewLayerDefinition")))
        .flatMap(v => Option(v.optJSONObject("table"))).flatMap(t => Option(t.optJSONObject("filter")))
      val spatialReference = Option(srOf(properties.optJSONObject("spatialReference")))
        .getOrElse(Option(layer.optJSONObject("extent")).map(e => srOf(e.optJSONObject("spatialReference"))).orNull)
      val maxRecordCount = properties.optInt("maxRecordCount", DEFAULT_MAX_RECORD_COUNT)
      val dataSourceName = Option(properties.optJSONObject("adminServiceInfo"))
        .flatMap(a => Option(a.optJSONObject("database"))).flatMap(d => Option(d.optJSONObject("datasource")))
        .flatMap(text(_, "name")).getOrElse(sd.dataSourceName)

      Config(
        dataSourceName = dataSourceName,
        layerId = layer.optInt("id", 0),
        fields = fieldsOf(layer.optJSONArray("fields")),
        objectIdField = text(layer, "objectIdField"),
        globalIdField = text(layer, "globalIdField"),
        uniqueIdField = layer.opt("uniqueIdField") match {
          case o: JSONObject => text(o, "name")
          case _ => text(layer, "uniqueIdField")
        },
        displayField = text(layer, "displayField").orNull,
        geometryField = Option(adminLayerInfo).flatMap(a => Option(a.optJSONObject("geometryField")))
          .flatMap(text(_, "name")).orNull,
        geometryType = text(layer, "geometryType").map(GeometryType.fromEsriType).getOrElse(GeometryType.Unknown),
        hasZ = layer.optBoolean("hasZ", false),
        spatialReference = spatialReference,
        extent = Option(layer.optJSONObject("extent")).map(e => geometryOf(e, spatialReference)),
        timeInfo = if (timeInfo == null) TimeInfo() else TimeInfo(text(timeInfo, "startTimeField"),
          text(timeInfo, "endTimeField"), text(timeInfo, "trackIdField"), timeInfo.optBoolean("hasLiveData", false)),
        definitionQuery = text(layer, "definitionQuery"),
        viewDefinitionQuery = text(layer, "viewDefinitionQuery"),
        definitionExpression = text(layer, "definitionExpression"),
        viewLayerDefinitionFilter = viewFilter.map(f => ViewLayerDefinitionFilter(text(f, "fieldName"), text(f, "operator"),
          text(f, "geometryType"), Option(f.optJSONObject("geometry")).map(g => geometryOf(g, null)))),
        maxRecordCount = maxRecordCount,
        standardMaxRecordCount = layer.optInt("standardMaxRecordCount", maxRecordCount),
        tileMaxRecordCount = layer.optInt("tileMaxRecordCount", maxRecordCount),
        capabilities = text(layer, "capabilities").orElse(text(properties, "capabilities")),
        allowGeometryUpdates = layer.optBoolean("allowGeometryUpdates", true),
        serviceDefinition = Some(sd),
        jsonProperties = properties.toString)
    case None => null
  }

  /** The extent in WGS84 (an extent without a spatial reference is taken as WGS84; no extent is the default one). */
  def getExtentEnvelopeWGS84(extent: Option[MapGeometry]): Envelope = {
    val mapGeometry = extent.getOrElse(GeometryUtils.DEFAULT_MAP_GEOMETRY_EXTENT)
    val wgs84 = if (mapGeometry.getSpatialReference == null) mapGeometry
    else GeometryUtils.project(mapGeometry, GeometryUtils.SR_WGS84)
    wgs84.getGeometry.envelope
  }

  private def text(json: JSONObject, key: String): Option[String] =
    Option(json.optString(key, null)).map(_.trim).filter(_.nonEmpty)

  private def srOf(json: JSONObject): SpatialReference = {
    val wkid = if (json == null) 0 else json.optInt("wkid", json.optInt("latestWkid", 0))
    if (wkid > 0) SpatialReference.create(wkid) else null
  }

  private def geometryOf(json: JSONObject, defaultSR: SpatialReference): MapGeometry = {
    val mapGeometry = GeometryUtils.fromEsriJson(json.toString)
    if (mapGeometry.getSpatialReference == null && defaultSR != null) mapGeometry.setSpatialReference(defaultSR)
    mapGeometry
  }

  private def fieldsOf(fields: JSONArray): Array[Field] =
    if (fields == null) Array.empty
    else (0 until fields.length).map(fields.getJSONObject).map { f =>
      val name = f.getString("name")
      Field(name, f.optString("type", null), f.optString("alias", name), f.optJSONObject("domain"),
        f.optBoolean("editable", true), f.optBoolean("nullable", true),
        Option(f.opt("defaultValue")).filterNot(JSONObject.NULL.equals), None, f.optBoolean("visible", true))
    }.toArray
}
