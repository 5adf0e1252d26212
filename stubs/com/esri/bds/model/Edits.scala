// Stand-in for the host framework's editing models (com.esri.bds.model), written from the project's callers.
package com.esri.bds.model

import com.esri.core.geometry.MapGeometry

/** A feature sent for adding or updating; attribute values are plain Java/Scala values. */
case class FeatureWithMapGeometry(attributes: Map[String, AnyRef], geometry: Option[MapGeometry] = None)

case class AddFeaturesRequest(dataSourceName: String, id: Int, features: Option[Array[FeatureWithMapGeometry]],
                              userInfo: Option[UserInfo] = None)

case class UpdateFeaturesRequest(dataSourceName: String, id: Int, features: Option[Array[FeatureWithMapGeometry]],
                                 userInfo: Option[UserInfo] = None)

case class AGSError(code: Int, description: String)

case class EditResult(objectId: Option[Long], success: Boolean, globalId: Option[String] = None,
                      error: Option[AGSError] = None)

case class AddResults(addResults: Array[EditResult])

case class UpdateResults(updateResults: Array[EditResult])

case class DeleteResults(deleteResults: Option[Array[EditResult]], successCount: Int, failureCount: Int, success: Boolean)

/** The edits of one layer in an applyEdits request; deletes are object ids, or one where clause. */
case class LayerEdits(id: Int,
                      adds: Option[Array[FeatureWithMapGeometry]] = None,
                      updates: Option[Array[FeatureWithMapGeometry]] = None,
                      deletes: Option[Array[String]] = None)

case class ApplyEditsRequest(dataSourceName: String, edits: Option[Array[LayerEdits]], userInfo: Option[UserInfo] = None)

case class ApplyEditResult(id: Option[Int],
                           addResults: Option[Array[EditResult]] = None,
                           updateResults: Option[Array[EditResult]] = None,
                           deleteResults: Option[Array[EditResult]] = None)

case class ApplyEditResults(results: Option[Array[ApplyEditResult]], success: Boolean)

case class CalculateRequest(dataSourceName: String)

case class CalculateResponse(success: Boolean, updatedFeatureCount: Long)
