/*
 * Turns a parsed query request into OpenSearch aggregation builders and attaches them to a
 * SearchRequest. Each nested class is a Request step whose build method reads the request's
 * parameters and flags, then fills one aggregation slot on the request: date bins, top filter,
 * group-by names, extent, out statistics, LOD grid, space-time, distinct values or histogram.
 * Steps read what earlier steps wrote, so their order matters. ApplyOutStatisticsAggregation skips
 * itself once date bins exist and reads the group-by names that ParseGroupByAggregation sets and
 * ApplyTopFilter clears, and ApplyDistinctValuesAggregation throws unless out fields are already
 * set. ApplyProperOrderForAllAggregation runs last: it nests the filled slots into the search
 * source and wraps them in a filter aggregation when the request has a filter.
 */
package com.esri.bds.dialect.opensearch.query

import java.time.ZoneId
import java.util
import com.esri.arcgis.bds.{BDSUtils, EsriGeometryType, EsriGeoHash, GeoHashStyle}
import com.esri.arcgis.bds.aggregation.metrics.convexhull.ConvexHullAggregationBuilder
import com.esri.arcgis.bds.aggregation.util.{EsriAggregationBuilders, GeometryUtils}
import com.esri.arcgis.st.time.TimeUnit
import com.esri.bds.dialect.QueryDialect.{DISTINCT_VALUES_AGGREGATION_NAME, FILTER_AGGREGATION_NAME, GEOHASH_AGGREGATION_NAME, TIME_AGGREGATION_NAME}
import com.esri.bds.dialect.opensearch.Messages._
import com.esri.bds.model.{DateCalendarBin, DateFixedBin, LodType, OutStatistics, QueryRequest, StatisticType}
import com.esri.bds.dialect.opensearch.QueryParsingUtils._
import com.esri.bds.util.LodUtils
import com.esri.bds.util.OptionUtils.OptionUtilsString
import com.esri.rf.HttpException
import org.opensearch.geo.search.aggregations.bucket.geogrid.GeoHashGridAggregationBuilder
import org.opensearch.geo.search.aggregations.metrics.GeoBoundsAggregationBuilder
import org.opensearch.search.aggregations.{AggregationBuilder, AggregationBuilders, BucketOrder, PipelineAggregationBuilder, PipelineAggregatorBuilders}
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval
import org.opensearch.search.sort.{SortBuilders, SortOrder}
import org.opensearch.script.{Script, ScriptType}

import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConverters.seqAsJavaListConverter

object Aggregation {

  /**
   * Names of the histogram, date-bin histogram, date-bin centroid and top-filter top_hits
   * aggregations; the builders below register their aggregations under these names.
   */
  val HISTOGRAM_AGGREGATION_NAME = "histogram_aggs"
  val DATE_BINS_HISTOGRAM_AGGREGATION_NAME = "date_bins_histogram_aggs"
  val DATE_BINS_CENTROID_AGGREGATION_NAME = "date_bins_centroid_aggs"
  val QUERY_TOP_FEATURES_TOP_HITS_NAME = "top_filter_top_hits_aggs"

  // Builds aggregations for outStatistics
  def buildAggregationsForOutStatistics(outStats: Array[OutStatistics], returnDistinctValues: Boolean = false): Array[AggregationBuilder] = {
    // Maps each statistic one to one and keeps the input order. Each builder is named by
    // outStatisticFieldName, so a response value is found under the output name the client asked
    // for, not under the source field.
    outStats.map(outStat => {
      val name = outStat.outStatisticFieldName
      val field = outStat.onStatisticField
      outStat.statisticType match {
        case StatisticType.Avg => AggregationBuilders.avg(name).field(field)
        case StatisticType.Count =>
          // With returnDistinctValues a Count becomes a cardinality (approximate distinct count)
          // rather than a value count; for values [a, a, b] that gives 2 instead of 3.
          if (returnDistinctValues) {
            AggregationBuilders.cardinality(name).field(field)
          } else {
            AggregationBuilders.count(name).field(field)
          }
        case StatisticType.CountDistinct => AggregationBuilders.cardinality(name).field(field)
        case StatisticType.Max => AggregationBuilders.max(name).field(field)
        case StatisticType.Min => AggregationBuilders.min(name).field(field)
        case StatisticType.Sum => AggregationBuilders.sum(name).field(field)
        // Stddev and Var share one extended_stats builder; the bucket selector later picks the
        // right sub-value through a ".std_deviation" or ".variance" path suffix.
        case StatisticType.Stddev | StatisticType.Var => AggregationBuilders.extendedStats(name).field(field)
        case StatisticType.EnvelopeAggregate => new GeoBoundsAggregationBuilder(name).field(field)
        case StatisticType.CentroidAggregate => AggregationBuilders.geoCentroid(name).field(field)
        case StatisticType.ConvexHullAggregate => new ConvexHullAggregationBuilder(name).field(field)
        // Any other statistic type yields null at that position in the returned array.
        case _ => null
      }
    })
  }

  /**
   * Builds one date_histogram with the out statistics as sub-aggregations, but only when the
   * date-bin parameters validate and at least one out statistic names an existing field.
   */
  class ApplyDateBin extends Request {
    override def build(request: SearchRequest): Unit = {

      val fields = request.fields
      // Of the validation triple only the validity flag and the bin field name are used here.
      val (isDateBinValid, _, binFieldOpt) = validateDateBinsParameters(fields, request.queryRequest)

      if (isDateBinValid) {

        val binFieldName = binFieldOpt.getOrElse("")
        // A missing binOrder counts as ascending; any value other than "asc" (ignoring case) gives
        // descending key order.
        val binOrder = request.queryRequest.binOrder.getOrElse("ASC").equalsIgnoreCase("ASC")
        val allFieldNames = request.fields.fields.map(_.name)

        // Configure out statistics aggs
        val statsAggs: Array[AggregationBuilder] = {
          val outStats = request.queryRequest.outStatistics match {
            case Some(stats) => {
              // Statistics on fields the layer does not have are dropped before the builders are
              // made.
              stats.filter(stat => {
                val field = stat.onStatisticField
                allFieldNames.contains(field)
              })
            }
            case _ => Array.empty[OutStatistics]
          }

          if (outStats.nonEmpty) {
            buildAggregationsForOutStatistics(outStats)
          }
          else {
            Array.empty
          }
        }

        // With no usable statistics no histogram is built, dateBinsAggregation stays unset, and
        // the later out-statistics step is not skipped because of date bins.
        if (statsAggs.nonEmpty) {

          if (request.queryRequest.bin.isDefined) {
            request.queryRequest.bin.get match {
              case DateFixedBin(fixedBin) if fixedBin != null => {

                // Offset in milliseconds, converted to Long before the multiplication. For example
                // 2 hours gives 7,200,000, and 30 days gives 2,592,000,000, which would not fit in
                // an Int. An unrecognised unit or no offset gives 0. Unlike the bin unit, the
                // offset unit is compared without trimming or lower-casing.
                val offsetInMillis = fixedBin.offset match {
                  case Some(os) => os.unit match {
                    case "second" => os.number.toLong * 1000
                    case "minute" => os.number.toLong * 60 * 1000
                    case "hour" => os.number.toLong * 60 * 60 * 1000
                    case "day" => os.number.toLong * 24 * 60 * 60 * 1000
                    case _ => 0
                  }
                  case None => 0
                }

                // The unit is trimmed and lower-cased first; anything outside second to day falls
                // back to hours with the same number.
                val dateHistogramInterval = fixedBin.unit.trim.toLowerCase match {
                  case "second" => DateHistogramInterval.seconds(fixedBin.number)
                  case "minute" => DateHistogramInterval.minutes(fixedBin.number)
                  case "hour" => DateHistogramInterval.hours(fixedBin.number)
                  case "day" => DateHistogramInterval.days(fixedBin.number)
                  case _ => DateHistogramInterval.hours(fixedBin.number)
                }

                // A fixed interval of number times unit, buckets sorted by key in the requested
                // direction, and boundaries shifted by the offset.
                val dateBinsAggs = AggregationBuilders
                  .dateHistogram(DATE_BINS_HISTOGRAM_AGGREGATION_NAME)
                  .field(binFieldName)
                  .order(BucketOrder.key(binOrder))
                  .fixedInterval(dateHistogramInterval)
                  .offset(offsetInMillis)

                statsAggs.foreach(builder => {
                  dateBinsAggs.subAggregation(builder)
                })

                // An optional geo centroid of the geometry field per bucket, so each time bin can
                // also report a location.
                if (request.returnCentroid) {

                  val centroidAggs = AggregationBuilders
                    .geoCentroid(DATE_BINS_CENTROID_AGGREGATION_NAME)
                    .field(request.fields.geometryFieldName)

                  dateBinsAggs.subAggregation(centroidAggs)
                }

                // Stored as a one-element array, the form ApplyProperOrderForAllAggregation
                // expects for date bins.
                request.dateBinsAggregation = Array(dateBinsAggs)
              }

              // Calendar bins always span exactly one calendar unit: the bin's number is not read
              // here.
              case DateCalendarBin(calendarBin) if calendarBin != null => {
                val dateHistogramInterval = calendarBin.unit.trim.toLowerCase match {
                  case "minute" => DateHistogramInterval.MINUTE
                  case "hour" => DateHistogramInterval.HOUR
                  case "day" => DateHistogramInterval.DAY
                  case "week" => DateHistogramInterval.WEEK
                  case "month" => DateHistogramInterval.MONTH
                  case "quarter" => DateHistogramInterval.QUARTER
                  case "year" => DateHistogramInterval.YEAR
                  case _ => DateHistogramInterval.HOUR
                }

                // Declared as var because the timeZone and offset calls below reassign the builder
                // they return.
                var calendarBinsAggs = AggregationBuilders
                  .dateHistogram(DATE_BINS_HISTOGRAM_AGGREGATION_NAME)
                  .calendarInterval(dateHistogramInterval)
                  .order(BucketOrder.key(binOrder))
                  .field(binFieldName)

                calendarBin.timezone match {
                  case Some(timezone) => {

                    // A blank time zone is ignored. ZoneId.of throws for an id it does not
                    // recognise, which aborts this build.
                    if (timezone != null && !timezone.trim.equals("")) {
                      calendarBinsAggs = calendarBinsAggs.timeZone(ZoneId.of(timezone))
                    }
                  }
                  case None =>
                }

                val offset = calendarBin.offset match {
                  case Some(os) => {
                    // Builds an offset string such as "+2h" for 2 hours or "-30m" for -30 minutes,
                    // the minus coming from the number itself. Zero gives "+0s" for seconds. An
                    // unknown unit gives the empty string.
                    val plusMinusSign = if (os.number >= 0) "+" else ""
                    os.unit match {
                      case "second" => plusMinusSign + os.number + "s"
                      case "minute" => plusMinusSign + os.number + "m"
                      case "hour" => plusMinusSign + os.number + "h"
                      case "day" => plusMinusSign + os.number + "d"
                      case _ => ""
                    }
                  }
                  case None => ""
                }

                // An empty string means no offset or an unrecognised unit, so the builder keeps
                // its default.
                if (!offset.equals("")) {
                  calendarBinsAggs = calendarBinsAggs.offset(offset)
                }

                if (statsAggs.nonEmpty) {
                  statsAggs.foreach(builder => {
                    calendarBinsAggs.subAggregation(builder)
                  })
                }

                if (request.returnCentroid) {

                  val centroidAggs = AggregationBuilders
                    .geoCentroid(DATE_BINS_CENTROID_AGGREGATION_NAME)
                    .field(request.fields.geometryFieldName)

                  calendarBinsAggs.subAggregation(centroidAggs)
                }

                request.dateBinsAggregation = Array(calendarBinsAggs)
              }

              // Any other bin form, or a null payload, leaves dateBinsAggregation unset.
              case _ =>
            }
          }
        }
      }
    }
  }

  /**
   * Builds nested terms aggregations, one level per top-filter group-by field, with a top_hits of
   * topCount documents at the innermost level, so each group returns its best-ranked features.
   */
  class ApplyTopFilter extends Request {
    override def build(request: SearchRequest): Unit = {
      request.queryRequest.topFilter match {
        case Some(filter) if filter != null => {
          val groupByFieldsStr: String = filter.groupByFields
          val orderByFieldsStr: String = filter.orderByFields
          val topCount: Int = filter.topCount

          // All three parts are required: blank group-by or order-by strings, or a topCount of
          // zero or less, skip the step.
          if (groupByFieldsStr.trim.nonEmpty & orderByFieldsStr.trim.nonEmpty & topCount > 0) {

            val fields = request.fields
            val fieldsArray = fields.fields
            val fieldNames: Array[String] = fields.fields.map(_.name)
            // Both validations return the usable names and a message key; the aggregation is built
            // only when both keys equal VALID_PARAMETER_KEY.
            val (validGroupByFieldNames, groupByMsgKey) = validateTopFilterGroupByFields(Option(groupByFieldsStr), fieldNames, fields.geometryFieldName)
            val (validOrderByFieldNames, orderByMsgKey) = validateTopFilterOrderByFields(Option(orderByFieldsStr), fieldNames, fields.geometryFieldName, request.hasDistanceFilter)

            if (orderByMsgKey == VALID_PARAMETER_KEY && groupByMsgKey == VALID_PARAMETER_KEY) {

              var parentAggregations: Array[AggregationBuilder] = Array.empty
              var currentOutFields = request.outFields
              var currentOutFieldNames = currentOutFields.map(f => f.name)

              if (validOrderByFieldNames.nonEmpty && validGroupByFieldNames.nonEmpty) {

                // The top filter's order-by string is parsed again into (field, order) pairs to
                // set the sort of the top_hits.
                validateOrderByFields(Option(orderByFieldsStr), fieldNames, fields.geometryFieldName, request.hasDistanceFilter) match {
                  case (Some(orderByPairArray), _) => {

                    var topHitsAgg = AggregationBuilders
                      .topHits(QUERY_TOP_FEATURES_TOP_HITS_NAME)
                      .size(topCount)

                    orderByPairArray.foreach(sortFieldAndOrder => {

                      if (sortFieldAndOrder != null) {
                        val sortFieldName: String = sortFieldAndOrder._1
                        val sortOrder: SortOrder = sortFieldAndOrder._2

                        // The geometry field is never used as a sort key.
                        if (!sortFieldName.equals(fields.geometryFieldName)) {

                          // "distance", in any case, becomes a geo-distance sort from the distance
                          // filter's point, latitude first, in the filter's unit. This applies
                          // only when a distance filter exists; otherwise it is sorted as an
                          // ordinary field.
                          if (sortFieldName.toLowerCase.equals("distance") && request.hasDistanceFilter) {

                            val distanceFilter = request.distanceFilter

                            val geoDistanceSortBuilder = SortBuilders
                              .geoDistanceSort(fields.geometryFieldName, distanceFilter.point.getY, distanceFilter.point.getX)
                              .unit(distanceFilter.unit)
                              .order(sortOrder)

                            topHitsAgg = topHitsAgg.sort(geoDistanceSortBuilder)
                          }
                          else {
                            topHitsAgg = topHitsAgg.sort(sortFieldName, sortOrder)
                          }
                        }
                      }
                    })

                    parentAggregations.foreach(builder => {
                      topHitsAgg.subAggregation(builder)
                    })

                    // From here on the top_hits is the innermost child that each group level
                    // wraps.
                    parentAggregations = Array(topHitsAgg)
                  }

                  case _ => {}
                }

                // Group fields are reversed so the innermost level is built first. For "a,b" the
                // loop wraps top_hits in terms(b), then wraps that in terms(a), giving a > b >
                // top_hits.
                val groupByFieldsReversed = validGroupByFieldNames.reverse

                var orderByFieldArray: Array[(String, SortOrder)] = Array.empty

                // The query-level orderByFields, parsed without distance support, decide the key
                // direction of each group level through determineSortOrderIsAsc.
                validateOrderByFields(request.queryRequest.orderByFields, fieldNames, fields.geometryFieldName, hasDistanceFilter = false) match {
                  case (Some(orderByFieldsPairsFromParsing), _) => {
                    orderByFieldArray = orderByFieldsPairsFromParsing
                  }
                  case _ =>
                }

                groupByFieldsReversed.foreach(groupByField => {

                  val sortOrderIsAsc = determineSortOrderIsAsc(groupByField, orderByFieldArray)
                  // Each group level is named after its field and returns up to maxRecordCount
                  // buckets.
                  val termsAggs = AggregationBuilders
                    .terms(groupByField)
                    .field(groupByField)
                    .size(request.maxRecordCount)
                    .order(BucketOrder.key(sortOrderIsAsc))

                  parentAggregations.foreach(ap => {
                    termsAggs.subAggregation(ap)
                  })

                  parentAggregations = Array(termsAggs)
                })

                // The outermost terms aggregation, holding the whole chain, becomes the top-filter
                // slot.
                request.topFilterAggregation = parentAggregations

                // If returnIdsOnly include objectIdField in outFields
                if (request.returnIdsOnly && !currentOutFieldNames.contains(request.objectIdFieldName)) {
                  fieldsArray.find(_.name.equals(request.objectIdFieldName)) match {
                    case Some(field) => {
                      currentOutFields = currentOutFields ++ Array(field)
                      currentOutFieldNames = currentOutFields.map(f => f.name)
                    }
                    case _ =>
                  }
                }

                request.setOutFields(currentOutFields, currentOutFieldNames)
                // The group-by names are cleared, so later steps that read them see no group-by
                // fields.
                request.groupByFieldNames = Array.empty
              }
            }
          }
        }
        case _ =>
      }
    }
  }

  /**
   * Reads groupByFieldsForStatistics as a comma list, trims each entry and keeps, in order, those
   * naming a layer field other than the geometry field. For "state, city ,shape", with shape as
   * the geometry field, the result is [state, city]. Duplicates are kept. A blank string leaves
   * groupByFieldNames unchanged.
   */
  class ParseGroupByAggregation extends Request {
    override def build(request: SearchRequest): Unit = {
      val queryRequest = request.queryRequest
      val fields = request.fields
      var groupByFieldNames = new ArrayBuffer[String]()

      queryRequest.groupByFieldsForStatistics match {
        case Some(groupByFieldStr) => {

          if (groupByFieldStr.trim.nonEmpty) {
            val groupByFields = groupByFieldStr.trim.split(",").map(_.trim)

            groupByFields.foreach(groupByField => {
              if (fields.fields.map(_.name).contains(groupByField) && !groupByField.equals(fields.geometryFieldName)) {
                groupByFieldNames += groupByField
              }
            })

            request.groupByFieldNames = groupByFieldNames.toArray
          }
        }
        case None => // There is no group by field
      }
    }
  }

  /**
   * Adds a geo_bounds aggregation named "bbox" for returnExtentOnly. It is skipped when the
   * request selects by unique or object ids, returns ids only, or already has a top-filter or
   * date-bin aggregation.
   */
  class ApplyExtentAggregation extends Request {
    override def build(request: SearchRequest): Unit = {
      if (!request.hasUniqueIds && !request.hasObjectIds && !request.returnIdsOnly
        && !request.hasTopFilterAggregation && !request.hasDateBinsAggregation) {

          val queryRequest = request.queryRequest
          if (queryRequest.returnExtentOnly.exists(b => b)) {
            if (request.fields.hasGeometryField) {

              val geometryFieldName = request.fields.geometryFieldName
              val esriGeometryType = request.fields.getEsriGeometryType

              // Point layers always get the bounds aggregation; other geometry types get it only
              // when the request reports geo bounds as supported.
              if (EsriGeometryType.esriGeometryPoint == esriGeometryType || request.isGeoBoundsAggregationSupported.getOrElse(false)) {
                request.extentAggregation = new GeoBoundsAggregationBuilder("bbox").field(geometryFieldName)
              }
            }
          }
        }
      }
  }

  /**
   * Builds the out-statistics aggregations, optionally nested under terms aggregations for
   * group-by fields. A having clause adds bucket selectors that prune the groups.
   */
  class ApplyOutStatisticsAggregation extends Request {

    // Stats naming used by client
    private val statsList: Array[String] = Array(
      "AVG",
      "COUNT",
      "SUM",
      "STDDEV",
      "MIN",
      "MAX",
      "VAR",
      "ENVELOPE",
      "CENTROID",
      "CONVEXHULL"
    )

    // Comparison operator followed by a numeric value, e.g. "> 10"
    private val havingConditionPattern = """^\s*(>=|<=|<>|!=|==|=|>|<)\s*([-+]?(?:\d+\.?\d*|\.\d+)(?:[eE][-+]?\d+)?)\s*$""".r

    // Return bucket selector aggregations attached to a multivalue aggregation
    private def createBucketSelector(havingClauseStats: Array[_ <: OutStatistics], hClauseRemains: String): Array[PipelineAggregationBuilder] = {
      // The remainder is matched again to get the operator and number. processHavingClause has
      // already checked it against the same pattern.
      val condition = hClauseRemains match {
        case havingConditionPattern(op, value) => Some((op, value))
        case _ => None
      }

      if (havingClauseStats.nonEmpty && condition.isDefined) {

        // Only the first matching statistic drives the selector.
        val havingClauseStat = havingClauseStats(0)
        val (op, value) = condition.get
        // SQL-style "=" and "<>" become the script operators "==" and "!="; for example "<> 5"
        // gives the script "params.value != params.threshold" with threshold 5.0.
        val operator = op match {
          case "=" => "=="
          case "<>" => "!="
          case other => other
        }
        val scriptParams = new util.HashMap[String, Object]
        // The threshold is passed as a Double script parameter rather than spliced into the script
        // text; the pattern allows forms such as "-3", ".5" or "1e3".
        scriptParams.put("threshold", java.lang.Double.valueOf(value))
        val script = new Script(ScriptType.INLINE, Script.DEFAULT_SCRIPT_LANG, "params.value " + operator + " params.threshold", scriptParams)
        val bucketPaths = new util.HashMap[String, String]
        val statType = havingClauseStat.statisticType
        // extended_stats returns several values, so the bucket path needs a sub-value:
        // STDDEV(speed) reads "speed_stddev.std_deviation".
        val subFieldName = {
          if (statType == StatisticType.Stddev) {
            ".std_deviation"
          } else if (statType == StatisticType.Var) {
            ".variance"
          } else {
            ""
          }
        }

        bucketPaths.put("value", havingClauseStat.outStatisticFieldName + subFieldName)

        // The selector is named "bucket_selector_agg"; it removes buckets for which the script
        // returns false.
        Array(PipelineAggregatorBuilders.bucketSelector("bucket_selector_agg", bucketPaths, script))
      }
      else {
        Array.empty
      }
    }

    /**
     * Splits a clause such as "AVG(speed) > 10" at the first "(" and first ")" into statistic
     * "AVG", field "speed" and remainder " > 10". From these it builds OutStatistics(Avg, speed,
     * "speed_avg"). Every failed check returns (None, "").
     */
    private def processHavingClause(queryRequest: QueryRequest, allFieldNames: Array[String]): (Option[OutStatistics], String) = {

      queryRequest.havingClause match {
        case Some(havingClause) => {

          if (havingClause.nonEmpty) {

            val leftParenthesisIndex = havingClause.indexOf("(")
            val rightParenthesisIndex = havingClause.indexOf(")")

            if ((leftParenthesisIndex >= 0) && (rightParenthesisIndex > 0) && (leftParenthesisIndex < rightParenthesisIndex)) {

              val statsType = havingClause.substring(0, leftParenthesisIndex).trim
              val fieldName = havingClause.substring(leftParenthesisIndex + 1, rightParenthesisIndex).trim
              val hClauseRemains = havingClause.substring(rightParenthesisIndex + 1)

              // The statistic name must be known (ignoring case), the field must exist, and the
              // remainder must be a single comparison with a number.
              if (statsList.contains(statsType.toUpperCase) && allFieldNames.contains(fieldName) && havingConditionPattern.pattern.matcher(hClauseRemains).matches()) {
                (Some(OutStatistics(getStatType(statsType.toUpperCase), fieldName, fieldName + "_" + statsType.toLowerCase)), hClauseRemains)
              }
              else {
                (None, "")
              }
            }
            else {
              (None, "")
            }
          }
          else {
            (None, "")
          }
        }
        case None => (None, "")
      }
    }

    /**
     * Any name not in the list falls back to Count; processHavingClause only passes names taken
     * from statsList.
     */
    private def getStatType(statsTypeString: String): StatisticType = {
      statsTypeString match {
        case "AVG" => StatisticType.Avg
        case "COUNT" => StatisticType.Count
        case "SUM" => StatisticType.Sum
        case "STDDEV" => StatisticType.Stddev
        case "MIN" => StatisticType.Min
        case "MAX" => StatisticType.Max
        case "VAR" => StatisticType.Var
        case "ENVELOPE" => StatisticType.EnvelopeAggregate
        case "CENTROID" => StatisticType.CentroidAggregate
        case "CONVEXHULL" => StatisticType.ConvexHullAggregate
        case _ => StatisticType.Count
      }
    }

    override def build(request: SearchRequest): Unit = {
      // Skipped when aggregation is disabled or when date bins were built, since those already
      // carry the statistics as sub-aggregations.
      if (!request.doNotApplyAggregation && !request.hasDateBinsAggregation) {

        val queryRequest = request.queryRequest
        val lodType = queryRequest.lodType
        val allFieldNames = request.fields.fields.map(_.name)

        // The step continues only when processHexagonOutStats returns statistics for this lodType
        // and the requested outStatistics; None leaves outStatisticsAggregations unset.
        processHexagonOutStats(lodType, queryRequest.outStatistics) match {
          case Some(stats) => {

            // Process having clause if it is defined
            val (havingClauseStatsOption, hClauseRemains) = processHavingClause(queryRequest, allFieldNames)

            // Statistics to add to outStats, and statistics used by the bucket selector
            val (extraHavingClauseStats, selectorHavingClauseStats) = havingClauseStatsOption match {
              case Some(hClauseStats) => {

                // Only add having statistic field to outStats if it is not already there
                val foundStats = stats.filter(o => hClauseStats.onStatisticField == o.onStatisticField && hClauseStats.statisticType == o.statisticType)
                if (foundStats.nonEmpty) {
                  (Array.empty[OutStatistics], foundStats)
                }
                else {
                  (Array(hClauseStats), Array(hClauseStats))
                }
              }
              case _ => (Array.empty[OutStatistics], Array.empty[OutStatistics])
            }

            // A having clause raises maxRecordCount to the configured maximum, so each terms level
            // can return that many buckets before the selectors prune them, and it marks the
            // request as having a having clause.
            if (extraHavingClauseStats.nonEmpty || selectorHavingClauseStats.nonEmpty) {
              request.maxRecordCount = request.getConfigMaxRecordCount
              request.hasHavingClause = true
            }

            // Filter out statistics for fields that do not exist
            val outStats = stats.filter(stat => {
              val field = stat.onStatisticField
              allFieldNames.contains(field)
            }) ++ extraHavingClauseStats

            if (outStats.nonEmpty) {

              // The requested output names are added to the field names that orderByFields may
              // refer to, so results can be ordered by a statistic.
              val outStatsOutFieldNames = queryRequest.outStatistics match {
                case Some(outStats) => outStats.map(outStat => outStat.outStatisticFieldName)
                case None => Array.empty[String]
              }

              // Array of string tuples (field name, sort order):
              // Create order by fields for out stats queries
              var orderByFieldsPairs: Option[Array[(String, SortOrder)]] = None
              var orderByFieldArray: Array[(String, SortOrder)] = Array.empty

              validateOrderByFields(queryRequest.orderByFields, allFieldNames ++ outStatsOutFieldNames, request.fields.geometryFieldName, request.hasDistanceFilter) match {
                case (Some(orderByFieldsPairsFromParsing), _) => {
                  orderByFieldsPairs = Some(orderByFieldsPairsFromParsing)
                  orderByFieldArray = orderByFieldsPairs.getOrElse(Array.empty)
                }
                case _ =>
              }

              // Create all the aggregations
              val aggs = buildAggregationsForOutStatistics(outStats, request.returnDistinctValues)

              val aggregations = {

                if (request.hasGroupByAggregation) {

                  // The statistics builders start as the children that the first, innermost terms
                  // level wraps.
                  var parentAggregations: Array[AggregationBuilder] = aggs
                  var groupByFields = request.groupByFieldNames.reverse

                  // Filter the orderByFields from out stat names
                  val orderByFieldsFromOutFieldNames = orderByFieldArray.filter(orderByField => {
                    val fieldName = orderByField._1
                    outStats.exists(stat => stat.outStatisticFieldName.equalsIgnoreCase(fieldName))
                  })

                  groupByFields.foreach(groupByField => {
                    // The statistics are children of the innermost level only, built in the first pass.
                    val innermost = parentAggregations eq aggs

                    val bucketOrderList: Array[BucketOrder] = {

                      // 1. Order by out statistic field (if applicable); outer levels order by key
                      if (orderByFieldsFromOutFieldNames.nonEmpty && innermost) {
                        orderByFieldsFromOutFieldNames.map(orderByField => {

                          if (orderByField == null) {
                            BucketOrder.key(determineSortOrderIsAsc(groupByField, orderByFieldArray))
                          }
                          else {
                            val orderByOutFieldName = orderByField._1
                            val orderByOutFieldOrder = orderByField._2

                            // Orders buckets by the named statistic sub-aggregation, ascending
                            // when the pair says ASC.
                            BucketOrder.aggregation(orderByOutFieldName, orderByOutFieldOrder == SortOrder.ASC)
                          }

                        })
                      }
                      else { // 2. Otherwise order by the group by field
                        Array[BucketOrder](BucketOrder.key(determineSortOrderIsAsc(groupByField, orderByFieldArray)))
                      }
                    }

                    // Several bucket orders are passed as one list; later entries break ties left
                    // by earlier ones.
                    val termsAggs = AggregationBuilders
                      .terms(groupByField)
                      .field(groupByField)
                      .order(bucketOrderList.toList.asJava)
                      .size(request.maxRecordCount)

                    // Chain all the aggregations together as "dimensions"
                    parentAggregations.foreach(ap => {
                      termsAggs.subAggregation(ap)
                    })

                    // A selector is built for every group level: the having condition prunes the
                    // innermost buckets, whose statistics it reads, and each outer level keeps the
                    // buckets that still have an inner bucket.
                    val bucketSelectorAggs = createBucketSelector(selectorHavingClauseStats, hClauseRemains).map(selector =>
                      if (innermost) selector
                      else PipelineAggregatorBuilders.bucketSelector("bucket_selector_agg",
                        util.Collections.singletonMap("count", s"${parentAggregations.head.getName}._bucket_count"), new Script("params.count > 0")))

                    // Without a parsed having clause createBucketSelector returns nothing, so no
                    // level gets a selector.
                    bucketSelectorAggs.foreach(p => {
                      termsAggs.subAggregation(p)
                    })

                    parentAggregations = Array(termsAggs)
                  })

                  parentAggregations
                }
                else {
                  // Without group-by fields the statistics builders go directly to the top level.
                  aggs
                }
              }

              request.outStatisticsAggregations = aggregations
              // outStatistics keeps the statistics from processHexagonOutStats, before the
              // unknown-field filter and without the extra having statistic.
              request.outStatistics = stats
            }
          }
          case None =>
        }
      }
    }
  }

  /**
   * Adds a grid aggregation that buckets features by cell at the requested level of detail. It
   * runs only when lod is non-blank and the layer has an Esri geohash field.
   */
  class ApplyLODAggregation extends Request {
    override def build(request: SearchRequest): Unit = {
      if (!request.doNotApplyAggregation) {

        val queryRequest = request.queryRequest
        val config = request.config

        // aggregate points option
        if (queryRequest.lod.exists(str => str.trim.nonEmpty) && request.hasEsriGeohashField) {

          val lodInfos = config.lodInfos
          val lodType = queryRequest.lodType
          // calcBestLodSR picks the lod info, and so the spatial reference, from outSR, lodSR, the
          // lod type and the configured lod infos.
          val lodInfo = LodUtils.calcBestLodSR(queryRequest.outSR, queryRequest.lodSR, lodType, lodInfos)
          val lodSR = lodInfo.lodSR // spatial reference at specified lod level

          // Parse lod from request
          val lodLevel = lodInfo.normalizeLod(queryRequest.lod.getInt(1))

          // size and geometryFieldName
          val size = request.maxRecordCount
          val geometryFieldName = request.fields.geometryFieldName
          val geometryType = request.fields.getEsriGeometryType

          // A geohash or unknown lod type, or none at all, means a plain point grid.
          val isPointGrid: Boolean = {
            lodType match {
              case Some(LodType.geohash) | Some(LodType.unknown) | None => true
              case _ => false
            }
          }

          // Either geohash grid or Esri geohash aggregation
          request.lodAggregation = {
            // Point layers with a point grid use the built-in geohash_grid, with the lod level as
            // precision. Every other case uses the Esri geohash aggregation of the lodType's style
            // (geohash if absent) in the chosen spatial reference.
            if (EsriGeometryType.esriGeometryPoint == geometryType && isPointGrid) {
              new GeoHashGridAggregationBuilder(GEOHASH_AGGREGATION_NAME)
                .field(geometryFieldName)
                .precision(lodLevel)
                .size(size)
            }
            else { // Esri geohash aggregation of the given style

              EsriAggregationBuilders.esriGeoHash(
                GEOHASH_AGGREGATION_NAME,
                lodType.getOrElse(LodType.geohash).toString,
                lodLevel,
                lodSR,
                size
              )
            }
          }
        }
      }
    }
  }

  /**
   * Buckets features by a precomputed hash string field instead of computing cells at query time.
   */
  class ApplyLODAggregationWithStringField extends Request {
    override def build(request: SearchRequest): Unit = {
      if (!request.doNotApplyAggregation) {

        val queryRequest = request.queryRequest
        val config = request.config

        // aggregate points option
        if (queryRequest.lod.exists(str => str.trim.nonEmpty) && request.esriGeoHashAttributes != null && request.esriGeoHashAttributes.nonEmpty) {

          val lodInfos = config.lodInfos
          val lodType = queryRequest.lodType
          val lodInfo = LodUtils.calcBestLodSR(queryRequest.outSR, queryRequest.lodSR, lodType, lodInfos)
          val lodSR = lodInfo.lodSR // spatial reference at specified lod level

          // Parse lod from request
          val lodLevel = lodInfo.normalizeLod(queryRequest.lod.getInt(1))

          // size and geometryFieldName
          val size = Math.max(request.maxRecordCount, 10000)
          val geometryFieldName = request.fields.geometryFieldName
          val geometryType = request.fields.getEsriGeometryType

          val esriGeoHashes = request.esriGeoHashAttributes
          val aggStyle = lodType.getOrElse(LodType.geohash).toString
          var esriHashOpt = None: Option[EsriGeoHash]
          val normalizedSr = GeometryUtils.getSrId(lodSR, true)
          val flatHexagon = LodType.flatHexagon.name
          val pointyHexagon = LodType.pointyHexagon.name
          // A hash qualifies when its lods reach the requested level and its spatial reference
          // equals the normalised one, ignoring case. Hexagon styles take a flatTriangle hash in
          // that spatial reference; other styles need an exact style match. When several hashes
          // qualify, the last one wins.
          esriGeoHashes.foreach(esriHash => {
            if(esriHash.lods >= lodLevel && esriHash.sr.equalsIgnoreCase(normalizedSr)) {
              if (aggStyle == flatHexagon || aggStyle == pointyHexagon) {
                // use flat triangles
                val lods = {
                  if (esriHash.lods < lodLevel) {
                    esriHash.lods + 1
                  } else {
                    esriHash.lods
                  }
                }
                esriHashOpt = Some(new EsriGeoHash(GeoHashStyle.flatTriangle, esriHash.sr, lods))
              } else if (aggStyle == esriHash.style.toString) {
                esriHashOpt = Some(esriHash)
              }
            }
          })

          // Either geohash grid or terms aggregation on the Esri hash string field
          request.lodAggregationWithStringField = {
            esriHashOpt match {
              case Some(esriHash) => {
                val isPointGrid: Boolean = {
                  lodType match {
                    case Some(LodType.geohash) | Some(LodType.unknown) | None => true
                    case _ => false
                  }
                }

                if (EsriGeometryType.esriGeometryPoint == geometryType && isPointGrid) {
                  new GeoHashGridAggregationBuilder(GEOHASH_AGGREGATION_NAME)
                    .field(geometryFieldName)
                    .precision(lodLevel)
                    .size(size)
                } else {

                  // The terms script groups documents by the first lodLevel characters of the hash
                  // string; with lodLevel 5, "abcdefgh" falls into bucket "abcde".
                  val fieldName = BDSUtils.generateEsriHashStringFieldName(esriHash)
                  val scriptString =
                    s"""
                     |def encoding = doc['$fieldName'].value; return encoding.substring(0,$lodLevel);
                     |""".stripMargin

                  println(s"Aggregation script: ${scriptString}")
                  val script = new Script(scriptString)

                  AggregationBuilders.terms(GEOHASH_AGGREGATION_NAME)
                    .script(script)
                    .size(size)
                }
              }
              // No qualifying hash aborts the request with the style, spatial reference and lod in
              // the message.
              case None => throw new IllegalArgumentException("Invalid aggregation request, style -> " + aggStyle + ", spatial reference -> " + normalizedSr + ", lod -> " + lodLevel)
            }
          }
        }
      }
    }
  }

  /**
   * Adds a date_histogram on the start-time field, with an interval of timeInterval in timeUnit.
   * It is built only when both are given and the interval is positive, and it throws an
   * HttpException when the layer has no start-time field.
   */
  class ApplySpaceTimeAggregation extends Request {
    override def build(request: SearchRequest): Unit = {
      val queryRequest = request.queryRequest
      if (!request.doNotApplyAggregation && queryRequest.timeInterval.nonEmpty && queryRequest.timeUnit.nonEmpty) {
        val fields = request.fields
        val timeInterval = queryRequest.timeInterval.get
        val timeUnit = queryRequest.timeUnit.get
        // only create space time agg if a valid interval is provided with startTime field
        if (timeInterval > 0) {
          val startTime = fields.startTimeField.map(f => f.name).getOrElse(
            throw new HttpException(getString("BDS_START_TIME_FIELD_DOES_NOT_EXIST")))
          val spaceTimeAggregation = AggregationBuilders.dateHistogram(TIME_AGGREGATION_NAME)
            .field(startTime)
            .dateHistogramInterval(getDateHistogramInterval(timeUnit, timeInterval))
          request.spaceTimeAggregation = spaceTimeAggregation
        }
      }
    }

    private def getDateHistogramInterval(timeUnit: TimeUnit, value: Int): DateHistogramInterval = {
      timeUnit match {
        case TimeUnit.Minutes => DateHistogramInterval.minutes(value)
        case TimeUnit.Seconds => DateHistogramInterval.seconds(value)
        case TimeUnit.Hours => DateHistogramInterval.hours(value)
        case TimeUnit.Days => DateHistogramInterval.days(value)
        // Units other than minutes, seconds, hours and days fall back to minutes with the same
        // value.
        case _ => DateHistogramInterval.minutes(value)
      }
    }
  }

  /**
   * Adds a terms aggregation listing the distinct values of one field, up to maxRecordCount of
   * them. It is skipped for ids-only, extent-only or out-statistics requests.
   */
  class ApplyDistinctValuesAggregation extends Request {
    override def build(request: SearchRequest): Unit = {
      if (!request.doNotApplyAggregation && !request.returnIdsOnly && !request.returnExtentOnly && !request.hasOutStatisticsAggregation) {
        val queryRequest = request.queryRequest
        // need fieldNames array
        val fieldsForEs = request.outFieldNames
        if (queryRequest.returnDistinctValues.exists(b => b)) {
          val geometryFieldName = request.fields.geometryFieldName
          val displayFieldName = request.fields.displayField
          // check if first out field is not a geometry field for cases like: out fields: "shape, OBJECTID" outSR=4326
          val firstFieldName = request.outFieldNames.headOption.getOrElse(throw new Exception("OutFields must be set before ApplyDistinctValuesAggregation!"))
          // The field is the first out field, unless that is the geometry field. Then it is the
          // second out field if one exists, for example OBJECTID for "shape, OBJECTID". With
          // geometry alone it is the display field, else the global id field, else "_id".
          val fieldName = {
            if (firstFieldName.equals(geometryFieldName) && fieldsForEs.length > 1) {
              fieldsForEs(1)
            } else if (firstFieldName.equals(geometryFieldName) && fieldsForEs.length == 1) {
              displayFieldName.map(dn => dn.name).getOrElse(request.fields.globalIdField.map(f => f.name).getOrElse("_id"))
            } else {
              firstFieldName
            }
          }
          val aggregation = AggregationBuilders.terms(DISTINCT_VALUES_AGGREGATION_NAME)
            .field(fieldName)
            .size(request.maxRecordCount)
          request.distinctValuesAggregation = aggregation
          request.distinctValuesFieldName = fieldName
        }
      }
    }
  }

  /**
   * Adds the built aggregations to the search source in one fixed layout. Extent takes precedence,
   * then space-time, then LOD; only when none of these exists are the remaining slots added side
   * by side.
   */
  class ApplyProperOrderForAllAggregation extends Request {
    override def build(request: SearchRequest): Unit = {
      val searchSource = request.searchSource

      // An extent aggregation is added alone; any other slots are left out of the search source.
      if (request.hasExtentAggregation) {
        val aggregation = applyFilter(request, request.extentAggregation)
        searchSource.aggregation(aggregation)
      }
      else if (request.hasSpaceTimeAggregation) {
        val spaceTimeAggregation = request.spaceTimeAggregation

        // Space-time needs an LOD or statistics aggregation beneath it; without either a
        // NotImplementedError is thrown.
        if (request.hasLODAggregation || request.hasLODAggregationWithStringField || request.hasOutStatisticsAggregation) {
          if (request.hasLODAggregation || request.hasLODAggregationWithStringField) {
            // The geometry-field LOD aggregation takes precedence over the string-field one.
            val lodAggregation = if (request.hasLODAggregation) request.lodAggregation else request.lodAggregationWithStringField
            if (request.hasOutStatisticsAggregation) {
              // The result nests as time bucket > LOD cell > statistics, or time bucket >
              // statistics when there is no LOD.
              request.outStatisticsAggregations.foreach { a =>
                lodAggregation.subAggregation(a)
              }
            }
            spaceTimeAggregation.subAggregation(lodAggregation)
          }
          else if (request.hasOutStatisticsAggregation) {
            request.outStatisticsAggregations.foreach { a =>
              spaceTimeAggregation.subAggregation(a)
            }
          }
        }
        else {
          throw new NotImplementedError("Space Time Aggregations without LOD or OutStatistics Aggregations is not support!")
        }
        val aggregation = applyFilter(request, spaceTimeAggregation)
        searchSource.aggregation(aggregation)
      }
      else if (request.hasLODAggregation || request.hasLODAggregationWithStringField) {
        val lodAggregation = if (request.hasLODAggregation) request.lodAggregation else request.lodAggregationWithStringField
        if (request.hasOutStatisticsAggregation) {
          request.outStatisticsAggregations.foreach { a =>
            lodAggregation.subAggregation(a)
          }
        }
        val aggregation = applyFilter(request, lodAggregation)
        searchSource.aggregation(aggregation)
      } else {
        // Top-filter, date-bin, statistics, distinct-value and histogram aggregations are each
        // added at top level when present.
        if (request.hasTopFilterAggregation) {
          val aggregations = applyFilter(request, request.topFilterAggregation)
          aggregations.foreach { a => searchSource.aggregation(a) }
        }
        if (request.hasDateBinsAggregation) {
          val aggregations = applyFilter(request, request.dateBinsAggregation)
          aggregations.foreach { a => searchSource.aggregation(a) }
        }
        if (request.hasOutStatisticsAggregation) {
          val aggregations = applyFilter(request, request.outStatisticsAggregations)
          aggregations.foreach { a => searchSource.aggregation(a) }
        }
        if (request.hasDistinctValuesAggregation) {
          val aggregation = applyFilter(request, request.distinctValuesAggregation)
          searchSource.aggregation(aggregation)
        }
        if (request.hasHistogramAggregation) {
          val aggregation = applyFilter(request, request.histogramAggregation)
          searchSource.aggregation(aggregation)
        }
      }
    }

    /**
     * When the request has a filter, the aggregation is wrapped in a filter aggregation named
     * FILTER_AGGREGATION_NAME, so it only sees the filtered documents.
     */
    private def applyFilter(request: SearchRequest, aggregation: AggregationBuilder): AggregationBuilder = {
      if (request.hasFilter) {
        AggregationBuilders
          .filter(FILTER_AGGREGATION_NAME, request.appliedFilter)
          .subAggregation(aggregation)
      } else {
        aggregation
      }
    }

    /**
     * All aggregations in the array go under one shared filter aggregation, and that single
     * wrapper is returned.
     */
    private def applyFilter(request: SearchRequest, aggregations: Array[AggregationBuilder]): Array[AggregationBuilder] = {
      if (request.hasFilter) {
        val filter = AggregationBuilders.filter(FILTER_AGGREGATION_NAME, request.appliedFilter)
        aggregations.foreach(a => filter.subAggregation(a))
        Array(filter)
      } else {
        aggregations
      }
    }
  }

  /**
   * For plain queries whose offset passes the configured maximum record count, adds a histogram
   * over the object id sort field. The interval is histogramInterval or, if absent, that maximum,
   * and empty buckets are dropped.
   */
  class ApplyHistogramAggregation extends Request {
    override def build(request: SearchRequest): Unit = {

      val configMaxCount = request.getConfigMaxRecordCount

      // An updated offset, when present, takes the place of resultOffset.
      val offset = request.updatedOffset match {
        case Some(offsetValue) => offsetValue
        case _ => request.resultOffset
      }

      // Applies only to plain feature queries: not ids-only, count-only or extent-only, and with
      // no other aggregation.
      val regularQuery = !request.returnIdsOnly && !request.hasAggregations && !request.returnCountOnly && !request.returnExtentOnly

      if (regularQuery && offset > configMaxCount) {

        val objectIdFieldName = request.config.objectIdField.getOrElse("")

        // The histogram is built only when the sort options are built on the object id field; it
        // bins on the first sort field. With a maximum of 2000 and offset 5000, the buckets are
        // keyed 0, 2000, 4000 and so on, each with its document count.
        val (sortFieldNames, useObjectId) = createSortOptionsWithObjectIdField(objectIdFieldName, request.queryRequest.orderByFields)
        if (useObjectId) {

          val interval = request.histogramInterval match  {
            case Some(hInterval) => hInterval
            case _ => configMaxCount
          }

          request.histogramAggregation = AggregationBuilders
            .histogram(HISTOGRAM_AGGREGATION_NAME)
            .field(sortFieldNames.head)
            .interval(interval)
            .minDocCount(1)
        }
      }
    }
  }

}
