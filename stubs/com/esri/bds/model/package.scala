// Stand-in for the host framework's model package object (com.esri.bds.model), written from the project's callers.
package com.esri.bds

import org.json4s.{DefaultFormats, Formats}

package object model {

  /** The json4s formats the host's model classes are read and written with. */
  val formats: Formats = DefaultFormats

  /** The host's service type, as the query dialect names it. */
  type Service = com.esri.arcgis.discovery.admin.services.Service
  val Service: com.esri.arcgis.discovery.admin.services.Service.type = com.esri.arcgis.discovery.admin.services.Service

}
