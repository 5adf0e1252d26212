// Stand-in for the host's discovery service description (com.esri.arcgis.discovery.admin.services.Service), written from the project's callers.
package com.esri.arcgis.discovery.admin.services

import com.esri.arcgis.bds.ServiceDefinition
import org.json.JSONObject

/** A published service as the host lists it; its JSON properties are the service JSON. */
class Service(val serviceName: String, jsonProperties: JSONObject) {
  def getJsonProperties: JSONObject = jsonProperties
}

object Service {

  def fromServiceDefinition(sd: ServiceDefinition): Service = new Service(sd.serviceName, jsonPropertiesOf(sd.definitionJson))

  /** The "jsonProperties" member of a stored definition JSON (an object, or a string holding one). */
  def jsonPropertiesOf(definitionJson: String): JSONObject = new JSONObject(definitionJson).get("jsonProperties") match {
    case properties: JSONObject => properties
    case other => new JSONObject(other.toString)
  }
}
