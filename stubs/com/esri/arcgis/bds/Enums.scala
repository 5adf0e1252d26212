// Stand-in for the store client library's enumerations (com.esri.arcgis.bds), written from the project's callers.
package com.esri.arcgis.bds

sealed abstract class EsriGeometryType

object EsriGeometryType {
  case object esriGeometryPoint extends EsriGeometryType
  case object esriGeometryMultipoint extends EsriGeometryType
  case object esriGeometryPolyline extends EsriGeometryType
  case object esriGeometryPolygon extends EsriGeometryType
  case object esriGeometryEnvelope extends EsriGeometryType
  case object esriGeometryLine extends EsriGeometryType
  case object esriGeometryUnknown extends EsriGeometryType

  private val values: Seq[EsriGeometryType] = Seq(esriGeometryPoint, esriGeometryMultipoint, esriGeometryPolyline,
    esriGeometryPolygon, esriGeometryEnvelope, esriGeometryLine, esriGeometryUnknown)

  /** Names are matched ignoring case; any other name, "esriGeometryTypeUnknown" included, is esriGeometryUnknown. */
  def fromString(s: String): EsriGeometryType = values.find(_.toString.equalsIgnoreCase(s)).getOrElse(esriGeometryUnknown)
}

/** Cell styles of level-of-detail aggregations; the names equal the host model's LodType names. */
sealed abstract class LodType

object LodType {
  case object geohash extends LodType
  case object square extends LodType
  case object flatTriangle extends LodType
  case object pointyTriangle extends LodType
  case object flatHexagon extends LodType
  case object pointyHexagon extends LodType
  case object unknown extends LodType

  private val values: Seq[LodType] = Seq(geohash, square, flatTriangle, pointyTriangle, flatHexagon, pointyHexagon, unknown)

  def fromString(s: String): LodType = values.find(_.toString.equalsIgnoreCase(s)).getOrElse(unknown)
}

/** Styles of the stored cell keys of a data source (esriGeoHashAttributes); names as in LodType. */
sealed abstract class GeoHashStyle

object GeoHashStyle {
  case object square extends GeoHashStyle
  case object flatTriangle extends GeoHashStyle
  case object pointyTriangle extends GeoHashStyle
  case object flatHexagon extends GeoHashStyle
  case object pointyHexagon extends GeoHashStyle

  private val values: Seq[GeoHashStyle] = Seq(square, flatTriangle, pointyTriangle, flatHexagon, pointyHexagon)

  def fromString(s: String): GeoHashStyle =
    values.find(_.toString.equalsIgnoreCase(s)).getOrElse(throw new IllegalArgumentException(s"Unknown cell style: $s"))
}

sealed abstract class ServiceType

object ServiceType {
  case object FeatureServer extends ServiceType
  case object MapServer extends ServiceType

  private val values: Seq[ServiceType] = Seq(FeatureServer, MapServer)

  def fromString(s: String): ServiceType =
    values.find(_.toString.equalsIgnoreCase(s)).getOrElse(throw new IllegalArgumentException(s"Unknown service type: $s"))
}

/** Field types of a data source, read from the index mapping. */
sealed abstract class BDSFieldType

object BDSFieldType {
  case object String extends BDSFieldType
  case object Long extends BDSFieldType
  case object Integer extends BDSFieldType
  case object Short extends BDSFieldType
  case object Double extends BDSFieldType
  case object Float extends BDSFieldType
  case object Date extends BDSFieldType
  case object GeoPoint extends BDSFieldType
  case object GeoShape extends BDSFieldType

  /** The field type of an OpenSearch mapping type, if it is one of the above. */
  def fromMappingType(t: java.lang.String): Option[BDSFieldType] = t match {
    case "keyword" | "text" => Some(String)
    case "long" => Some(Long)
    case "integer" => Some(Integer)
    case "short" => Some(Short)
    case "double" => Some(Double)
    case "float" => Some(Float)
    case "date" => Some(Date)
    case "geo_point" => Some(GeoPoint)
    case "geo_shape" => Some(GeoShape)
    case _ => None
  }
}

/** How new object ids are made; the data source property "objectIdStrategy" names it. */
sealed abstract class ObjectIdStrategy

object ObjectIdStrategy {
  case object ObjectId32Bit extends ObjectIdStrategy
  case object ObjectId64Bit extends ObjectIdStrategy

  /** A missing or unknown name is ObjectId64Bit. */
  def getObjectIdStrategy(s: String): ObjectIdStrategy =
    Seq(ObjectId32Bit, ObjectId64Bit).find(_.toString.equalsIgnoreCase(s)).getOrElse(ObjectId64Bit)
}
