/*
  Provides classes that implement Response trait and parse OpenSearch response.
 */
package com.esri.bds.dialect.opensearch.query

import com.esri.arcgis.bds.json.JacksonUtil
import com.esri.arcgis.bds.{EsriGeometryType, QueryResponse, QueryResponseItem, SafeCast}
import com.esri.arcgis.bds.aggregation.esrigeohash.{GeoHashBin, TriangleHashInfo}
import com.esri.arcgis.bds.aggregation.util.{EsriGeoHashLodUtils, EsriGeoHashUtils, HexagonHashUtils, TriangleHashUtils}
import com.esri.arcgis.bds.json.EsriGeometryTypeWrapper
import com.esri.arcgis.st.geometry.Geometry
import com.esri.arcgis.st.geometry.GeometryType
import com.esri.arcgis.st.geometry.MapGeometry
import com.esri.arcgis.st.geometry.Point
import com.esri.arcgis.st.geometry.SpatialReference
import com.esri.arcgis.st.geometry.ImplicitEnvelopeOperations
import com.esri.arcgis.st.geometry.ImplicitGeometryOps
import com.esri.arcgis.st.time.TimeUnit
import com.esri.bds.ConnectionInfoFactory
import com.esri.bds.dialect.QueryDialect
import com.esri.bds.dialect.opensearch.QueryParsingUtils
import com.esri.bds.model.Feature
import com.esri.bds.model.FeatureSet
import com.esri.bds.model.FeatureSetCountAndExtentOnly
import com.esri.bds.model.FeatureSetCountOnly
import com.esri.bds.model.FeatureSetExtentOnly
import com.esri.bds.model.FeatureSetObjectIdsOnly
import com.esri.bds.model.FeatureSetUniqueIdsOnly
import com.esri.bds.model.Field
import com.esri.bds.model.FieldType
import com.esri.bds.model.LodType
import com.esri.bds.model.Metadata
import com.esri.bds.model.OutStatistics
import com.esri.bds.model.ResultSet
import com.esri.bds.model.SpaceTimeFeatureSet
import com.esri.bds.model.SpaceTimeStatistics
import com.esri.bds.model.SpaceTimeStatisticsAccumulator
import com.esri.bds.model.StatisticType
import com.esri.bds.util.GeoHashUtils
import com.esri.bds.util.GeometryUtils
import com.esri.bds.util.LodUtils
import com.esri.bds.util.OutStatisticsUtils
import com.esri.bds.util.OptionUtils._
import com.esri.core.geometry.MultiPoint
import com.esri.core.geometry.Point2D
import com.esri.core.geometry.Polygon
import com.esri.core.geometry.Polyline
import com.fasterxml.jackson.databind.JsonNode
import com.esri.core.geometry.{Envelope => GeomEnvelope}
import com.fasterxml.jackson.databind.node.{JsonNodeType, NumericNode}
import org.apache.commons.lang3.StringUtils
import org.json4s.Formats
import org.opensearch.search.sort.SortOrder

import java.time.Instant
import scala.collection.mutable
import scala.collection.mutable.{ArrayBuffer, ListBuffer}
import scala.math.ScalaNumericAnyConversions
import scala.util.Try

import java.util.{Map => JMap}

/**
  * Results functions.
  */
object Results {
  @transient implicit private lazy val formats: Formats = com.esri.bds.model.formats

  /* Suffix used to name squared sum attributes. */
  private val SQUARED_SUM = "_squared_sum"

  /**
    * Accepts aggregations node with either root filter or metrics aggregations as children.
    * Removes the root filter if necessary and returns requested aggregations.
    */
  private def removeFilter(
      request: SearchRequest,
      aggregations: Option[JsonNode]): Option[JsonNode] = {
    // When the request carries a filter, or the response holds a child named by
    // QueryDialect.FILTER_AGGREGATION_NAME, the requested aggregations sit one level down under
    // that filter aggregation. So the method steps into that child, and every parser below can
    // read its own aggregation names from the returned node.
    if (request.hasFilter || aggregations.exists(_.has(QueryDialect.FILTER_AGGREGATION_NAME))) {
      aggregations.map(_.get(QueryDialect.FILTER_AGGREGATION_NAME))
    } else {
      // Without a filter the node is already the parent of the requested aggregations, so it
      // passes through unchanged. A None response stays None.
      aggregations
    }
  }

  /**
    * There are two cases: 1) the any is a Scala numeric or a Long, we return it as milliseconds
    *                      2) otherwise, try parsing its text first in ISO format then in long milliseconds format
    * @param anyOpt any value as option
    * @return if possible, the epoch in milliseconds
    */
  def parseEpochMilli(anyOpt: Option[Any]): Option[Long] = {

    // Examples: Some(BigDecimal(12.9)) gives Some(12) and Some(1500L) gives Some(1500). A boxed
    // Integer 1500 matches neither numeric case, so it falls through to text, where Instant.parse
    // fails and "1500".toLong gives Some(1500). Some("abc") and None both give None.
    anyOpt.flatMap(any =>
      any match {
        // Scala numeric wrappers such as BigDecimal and BigInt implement
        // ScalaNumericAnyConversions. Their toLong drops any fractional part.
        case number: ScalaNumericAnyConversions =>
          Option(number.toLong)
        // A boxed java.lang.Long read from a hit matches here and is taken as epoch milliseconds
        // as is.
        case long: Long =>
          Option(long)
        case _ => {
          // The text is tried as an ISO-8601 instant first and then as a plain integer. Text such
          // as "1.5" fails both attempts, and the Option comes out empty instead of an exception
          // being thrown.
          Try(Instant.parse(any.toString).toEpochMilli)
            .toOption
            .orElse(Try(any.toString.toLong).toOption)
        }
      })

  }

  /**
    * Projects and generalizes geometry.
    *
    * @param esriGeometryType        geometry type.
    * @param geometry                geometry.
    * @param outSR                   output spatial reference.
    * @param inSR                    input spatial reference.
    * @param maxAllowableOffset      generalization offset.
    * @param geometryPrecision       rounding precision.
    * @param returnClusters          whether to return the center point instead of the geometry.
    * @return Some projected and generalized geometry or None if a failure occurred.
    */
  def projectGeneralizeGeometry(
      esriGeometryType: EsriGeometryType,
      geometry: Option[Geometry],
      outSR: SpatialReference,
      inSR: SpatialReference = GeometryUtils.SR_WGS84,
      maxAllowableOffset: Option[String] = None,
      geometryPrecision: Int = -1,
      returnClusters: Boolean = false
  ): Option[Geometry] = {
    // No geometry in means no geometry out. Otherwise the geometry is projected from inSR to
    // outSR, generalized by maxAllowableOffset and, when geometryPrecision is zero or more,
    // rounded. The result depends on the declared esriGeometryType rather than on the runtime
    // class.
    geometry match {
      case Some(geom) =>
        esriGeometryType match {
          // Points go through the same project, generalize and round steps. returnClusters is not
          // consulted here, because a point is already its own center.
          case EsriGeometryType.esriGeometryPoint =>
            try {
              val projectedGeometry = GeometryUtils.project(geom, outSR, inSR)
              val generalizedGeometry =
                GeometryUtils.generalize(projectedGeometry, maxAllowableOffset)
              if (geometryPrecision >= 0) {
                // The return value of the rounding call is not kept. The Option built on the next
                // line wraps generalizedGeometry itself.
                GeometryParser.round2GeometryPrecision(generalizedGeometry, geometryPrecision)
              }
              Option.apply(generalizedGeometry)
            } catch {
              // Any throwable from projection, generalization or rounding turns into None. The
              // caller then gets a feature without geometry instead of a failed parse.
              case _: Throwable =>
                // Failed to execute function - returning None.
                None
            }
          // Multi-vertex types and envelopes share one path, which adds envelope normalization and
          // the cluster center-point option.
          case EsriGeometryType.esriGeometryPolyline |
              EsriGeometryType.esriGeometryPolygon |
              EsriGeometryType.esriGeometryEnvelope |
              EsriGeometryType.esriGeometryLine |
              EsriGeometryType.esriGeometryMultipoint =>
            try {
              val projectedGeometry = {
                val geometry = GeometryUtils.project(geom, outSR, inSR)
                geometry match {
                  // When the declared type is an envelope but projection hands back a Polygon, the
                  // polygon is collapsed to its bounding envelope, so the output keeps the
                  // declared envelope type.
                  case p: Polygon if esriGeometryType == EsriGeometryType.esriGeometryEnvelope =>
                    p.envelope
                  case other: Geometry =>
                    other
                }
              }
              val generalizedGeometry =
                GeometryUtils.generalize(projectedGeometry, maxAllowableOffset)
              if (geometryPrecision >= 0) {
                GeometryParser.round2GeometryPrecision(generalizedGeometry, geometryPrecision)
              }
              // With returnClusters the generalized shape is replaced by its 2D center point. For
              // example, a square cell from (0,0) to (2,2) becomes Point(1,1).
              if (returnClusters) {
                Option.apply(Point(generalizedGeometry.calculateCenterPoint2D()))
              } else {
                Option.apply(generalizedGeometry)
              }
            } catch {
              case _: Throwable =>
                // Failed to execute function - returning None.
                None
            }
        }
      case None => None
    }
  }

  /**
    * Returns the child "aggregations" node if present, otherwise the given node itself.
    * @param aggregations the aggregations node
    * @return the effective aggregations node
    */
  def normalizeAggregations(aggregations: JsonNode): JsonNode = {
    // Example: {"aggregations":{"x":{...}}} yields the inner {"x":{...}} node, while {"x":{...}}
    // is returned unchanged. This lets callers accept either a full response section or a bucket
    // that already holds the sub-aggregations.
    val aggregationsChild = aggregations.get("aggregations")
    if (null == aggregationsChild) {
      aggregations
    } else {
      aggregationsChild
    }
  }

  /**
    * Creates feature from response item.
    *
    * @param request               search request.
    * @param hit                   hit, a response item with fields, fetched from index.
    * @param fieldsWithoutGeometry array with attribute fields, without geometry.
    * @param geometryParser        geometry parser.
    * @param geoHashParser         geo_hash parser.
    * @param geometryPrecision     rounding precision.
    * @return a new feature.
    */
  def createFeature(
      request: SearchRequest,
      hit: QueryResponseItem,
      fieldsWithoutGeometry: Array[Field],
      geometryParser: GeometryParser,
      geoHashParser: GeometryParser,
      geometryPrecision: Int
  ): Feature = {

    // Both values are lazy. Parsing and projecting the stored geometry happen only if the geometry
    // is returned or if the centroid has to fall back to it, and they then happen at most once per
    // feature.
    lazy val parsedGeometry = geometryParser.parse(hit)
    lazy val projectedGeometry = {
      projectGeneralizeGeometry(
        request.fields.getEsriGeometryType,
        parsedGeometry,
        request.queryRequest.outSR,
        GeometryUtils.SR_WGS84,
        request.queryRequest.maxAllowableOffset,
        geometryPrecision
      )
    }

    // Attributes are parsed from the hit regardless of the geometry flags.
    val attributes = parseAttributes(request, hit, fieldsWithoutGeometry)

    // When a centroid is requested, the point parsed from the "---geo_hash---" field is preferred
    // and projected like any point. Only when that parser yields nothing is the centroid derived
    // from the projected main geometry.
    val centroid: Option[Geometry] = {
      if (request.returnCentroid) {
        val geoHashPoint = geoHashParser.parse(hit)
        geoHashPoint match {
          case Some(_) =>
            projectGeneralizeGeometry(
              EsriGeometryType.esriGeometryPoint,
              geoHashPoint,
              request.queryRequest.outSR,
              GeometryUtils.SR_WGS84,
              request.queryRequest.maxAllowableOffset,
              geometryPrecision
            )
          case _ =>
            // This fallback forces the lazy projectedGeometry, so the center point is computed in
            // outSR, after generalization. It also does so when returnGeometry is false.
            projectedGeometry
              .map(geom => {
                com.esri.arcgis.bds.GeometryUtils.calculateCenterPoint2D(geom)
              })
              .map(new com.esri.core.geometry.Point(_))
        }
      } else None
    }

    val geometry = {
      // The geometry is attached only when the request asks for it. The centroid above is
      // independent of this flag.
      if (request.returnGeometry) projectedGeometry
      else None
    }

    Feature(attributes, geometry, centroid)
  }

  /**
    * Parses feature attributes.
    *
    * @param request               search request.
    * @param hit                   hit, a response item with fields, fetched from index.
    * @param fieldsWithoutGeometry array containing names of fields without geometry.
    * @return a Map with field names as keys and field values as values.
    */
  def parseAttributes(
      request: SearchRequest,
      hit: QueryResponseItem,
      fieldsWithoutGeometry: Array[Field]
  ): Map[String, Any] = {

    // Returns one entry per field in fieldsWithoutGeometry, with null where a value is missing or
    // cannot be converted, plus the unique-id entry when that field is requested.
    val fields = request.fields
    val outFieldNames = request.outFieldNames
    // The unique id is taken from hit.id, not from the hit's fields, and only when its field name
    // is among the out fields. Because it is appended with ++ at the end, it replaces any
    // same-named entry produced by the loop below.
    val uniqueIdAttribute: Map[String, Any] = fields.uniqueIdField match {
      case Some(uniqueIdField) =>
        if (outFieldNames.contains(uniqueIdField.name)) {
          Map(uniqueIdField.name -> hit.id)
        } else Map.empty
      case None => Map.empty
    }
    // Each field's type string selects a SafeCast conversion of the raw value in hit.fields. The
    // pair (name, value or null) is produced for every field, so a missing value still shows up as
    // a key with null.
    fieldsWithoutGeometry
      .map(field => {
        val fieldValues = hit.fields
        val properValue: Option[Any] =
          try {

            field.`type` match {
              case "esriFieldTypeDate" =>
                // Dates are normalized to epoch milliseconds through parseEpochMilli, which
                // accepts numbers, ISO instants and integer text.
                parseEpochMilli(Option(fieldValues.get(field.name)))
              case "esriFieldTypeGlobalID" =>
                SafeCast.asStringOpt(fieldValues, field.name)
              case "esriFieldTypeDouble" =>
                SafeCast.asDoubleOpt(fieldValues, field.name)
              case "esriFieldTypeInteger" =>
                SafeCast.asIntOpt(fieldValues, field.name)
              case "esriFieldTypeOID" =>
                SafeCast.asLongOpt(fieldValues, field.name)
              case "esriFieldTypeSingle" =>
                SafeCast.asFloatOpt(fieldValues, field.name)
              case "esriFieldTypeSmallInteger" =>
                SafeCast.asShortOpt(fieldValues, field.name)
              case "esriFieldTypeString" =>
                SafeCast.asStringOpt(fieldValues, field.name)
              // Any type string not listed above yields no value, so the attribute is present with
              // null.
              case _ => Option.empty
            }

          } catch {
            // A conversion that throws gives null for that one field. The remaining attributes of
            // the hit are still produced.
            case _: Throwable => None
          }
        (field.name, properValue.orNull)
      })
      .toMap ++ uniqueIdAttribute

  }

  /**
    * Creates fields for OutStatistics
    * @param outStatistics out statistics in request
    */
  def getOutStatisticsFields(outStatistics: Array[OutStatistics]): Array[Field] = {
    // Builds one output field per statistic, named and aliased by outStatisticFieldName. Count and
    // CountDistinct are declared as integers, and Avg, Max, Min, Sum, Stddev and Var as doubles.
    outStatistics.map(outStat => {
      val alias = outStat.outStatisticFieldName
      val fieldType = outStat.statisticType match {
        case StatisticType.Avg           => FieldType.EsriDouble.name
        case StatisticType.Count         => FieldType.EsriInteger.name
        case StatisticType.CountDistinct => FieldType.EsriInteger.name
        case StatisticType.Max           => FieldType.EsriDouble.name
        case StatisticType.Min           => FieldType.EsriDouble.name
        case StatisticType.Sum           => FieldType.EsriDouble.name
        case StatisticType.Stddev        => FieldType.EsriDouble.name
        case StatisticType.Var           => FieldType.EsriDouble.name
        // Statistic types not listed, such as the spatial aggregates, get a null field type.
        // Callers pass only non-spatial statistics here.
        case _                           => null
      }
      Field(outStat.outStatisticFieldName, fieldType, alias)
    })
  }

  /**
    * Obtains out statistics attributes
    * @param bucket the aggregation's bucket; may be null, in which case counts are 0 and
    *               other statistics are null
    * @param outStatistics   out statistics as given by the request
    * @return a map of attribute name vs attribute value
    */
  def getOutStatisticsAttributes(
      bucket: JsonNode,
      outStatistics: Array[OutStatistics]): Map[String, Any] = {
    // An absent bucket stands for an empty result: each Count statistic becomes 0 and every other
    // statistic, CountDistinct included, becomes null. With no statistics requested the map is
    // empty.
    if (Option(bucket).isEmpty) {
      if (outStatistics.isEmpty) {
        return Map.empty
      } else {
        return outStatistics
          .map(outStat => {
            if (outStat.statisticType == StatisticType.Count) {
              // count of empty set is 0
              outStat.outStatisticFieldName -> 0
            } else {
              outStat.outStatisticFieldName -> null
            }
          })
          .toMap
      }

    }

    // The statistic sub-aggregations may sit directly in the bucket or under an "aggregations"
    // child. Both layouts resolve to the node holding them.
    val outStatisticsAggregations = normalizeAggregations(bucket)
    if (Option(outStatisticsAggregations).isEmpty) {
      return Map.empty
    }
    outStatistics
      .map(outStat => {
        try {
          // Each statistic is looked up under its own output name, for example "/avg_price/value".
          // A missing path gives Jackson's MissingNode, whose asDouble(0.0) and asLong(0) return
          // the defaults, so absent values read as 0 instead of throwing.
          val aliasedValue: (String, Any) = outStat.statisticType match {
            case StatisticType.Avg =>
              val propertyValue =
                outStatisticsAggregations.at(s"/${outStat.outStatisticFieldName}/value")
              val value = propertyValue.asDouble(0.0)
              (outStat.outStatisticFieldName, value)
            case StatisticType.Count =>
              val propertyValue =
                outStatisticsAggregations.at(s"/${outStat.outStatisticFieldName}/value")
              val value = propertyValue.asLong(0)
              (outStat.outStatisticFieldName, value)
            case StatisticType.CountDistinct =>
              val propertyValue =
                outStatisticsAggregations.at(s"/${outStat.outStatisticFieldName}/value")
              val value = propertyValue.asLong(0)
              (outStat.outStatisticFieldName, value)
            case StatisticType.Max =>
              val value = outStatisticsAggregations.at(s"/${outStat.outStatisticFieldName}/value")
              // A numeric node keeps its boxed Number (Integer, Long, Double and so on), so
              // integer maxima stay integral. Anything else goes through asLong(0): a missing
              // value becomes 0 and numeric text such as "12" becomes 12.
              value.getNodeType match {
                case JsonNodeType.NUMBER => (outStat.outStatisticFieldName, value.numberValue())
                case _                   => (outStat.outStatisticFieldName, value.asLong(0))
              }
            case StatisticType.Min =>
              val value = outStatisticsAggregations.at(s"/${outStat.outStatisticFieldName}/value")
              value.getNodeType match {
                case JsonNodeType.NUMBER => (outStat.outStatisticFieldName, value.numberValue())
                case _                   => (outStat.outStatisticFieldName, value.asLong(0))
              }
            case StatisticType.Sum =>
              val value = outStatisticsAggregations.at(s"/${outStat.outStatisticFieldName}/value")
              value.getNodeType match {
                case JsonNodeType.NUMBER => (outStat.outStatisticFieldName, value.numberValue())
                case _                   => (outStat.outStatisticFieldName, value.asLong(0))
              }
            // Stddev and Var are read from the "std_deviation" and "variance" members of the
            // statistic's aggregation, not from "value".
            case StatisticType.Stddev =>
              val value = outStatisticsAggregations
                .at(s"/${outStat.outStatisticFieldName}/std_deviation")
                .asDouble(0)
              (outStat.outStatisticFieldName, value)
            case StatisticType.Var =>
              val value = outStatisticsAggregations
                .at(s"/${outStat.outStatisticFieldName}/variance")
                .asDouble(0)
              (outStat.outStatisticFieldName, value)
            case _ => (outStat.outStatisticFieldName, null)

          }
          aliasedValue
        } catch {
          // A failure while reading one statistic gives 0 for it and leaves the other statistics
          // untouched.
          case _: Throwable =>
            (outStat.outStatisticFieldName, 0)
        }
      })
      .toMap
  }

  /**
   * Turns the spatial aggregate results of one bucket into geometries keyed by statistic name,
   * together with matching geometry field definitions. Both parts are None when no spatial
   * statistic is requested.
   */
  private def parseSpatialAggregatesOutStats(
      bucket: JsonNode,
      spatialAggregateStats: Array[OutStatistics]
  ): (Option[Array[Field]], Option[Map[String, Geometry]]) = {
    if (spatialAggregateStats.length == 0) {
      return (None, None)
    }
    val geometries: Map[String, Geometry] = spatialAggregateStats
      .map(stat => {
        try {
          val geometry: (String, Geometry) = stat.statisticType match {
            case StatisticType.EnvelopeAggregate =>
              // The bounds become an envelope of xmin = top_left.lon, ymin = bottom_right.lat,
              // xmax = bottom_right.lon and ymax = top_left.lat. For example, top_left (lat 10,
              // lon -5) with bottom_right (lat 2, lon 7) gives Envelope(-5, 2, 7, 10). A missing
              // node throws, and the catch below turns that into null.
              val bounds = bucket.get(stat.outStatisticFieldName).get("bounds")
              val topLeftLat = bounds.get("top_left").get("lat").asDouble()
              val topLeftLon = bounds.get("top_left").get("lon").asDouble()
              val bottomRightLat = bounds.get("bottom_right").get("lat").asDouble()
              val bottomRightLon = bounds.get("bottom_right").get("lon").asDouble()

              (
                stat.outStatisticFieldName,
                com.esri.arcgis.st.geometry
                  .Envelope(topLeftLon, bottomRightLat, bottomRightLon, topLeftLat)
              )
            case StatisticType.CentroidAggregate =>
              // The centroid aggregation's location holds lat and lon. The point is built as (lon,
              // lat), that is x then y.
              val location = bucket.get(stat.outStatisticFieldName).get("location")
              (
                stat.outStatisticFieldName,
                com.esri.arcgis.st.geometry.Point(location.get("lon").asDouble(), location.get("lat").asDouble())
              )
            case StatisticType.ConvexHullAggregate =>
              // The convex hull arrives as two partial results, "convexhull_left" and
              // "convexhull_right". When both are present they are merged with
              // OutStatisticsUtils.combineConvexHulls. Otherwise the one present is used. A result
              // is kept only if it is a Polygon, and anything else becomes null.
              val convexhullLeft = bucket.get(stat.outStatisticFieldName).get("convexhull_left")
              val convexHullLeftGeom = getConvexHullGeometry(convexhullLeft)
              val convexhullRight = bucket.get(stat.outStatisticFieldName).get("convexhull_right")
              val convexHullRightGeom = getConvexHullGeometry(convexhullRight)
              if (convexHullLeftGeom != null && convexHullRightGeom != null) {
                val convexHullGeom = OutStatisticsUtils.combineConvexHulls(convexHullLeftGeom, convexHullRightGeom)
                (stat.outStatisticFieldName, if (convexHullGeom != null && convexHullGeom.getType == GeometryType.Polygon) {
                  convexHullGeom
                } else null)
              } else if (convexHullLeftGeom != null) {
                (stat.outStatisticFieldName, if (convexHullLeftGeom.getType == GeometryType.Polygon) {
                  convexHullLeftGeom
                } else null)
              } else if (convexHullRightGeom != null) {
                (stat.outStatisticFieldName, if (convexHullRightGeom.getType == GeometryType.Polygon) {
                  convexHullRightGeom
                } else null)
              } else (stat.outStatisticFieldName, null)

            case _ => (stat.outStatisticFieldName, null)

          }
          geometry
        } catch {
          // Only Exception is caught here. Any such failure leaves this statistic with a null
          // geometry while the others are still produced.
          case e: Exception => {
            (stat.outStatisticFieldName, null)
          }
        }
      })
      .toMap
    // The declared geometry types mirror the branches above: envelope, point, polygon, and Unknown
    // for any other type.
    val geometryFields: Array[Field] = spatialAggregateStats.map(stat => {
      val name = stat.outStatisticFieldName
      val geomType = stat.statisticType match {
        case StatisticType.EnvelopeAggregate =>
          GeometryType.Envelope
        case StatisticType.CentroidAggregate =>
          GeometryType.Point
        case StatisticType.ConvexHullAggregate =>
          GeometryType.Polygon
        case _ =>
          GeometryType.Unknown
      }
      // Each geometry field uses the statistic name both as its name and as its alias, and it
      // carries the geometry type as an extra property.
      Field(name, "esriFieldTypeGeometry", name, geometryType = Option.apply(geomType))
    })
    (Option.apply(geometryFields), Option.apply(geometries))
  }

  /***
    * finds convex hull geometry created by
    * @param convexhullNode node containing geospatial representation of convexhull
    * @return convex hull geometry
    */
  private def getConvexHullGeometry(convexhullNode: JsonNode): Geometry = {
    // A null or empty node means no hull, so it returns null. Otherwise the node is expected to
    // hold {"type":{"type":..., "coordinates":...}}, with coordinates as [lon, lat] pairs.
    if (convexhullNode == null || convexhullNode.isEmpty) {
      null
    } else {
      val coordinates = convexhullNode.get("type").get("coordinates")
      convexhullNode.get("type").get("type").asText() match {
        case "Polygon" => {
          // Only the first ring of the polygon coordinates is read, so any further rings are
          // ignored.
          val coordinateList = coordinates.get(0)
          val polygonPoints: Seq[Point] = for {
            index <- 0 until coordinateList.size()
          } yield {
            val lonLat = coordinateList.get(index)
            Point(lonLat.get(0).asDouble(), lonLat.get(1).asDouble())
          }
          com.esri.arcgis.st.geometry.Polygon(Seq(polygonPoints))
        }
        case "LineString" => {
          val linePoints: Seq[Point] = for {
            index <- 0 until coordinates.size()
          } yield {
            val lonLat = coordinates.get(index)
            Point(lonLat.get(0).asDouble(), lonLat.get(1).asDouble())
          }
          com.esri.arcgis.st.geometry.Polyline(Seq(linePoints))
        }
        // A single point's coordinates are one [lon, lat] pair.
        case "Point" => com.esri.arcgis.st.geometry.Point(coordinates.get(0).asDouble(), coordinates.get(1).asDouble())
        // Unrecognized shape types give null, which the caller treats the same as a missing side.
        case _       => null
      }
    }
  }

  /**
    * Groups out statistics based on their geometry: non-spatial stats in one Array and
    * spatial stats(centroid, envelope, convex hull) in the other Array.
    * @param outStatistics Option for Array of [[OutStatistics]]
    * @return tuple of Arrays of [[OutStatistics]] (nonSpatialOutStatistics, spatialOutStatistics)
    */
  private def groupOutStatistics(
      outStatistics: Option[Array[OutStatistics]]): (Array[OutStatistics], Array[OutStatistics]) = {
    // The two filters test complementary conditions, so each statistic lands in exactly one array:
    // centroid, envelope and convex hull aggregates in the second, everything else in the first.
    outStatistics match {
      case Some(outStats) =>
        val nonSpatialOutStatistics = outStats.filter(stat =>
          stat.statisticType != StatisticType.ConvexHullAggregate && stat.statisticType != StatisticType.EnvelopeAggregate && stat.statisticType != StatisticType.CentroidAggregate
        )
        val spatialOutStatistics = outStats.filter(outStat =>
          outStat.statisticType == StatisticType.CentroidAggregate || outStat.statisticType == StatisticType.EnvelopeAggregate || outStat.statisticType == StatisticType.ConvexHullAggregate
        )
        (nonSpatialOutStatistics, spatialOutStatistics)
      // No statistics gives two empty arrays, so callers can pass the results on without checking
      // for null.
      case None =>
        (Array.empty[OutStatistics], Array.empty[OutStatistics])
    }
  }

  /**
    * Parses response containing the number of hits and returns it.
    */
  class CountOnly extends Response {
    override def parse(response: QueryResponse): ResultSet = {
      // Only the total hit count is used. Hits and aggregations are ignored.
      FeatureSetCountOnly(response.totalCount)
    }
  }

  /**
   * Returns the id of every hit under the request's unique-id field name.
   */
  class UniqueIds(request: SearchRequest) extends Response {
    /**
      * Parses response containing hits and returns their unique identifiers.
      *
      * @param response query response.
      * @return ResultSet.
      */
    override def parse(response: QueryResponse): ResultSet = {
      // The limit flag is Some(true) only when more documents matched than were returned,
      // otherwise None. For example, a total of 120 with 100 hits gives Some(true).
      val uniqueIds = response.hits.map(_.id)
      val exceededTransferLimit = if (response.totalCount > uniqueIds.length) Some(true) else None
      FeatureSetUniqueIdsOnly(request.uniqueIdFieldName, uniqueIds, exceededTransferLimit)
    }
  }

  /**
   * Returns the object-id field value of every hit.
   */
  class ObjectIds(request: SearchRequest) extends Response {
    /**
      * Parses response containing hits and returns their object identifiers.
      *
      * @param response query response.
      * @return ResultSet.
      */
    override def parse(response: QueryResponse): ResultSet = {
      val objectIdFieldName = request.objectIdFieldName
      // The id is read from each hit's fields under objectIdFieldName. A hit without it
      // contributes 0.
      val objectIds = response.hits.map(hit => SafeCast.asLong(hit.fields, objectIdFieldName, 0L))
      val exceededTransferLimit = if (response.totalCount > objectIds.length) Some(true) else None
      FeatureSetObjectIdsOnly(objectIdFieldName, objectIds, exceededTransferLimit)
    }
  }

  /**
    * Parses response containing extent (bounding box) and returns it.
    */
  class Extent(request: SearchRequest) extends Response {
    /**
      * Parses response containing extent (bounding box) and returns it.
      *
      * @param response query response.
      * @return ResultSet.
      */
    override def parse(response: QueryResponse): ResultSet = {
      // The extent comes from the "bbox" aggregation bounds. It uses the same corner-to-envelope
      // mapping as the envelope aggregate: minx is top_left.lon and maxy is top_left.lat.
      val aggregations = removeFilter(request, response.aggregations)
      val geometry: MapGeometry = aggregations match {
        case Some(json) =>
          val minx = json.at("/bbox/bounds/top_left/lon")
          val miny = json.at("/bbox/bounds/bottom_right/lat")
          val maxx = json.at("/bbox/bounds/bottom_right/lon")
          val maxy = json.at("/bbox/bounds/top_left/lat")
          // The NumericNode casts run only after all four isNumber tests have passed, because &&
          // short-circuits. NaN bounds or non-numeric bounds fall back to
          // GeometryUtils.DEFAULT_MAP_GEOMETRY_EXTENT.
          if (minx.isNumber && miny.isNumber && maxx.isNumber && maxy.isNumber &&
              !minx.asInstanceOf[NumericNode].isNaN &&
              !miny.asInstanceOf[NumericNode].isNaN &&
              !maxx.asInstanceOf[NumericNode].isNaN &&
              !maxy.asInstanceOf[NumericNode].isNaN)
            MapGeometry(
              com.esri.arcgis.st.geometry
                .Envelope(minx.asDouble, miny.asDouble, maxx.asDouble, maxy.asDouble),
              GeometryUtils.SR_WGS84)
          else
            GeometryUtils.DEFAULT_MAP_GEOMETRY_EXTENT
        case None => GeometryUtils.DEFAULT_MAP_GEOMETRY_EXTENT
      }
      // The envelope is built in WGS84 and projected only when an output spatial reference is set.
      // Otherwise it is returned in WGS84.
      if (request.queryRequest.outSR != null)
        FeatureSetExtentOnly(GeometryUtils.project(geometry, request.queryRequest.outSR))
      else
        FeatureSetExtentOnly(geometry)
    }
  }

  /**
    * Parses response containing extent (bounding box) and number of hits.
    */
  class ExtentAndCount(request: SearchRequest) extends Response {
    /**
      * Parses response containing extent (bounding box) and number of hits and returns both.
      *
      * @param response query response.
      * @return ResultSet.
      */
    override def parse(response: QueryResponse): ResultSet = {
      // The count is the response total. The extent is derived from the same "bbox" bounds, but
      // here each bound must be a double node and finite, otherwise the default extent is used.
      val count = response.totalCount
      val aggregations = removeFilter(request, response.aggregations)
      val geometry: MapGeometry = aggregations match {
        case Some(json) =>
          val minx = json.at("/bbox/bounds/top_left/lon")
          val miny = json.at("/bbox/bounds/bottom_right/lat")
          val maxx = json.at("/bbox/bounds/bottom_right/lon")
          val maxy = json.at("/bbox/bounds/top_left/lat")
          if (minx.isDouble && miny.isDouble && maxx.isDouble && maxy.isDouble &&
              !java.lang.Double.isInfinite(minx.asDouble) &&
              !java.lang.Double.isInfinite(miny.asDouble) &&
              !java.lang.Double.isInfinite(maxx.asDouble) &&
              !java.lang.Double.isInfinite(maxy.asDouble))
            MapGeometry(
              com.esri.arcgis.st.geometry
                .Envelope(minx.asDouble, miny.asDouble, maxx.asDouble, maxy.asDouble),
              GeometryUtils.SR_WGS84)
          else
            GeometryUtils.DEFAULT_MAP_GEOMETRY_EXTENT
        case None => GeometryUtils.DEFAULT_MAP_GEOMETRY_EXTENT
      }
      if (request.queryRequest.outSR != null)
        FeatureSetCountAndExtentOnly(count,
                                     GeometryUtils.project(geometry, request.queryRequest.outSR))
      else
        FeatureSetCountAndExtentOnly(count, geometry)
    }
  }

  /**
   * Turns the distinct-values terms buckets into one feature per distinct key with its document
   * count, plus any spatial aggregates per bucket.
   */
  class DistinctValues(request: SearchRequest) extends Response {
    override def parse(response: QueryResponse): ResultSet = {

      // The output fields are the distinct-values field, when it exists among the request fields,
      // followed by the count field.
      val distinctValuesFieldName = request.distinctValuesFieldName
      val distinctValuesField: Option[Field] =
        request.fields.fields.find(_.name == distinctValuesFieldName)
      val aggregations = removeFilter(request, response.aggregations)
      val countField: Field = Field(QueryDialect.COUNT_FIELD_NAME,
                                    FieldType.EsriInteger.name,
                                    QueryDialect.COUNT_FIELD_NAME)
      val allFields: Array[Field] = distinctValuesField
        .map(Array(_))
        .getOrElse(Array.empty[Field]) ++ Array(countField)
      // Only the spatial statistics are read per bucket here. Non-spatial statistics requested
      // alongside are not turned into attributes.
      val (_, spatialOutStatistics) = groupOutStatistics(
        Option(request.outStatistics)
      )
      val features = aggregations
        .map(json => {
          val bucketsNode =
            // The buckets live under the distinct-values aggregation name. A missing node yields
            // an empty array from JacksonUtil.elementsAsArray.
            json.at(s"/${QueryDialect.DISTINCT_VALUES_AGGREGATION_NAME}/buckets")

          val buckets: Array[JsonNode] = JacksonUtil.elementsAsArray(bucketsNode)

          buckets.map(bucket => {
            // Both attribute values are stored as Options: a bucket without "key" gives None for
            // the key, and a missing doc_count gives Some(0).
            val key = Option(JacksonUtil.asText(bucket, "key", null))
            val count = Option(JacksonUtil.asLong(bucket, "doc_count", 0))
            val (geometryFields, aggregateGeometries) =
              parseSpatialAggregatesOutStats(bucket, spatialOutStatistics)
            Feature(
              Map(distinctValuesFieldName -> key, countField.name -> count),
              geometry = None,
              None,
              geometryFields = geometryFields,
              aggregateGeometries = aggregateGeometries
            )
          })
        })
        .getOrElse {
          // Without aggregations the feature set is still returned with its fields and display
          // field, just with no features.
          Array.empty[Feature]
        }
      FeatureSet(
        features,
        allFields,
        distinctValuesFieldName
      )
    }
  }

  /**
   * Turns a date histogram response into one feature per time bin. Each feature carries the bin
   * start, the non-spatial statistics, an optional centroid and the spatial aggregates.
   */
  class DateBinsAggregations(request: SearchRequest) extends Response {
    // use the bin boundary alias as provided in the request
    private val histogramStartValueFieldName = request.queryRequest.binBoundaryAlias match {
      // The request's bin boundary alias is used only when it is not blank. For example, "  "
      // falls back to QueryParsingUtils.DEFAULT_QUERY_DATE_BINS_BOUNDARY_FIELD_NAME.
      case Some(alias) if !StringUtils.isBlank(alias) => alias
      case _ =>
        QueryParsingUtils.DEFAULT_QUERY_DATE_BINS_BOUNDARY_FIELD_NAME
    }

    override def parse(response: QueryResponse): ResultSet = {
      // Without aggregations, or with a null node after normalization, the result is the same
      // empty feature set that the Features parser builds for this request.
      val aggregations = removeFilter(request, response.aggregations)

      if (aggregations.isEmpty) {
        new Features(request).empty
      } else {
        val dateBinsAggregations = normalizeAggregations(aggregations.get)
        if (Option(dateBinsAggregations).isEmpty) {
          return new Features(request).empty
        }
        val bucketsNode =
          // Bins are read from the date-bins histogram aggregation under the normalized node.
          dateBinsAggregations.at(s"/${Aggregation.DATE_BINS_HISTOGRAM_AGGREGATION_NAME}/buckets")

        val buckets: Array[JsonNode] = JacksonUtil.elementsAsArray(bucketsNode)

        // The bin start is declared as an EsLong field under the boundary name chosen above.
        val keyField =
          Field(histogramStartValueFieldName,
                FieldType.EsLong.name,
                histogramStartValueFieldName)
        val keyAttribute: Array[Field] = Array(keyField)

        val outStatistics = request.queryRequest.outStatistics

        val (nonSpatialOutStatistics, spatialOutStatistics) = groupOutStatistics(outStatistics)

        // Statistic fields are added only when outStatistics is defined and at least one of them
        // is non-spatial. For example, a request holding only a centroid aggregate keeps just the
        // key field.
        val (allFields, outStatisticsFields) = outStatistics match {
          case Some(_) =>
            val outStatisticsFields = getOutStatisticsFields(nonSpatialOutStatistics)
            if (outStatisticsFields.length > 0) {
              (keyAttribute ++ outStatisticsFields, outStatisticsFields)
            } else (keyAttribute, Array.empty[Field])
          case _ => (keyAttribute, Array.empty[Field])
        }

        // Aliases are keyed by field name, so the boundary field and each statistic field map to
        // their own alias.
        val allFieldAliases = allFields.map(field => field.name -> field.alias).toMap

        val features = buckets.zipWithIndex.map(pair => {
          val (bucket, index) = pair

          // The bin key is the bin start in epoch milliseconds, defaulting to 0 when missing.
          val key = JacksonUtil.asLong(bucket, "key", 0L)

          // The centroid comes from the date-bins centroid sub-aggregation's location, with
          // missing lat or lon read as 0. It is built in WGS84 and projected only when outSR
          // differs from WGS84.
          val centroidOpt: Option[Point] = if (request.returnCentroid) {
            val geometryNode =
              bucket.get(Aggregation.DATE_BINS_CENTROID_AGGREGATION_NAME).get("location")

            val latitude = JacksonUtil.asDouble(geometryNode, "lat", 0)
            val longitude = JacksonUtil.asDouble(geometryNode, "lon", 0)
            val point = if (request.queryRequest.outSR == GeometryUtils.SR_WGS84) {
              Point(longitude, latitude)
            } else {
              val point = Point(longitude, latitude)
              GeometryUtils.project(
                point,
                request.queryRequest.outSR,
                GeometryUtils.SR_WGS84
              )
            }
            Option(point)
          } else {
            None
          }
          // Statistic attributes are computed only when statistic fields were declared, which
          // keeps attributes and fields consistent.
          val statsAttributes: Map[String, Any] = if (outStatisticsFields.length > 0) {
            getOutStatisticsAttributes(bucket, nonSpatialOutStatistics)
          } else Map.empty

          // The bin start comes first and the statistics are merged after it with ++, so a
          // statistic sharing the boundary name would replace it.
          val attributes =
            Map(
              histogramStartValueFieldName -> key
            ) ++ statsAttributes

          val (geometryFields, aggregateGeometries) =
            parseSpatialAggregatesOutStats(bucket, spatialOutStatistics)
          Feature(attributes,
                  geometry = None,
                  centroid = centroidOpt,
                  geometryFields = geometryFields,
                  aggregateGeometries = aggregateGeometries)
        })

        // The boundary field serves as the display field, and the aliases cover exactly the
        // declared fields.
        FeatureSet(features,
                   allFields,
                   histogramStartValueFieldName,
                   fieldAliases = allFieldAliases)
      }
    }

  }

  /**
   * Builds features from a top-filter response: nested terms buckets per group-by field, each
   * ending in a top-hits aggregation. The hits are optionally re-sorted by the request's order-by
   * fields.
   */
  class TopFilterAggregations(request: SearchRequest) extends Response {
    override def parse(response: QueryResponse): ResultSet = {

      val fields = request.fields
      val outFields = request.outFields
      // Both the geometry field and the "---geo_hash---" field are kept out of the attribute
      // fields, because they are parsed into the geometry and the centroid instead.
      val geometryFieldNames = Array(request.fields.geometryFieldName, "---geo_hash---")
      val fieldsWithoutGeometry = fields.fields
        .filter(outFields.contains)
        .filterNot(field => geometryFieldNames.contains(field.name))

      val geometryParser =
        GeometryParser(request, request.fields.getEsriGeometryType, fields.geometryFieldName)
      val geoHashParser =
        GeometryParser(request, EsriGeometryType.esriGeometryPoint, "---geo_hash---")
      val geometryPrecision: Int =
        // The precision arrives as text and defaults to "-1", which means no rounding. Text that
        // is not an integer makes toInt throw.
        request.queryRequest.geometryPrecision.getOrElse("-1").toInt

      val aggregations = removeFilter(request, response.aggregations)
      val fieldNames = fields.fields.map(field => field.name)
      val topFilterOpt = request.queryRequest.topFilter

      // A top filter needs aggregations plus non-blank group-by and order-by field lists. If any
      // of these is missing, the result is an empty feature set.
      if (aggregations.isEmpty || topFilterOpt.isEmpty || topFilterOpt.get.groupByFields.trim.isEmpty || topFilterOpt.get.orderByFields.trim.isEmpty) {
        return new Features(request).empty
      }
      // now we know we have a topFilter specified
      val topFilterAggregations = normalizeAggregations(aggregations.get)
      if (Option(topFilterAggregations).isEmpty) {
        return new Features(request).empty
      }
      val topFilter = topFilterOpt.get

      // The first validated group-by name is the top-level terms aggregation. Each following name
      // is nested inside the buckets of the one before it.
      val (groupByFieldNames, _) =
        QueryParsingUtils.validateTopFilterGroupByFields(
          Option(topFilter.groupByFields),
          fieldNames,
          fields.geometryFieldName
        )

      val firstGroupByFieldName = groupByFieldNames.head
      val bucketsNode =
        topFilterAggregations.at(s"/$firstGroupByFieldName/buckets")
      val buckets: Array[JsonNode] = JacksonUtil.elementsAsArray(bucketsNode)
      // The remaining names drive the recursion in collectTopFeatures, one nesting level per name.
      val groupByFieldNamesForCollecting = groupByFieldNames.drop(1)

      val outputFieldNames = request.outFieldNames

      val topFeatures = ArrayBuffer.empty[com.esri.bds.model.Feature]

      val topHitsAggName = Aggregation.QUERY_TOP_FEATURES_TOP_HITS_NAME

      // Features are appended depth-first in bucket order, so without re-sorting the output
      // follows the aggregation's own bucket order.
      collectTopFeatures(
        fieldsWithoutGeometry,
        geometryParser,
        geoHashParser,
        geometryPrecision,
        topHitsAggName,
        buckets,
        outputFieldNames,
        groupByFieldNamesForCollecting,
        topFeatures
      )

      // The sort is done as stable sorts applied from the last order field to the first. For
      // example, "A ASC, B DESC" sorts by B descending, then by A ascending, and rows with equal A
      // keep their B order, because Scala's sortWith is stable.
      val sortedFeatures: ArrayBuffer[Feature] =
        QueryParsingUtils.validateOrderByFields(request.queryRequest.orderByFields,
                                                fieldNames,
                                                fields.geometryFieldName,
                                                false) match {
        case (Some(orderFields), _) if orderFields.nonEmpty =>
          var featuresSortedByOrderFields = topFeatures
          if (!isItAlreadySorted(orderFields, groupByFieldNames)) {
            // need to sort topFeatures by orderFields
            val reversedOrderFields = orderFields.reverse

            reversedOrderFields.foreach(pair => {
              // An order field that matches none of the request fields is skipped, so it has no
              // effect on the order.
              fields.fields.find(fd => fd.name.equals(pair._1)) match {
                case Some(field) => {
                  featuresSortedByOrderFields = featuresSortedByOrderFields.sortWith((f1, f2) => {
                    compareAttributes(field, f1.attributes, f2.attributes, pair._2)
                  })
                }
                case _ => ()
              }
            })
          }
          featuresSortedByOrderFields
        case _ =>
          topFeatures
      }
      // The first out field becomes the display field. Aliases cover all out fields.
      val allFieldAliases = outFields.map(field => field.name -> field.alias).toMap
      val displayFieldName = outFields(0).name
      val features = sortedFeatures.toArray
      FeatureSet(features, outFields, displayFieldName, fieldAliases = allFieldAliases)

    }

    /**
     * True when there are no order fields, or when each order field equals, ignoring case, the
     * group-by name at the same position. For example, group-by [state, city] with order-by
     * [state] is already sorted, while [city] or [state, city, pop] is not. The sort direction is
     * not compared.
     */
    private def isItAlreadySorted(orderFields: Array[(String, SortOrder)],
                                  groupByFieldNames: Array[String]): Boolean = {
      var alreadySorted = orderFields.length == 0
      if (orderFields.length > 0 && orderFields.length <= groupByFieldNames.length) {
        // check that the order by fields are part of groupByFields and in the same order
        // if that is the case, then aggregation results are already sorted
        alreadySorted = true
        for (index <- orderFields.indices) {
          if (!groupByFieldNames(index).equalsIgnoreCase(orderFields(index)._1)) {
            alreadySorted = false
          }
        }
      }
      alreadySorted
    }

    /**
     * Acts as the "f1 before f2" predicate for sortWith. Values are converted according to the
     * field type, and missing numbers and dates count as 0. ASC returns value1 < value2 and any
     * other order returns value1 > value2.
     */
    private def compareAttributes(
        field: Field,
        attributes1: Map[String, Any],
        attributes2: Map[String, Any],
        sortOrder: SortOrder
    ): Boolean = {
      try {
        val valueOption1 = attributes1.get(field.name)
        val valueOption2 = attributes2.get(field.name)
        field.`type` match {
          case "esriFieldTypeDate" =>
            val value1 =
              // Dates go through parseEpochMilli, so numeric and ISO-text values compare on one
              // scale, and a missing date sorts as epoch 0.
              parseEpochMilli(valueOption1).getOrElse(0L)
            val value2 =
              parseEpochMilli(valueOption2).getOrElse(0L)
            if (sortOrder == SortOrder.ASC) {
              value1 < value2
            } else {
              value1 > value2
            }
          case "esriFieldTypeGlobalID" =>
            val value1 = SafeCast.anyAsString(valueOption1)
            val value2 = SafeCast.anyAsString(valueOption2)
            if (sortOrder == SortOrder.ASC) {
              value1 < value2
            } else {
              value1 > value2
            }
          case "esriFieldTypeDouble" =>
            val value1 = SafeCast.anyAsDouble(valueOption1, 0)
            val value2 = SafeCast.anyAsDouble(valueOption2, 0)
            if (sortOrder == SortOrder.ASC) {
              value1 < value2
            } else {
              value1 > value2
            }
          case "esriFieldTypeInteger" =>
            val value1 = SafeCast.anyAsInt(valueOption1, 0)
            val value2 = SafeCast.anyAsInt(valueOption2, 0)
            if (sortOrder == SortOrder.ASC) {
              value1 < value2
            } else {
              value1 > value2
            }
          case "esriFieldTypeOID" =>
            val value1 = SafeCast.anyAsLong(valueOption1, 0)
            val value2 = SafeCast.anyAsLong(valueOption2, 0)
            if (sortOrder == SortOrder.ASC) {
              value1 < value2
            } else {
              value1 > value2
            }
          case "esriFieldTypeSingle" =>
            val value1 = SafeCast.anyAsFloat(valueOption1, 0)
            val value2 = SafeCast.anyAsFloat(valueOption2, 0)
            if (sortOrder == SortOrder.ASC) {
              value1 < value2
            } else {
              value1 > value2
            }
          case "esriFieldTypeSmallInteger" =>
            val value1 = SafeCast.anyAsShort(valueOption1, 0)
            val value2 = SafeCast.anyAsShort(valueOption2, 0)
            if (sortOrder == SortOrder.ASC) {
              value1 < value2
            } else {
              value1 > value2
            }
          case "esriFieldTypeString" =>
            val value1 = SafeCast.anyAsString(valueOption1)
            val value2 = SafeCast.anyAsString(valueOption2)
            if (sortOrder == SortOrder.ASC) {
              value1 < value2
            } else {
              value1 > value2
            }
          // Field types not listed return true, so such fields give no meaningful order.
          case _ => true
        }
      } catch {
        case e: Throwable =>
          // may happen because attributes are sometimes converted (ex: SafeCast.asIntOpt)
          true
      }
    }

    /**
     * Recurses once per remaining group-by name. For example, with [b] left, each a-bucket's
     * "/b/buckets" is walked and the call recurses with []. At that level each bucket's top hits
     * at "/<topHitsAggName>/hits/hits" become features.
     */
    private def collectTopFeatures(
        fieldsWithoutGeometry: Array[Field],
        geometryParser: GeometryParser,
        geoHashParser: GeometryParser,
        geometryPrecision: Int,
        topHitsAggName: String,
        buckets: Array[JsonNode],
        outputFieldNames: Array[String],
        groupByFieldNames: Array[String],
        topFeatures: ArrayBuffer[com.esri.bds.model.Feature]
    ): Unit = {
      if (groupByFieldNames.isEmpty) {
        buckets.foreach(bucket => {
          val bucketsNode = bucket.at(s"/${topHitsAggName}/hits/hits")

          val topHitsBuckets: Array[JsonNode] = JacksonUtil.elementsAsArray(bucketsNode)
          addToTopFeatures(
            fieldsWithoutGeometry,
            geometryParser,
            geoHashParser,
            geometryPrecision,
            topHitsBuckets,
            topFeatures
          )
        })
      } else {
        buckets.foreach(bucket => {
          val aggName = groupByFieldNames(0)
          val groupByFdNames = groupByFieldNames.drop(1)
          val bucketsNode = bucket.at(s"/$aggName/buckets")
          val aggBuckets: Array[JsonNode] = JacksonUtil.elementsAsArray(bucketsNode)
          collectTopFeatures(
            fieldsWithoutGeometry,
            geometryParser,
            geoHashParser,
            geometryPrecision,
            topHitsAggName,
            aggBuckets,
            outputFieldNames,
            groupByFdNames,
            topFeatures
          )
        })
      }
    }

    /**
     * Each top hit is rebuilt into a QueryResponseItem and then goes through the same
     * createFeature path as ordinary search hits.
     */
    private def addToTopFeatures(
        fieldsWithoutGeometry: Array[Field],
        geometryParser: GeometryParser,
        geoHashParser: GeometryParser,
        geometryPrecision: Int,
        hits: Array[JsonNode],
        topFeatures: ArrayBuffer[com.esri.bds.model.Feature]
    ): Unit = {
      hits.foreach(hit => {
        val esId = JacksonUtil.asText(hit, "_id", null)
        val indexName = JacksonUtil.asText(hit, "_index", null)
        val indexType = JacksonUtil.asText(hit, "_type", null)
        val fieldsDoc = hit.get("fields")

        val fieldProperties = parseFields(fieldsDoc)

        val sourceDoc = hit.get("_source")
        val sourceProperties = parseFields(sourceDoc)
        // fields is the same map object as sourceProperties. putAll therefore overlays docvalue
        // "fields" onto "_source", and a value present in both takes the "fields" value. "_id" is
        // then added last.
        val fields = sourceProperties
        fields.putAll(fieldProperties)
        fields.put("_id", esId)
        val record = new QueryResponseItem(esId, indexName, indexType, fields)
        topFeatures.append(
          createFeature(request,
                        record,
                        fieldsWithoutGeometry,
                        geometryParser,
                        geoHashParser,
                        geometryPrecision))
      })
    }

    /**
     * Always returns a mutable map, empty for a null or non-object node or a null parse result, so
     * the caller can putAll and put into it.
     */
    private def parseFields(node: JsonNode): JMap[String, Any] = {
      if (node != null && node.isObject) {
        val fields = JacksonUtil.parseAsMap(node)
        if (fields == null) new java.util.HashMap[String, Any]()
        else fields
      } else new java.util.HashMap[String, Any]()
    }
  }

  /**
    * Parses response containing bucket aggregations: LOD grids, space-time aggregations,
    * out statistics and group by aggregations.
    */
  class BucketAggregations(request: SearchRequest) extends Response {

    /**
     * Builds every cell of the level-of-detail grid inside the request geometry without reading
     * any response. Cells get 1-based object ids and their encoding, and returnCountOnly
     * short-circuits to the cell count.
     */
    def fullLODGrid(): ResultSet = {
      val lodInfos = request.config.lodInfos
      val lodType = request.queryRequest.lodType
      val lodTypeStr = lodType.getOrElse(LodType.geohash).toString
      val lodInfo = LodUtils.calcBestLodSR(request.queryRequest.outSR,
                                           request.queryRequest.lodSR,
                                           lodType,
                                           lodInfos)
      val lodSR = lodInfo.lodSR
      // The requested lod defaults to 1 and is normalized by the chosen lodInfo for lodSR.
      val lodLevel = lodInfo.normalizeLod(request.queryRequest.lod.getInt(1))
      // The request geometry is wrapped as a WGS84 map geometry to limit the grid. Without one,
      // null is passed.
      val spatialFilter = request.queryRequest.geometry
        .map(geom => MapGeometry.apply(geom, GeometryUtils.SR_WGS84))
        .orNull
      val geoHashBinsList =
        EsriGeoHashLodUtils.queryFullLodGrid(lodSR, lodLevel, lodTypeStr, spatialFilter)

      if (request.returnCountOnly) {
        return FeatureSetCountOnly(geoHashBinsList.size())
      }
      import scala.collection.JavaConverters._
      val geoHashBins: mutable.Seq[GeoHashBin] = geoHashBinsList.asScala

      // Picks the cell polygon: triangle, hexagon and square bins use the polygon stored in the
      // bin, and anything else is decoded from the bin encoding.
      def fullLodGridGeometry(geoHashBin: GeoHashBin): Option[Geometry] = {
        lodType match {
          case Some(LodType.flatTriangle) | Some(LodType.pointyTriangle) | Some(LodType.flatHexagon) |
              Some(LodType.pointyHexagon) | Some(LodType.square) =>
            // Triangle, hexagon and square bins carry a polygon in lodSR, projected to outSR below.
            // Geohash bins are decoded from their encoding as a WGS84 envelope.
            Option.apply(geoHashBin.polygon)
          case _ =>
            val wgs84Envelope = GeoHashUtils.decodeEnvelope(geoHashBin.encoding)
            Option.apply(wgs84Envelope.toPolygon)
        }
      }

      // When geometry is not requested nothing is computed, and the list stays empty.
      val allGeometries: Seq[Option[Geometry]] = {
        if (!request.returnGeometry) List.empty[Option[Geometry]]
        else geoHashBins.map(fullLodGridGeometry)
      }
      // Projection runs in parallel. map on a parallel sequence keeps element positions, so entry
      // i still belongs to bin i, with input SR lodSR.
      val geometryList = allGeometries.par.map(
        projectGeneralizeGeometry(
          EsriGeometryType.esriGeometryPolygon,
          _,
          request.queryRequest.outSR,
          lodSR,
          request.queryRequest.maxAllowableOffset,
          returnClusters = request.returnClusters))
      // Object ids are 1-based positions. For example, the third bin gets id 3L.
      val features = geoHashBins.zipWithIndex.map(pair => {
        val (geoHashBin, index) = pair
        val attributes = Map(
          request.objectIdFieldName -> (index + 1).toLong,
          QueryDialect.GEOHASH_FIELD_NAME -> geoHashBin.encoding
        )
        val geometry = {
          // The list is indexed only when geometry was requested, because it is empty otherwise.
          if (request.returnGeometry) geometryList(index)
          else None
        }
        Feature(attributes, geometry, None)
      })
      // The grid result has no statistic fields, so only the id, geohash and count fields are
      // declared.
      getLODFeatureSet(features.toArray)
    }

    /**
     * Checks the aggregation kinds in a fixed order: space-time first, then LOD grids, then out
     * statistics with or without group-by, and otherwise an empty feature set.
     */
    override def parse(response: QueryResponse): ResultSet = {

      val aggregations = removeFilter(request, response.aggregations)
      val fields = request.fields
      val outStatistics = request.outStatistics
      val groupByFieldNames = request.groupByFieldNames
      val (nonSpatialOutStatistics, spatialOutStatistics) = groupOutStatistics(
        Option(outStatistics)
      )
      // Only non-spatial statistics become declared fields. Spatial ones travel as aggregate
      // geometries on the features.
      val outStatisticsFields = getOutStatisticsFields(nonSpatialOutStatistics)
      if (request.hasSpaceTimeAggregation) {
        // The accumulator collects counts and time values while the features are built, so its
        // statistics are read only after getSpaceTimeFeatures returns.
        val accumulator = new SpaceTimeStatisticsAccumulator
        val features = getSpaceTimeFeatures(request,
                                            aggregations.orNull,
                                            accumulator,
                                            nonSpatialOutStatistics,
                                            spatialOutStatistics)
        val spaceTimeStatistics = accumulator.getStatistics
        // features is keyed by time value, so this compares the number of time buckets to
        // maxRecordCount. For example, 50 time buckets with a limit of 50 gives Some(true), and
        // any other number gives Some(false).
        val exceededTransferLimit = Option(features.size == request.maxRecordCount)
        val metadata =
          getSpaceTimeMetadata(request, spaceTimeStatistics, outStatisticsFields, exceededTransferLimit)
        SpaceTimeFeatureSet(features, metadata)
      } else if (request.hasLODAggregation || request.hasLODAggregationWithStringField) {
        val features = getLODFeatures(request, aggregations.orNull)
        // For a plain LOD response the statistic fields follow the id, geohash and count fields.
        getLODFeatureSet(features, outStatisticsFields)
      } else if (request.hasOutStatisticsAggregation) {

        // The declared fields are the statistic fields, followed by the request fields named in
        // the group-by list when grouping.
        val statsFields = getOutStatisticsFields(nonSpatialOutStatistics)
        val allFields: Array[Field] = if (request.hasGroupByAggregation) {
          statsFields ++ fields.fields.filter(field => groupByFieldNames.contains(field.name))
        } else {
          statsFields
        }
        val allFieldAliases = allFields.map(field => field.name -> field.alias).toMap

        val features = if (request.hasGroupByAggregation) {
          // with having clauses we may get more records because we have to add all buckets to
          // Bucket Selector aggregations, so we need to limit that by resultRecordCount
          val resultRecordCount = request.queryRequest.resultRecordCount
            .getOrElse(request.getConfigMaxRecordCount)
          // Without aggregations a null node is passed, and the method then returns no features.
          getGroupByFieldsFeatures(aggregations.orNull,
                                   groupByFieldNames,
                                   nonSpatialOutStatistics,
                                   spatialOutStatistics,
                                   resultRecordCount)
        } else {
          // Without group-by the whole result is summarized as one feature.
          getOutStatisticsFeatures(aggregations.orNull,
                                   nonSpatialOutStatistics,
                                   spatialOutStatistics)
        }

        // The group-by names joined by commas, for example "state,city", or "" when there is no
        // group-by.
        val displayFieldName = groupByFieldNames.mkString(",")
        FeatureSet(features, allFields, displayFieldName, fieldAliases = allFieldAliases)
      } else {
        new Features(request).empty
      }
    }

    /**
     * Builds space-time metadata. LOD requests get the id, geohash, count and statistic fields
     * with polygon geometry in outSR, while statistics-only requests get just the statistic
     * fields.
     */
    private def getSpaceTimeMetadata(
      request: SearchRequest,
      statistics: SpaceTimeStatistics,
      outStatisticsFields: Array[Field],
      exceededTransferLimit: Option[Boolean]
    ): Metadata = {
      if (request.hasLODAggregation || request.hasLODAggregationWithStringField) {
        val fields = getLODFields(request.objectIdFieldName, outStatisticsFields)
        val fieldAliases: Map[String, String] =
          fields.map(field => field.name -> field.alias).toMap
        val displayFieldName = QueryDialect.GEOHASH_FIELD_NAME
        val esriGeometryType =
          Option.apply(new EsriGeometryTypeWrapper(EsriGeometryType.esriGeometryPolygon))
        // The interval defaults to 0 and the time unit defaults to minutes. The unit name is
        // formatted by TimeUnit.formatNameForScalar.
        val interval = request.queryRequest.timeInterval.getOrElse(0)
        val unitName =
          TimeUnit.formatNameForScalar(request.queryRequest.timeUnit.getOrElse(TimeUnit.Minutes),
                                       2L)
        new Metadata(
          fields,
          statistics.startTimeValue,
          statistics.endTimeValue,
          interval,
          unitName,
          "", // "time extent"
          displayFieldName,
          objectIdFieldName = Option.apply(request.objectIdFieldName),
          spatialReference = request.queryRequest.outSR,
          esriGeometryType = esriGeometryType,
          countMax = statistics.countMax,
          fieldAliases = fieldAliases,
          exceededTransferLimit = exceededTransferLimit
        )
      } else if (request.hasOutStatisticsAggregation) {
        val fields = outStatisticsFields
        val fieldAliases: Map[String, String] =
          fields.map(field => field.name -> field.alias).toMap
        // The first statistic field is the display field, or "" when there are none.
        val displayFieldName = fields.headOption.map(_.name).getOrElse("")
        val interval = request.queryRequest.timeInterval.getOrElse(0)
        val unitName =
          TimeUnit.formatNameForScalar(request.queryRequest.timeUnit.getOrElse(TimeUnit.Minutes),
                                       2L)
        new Metadata(
          fields,
          statistics.startTimeValue,
          statistics.endTimeValue,
          interval,
          unitName,
          "", // "time extent"
          displayFieldName,
          countMax = statistics.countMax,
          fieldAliases = fieldAliases,
          exceededTransferLimit = exceededTransferLimit
        )
      } else {
        // Any other request gets empty metadata.
        Metadata.empty
      }

    }

    /**
     * The top-level buckets are time buckets. Each time key maps to the features built from the
     * sub-aggregations inside that bucket, either LOD cells or one statistics feature.
     */
    private def getSpaceTimeFeatures(
        request: SearchRequest,
        bucket: JsonNode,
        accumulator: SpaceTimeStatisticsAccumulator,
        outStatistics: Array[OutStatistics],
        spatialOutStatistics: Array[OutStatistics]
    ): Map[Long, Array[Feature]] = {

      // A null aggregations node gives no time buckets.
      if (Option(bucket).isEmpty) {
        return Map.empty
      }

      val spaceTimeAggregations = normalizeAggregations(bucket)

      if (Option(spaceTimeAggregations).isEmpty) {
        return Map.empty
      }

      // The time buckets are read from "buckets" directly under the normalized node, not from a
      // named child aggregation.
      val timeBucketsNode = spaceTimeAggregations.get("buckets")

      val timeBuckets = JacksonUtil.elementsAsArray(timeBucketsNode)

      val featuresPerTimeValue = timeBuckets.map(timeBucket => {
        // The bucket key is the time value, defaulting to 0 when missing.
        val timeValue = JacksonUtil.asLong(timeBucket, "key", 0)

        val features: Array[Feature] =
          if (request.hasLODAggregation || request.hasLODAggregationWithStringField) {
            getLODFeatures(request, timeBucket, Option.apply(accumulator))
          } else if (request.hasOutStatisticsAggregation) {
            getOutStatisticsFeatures(timeBucket, outStatistics, spatialOutStatistics)
          } else {
            Array.empty[Feature]
          }

        // The time is recorded after the bucket's cells are counted, so the accumulator sees each
        // time bucket's counts before its time value.
        accumulator.time(timeValue)
        (timeValue, features)
      })

      // If two buckets share a key, the later one wins in the map.
      featuresPerTimeValue.toMap
    }

    /**
     * The field order matters to clients: object id (typed EsriObjectId), geohash string, count
     * integer, then the statistic fields.
     */
    private def getLODFields(objectIdFieldName: String,
                             outStatisticsFields: Array[Field]): Array[Field] = {

      val lodIdField = Field(objectIdFieldName,
                             FieldType.EsriObjectId.name,
                             request.objectIdFieldName)
      val geoHashField = Field(QueryDialect.GEOHASH_FIELD_NAME,
                               FieldType.EsriString.name,
                               QueryDialect.GEOHASH_FIELD_NAME)
      val countField = Field(QueryDialect.COUNT_FIELD_NAME,
                             FieldType.EsriInteger.name,
                             QueryDialect.COUNT_FIELD_NAME)

      val geoHashFields: Array[Field] = Array(lodIdField, geoHashField, countField)
      geoHashFields ++ outStatisticsFields
    }

    /**
     * Wraps LOD features with the LOD fields, the geohash as display field, the object id field
     * name, polygon geometry type and outSR.
     */
    private def getLODFeatureSet(features: Array[Feature],
                                 outStatisticsFields: Array[Field] = Array.empty): FeatureSet = {
      val outSR = request.queryRequest.outSR

      val lodFields = getLODFields(request.objectIdFieldName, outStatisticsFields)

      val allGeoHashFieldAliases = lodFields.map(field => field.name -> field.alias).toMap

      val geoHashGeometryType =
        Option.apply(new EsriGeometryTypeWrapper(EsriGeometryType.esriGeometryPolygon))
      // Reports a full page: Some(true) only when the feature count equals maxRecordCount, for
      // example 1000 features at a limit of 1000, otherwise Some(false).
      val exceededTransferLimit: Option[Boolean] = Option.apply(features.length == request.maxRecordCount)
      FeatureSet(
        features,
        lodFields,
        QueryDialect.GEOHASH_FIELD_NAME,
        Option.apply(request.objectIdFieldName),
        None,
        spatialReference = outSR,
        esriGeometryType = geoHashGeometryType,
        fieldAliases = allGeoHashFieldAliases,
        exceededTransferLimit = exceededTransferLimit
      )

    }

    /**
     * Reads the cells under the geohash aggregation name and turns each into attributes plus an
     * optional cell polygon. Polygons are then projected from lodSR to outSR in parallel when
     * geometry is requested.
     */
    private def getLODFeatures(request: SearchRequest,
                               bucket: JsonNode,
                               accumulator: Option[SpaceTimeStatisticsAccumulator] = Option.empty
                              ): Array[Feature] = {

      if (Option(bucket).isEmpty) {
        return Array.empty
      }

      val lodAggregations = normalizeAggregations(bucket)

      if (Option(lodAggregations).isEmpty) {
        return Array.empty
      }

      val objectIdFieldName = request.objectIdFieldName

      val bucketsNode =
        lodAggregations.at(s"/${QueryDialect.GEOHASH_AGGREGATION_NAME}/buckets")

      val buckets: Array[JsonNode] = JacksonUtil.elementsAsArray(bucketsNode)

      val attributesGeometryList = request.queryRequest.lodType match {
        // The hexagon path, which merges sub-cells into hexagons, is taken only for hexagon lod
        // types when ConnectionInfoFactory.isAOSS is true. Every other case yields one feature per
        // bucket.
        case Some(LodType.flatHexagon) | Some(LodType.pointyHexagon) if ConnectionInfoFactory.isAOSS =>
          getHexagonFeatures(request, buckets, accumulator)
        case _ => getNonHexagonFeatures(request, buckets, accumulator)
      }

      if (request.returnGeometry) {
        val outSR = request.queryRequest.outSR
        val maxAllowableOffset: Option[String] = request.queryRequest.maxAllowableOffset
        // A missing precision means -1, which skips rounding in projectGeneralizeGeometry.
        val geometryPrecision = if (request.queryRequest.geometryPrecision.isEmpty) {
          -1
        } else {
          request.queryRequest.geometryPrecision.get.toInt
        }
        val returnClusters = request.returnClusters

        val allGeometries: Array[Option[Geometry]] =
          attributesGeometryList.map(_._2)
        // lodSR is the spatial reference the cell polygons were built in, so it is the input SR
        // for projection.
        val lodSR = LodUtils.calcBestLodSR(outSR, request.queryRequest.lodSR, request.queryRequest.lodType,
                                           request.config.lodInfos).lodSR

        // One entry a cell, None where a cell has no geometry, so the indexes below stay aligned.
        val geometryList = allGeometries.toList.par
          .map(projectGeneralizeGeometry(EsriGeometryType.esriGeometryPolygon,
            _,
            outSR,
            lodSR,
            maxAllowableOffset,
            geometryPrecision,
            returnClusters))

        // Attributes are paired with their position, so each one picks the geometry projected from
        // the same cell.
        val attributesWithIndex = attributesGeometryList.map(pair => pair._1).zipWithIndex

        attributesWithIndex.map(pair => {
          val (attributes, index) = pair
          val geom = geometryList(index)

          Feature(attributes, geom, None)

        })
      } else {
        // Without geometry every cell becomes an attribute-only feature.
        attributesGeometryList.map(pair => Feature(pair._1, None, None))
      }

    }

    /**
      * Calculates the polygon of a LOD cell from its encoding.
      *
      * @param request     search request.
      * @param lodEncoding lod encoding, geohash or hexagon.
      * @return the cell polygon or None if output geometry wasn't requested or the encoding is empty.
      */
    private def getLODGeometry(request: SearchRequest, lodEncoding: String): Option[Geometry] = {
      // Returns None when geometry is not requested or when the encoding is null or empty, so
      // cells without a key carry no geometry.
      if (!request.returnGeometry || lodEncoding == null || lodEncoding.isEmpty) {
        return Option.empty
      }

      val queryRequest = request.queryRequest
      val config = request.config
      val lodInfos = config.lodInfos
      val lodType = queryRequest.lodType
      val lodTypeStr = request.queryRequest.lodType.getOrElse(LodType.geohash).toString
      val lodInfo = LodUtils.calcBestLodSR(queryRequest.outSR, queryRequest.lodSR, lodType, lodInfos)
      val lodSR = lodInfo.lodSR
      // Uses the same lod level and lodSR selection as fullLODGrid, so polygons built here line up
      // with the full grid.
      val lodLevel = lodInfo.normalizeLod(queryRequest.lod.getInt(1))
      val polygon = request.queryRequest.lodType match {
        case Some(LodType.flatTriangle) | Some(LodType.pointyTriangle) | Some(LodType.flatHexagon) |
            Some(LodType.pointyHexagon) | Some(LodType.square) =>
          // Triangles, hexagons and squares
          EsriGeoHashUtils.calculatePolygon(lodEncoding, lodSR, lodLevel, lodTypeStr)
        // Geohash keys are decoded into an envelope and turned into a polygon.
        case _ => // Geohash
          val bbox = GeoHashUtils.decodeEnvelope(lodEncoding)
          bbox.toPolygon
      }

      Option.apply(polygon)
    }

    /**
      * Parses outStatistics data out of OpenSearch response and returns a single feature with
      * the statistics attributes and the spatial aggregate geometries.
      *
      * @param bucket OpenSearch bucket containing outStatistics aggregations.
      * @return array with one feature
      */
    private def getOutStatisticsFeatures(
        bucket: JsonNode,
        outStatistics: Array[OutStatistics],
        spatialOutStatistics: Array[OutStatistics]
    ): Array[Feature] = {
      // A null bucket still gives one feature, with Count statistics 0 and others null, as
      // getOutStatisticsAttributes does.
      val attributes = getOutStatisticsAttributes(bucket, outStatistics)
      val (geometryFields, aggregateGeometries) =
        parseSpatialAggregatesOutStats(bucket, spatialOutStatistics)
      Array(
        Feature(attributes,
                geometry = None,
                centroid = None,
                geometryFields = geometryFields,
                aggregateGeometries = aggregateGeometries)
      )
    }

    /**
      * Parses groupByFieldFeatures data out of OpenSearch response and returns array of features.
      *
      * @param bucket OpenSearch bucket containing outStatistics aggregations.
      * @return array of Features
      */
    private def getGroupByFieldsFeatures(bucket: JsonNode,
                                         groupByFieldNames: Array[String],
                                         outStatistics: Array[OutStatistics],
                                         spatialOutStatistics: Array[OutStatistics],
                                         resultRecordCount: Int): Array[Feature] = {
      // Builds the group-by features. A single group-by field gives one feature per bucket, and
      // several fields give one feature per leaf of the nested buckets.
      if (Option(bucket).isEmpty || groupByFieldNames == null || groupByFieldNames.isEmpty) {
        return Array.empty[Feature]
      }

      val groupByAggregations = normalizeAggregations(bucket)

      if (Option(groupByAggregations).isEmpty) {
        return Array.empty[Feature]
      }

      val firstGroupByFieldName = groupByFieldNames.head

      val bucketsNode =
        groupByAggregations.at(s"/${firstGroupByFieldName}/buckets")

      val buckets: Array[JsonNode] = JacksonUtil.elementsAsArray(bucketsNode)

      val features: ArrayBuffer[Feature] = ArrayBuffer.empty[Feature]

      // With several group-by fields one mutable map is shared across the whole recursion. Each
      // level overwrites its own key, and each leaf stores a snapshot. The top doc_count seeded
      // here is replaced at every leaf by the leaf's own count.
      if (groupByFieldNames.length > 1) {
        val attributes = mutable.Map[String, Any]()

        // if we are here it means that there are multiple group by clauses
        val count = Option.apply(JacksonUtil.asLong(bucket, "doc_count", 0))
        attributes += (QueryDialect.COUNT_FIELD_NAME -> count)

        parseGroupByValuesByBuckets(buckets, attributes, groupByFieldNames, 0, features,
          outStatistics, spatialOutStatistics)
      } else {
        // no need to limit if no having clause is provided
        if (request.hasHavingClause && buckets.length > resultRecordCount) {
          val bucketIter = buckets.iterator
          var index = 0
          while (bucketIter.hasNext && index < resultRecordCount) {
            val bucket = bucketIter.next()
            val feature = parseGroupByFieldFeature(
              bucket,
              outStatistics,
              spatialOutStatistics,
              firstGroupByFieldName
            )
            features.append(feature)
            index += 1
          }
        } else {
          // Without a having clause, or within the limit, every bucket becomes a feature.
          buckets.foreach(bucket => {
            val feature = parseGroupByFieldFeature(
              bucket,
              outStatistics,
              spatialOutStatistics,
              firstGroupByFieldName
            )
            features.append(feature)
          })
        }
      }

      features.toArray
    }

    /**
      * recursively navigate down the aggregations buckets
      * to collect Group by attributes and out statistics attributes at leave of tree
      *
      * @param buckets        contains result of aggregations
      * @param attributes     to collect attribute values from visiting a path in tree
      * @param groupByFieldNames collects group by field names at indexes
      * @param groupByFieldIndex current group by field index
      * @param features       to accumulate visit results
      * @param outStatistics  to collect out statistics from bucket vals
      * @param spatialOutStatistics to collect spatial statistics from bucket vals
      */
    def parseGroupByValuesByBuckets(
      buckets: Array[JsonNode],
      attributes: mutable.Map[String, Any],
      groupByFieldNames: Array[String],
      groupByFieldIndex: Int,
      features: ArrayBuffer[Feature],
      outStatistics: Array[OutStatistics],
      spatialOutStatistics: Array[OutStatistics]
    ): Unit = {
      // The recursion stops and emits a snapshot of the attributes when there are no buckets left
      // or every group-by level is consumed. A non-leaf bucket without children therefore still
      // emits a row holding the values gathered so far.
      if (buckets == null || buckets.isEmpty || groupByFieldIndex == groupByFieldNames.length) {
        val feature = Feature(attributes.toMap, None, None)
        features.append(feature)
      } else {
        for (bucket <- buckets) {
          var _currentGroupByFieldName = groupByFieldNames(groupByFieldIndex)

          val groupByFieldValue = parseGroupByFieldAttribute(bucket)
          attributes += (groupByFieldNames(groupByFieldIndex) -> groupByFieldValue)

          // Example with [a, b]: at level 0 each a-bucket sets a, and its children come from
          // "/b/buckets". At level 1 each b-bucket sets b, its count and its statistics, and the
          // next call, at index 2, emits the row.
          val isLeaf = groupByFieldIndex + 1 == groupByFieldNames.length
          if (isLeaf) {
            val count = Option.apply(JacksonUtil.asLong(bucket, "doc_count", 0))
            attributes += (QueryDialect.COUNT_FIELD_NAME -> count)
            // At a leaf the name is cleared, so the child lookup "//buckets" finds nothing. The
            // index has also reached the end, so the next call emits the row.
            _currentGroupByFieldName = ""
            // for leaf record if out statistics exist
            if (outStatistics.nonEmpty) {
              // Leaf statistics are read as raw values through parseOutStatistics. Spatial
              // statistics are not added in this path.
              outStatistics.foreach(outStatistic => {
                val outStatValue =
                  parseOutStatistics(bucket, outStatistic.outStatisticFieldName)
                attributes += (outStatistic.outStatisticFieldName -> outStatValue)
              })
            }
          } else {
            _currentGroupByFieldName = groupByFieldNames(groupByFieldIndex + 1)
          }

          val childrenNode =
            bucket.at(s"/${_currentGroupByFieldName}/buckets")
          val children: Array[JsonNode] = JacksonUtil.elementsAsArray(childrenNode)
          parseGroupByValuesByBuckets(
            children,
            attributes,
            groupByFieldNames,
            groupByFieldIndex + 1,
            features,
            outStatistics,
            spatialOutStatistics)
        }
      }
    }

    /**
     * Numbers stay boxed Numbers, strings stay text, and booleans become "true" or "false" text.
     * Anything else goes through asText with an empty default.
     */
    private def parseOutStatistics(bucket: JsonNode, outStatisticsFieldName: String): Any = {
      val value = bucket.at(s"/${outStatisticsFieldName}/value")
      value.getNodeType match {
        case JsonNodeType.NUMBER  => value.numberValue()
        case JsonNodeType.STRING  => value.textValue()
        case JsonNodeType.BOOLEAN => value.booleanValue().toString
        case _                    => value.asText("")
      }
    }

    /**
     * A bucket without "key" yields "". Otherwise the key is converted with the same rules as
     * parseOutStatistics.
     */
    private def parseGroupByFieldAttribute(bucket: JsonNode): Any = {
      val value = bucket.get("key")
      if (value == null) {
        ""
      } else {
        value.getNodeType match {
          case JsonNodeType.NUMBER  => value.numberValue()
          case JsonNodeType.STRING  => value.textValue()
          case JsonNodeType.BOOLEAN => value.booleanValue().toString
          case _                    => value.asText("")
        }
      }
    }

    /**
     * One feature per single-level bucket: the key under the group-by name, the count as
     * Some(doc_count), the statistics, and the spatial aggregates.
     */
    private def parseGroupByFieldFeature(
        bucket: JsonNode,
        outStatistics: Array[OutStatistics],
        spatialOutStatistics: Array[OutStatistics],
        groupByFieldName: String
    ): Feature = {
      val keyNode = bucket.at(s"/key")
      val key = keyNode.getNodeType match {
        case JsonNodeType.NUMBER  => keyNode.numberValue()
        case JsonNodeType.STRING  => keyNode.textValue()
        case JsonNodeType.BOOLEAN => keyNode.booleanValue().toString
        case _                    => keyNode.asText("")
      }
      val count = Option.apply(JacksonUtil.asLong(bucket, "doc_count", 0))
      val statsAttributes = getOutStatisticsAttributes(bucket, outStatistics)
      val attributes =
        Map(groupByFieldName -> key, QueryDialect.COUNT_FIELD_NAME -> count) ++ statsAttributes
      val (geometryFields, aggregateGeometries) =
        parseSpatialAggregatesOutStats(bucket, spatialOutStatistics)
      Feature(attributes, None, None, geometryFields, aggregateGeometries)
    }

    /**
      * Parses hexagonal aggregation from OpenSearch response.
      *
      * @param request OpenSearch search request.
      * @param buckets array containing attributes and geometries.
      * @return
      */
    private def getHexagonFeatures(
        request: SearchRequest,
        buckets: Array[JsonNode],
        accumulator: Option[SpaceTimeStatisticsAccumulator] = Option.empty
    ): Array[(Map[String, Any], Option[Geometry])] = {

      // The buckets are fine triangle-hash cells. Each is decoded to a point and re-encoded as the
      // hexagon containing it at lodLevel. Buckets landing in the same hexagon are merged into one
      // attribute map.
      val adminLodInfos = request.config.lodInfos
      val lodType = request.queryRequest.lodType
      val adminLodInfo = LodUtils.calcBestLodSR(request.queryRequest.outSR,
                                                request.queryRequest.lodSR,
                                                lodType,
                                                adminLodInfos)
      val lodSR = adminLodInfo.lodSR
      // The lod defaults to 1 and is normalized with GeoHashUtils here, not with the lodInfo as in
      // getLODGeometry.
      val lodLevel = GeoHashUtils.normalizeLod(request.queryRequest.lod.getInt(1))
      // The statistics combined per hexagon are those returned by
      // QueryParsingUtils.processHexagonOutStats for this lod type. They may differ from the
      // request's own list, which filters the output below.
      val outStatistics = QueryParsingUtils.processHexagonOutStats(
        request.queryRequest.lodType,
        request.queryRequest.outStatistics)

      // The immutable map is rebound only when a new hexagon appears. Later buckets for that
      // hexagon update its mutable attribute map in place.
      var hexagonGrids: Map[String, mutable.Map[String, Any]] = Map.empty

      // The lod type is a hexagon type on this path, so .get has a value. The orientation follows
      // getOrientation and must match the one used for encoding the hexagon keys.
      val triangleHashInfo = new TriangleHashInfo(s"${lodSR.getID}", 22, getOrientation(request.queryRequest.lodType.get))
      // Iterate through all buckets.
      for (bucket <- buckets) {

        // Retrieve triangle encoding.
        val subEncoding = JacksonUtil.asText(bucket, "key", "")
        val point2d: Point2D = TriangleHashUtils.decode(subEncoding, triangleHashInfo)
        val hexagonKey = HexagonHashUtils.encode2StringWithLod(s"${lodSR.getID}", point2d, lodLevel, triangleHashInfo.getOrientation, true)

        val hexagonAttributes: Option[mutable.Map[String, Any]] =
          hexagonGrids.get(hexagonKey)

        // The first bucket of a hexagon seeds its attributes. Later buckets are merged into them
        // by combineOutStatisticsAttributesForHexagon.
        hexagonAttributes match {
          case Some(attributes) if attributes != null =>
            outStatistics match {
              case Some(stats) =>
                combineOutStatisticsAttributesForHexagon(bucket, stats, attributes)
              case None =>
                combineOutStatisticsAttributesForHexagon(bucket,
                                                         Array.empty[OutStatistics],
                                                         attributes)
            }
          case _ => {
            outStatistics match {
              case Some(stats) =>
                val statsAttributes = getOutStatisticsAttributesForHexagon(bucket, stats)
                hexagonGrids = hexagonGrids + (hexagonKey -> statsAttributes)
              case None =>
                val statsAttributes =
                  getOutStatisticsAttributesForHexagon(bucket, Array.empty[OutStatistics])
                hexagonGrids = hexagonGrids + (hexagonKey -> statsAttributes)
            }
          }
        }
      }

      val objectIdFieldName = request.objectIdFieldName
      var index = 0

      // Process hexagon grids.
      val lodAttributesGeometry: ListBuffer[(Map[String, Any], Option[Geometry])] =
        new ListBuffer[(Map[String, Any], Option[Geometry])]()

      // An immutable Map keeps insertion order only up to four entries. The 1-based object ids
      // therefore follow the map's iteration order, not the order of the buckets.
      hexagonGrids.foreach { hexagonGrid =>
        val key = hexagonGrid._1
        val values = hexagonGrid._2

        val geoHashAttributes = Map(
          objectIdFieldName -> (index + 1).toLong,
          QueryDialect.COUNT_FIELD_NAME -> values(QueryDialect.COUNT_FIELD_NAME),
          QueryDialect.GEOHASH_FIELD_NAME -> key
        )

        index += 1

        // The count was stored as a Long by getOutStatisticsAttributesForHexagon, and the
        // accumulator counts it once per merged hexagon.
        val count = values(QueryDialect.COUNT_FIELD_NAME).asInstanceOf[Long]
        accumulator.foreach(_.count(count))

        val outStatisticsReturns: mutable.HashMap[String, Any] =
          mutable.HashMap.empty[String, Any]

        // Only statistics named in the request's outStatistics are copied to the output, which
        // drops the squared-sum helper entries and any other name not listed there.
        if (values.nonEmpty) {

          request.queryRequest.outStatistics match {
            case Some(statisticsOut) =>
              for ((key, value) <- values) {
                statisticsOut
                  .foreach(stat => {
                    if (key == stat.outStatisticFieldName) {
                      outStatisticsReturns += (key -> value)
                    }
                  })
              }
            case _ => ()
          }
        }

        val attributes = geoHashAttributes ++ outStatisticsReturns

        // The hexagon key doubles as the encoding from which the cell polygon is calculated.
        val geometry = getLODGeometry(request, key)

        lodAttributesGeometry += ((attributes, geometry))

      }
      println(s"# of features: ${lodAttributesGeometry.size}")
      lodAttributesGeometry.toArray
    }

    /**
     * Only pointyHexagon maps to "vertical". Every other type, flatHexagon included, maps to
     * "horizontal".
     */
    private def getOrientation(style: LodType): String = {
      style match {
        case LodType.pointyHexagon => "vertical"
        case _                     => "horizontal"
      }
    }

    /**
      * Parses non-hexagonal LOD aggregation from OpenSearch response.
      *
      * @param request OpenSearch search request.
      * @param buckets array containing attributes and geometries.
      * @return
      */
    private def getNonHexagonFeatures(
        request: SearchRequest,
        buckets: Array[JsonNode],
        accumulator: Option[SpaceTimeStatisticsAccumulator] = Option.empty
    ): Array[(Map[String, Any], Option[Geometry])] = {
      // One cell per bucket: 1-based id, key and doc_count, plus statistics when requested. The
      // accumulator counts each cell's doc_count.
      val objectIdFieldName = request.objectIdFieldName
      buckets.zipWithIndex.map(pair => {
        val (bucket, index) = pair

        val key = JacksonUtil.asText(bucket, "key", null)
        val count = JacksonUtil.asLong(bucket, "doc_count", 0)

        val geoHashAttributes = Map(
          objectIdFieldName -> (index + 1).toLong,
          QueryDialect.GEOHASH_FIELD_NAME -> key,
          QueryDialect.COUNT_FIELD_NAME -> count
        )

        val outStatisticsAttributes =
          if (request.hasOutStatisticsAggregation) {
            // This passes request.outStatistics as a whole. Spatial aggregate types land in the
            // default branch of getOutStatisticsAttributes and get null.
            getOutStatisticsAttributes(bucket, request.outStatistics)
          } else Map.empty[String, Any]

        accumulator.foreach(_.count(count))
        val attributes = geoHashAttributes ++ outStatisticsAttributes

        val geometry = getLODGeometry(request, key)

        (attributes, geometry)
      })

    }

    /**
      * Combine Out Statistics attributes for Hexagon.
      * The avg is calculated with the total count:
      * average = total_sum/total_count
      */
    private def combineOutStatisticsAttributesForHexagon(
        bucket: JsonNode,
        outStatistics: Array[OutStatistics],
        hexagonAttributes: mutable.Map[String, Any]
    ): Unit = {
      // Merges one more sub-bucket into a hexagon. Counts, Count and Sum are added and Max and Min
      // kept, then Avg, Var and Stddev are recomputed from the totals. Example: A (n 2, sum 6, avg
      // 3, var 1) and B (n 2, sum 10, avg 5, var 1) give n 4, sum 16, avg 4, var 2 and stddev √2.
      val attributes = getOutStatisticsAttributesForHexagon(bucket, outStatistics)
      if (attributes.nonEmpty) {
        for ((key, value) <- attributes) {
          if (key == QueryDialect.COUNT_FIELD_NAME) {
            // The total count must be updated in this first pass, because the later passes divide
            // by it.
            hexagonAttributes(key) = hexagonAttributes(key).asInstanceOf[Long] + value
              .asInstanceOf[Long]
          } else if (!key.endsWith(SQUARED_SUM)) {
            val outStats = getMatchOutStatistics(outStatistics, key)
            // The additive and extreme statistics assume that the stored value and the new value
            // have the same runtime type, since both are cast to the type of the new value.
            if (outStats.statisticType == StatisticType.Count || outStats.statisticType == StatisticType.Sum) {
              value match {
                case _: Int =>
                  hexagonAttributes(key) = hexagonAttributes(key)
                    .asInstanceOf[Int] + value.asInstanceOf[Int]
                case _: Long =>
                  hexagonAttributes(key) = hexagonAttributes(key).asInstanceOf[Long] + value.asInstanceOf[Long]
                case _: Float =>
                  hexagonAttributes(key) = hexagonAttributes(key).asInstanceOf[Float] + value.asInstanceOf[Float]
                case _: Double =>
                  hexagonAttributes(key) = hexagonAttributes(key).asInstanceOf[Double] + value.asInstanceOf[Double]

              }
            } else if (outStats.statisticType == StatisticType.Max) {
              value match {
                case _: Int =>
                  hexagonAttributes.update(
                    key,
                    Math.max(hexagonAttributes(key).asInstanceOf[Int], value.asInstanceOf[Int]))
                case _: Long =>
                  hexagonAttributes.update(key,
                                           Math.max(hexagonAttributes(key).asInstanceOf[Long], value.asInstanceOf[Long]))
                case _: Float =>
                  hexagonAttributes
                    .update(key, Math.max(hexagonAttributes(key).asInstanceOf[Float], value.asInstanceOf[Float]))
                case _: Double =>
                  hexagonAttributes
                    .update(key, Math.max(hexagonAttributes(key).asInstanceOf[Double], value.asInstanceOf[Double]))

              }
            } else if (outStats.statisticType == StatisticType.Min) {
              value match {
                case _: Int =>
                  hexagonAttributes.update(
                    key,
                    Math.min(hexagonAttributes(key).asInstanceOf[Int], value.asInstanceOf[Int]))
                case _: Long =>
                  hexagonAttributes.update(key,
                                           Math.min(hexagonAttributes(key).asInstanceOf[Long], value.asInstanceOf[Long]))
                case _: Float =>
                  hexagonAttributes
                    .update(key, Math.min(hexagonAttributes(key).asInstanceOf[Float], value.asInstanceOf[Float]))
                case _: Double =>
                  hexagonAttributes
                    .update(key, Math.min(hexagonAttributes(key).asInstanceOf[Double], value.asInstanceOf[Double]))

              }
            }
          }
        }
        // calculate the average with the total count
        for ((key, value) <- attributes) {
          if (key != QueryDialect.COUNT_FIELD_NAME && !key.endsWith(SQUARED_SUM)) {
            val outStats = getMatchOutStatistics(outStatistics, key)
            // The average is recomputed as total sum divided by total count. It therefore needs a
            // Sum statistic on the same field, otherwise getMatchOutStatisticsFieldName throws.
            if (outStats.statisticType == StatisticType.Avg) {
              val sumFdName =
                getMatchOutStatisticsFieldName(outStatistics, outStats, StatisticType.Sum)
              // The Sum total is cast to Double, so the summed field has to hold Double values.
              // Avg values are stored as Doubles, so the Double branch below is the one normally
              // taken.
              val totalSum = hexagonAttributes(sumFdName).asInstanceOf[Double]
              val totalCount = hexagonAttributes(QueryDialect.COUNT_FIELD_NAME).asInstanceOf[Long]
              value match {
                case _: Int =>
                  hexagonAttributes(key) = totalSum.asInstanceOf[Int] / totalCount
                case _: Long =>
                  hexagonAttributes(key) = totalSum.asInstanceOf[Long] / totalCount
                case _: Float =>
                  hexagonAttributes(key) = totalSum.asInstanceOf[Float] / totalCount
                case _: Double =>
                  hexagonAttributes(key) = totalSum / totalCount
              }
            }
          }
        }
        // calculate the variance with the total values
        for ((key, value) <- attributes) {
          if (key != QueryDialect.COUNT_FIELD_NAME && !key.endsWith(SQUARED_SUM)) {
            val outStats = getMatchOutStatistics(outStatistics, key)
            if (outStats.statisticType == StatisticType.Var) {
              val avgFdName =
                getMatchOutStatisticsFieldName(outStatistics, outStats, StatisticType.Avg)
              // The current average and count come from this sub-bucket (attributes), while the
              // totals come from the merged hexagon (hexagonAttributes).
              val currentAverage = attributes(avgFdName).asInstanceOf[Double]
              val currentCount = attributes(QueryDialect.COUNT_FIELD_NAME).asInstanceOf[Long]
              // var·n + avg²·n equals the sub-bucket's sum of squares Σx². For example, avg 5, var
              // 1 and n 2 give 2 + 50 = 52.
              val currentSquaredSum = (value.asInstanceOf[Double] * currentCount) + (currentAverage * currentAverage * currentCount)
              val totalSquaredSumFdName = outStats.onStatisticField + SQUARED_SUM
              hexagonAttributes.update(
                totalSquaredSumFdName,
                hexagonAttributes(totalSquaredSumFdName).asInstanceOf[Double] + currentSquaredSum)
              val sumFdName =
                getMatchOutStatisticsFieldName(outStatistics, outStats, StatisticType.Sum)
              val totalSum = hexagonAttributes(sumFdName).asInstanceOf[Double]
              val totalCount = hexagonAttributes(QueryDialect.COUNT_FIELD_NAME).asInstanceOf[Long]
              val totalSquaredSum = hexagonAttributes(totalSquaredSumFdName).asInstanceOf[Double]
              val mean = totalSum / totalCount
              // The combined population variance is Σx²/N − mean². In the example, 72/4 − 4² = 2.
              hexagonAttributes.update(key, (totalSquaredSum / totalCount) - mean * mean)
            }
          }
        }
        // calculate the standard deviation with the total values
        for ((key, _) <- attributes) {
          if (key != QueryDialect.COUNT_FIELD_NAME && !key.endsWith(SQUARED_SUM)) {
            val outStats = getMatchOutStatistics(outStatistics, key)
            if (outStats.statisticType == StatisticType.Stddev) {
              val varFdName = getMatchOutStatisticsFieldName(outStatistics, outStats, StatisticType.Var)
              val totalVariance = hexagonAttributes(varFdName).asInstanceOf[Double]
              // The standard deviation is the square root of the combined variance, so it needs a
              // Var statistic on the same field. This pass runs after the variance pass for that
              // reason.
              hexagonAttributes.update(key, Math.sqrt(totalVariance))
            }
          }
        }
      }
    }

    /**
      * Parses outStatistics data of a hexagon sub-bucket out of OpenSearch response and returns
      * the count, the statistics and the squared sums of variances as attributes.
      *
      * @param bucket OpenSearch bucket containing outStatistics aggregations.
      * @return mutable map of attributes
      */
    private def getOutStatisticsAttributesForHexagon(
        bucket: JsonNode,
        outStatistics: Array[OutStatistics]
    ): mutable.Map[String, Any] = {
      // A null bucket gives an empty map, without even a count. Otherwise the map holds the count,
      // each statistic read as in getOutStatisticsAttributes, and one squared sum per variance.
      val attributes = mutable.Map.empty[String, Any]

      if (bucket == null) {
        return attributes
      }

      val outStatisticsAggregations = normalizeAggregations(bucket)

      val count = JacksonUtil.asLong(bucket, "doc_count", 0L)

      attributes += (QueryDialect.COUNT_FIELD_NAME -> count)

      if (outStatistics.isEmpty) {
        return attributes
      }

      outStatistics
        .foreach(outStat => {
          try {
            outStat.statisticType match {
              case StatisticType.Avg =>
                val propertyValue = outStatisticsAggregations.at(
                  s"/${outStat.outStatisticFieldName}/value"
                )
                val value = propertyValue.asDouble(0.0)
                attributes += (outStat.outStatisticFieldName -> value)
              case StatisticType.Count =>
                val propertyValue =
                  outStatisticsAggregations.at(s"/${outStat.outStatisticFieldName}/value")
                val value = propertyValue.asLong(0)
                attributes += (outStat.outStatisticFieldName -> value)
              case StatisticType.CountDistinct =>
                val propertyValue =
                  outStatisticsAggregations.at(s"/${outStat.outStatisticFieldName}/value")
                val value = propertyValue.asLong(0)
                attributes += (outStat.outStatisticFieldName -> value)
              case StatisticType.Max =>
                val value =
                  outStatisticsAggregations.at(s"/${outStat.outStatisticFieldName}/value")
                attributes += (outStat.outStatisticFieldName -> {
                  if (value.getNodeType == JsonNodeType.NUMBER) {
                    value.numberValue()
                  } else {
                    value.asLong(0)
                  }
                })
              case StatisticType.Min =>
                val value =
                  outStatisticsAggregations.at(s"/${outStat.outStatisticFieldName}/value")
                attributes += (outStat.outStatisticFieldName -> {
                  if (value.getNodeType == JsonNodeType.NUMBER) {
                    value.numberValue()
                  } else {
                    value.asLong(0)
                  }
                })
              case StatisticType.Sum =>
                val value =
                  outStatisticsAggregations.at(s"/${outStat.outStatisticFieldName}/value")
                attributes += (outStat.outStatisticFieldName -> {
                  if (value.getNodeType == JsonNodeType.NUMBER) {
                    value.numberValue()
                  } else {
                    value.asLong(0)
                  }
                })
              case StatisticType.Stddev =>
                val value = outStatisticsAggregations
                  .at(s"/${outStat.outStatisticFieldName}/std_deviation")
                  .asDouble(0)
                attributes += (outStat.outStatisticFieldName -> value)
              case StatisticType.Var =>
                val value = outStatisticsAggregations
                  .at(s"/${outStat.outStatisticFieldName}/variance")
                  .asDouble(0)
                attributes += (outStat.outStatisticFieldName -> value)
              case _ =>
                attributes += (outStat.outStatisticFieldName -> null)
            }
          } catch {
            case _: Throwable =>
              // A statistic that cannot be read is stored as 0.
              attributes += (outStat.outStatisticFieldName -> 0)
          }
        })

      // store the squared sum of each variance so variances can be combined across buckets
      for ((key, value) <- attributes.toList) {
        // The loop runs over a snapshot (toList), because it adds squared-sum keys to the map it
        // reads. Those new keys would also fail getMatchOutStatistics, which throws for names not
        // in outStatistics.
        if (key != QueryDialect.COUNT_FIELD_NAME) {
          val outStats = getMatchOutStatistics(outStatistics, key)
          if (outStats.statisticType == StatisticType.Var) {
            val avgFdName =
              getMatchOutStatisticsFieldName(outStatistics, outStats, StatisticType.Avg)
            val currentAverage = attributes(avgFdName).asInstanceOf[Double]
            val currentCount = attributes(QueryDialect.COUNT_FIELD_NAME).asInstanceOf[Long]
            // Stores Σx² for this sub-bucket under "<onStatisticField>_squared_sum". For example,
            // avg 3, var 1 and n 2 give 2 + 18 = 20. It needs an Avg statistic on the same field.
            val squaredSum = (value.asInstanceOf[Double] * currentCount) + (currentAverage * currentAverage * currentCount)
            val squaredSumFdName = outStats.onStatisticField + SQUARED_SUM
            attributes.update(squaredSumFdName, squaredSum)
          }
        }
      }

      attributes
    }

    /**
     * Finds the statistic of the requested type computed on the same source field. For example,
     * Avg on price resolves to the output name of the Sum on price. It throws if there is none.
     */
    private def getMatchOutStatisticsFieldName(
        outStatistics: Array[OutStatistics],
        inputOutStat: OutStatistics,
        inputOutStatType: StatisticType
    ): String = {
      for (outStat <- outStatistics) {
        if (outStat.onStatisticField == inputOutStat.onStatisticField && outStat.statisticType == inputOutStatType) {
          return outStat.outStatisticFieldName
        }
      }
      throw new IllegalArgumentException(
        "Should never happen - couldn't locate summary out statistics based on the input out statistics")
    }

    /**
     * Finds a statistic by its output field name. The return inside the foreach lambda is a
     * non-local return that leaves this method with the first match.
     */
    private def getMatchOutStatistics(
        outStatistics: Array[OutStatistics],
        fdName: String
    ): OutStatistics = {
      outStatistics.foreach(outStat => {
        if (outStat.outStatisticFieldName.equals(fdName)) {
          return outStat
        }
      })
      throw new IllegalArgumentException(
        s"Should never happen - couldn't locate out statistics based on the field name: $fdName")
    }

    /**
      * Parses groupByFieldFeatures data out of OpenSearch response and returns array of features.
      *
      * @param buckets OpenSearch buckets containing outStatistics aggregations.
      * @return array of Features
      */
    private def getGroupByFieldsFeatures(
        buckets: Array[JsonNode],
        groupByFieldName: String,
        outStatistics: Array[OutStatistics]
    ): Array[Feature] = {
      // This variant reads the key and the count directly from properties of each bucket named by
      // groupByFieldName and COUNT_FIELD_NAME. A null bucket array or an empty name gives no
      // features.
      if (buckets == null || groupByFieldName == null || groupByFieldName.isEmpty) {
        return Array.empty
      }
      val groupByFeatures = new ListBuffer[Feature]()

      // The needed "count" is always included - no matter whether or not it has been
      // requested as an out statistics field
      for (bucket <- buckets) {
        val key = JacksonUtil.asText(bucket, groupByFieldName, null)
        val count = JacksonUtil.asLong(bucket, QueryDialect.COUNT_FIELD_NAME, 0)

        val statsAttributes =
          getOutStatisticsAttributes(bucket, outStatistics)

        val attributes = Map(groupByFieldName -> key, QueryDialect.COUNT_FIELD_NAME -> count) ++ statsAttributes

        val feature = Feature(attributes, None, None)
        groupByFeatures.append(feature)
      }
      groupByFeatures.toArray
    }

  }

  /**
    * Parses response containing histogram aggregation and returns it.
    */
  class HistogramAggregation(request: SearchRequest) extends Response {
    /**
      * Parses response containing histogram aggregation and returns it.
      *
      * @param response query response.
      * @return ResultSet.
      */
    override def parse(response: QueryResponse): ResultSet = {

      // Only requests with a histogram aggregation are parsed. Others get the empty feature set.
      val aggregations = removeFilter(request, response.aggregations)

      if (request.hasHistogramAggregation) {

        val keyField =
          // The declared fields are a long key under the geohash field name and an integer count.
          Field(QueryDialect.GEOHASH_FIELD_NAME,
                FieldType.EsLong.name,
                QueryDialect.GEOHASH_FIELD_NAME)

        val countField =
          Field(QueryDialect.COUNT_FIELD_NAME,
                FieldType.EsriInteger.name,
                QueryDialect.COUNT_FIELD_NAME)

        val allFields: Array[Field] = Array(keyField, countField)

        val allFieldAliases = allFields.map(field => field.name -> field.alias).toMap

        // Without aggregations a null node is passed, and that gives no features.
        val features = getHistogramFeatures(request, aggregations.orNull)

        FeatureSet(features,
                   allFields,
                   QueryDialect.GEOHASH_FIELD_NAME,
                   fieldAliases = allFieldAliases)
      } else {
        new Features(request).empty
      }
    }

    /**
      * Parses bucket aggregations from OpenSearch response.
      *
      * @param request OpenSearch search request.
      * @param bucket  OpenSearch bucket containing outStatistics aggregations.
      * @return array of features.
      */
    private def getHistogramFeatures(request: SearchRequest, bucket: JsonNode): Array[Feature] = {

      // Builds one feature per histogram bucket with a 1-based id, the bucket start and the doc
      // count, plus spatial aggregates.
      if (Option(bucket).isEmpty) {
        return Array.empty
      }

      val outStatistics = request.queryRequest.outStatistics
      val (_, spatialOutStatistics) = groupOutStatistics(outStatistics)
      val objectIdFieldName = request.objectIdFieldName
      // The bucket start is stored under "start_" plus the object id field name. For example,
      // "OBJECTID" gives "start_OBJECTID".
      val histogramStartValueFieldName = s"start_${request.objectIdFieldName}"

      // The histogram buckets are read from the aggregations root without normalization.
      val bucketsNode = bucket.at(s"/${Aggregation.HISTOGRAM_AGGREGATION_NAME}/buckets")

      val buckets: Array[JsonNode] = JacksonUtil.elementsAsArray(bucketsNode)

      buckets.zipWithIndex.map(pair => {
        val (bucket, index) = pair

        val key = JacksonUtil.asLong(bucket, "key", 0)

        val count = JacksonUtil.asLong(bucket, "doc_count", 0)

        // Ids are 1-based positions, and a missing key or doc_count reads as 0.
        val attributes = Map(objectIdFieldName -> (index + 1).toLong,
                             histogramStartValueFieldName -> key,
                             QueryDialect.COUNT_FIELD_NAME -> count)
        val (geometryFields, aggregateGeometries) =
          parseSpatialAggregatesOutStats(bucket, spatialOutStatistics)
        Feature(attributes,
                geometry = None,
                centroid = None,
                geometryFields = geometryFields,
                aggregateGeometries = aggregateGeometries)
      })

    }

  }

  /**
    * Parses response and returns features.
    */
  class Features(request: SearchRequest) extends Response {
    /**
     * An empty result still carries the request's fields, geometry type and spatial reference. The
     * limit flag stays None.
     */
    def empty: ResultSet = {
      createFeatureSet(features = Array.empty[Feature])
    }

    /**
      * Parses response containing features and returns them.
      *
      * @param response query response.
      * @return ResultSet.
      */
    override def parse(response: QueryResponse): ResultSet = {
      val fields = request.fields
      val outFields = request.outFields
      // The geometry field and the "---geo_hash---" field are parsed separately, so neither
      // becomes an attribute.
      val geometryFieldNames = Array(request.fields.geometryFieldName, "---geo_hash---")
      val fieldsWithoutGeometry = fields.fields
        .filter(outFields.contains)
        .filterNot(field => geometryFieldNames.contains(field.name))

      val geometryParser =
        GeometryParser(request, request.fields.getEsriGeometryType, request.fields.geometryFieldName)
      val geoHashParser =
        GeometryParser(request, EsriGeometryType.esriGeometryPoint, "---geo_hash---")
      val geometryPrecision: Int =
        request.queryRequest.geometryPrecision.getOrElse("-1").toInt

      // The array is preallocated and every parallel task writes only its own index, so the
      // features keep the order of the hits even though they are built concurrently.
      val features = new Array[Feature](response.hits.length)
      response.hits.zipWithIndex.par.foreach {
        case (hit, index) =>
          val feature = createFeature(request,
                                      hit,
                                      fieldsWithoutGeometry,
                                      geometryParser,
                                      geoHashParser,
                                      geometryPrecision)
          features(index) = feature
      }

      val exceededTransferLimit: Option[Boolean] =
        // More records remain when the total exceeds the offset plus this page. For example, a
        // total of 250, offset 100 and 100 returned gives Some(true). The flag is Some(false)
        // otherwise, never None here.
        Option.apply(response.totalCount > features.length + request.resultOffset)
      createFeatureSet(features, exceededTransferLimit)
    }

    private def createFeatureSet(features: Array[Feature],
                                 exceededTransferLimit: Option[Boolean] = Option.empty
    ): FeatureSet = {

      val fields = request.fields
      val outFields = request.outFields
      // Only the geometry field itself is removed from the declared fields. The aliases are built
      // from the same list.
      val fieldsWithoutGeometry = fields.fields
        .filter(outFields.contains)
        .filter(field => field.name != fields.geometryFieldName)

      val fieldsWithoutGeometryAliases =
        fieldsWithoutGeometry.map(field => field.name -> field.alias).toMap

      // the geometry type is taken from the first feature's geometry, if any
      val actualGeometryType = {
        // The first feature's geometry class decides the reported type. Point here is the
        // st.geometry import, while the other cases are com.esri.core.geometry classes. No match,
        // or no features, falls back to the type declared on the fields.
        features.headOption match {
          case Some(feature) =>
            val geometryOption = feature.geometry
            geometryOption match {
              case Some(_: Point)       =>
                new EsriGeometryTypeWrapper(EsriGeometryType.esriGeometryPoint)
              case Some(_: Polyline)    =>
                new EsriGeometryTypeWrapper(EsriGeometryType.esriGeometryPolyline)
              case Some(_: Polygon)     =>
                new EsriGeometryTypeWrapper(EsriGeometryType.esriGeometryPolygon)
              case Some(_: GeomEnvelope) =>
                new EsriGeometryTypeWrapper(EsriGeometryType.esriGeometryEnvelope)
              case Some(_: MultiPoint)  =>
                new EsriGeometryTypeWrapper(EsriGeometryType.esriGeometryMultipoint)
              case _                    =>
                fields.geometryType
            }
          case None =>
            fields.geometryType
        }
      }

      // The display, object id and global id fields come from the request's field definitions, and
      // the spatial reference is the requested outSR.
      FeatureSet(
        features,
        fieldsWithoutGeometry,
        fields.displayField.map(_.name).getOrElse(""),
        fields.oidField.map(_.name),
        fields.globalIdField.map(_.name),
        spatialReference = request.queryRequest.outSR,
        esriGeometryType = Option.apply(actualGeometryType),
        fieldAliases = fieldsWithoutGeometryAliases,
        exceededTransferLimit = exceededTransferLimit
      )
    }

  }

}
