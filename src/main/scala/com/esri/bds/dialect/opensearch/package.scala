/*
 * Implicit conversions in both directions between the BDS library's geometry-type and
 * level-of-detail enums and the local GeometryType and model.LodType. Each one renders the value
 * on one side as a string and parses that string on the other side.
 */
package com.esri.bds.dialect

import com.esri.arcgis.bds.LodType
import com.esri.arcgis.{bds => BDS}
import com.esri.arcgis.st.geometry.GeometryType
import com.esri.bds.model

import scala.language.implicitConversions

package object opensearch {

  implicit def fromBDS(geometryType: BDS.EsriGeometryType): GeometryType = GeometryType.fromEsriType(geometryType.toString)

  implicit def toBDS(geometryType: GeometryType): BDS.EsriGeometryType = BDS.EsriGeometryType.fromString(GeometryType.toEsriTypeString(geometryType))

  /**
   * The Option forms convert only a value that is present, so None stays None.
   */
  implicit def fromBDS(geometryType: Option[BDS.EsriGeometryType]): Option[GeometryType] = {
    geometryType.map(geomType => GeometryType.fromEsriType(geomType.toString))
  }

  implicit def toBDS(geometryType: Option[GeometryType]): Option[BDS.EsriGeometryType] = {
    geometryType.map(geomType => BDS.EsriGeometryType.fromString(GeometryType.toEsriTypeString(geomType)))
  }

  implicit def fromBDS(lodType: LodType): model.LodType = model.LodType.fromString(lodType.toString)

  implicit def toBDS(lodType: model.LodType): LodType = LodType.fromString(lodType.toString)

}
