/*
 * Holds one OpenSearch query while it is being built from a feature query request and the service
 * config. Flags and limits are worked out once at construction, while query, filter and
 * aggregation builders are mutable fields that callers set or append to afterward. Builder fields
 * start as null or empty, and the has* methods test them so callers can tell which parts were set.
 */
package com.esri.bds.dialect.opensearch.query

import com.esri.arcgis.bds.EsriGeoHash
import com.esri.bds.Config
import com.esri.bds.dialect.opensearch.DistanceFilter
import com.esri.bds.dialect.opensearch.QueryParsingUtils._
import com.esri.bds.model._
import com.esri.bds.util.OptionUtils._
import org.opensearch.index.query.QueryBuilder
import org.opensearch.search.aggregations.AggregationBuilder
import org.opensearch.search.builder.SearchSourceBuilder

// Used for pagination of results
case class SearchAfterSettings(sortFields: Array[String],
                               size: Int,
                               searchAfter: Array[AnyRef] = Array.empty,
                               isFinalRequest: Boolean = false)

private[query] case class SearchRequest(config: Config,
                                        fields: Fields,
                                        hasEsriGeohashField: Boolean,
                                        esriGeoHashAttributes: Array[EsriGeoHash],
                                        queryRequest: QueryRequest,
                                        searchAfterSettings: Option[SearchAfterSettings] = None,
                                        updatedOffset: Option[Int] = None,
                                        histogramInterval: Option[Int] = None,
                                        isGeoBoundsAggregationSupported: Option[Boolean] = Option(true)) {

  /**
   * toString renders this builder, so it shows only what has been applied to the builder at the
   * time of the call.
   */
  val searchSource: SearchSourceBuilder = new SearchSourceBuilder()

  var outFields: Array[Field] = Array.empty

  var outFieldNames: Array[String] = Array.empty

  val objectIdFieldName: String = config.objectIdField.getOrElse("")

  val uniqueIdFieldName: String = config.uniqueIdField.getOrElse("")

  /**
   * Each request flag is true only when present and true, so None counts as false.
   */
  val returnCountOnly: Boolean = queryRequest.returnCountOnly.exists(bool => bool)
  val returnGeometry: Boolean = queryRequest.returnGeometry.exists(bool => bool)
  /**
   * The ids-only modes are turned off whenever count-only is requested, so count-only takes
   * precedence.
   */
  val returnIdsOnly: Boolean = queryRequest.returnIdsOnly.exists(bool => bool) && !returnCountOnly
  val returnUniqueIdsOnly: Boolean = queryRequest.returnUniqueIdsOnly.exists(bool => bool) && !returnCountOnly
  val returnExtentOnly: Boolean = queryRequest.returnExtentOnly.exists(bool => bool)
  val returnClusters: Boolean = queryRequest.returnClusters.exists(bool => bool)
  val returnFullLodGrid: Boolean = queryRequest.returnFullLodGrid.exists(bool => bool)
  val returnDistinctValues: Boolean = queryRequest.returnDistinctValues.exists(bool => bool)
  val returnCentroid: Boolean = queryRequest.returnCentroid.exists(bool => bool)
  val geometryPrecision: Int = queryRequest.geometryPrecision.getInt(-1)
  val resultOffset: Int = queryRequest.resultOffset.getInt()
  /**
   * For normal results the requested resultRecordCount is capped at the config limit: with a limit
   * of 2000, a request for 5000 gives 2000, a request for 100 gives 100, and no request gives
   * 2000. In ids-only modes the requested count is ignored and the config limit is used.
   */
  var maxRecordCount: Int = {
    val configMaxRecordCount = getConfigMaxRecordCount
    if (!returnIdsOnly && !returnUniqueIdsOnly) {
      val maxCount = queryRequest.resultRecordCount.getOrElse(configMaxRecordCount)
      if (maxCount <= configMaxRecordCount) maxCount else configMaxRecordCount
    } else {
      configMaxRecordCount
    }
  }

  /**
   * The builder is kept only when validateSQL yields a result whose first element is itself
   * defined.
   */
  val definitionExpressionOpt: Option[QueryBuilder] = config.definitionExpression.validateSQL.flatMap(_._1)

  // WHERE
  var hasMatchAll: Boolean = false
  var hasWhereClause: Boolean = false
  val hasDefinitionExpression: Boolean = definitionExpressionOpt.isDefined
  // including one where=1=1 (essentially MatchAll)
  // excluding definitionExpressionOpt
  def hasWhere: Boolean = hasMatchAll || hasWhereClause

  var hasText: Boolean = false // full text search
  var hasUniqueIds: Boolean = false // uniqueIdField
  var hasObjectIds: Boolean = false // objectIdField
  var hasHavingClause: Boolean = false
  // "where" parameter, definition query, text search, ids and time instant
  var queries: Array[QueryBuilder] = definitionExpressionOpt.map(qb => Array(qb)).getOrElse(Array.empty)

  /**
   * Also true when only a definition expression is present, because that builder is already in
   * queries.
   */
  def hasQueries: Boolean = hasWhere || hasText || hasUniqueIds || hasObjectIds || queries.nonEmpty

  // timeFilter, spaceFilter, geohashFilter and viewExtentFilter
  var hasTimeFilter: Boolean = false
  var hasSpaceFilter: Boolean = false
  var hasGeoHashFilter: Boolean = false
  var hasViewSpaceFilter: Boolean = false
  var distanceFilter: DistanceFilter = _
  /**
   * This result comes only from the flags, not from the contents of filters. A distance filter is
   * tracked separately by hasDistanceFilter.
   */
  def hasFilter: Boolean = hasTimeFilter || hasSpaceFilter || hasGeoHashFilter || hasViewSpaceFilter

  def hasDistanceFilter: Boolean = distanceFilter != null

  var filters: Array[QueryBuilder] = Array.empty
  // single QueryBuilder applied via filter
  var appliedFilter: QueryBuilder = _

  var extentAggregation: AggregationBuilder = _

  var groupByFieldNames: Array[String] = Array.empty
  var outStatistics: Array[OutStatistics] = Array.empty
  var outStatisticsAggregations: Array[AggregationBuilder] = Array.empty
  var lodAggregation: AggregationBuilder = _
  var lodAggregationWithStringField: AggregationBuilder = _
  var spaceTimeAggregation: AggregationBuilder = _
  var distinctValuesAggregation: AggregationBuilder = _
  var distinctValuesFieldName: String = _

  var histogramAggregation: AggregationBuilder = _
  var topFilterAggregation: Array[AggregationBuilder] = Array.empty
  var dateBinsAggregation: Array[AggregationBuilder] = Array.empty

  /**
   * A resultType other than standard or tile falls back to the general maxRecordCount from config.
   */
  def getConfigMaxRecordCount: Int = queryRequest.resultType match {
    case ResultType.standard => config.standardMaxRecordCount
    case ResultType.tile => config.tileMaxRecordCount
    case _ => config.maxRecordCount
  }

  /**
   * Checks for null as well as empty, because these array fields are vars that can be reassigned
   * to null.
   */
  def hasDateBinsAggregation: Boolean = dateBinsAggregation != null && dateBinsAggregation.nonEmpty

  def hasTopFilterAggregation: Boolean = topFilterAggregation != null && topFilterAggregation.nonEmpty

  def hasHistogramAggregation: Boolean = histogramAggregation != null

  /**
   * Tests outStatistics, not outStatisticsAggregations, so it can be true before any aggregation
   * builders have been added.
   */
  def hasOutStatisticsAggregation: Boolean = outStatistics.nonEmpty

  def hasExtentAggregation: Boolean = extentAggregation != null

  def hasGroupByAggregation: Boolean = groupByFieldNames != null && groupByFieldNames.nonEmpty

  def hasLODAggregation: Boolean = lodAggregation != null

  def hasLODAggregationWithStringField: Boolean = lodAggregationWithStringField != null

  def hasSpaceTimeAggregation: Boolean = spaceTimeAggregation != null

  def hasDistinctValuesAggregation: Boolean = distinctValuesAggregation != null

  /**
   * Extent requests, id lookups and centroid requests each make this true.
   */
  def doNotApplyAggregation: Boolean = hasExtentAggregation || hasUniqueIds || hasObjectIds || returnCentroid

  /**
   * Histogram, top-filter and date-bin aggregations are not counted here or in hasAggregations.
   * Distinct values and extent count only in hasAggregations.
   */
  def hasBucketAggregations: Boolean = hasOutStatisticsAggregation || hasLODAggregation ||
    hasLODAggregationWithStringField || hasSpaceTimeAggregation

  def hasAggregations: Boolean = hasExtentAggregation || hasBucketAggregations || hasDistinctValuesAggregation

  /**
   * Stores both arrays as given and returns this, so the call can be chained.
   */
  def setOutFields(outFields: Array[Field], outFieldNames: Array[String]): SearchRequest = {
    this.outFields = outFields
    this.outFieldNames = outFieldNames
    this
  }

  /**
   * Each call builds a new array with the builder appended, keeping queries in the order they were
   * added.
   */
  def addQuery(queryBuilder: QueryBuilder): Unit = {
    queries ++= Array(queryBuilder)
  }

  def addFilter(filter: QueryBuilder): Unit = {
    // Appends like addQuery but does not set any of the has*Filter flags, so hasFilter stays
    // unchanged.
    filters ++= Array(filter)
  }

  override def toString(): String = searchSource.toString

}
