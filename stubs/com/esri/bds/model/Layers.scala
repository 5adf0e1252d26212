// Stand-in for the host framework's layer, service and request models (com.esri.bds.model), written from the project's callers.
package com.esri.bds.model

import com.esri.arcgis.st.geometry.GeometryType
import com.esri.bds.util.GeometryUtils
import com.esri.core.geometry.{Envelope, Geometry, MapGeometry}
import org.json4s.JsonAST.JObject

case class FeatureLayerInfo(id: Int, name: String)

case class LayerMetadata(layerId: Int, name: String, fields: Fields, geometryType: GeometryType)

case class EditingInfo(lastEditDate: Long)

case class LayerDynamicMetadata(layerId: Int, name: String, extent: Envelope, timeExtent: Array[Long],
                                editingInfo: EditingInfo, lastTimeStamp: Long)

case class ValidateSQLRequest(sql: Option[String])

case class ValidateSQLError(code: Int, description: String)

case class ValidateSQLResponse(isValidSQL: Boolean = true, validationErrors: Option[Array[ValidateSQLError]] = None)

/** A renderer request; classificationDef is the classification definition JSON. */
case class GenerateRendererRequest(dataSourceName: String, id: Option[Int] = None, where: Option[String] = None,
                                   classificationDef: String = null)

/** The service JSON as the host checks it when a definition changes. */
case class ServiceInfo(currentVersion: Option[Double] = None,
                       serviceDescription: Option[String] = None,
                       maxRecordCount: Option[Int] = None,
                       capabilities: Option[String] = None,
                       layers: Option[List[JObject]] = None,
                       tables: Option[List[JObject]] = None)

/**
 * The spatial filter of a view layer: features must stand in `operator` relation (a spatialRel name) to the
 * geometry, tested on `fieldName`.
 */
case class ViewLayerDefinitionFilter(fieldName: Option[String] = None,
                                     operator: Option[String] = None,
                                     geometryType: Option[String] = None,
                                     geometry: Option[MapGeometry] = None) {

  /** The filter geometry in WGS84 (a geometry without a spatial reference is taken as WGS84), or null. */
  def getGeometryWGS84: Geometry = geometry.map { mapGeometry =>
    if (mapGeometry.getSpatialReference == null) mapGeometry.getGeometry
    else GeometryUtils.project(mapGeometry, GeometryUtils.SR_WGS84).getGeometry
  }.orNull
}
