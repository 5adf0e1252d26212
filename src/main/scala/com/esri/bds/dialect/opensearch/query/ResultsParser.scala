/*
 * Turns a search response into the ResultSet shape that the request asked for. parse checks
 * request flags in a fixed priority order and hands the response to one result parser. The
 * top-filter branch then reshapes that parser's output into a count, an extent or an id-only
 * result using the private count and extent helpers. tooManyBucketsError lets callers tell when a
 * failed response was caused by an aggregation producing too many buckets.
 */
package com.esri.bds.dialect.opensearch.query

import com.esri.arcgis.bds._
import com.esri.arcgis.st.geometry.{Envelope, MapGeometry}
import com.esri.bds.dialect.opensearch.query.Results._
import com.esri.bds.model._
import com.esri.bds.util.GeometryUtils._
import com.esri.core.geometry._

object ResultsParser {

  /**
   * Branch order decides the result. The full LOD grid wins over every other flag and never reads
   * the response. The count-only, ids-only and extent branches are skipped when a top filter
   * aggregation is present, so that case reaches parseTopFeaturesResponse instead.
   */
  def parse(request: SearchRequest, response: QueryResponse): ResultSet = {
    if (request.returnFullLodGrid) {
      new BucketAggregations(request).fullLODGrid()
    } else if (request.returnCountOnly && !request.hasAggregations && !request.hasTopFilterAggregation) {
      new CountOnly().parse(response)
    } else if (request.returnUniqueIdsOnly) {
      new UniqueIds(request).parse(response)
    } else if (request.returnIdsOnly && !request.hasTopFilterAggregation) {
      new ObjectIds(request).parse(response)
    } else if (request.returnExtentOnly && request.returnCountOnly && !request.hasTopFilterAggregation) {
      new ExtentAndCount(request).parse(response)
    } else if (request.returnExtentOnly && !request.hasTopFilterAggregation) {
      new Extent(request).parse(response)
    } else if (request.hasTopFilterAggregation) {
      parseTopFeaturesResponse(request, response)
    } else if (request.hasDateBinsAggregation) {
      new DateBinsAggregations(request).parse(response)
    } else if (request.hasDistinctValuesAggregation) {
      // With returnCountOnly set, the distinct-value or bucket results are parsed fully and only
      // their number of entries is returned, not a hit count.
      val results = new DistinctValues(request).parse(response)
      if (request.returnCountOnly) {
        FeatureSetCountOnly(getFeatureCount(results))
      } else {
        results
      }
    } else if (request.hasBucketAggregations) {
      val results = new BucketAggregations(request).parse(response)
      if (request.returnCountOnly) {
        FeatureSetCountOnly(getFeatureCount(results))
      } else {
        results
      }
    } else if (request.hasHistogramAggregation) {
      new HistogramAggregation(request).parse(response)
    } else if (!request.hasQueries && !request.hasFilter) {
      // With neither queries nor a filter, an empty feature result is built without reading the
      // response.
      new Results.Features(request).empty
    } else {
      new Results.Features(request).parse(response)
    }
  }

  /**
   * Extent plus count is tested before extent or count alone, because both flags can be set
   * together. In ids-only mode each feature contributes its object id attribute, with 0 as the
   * fallback when that value cannot be read as a long. A result that is not a FeatureSet yields an
   * empty id array.
   */
  private def parseTopFeaturesResponse(request: SearchRequest, response: QueryResponse): ResultSet = {
    val results = new TopFilterAggregations(request).parse(response)
    if (request.returnExtentOnly && request.returnCountOnly) {
      val count = getFeatureCount(results)
      val extent = getResultExtent(results)
      FeatureSetCountAndExtentOnly(count, extent)
    } else if (request.returnExtentOnly) {
      FeatureSetExtentOnly(getResultExtent(results))
    } else if (request.returnCountOnly) {
      FeatureSetCountOnly(getFeatureCount(results))
    } else if (request.returnIdsOnly) {
      val objectIdFieldName = request.objectIdFieldName
      val objectIds =
        results match {
          case resultFeatureSet: FeatureSet =>
            resultFeatureSet.features.map { feature =>
              SafeCast.anyAsLong(feature.attributes.get(objectIdFieldName), 0)
            }
          case _ => Array.empty[Long]
        }
      FeatureSetObjectIdsOnly(objectIdFieldName, objectIds, None)
    } else {
      results
    }
  }

  /**
   * Tracks the min and max of x and y over every vertex of point, polyline, polygon and multipoint
   * geometries. Features without a geometry are skipped. The bounds start at MaxValue and MinValue
   * so that the first vertex replaces them. For example, points (1,5) and (3,2) give the envelope
   * (1,2,3,5) in WGS84.
   */
  private def getResultExtent(results: ResultSet): MapGeometry = {
    var minx, miny: Double = Double.MaxValue
    var maxx, maxy: Double = Double.MinValue

    results match {
      case rs: FeatureSet =>
        rs.features.foreach { feature =>
          feature.geometry match {
            case Some(geometry) =>

              geometry match {
                case point: Point =>
                  if (point.getX > maxx) maxx = point.getX
                  if (point.getX < minx) minx = point.getX
                  if (point.getY > maxy) maxy = point.getY
                  if (point.getY < miny) miny = point.getY
                case poly: Polyline =>
                  for (i <- 0 until poly.getPointCount) {
                    val point = poly.getPoint(i)
                    if (point.getX > maxx) maxx = point.getX
                    if (point.getX < minx) minx = point.getX
                    if (point.getY > maxy) maxy = point.getY
                    if (point.getY < miny) miny = point.getY
                  }
                case poly: Polygon =>
                  for (i <- 0 until poly.getPointCount) {
                    val point = poly.getPoint(i)
                    if (point.getX > maxx) maxx = point.getX
                    if (point.getX < minx) minx = point.getX
                    if (point.getY > maxy) maxy = point.getY
                    if (point.getY < miny) miny = point.getY
                  }
                case multipoint: MultiPoint =>
                  for (i <- 0 until multipoint.getPointCount) {
                    val point = multipoint.getPoint(i)
                    if (point.getX > maxx) maxx = point.getX
                    if (point.getX < minx) minx = point.getX
                    if (point.getY > maxy) maxy = point.getY
                    if (point.getY < miny) miny = point.getY
                  }
              }

            case None => // ignore
          }

        }
        // Any bound still at its starting value means no vertex was seen, so the default extent is
        // returned in place of an inverted envelope.
        if (minx != Double.MaxValue && miny != Double.MaxValue && maxx != Double.MinValue && maxy != Double.MinValue) {
          MapGeometry(
            Envelope(minx, miny, maxx, maxy),
            SR_WGS84
          )
        } else DEFAULT_MAP_GEOMETRY_EXTENT
      case _ => DEFAULT_MAP_GEOMETRY_EXTENT
    }

  }

  /**
   * Counts the entries in whichever collection the result type holds. Result types not listed here
   * count as 0.
   */
  private def getFeatureCount(results: ResultSet): Long = {
    results match {
      case featureSet: FeatureSet => featureSet.features.length
      case spaceTimeFeatureSet: SpaceTimeFeatureSet => spaceTimeFeatureSet.spaceTimeFeatures.size
      case mapSet: MapFeatureSet => mapSet.results.length
      case _ => 0
    }
  }

  private def tooManyBucketsError(errorMessage: String): Boolean = {
    errorMessage != null &&
      errorMessage.contains("too_many_buckets_exception")
  }

  /**
   * True only when the response has failed and its failure message is non-null, not blank, and
   * contains the too_many_buckets_exception text.
   */
  def tooManyBucketsError(searchResponse: QueryResponse): Boolean = {

    if (searchResponse.hasFailed &&
      searchResponse.getFailureMessage != null &&
      searchResponse.getFailureMessage.trim.nonEmpty) {
      tooManyBucketsError(searchResponse.getFailureMessage)
    } else {
      false
    }
  }

}
