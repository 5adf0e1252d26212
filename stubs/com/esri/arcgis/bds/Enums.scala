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

/** Field types of a data source, read from the index mapping; mappingType is the OpenSearch mapping type name. */
sealed abstract class BDSFieldType(val mappingType: java.lang.String)

object BDSFieldType {
  case object String extends BDSFieldType("keyword")
  case object Long extends BDSFieldType("long")
  case object Integer extends BDSFieldType("integer")
  case object Short extends BDSFieldType("short")
  case object Double extends BDSFieldType("double")
  case object Float extends BDSFieldType("float")
  case object Date extends BDSFieldType("date")
  case object GeoPoint extends BDSFieldType("geo_point")
  case object GeoShape extends BDSFieldType("geo_shape")

  private val values = Seq(String, Long, Integer, Short, Double, Float, Date, GeoPoint, GeoShape)

  /** The field type of an OpenSearch mapping type ("text" is a string too), if it is one of the above. */
  def fromMappingType(t: java.lang.String): Option[BDSFieldType] =
    if (t == "text") Some(String) else values.find(_.mappingType == t)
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
