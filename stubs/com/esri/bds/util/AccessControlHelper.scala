// Stand-in for the host framework's access control (com.esri.bds.util.AccessControlHelper), written from the project's callers.
package com.esri.bds.util

import com.esri.arcgis.bds.EditOptions
import com.esri.bds.Config
import com.esri.bds.model.UserInfo

/**
 * Plain access control: an operation is allowed when the layer's capabilities name it ("Query", "Create", "Update",
 * "Delete"), or when the layer has no capabilities. Users get no extra where clauses.
 */
object AccessControlHelper {

  private def allowed(config: Config, operation: String): Boolean =
    config.capabilities.forall(_.split(",").exists(_.trim.equalsIgnoreCase(operation)))

  def allowToQuery(config: Config, userInfo: Option[UserInfo]): Boolean = allowed(config, "Query")

  def allowToCreate(config: Config, userInfo: Option[UserInfo]): Boolean = allowed(config, "Create")

  def allowToUpdate(config: Config, userInfo: Option[UserInfo]): Boolean = allowed(config, "Update")

  def allowToDelete(config: Config, userInfo: Option[UserInfo]): Boolean = allowed(config, "Delete")

  def userInfoToWhereClauseForQuery(config: Config, userInfo: UserInfo): Option[String] = None

  def userInfoToWhereClauseForDelete(config: Config, userInfo: UserInfo): Option[String] = None

  def buildEditOptions(config: Config, userInfo: Option[UserInfo], oidFieldName: String): EditOptions =
    new EditOptions(oidFieldName, config.allowGeometryUpdates)
}
