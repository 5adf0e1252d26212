// Stand-in for the host framework's field model (com.esri.bds.model Field, Fields, FieldType), written from the project's callers.
package com.esri.bds.model

import com.esri.arcgis.bds.EsriGeometryType
import com.esri.arcgis.bds.json.EsriGeometryTypeWrapper
import com.esri.arcgis.st.geometry.GeometryType

/** A layer field; `type` holds the service field type name, such as "esriFieldTypeString". */
case class Field(name: String,
                 `type`: String,
                 alias: String,
                 domain: AnyRef = null,
                 editable: Boolean = true,
                 nullable: Boolean = true,
                 defaultValue: Option[Any] = None,
                 geometryType: Option[GeometryType] = None,
                 visible: Boolean = true)

/** The fields of a layer with its special fields picked out. */
case class Fields(oidField: Option[Field],
                  globalIdField: Option[Field],
                  uniqueIdField: Option[Field],
                  geometryFieldName: String,
                  startTimeField: Option[Field],
                  endTimeField: Option[Field],
                  displayField: Option[Field],
                  trackIdField: Option[Field],
                  fields: Array[Field],
                  shapeType: GeometryType = GeometryType.Unknown) {

  def hasOidField: Boolean = oidField.isDefined

  def hasGeometryField: Boolean = geometryFieldName != null && shapeType != GeometryType.Unknown

  def getGeometryType: GeometryType = shapeType

  def getEsriGeometryType: EsriGeometryType = EsriGeometryType.fromString(GeometryType.toEsriTypeString(shapeType))

  def geometryType: EsriGeometryTypeWrapper = new EsriGeometryTypeWrapper(getEsriGeometryType)

  /** Fields whose values the host sets itself: object id, global id and geometry. */
  def getReservedFieldNames: Array[String] =
    (oidField.map(_.name) ++ globalIdField.map(_.name) ++ Option(geometryFieldName).filter(_ => hasGeometryField)).toArray
}

sealed abstract class FieldType(val name: String)

object FieldType {
  case object EsriObjectId extends FieldType("esriFieldTypeOID")
  case object EsriGlobalId extends FieldType("esriFieldTypeGlobalID")
  case object EsriString extends FieldType("esriFieldTypeString")
  case object EsriInteger extends FieldType("esriFieldTypeInteger")
  case object EsriSmallInteger extends FieldType("esriFieldTypeSmallInteger")
  case object EsLong extends FieldType("esriFieldTypeBigInteger")
  case object EsriDouble extends FieldType("esriFieldTypeDouble")
  case object EsriSingle extends FieldType("esriFieldTypeSingle")
  case object EsriDate extends FieldType("esriFieldTypeDate")
  case object EsriGeometry extends FieldType("esriFieldTypeGeometry")
  case object Unknown extends FieldType("esriFieldTypeUnknown")

  private val all = Seq(EsriObjectId, EsriGlobalId, EsriString, EsriInteger, EsriSmallInteger, EsLong, EsriDouble, EsriSingle,
    EsriDate, EsriGeometry)

  def fromString(name: String): FieldType = all.find(_.name.equalsIgnoreCase(name)).getOrElse(Unknown)

  def isNumeric(fieldType: FieldType): Boolean = fieldType match {
    case EsriObjectId | EsriInteger | EsriSmallInteger | EsLong | EsriDouble | EsriSingle => true
    case _ => false
  }

  /**
   * The service field type name of an OpenSearch mapping type ("keyword", "long", "geo_shape", ...), as the store's
   * BDSFieldTypeUtils answers it. Object and global ids are not derived from the mapping.
   */
  def toEsriFieldType(esFieldType: Any): String = String.valueOf(esFieldType).toLowerCase match {
    case "keyword" | "text" | "string" => EsriString.name
    case "long" | "integer" => EsriInteger.name
    case "short" | "byte" => EsriSmallInteger.name
    case "double" => EsriDouble.name
    case "float" | "half_float" => EsriSingle.name
    case "date" => EsriDate.name
    case "geo_point" | "geo_shape" => EsriGeometry.name
    case _ => Unknown.name
  }
}
