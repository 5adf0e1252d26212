/*
 * Validates and normalises the query parameters of an OpenSearch-backed feature query: the where
 * clause, out fields, order-by fields, top filters, date bins, bin boundary aliases and hexagon
 * statistics. Most validators take the layer's `Fields` schema and return a tuple whose String is
 * one of the message keys below, with `VALID_PARAMETER_KEY` meaning success, so callers must check
 * the key as well as any Boolean. Order-by strings flow through `getOrderByFieldNamesWithSortKey`,
 * which splits on commas, and then `getOrderByPair`, which splits each entry into a name and a
 * `SortOrder`. Field names are matched case-insensitively against the schema, and schema casing is
 * returned where a match is found. Nothing here holds mutable shared state; each method works only
 * on its arguments.
 */
package com.esri.bds.dialect.opensearch

import com.esri.bds.model._
import com.esri.rf.HttpException
import org.apache.commons.lang3.StringUtils
import org.opensearch.index.query.QueryBuilder
import org.opensearch.search.aggregations.AggregationBuilder
import org.opensearch.search.aggregations.AggregationBuilders.{avg, cardinality, count, extendedStats, max, min, sum}
import org.opensearch.search.sort.SortOrder

import java.time.ZoneId
import scala.collection.mutable.ArrayBuffer
import scala.util.matching.Regex

object QueryParsingUtils {
  /**
   * Message keys returned by the validators; `VALID_PARAMETER_KEY` is the success marker, and
   * every other key names the failing parameter for a message lookup.
   */
  val VALID_PARAMETER_KEY = "BDS_VALID_PARAMETER"
  val INVALID_OUT_FIELDS_KEY = "BDS_INVALID_OUT_FIELDS"
  val INVALID_ORDER_BY_FIELDS_KEY = "BDS_INVALID_ORDER_BY_FIELDS"
  val INVALID_TOP_FILTER_GROUP_BY_FIELDS_KEY =
    "BDS_INVALID_TOP_FILTER_GROUP_BY_FIELDS"
  val INVALID_TOP_FILTER_ORDER_BY_FIELDS_KEY =
    "BDS_INVALID_TOP_FILTER_ORDER_BY_FIELDS"
  val INVALID_TOP_FILTER_PARAMETER_KEY = "BDS_INVALID_TOP_FILTER_PARAMETER"
  val INVALID_DATE_BIN_PARAMETER_KEY = "BDS_INVALID_DATE_BIN_PARAMETER"
  val INVALID_FIXED_BIN_PARAMETER_KEY = "BDS_INVALID_FIXED_BIN_PARAMETER"
  val INVALID_CALENDAR_BIN_PARAMETER_KEY = "BDS_INVALID_CALENDAR_BIN_PARAMETER"
  val INVALID_DATE_BIN_FIELD_NAME_KEY = "BDS_INVALID_DATE_BIN_FIELD_NAME"
  val INVALID_DATE_BIN_ORDER_KEY = "BDS_INVALID_DATE_BIN_ORDER"
  val INVALID_DATE_BIN_OUT_STATS_KEY = "BDS_INVALID_DATE_BIN_OUT_STATS"
  val INVALID_CHARACTER_IN_FIELD_NAME = "BDS_INVALID_CHARACTER_IN_FIELD_NAME"
  val FIELD_NAME_NULL_OR_EMPTY = "BDS_FIELD_NAME_NULL_OR_EMPTY"
  val FIELD_NAME_LENGTH_EXCEEDS_LIMIT =
    "BDS_FIELD_NAME_LENGTH_EXCEEDS_LIMIT"
  val INVALID_BIN_BOUNDARY_ALIAS_LENGTH =
    "BDS_INVALID_BIN_BOUNDARY_ALIAS_LENGTH"
  val BIN_BOUNDARY_CONTAINS_INVALID_CHARACTER =
    "BDS_BIN_BOUNDARY_ALIAS_CONTAINS_INVALID_CHARACTER"
  val INVALID_BIN_BOUNDARY_ALIAS = "BDS_INVALID_BIN_BOUNDARY_ALIAS"
  val DEFAULT_QUERY_DATE_BINS_BOUNDARY_FIELD_NAME = "boundary"

  /**
   * Units allowed for a fixed bin, and also for the offset unit of both fixed and calendar bins.
   */
  val FIXED_BIN_UNITS: Array[String] = Array("second", "minute", "hour", "day")

  /**
   * Units allowed for a calendar bin; unlike fixed bins, these omit seconds and add week, month,
   * quarter and year.
   */
  val CALENDAR_BIN_UNITS: Array[String] =
    Array("minute", "hour", "day", "week", "month", "quarter", "year")

  // allowed characters in a field alias name: underscore, letters, numbers;
  // the first character cannot be an underscore or a number
  val firstCharPattern: Option[Regex] =
    // Negated character class: a character is valid only if it matches, so one found match means
    // allowed. Digits and underscore are excluded here, which rules them out as the first
    // character only.
    Some("[^`~@#$%^&*()\\-+=|\\\\,<>?/{}.!'\\[\\]:;0-9_\\s]".r)
  /**
   * Same negated class without digits and underscore, applied to every position including the
   * first; the Option wrapper is tested with `exists`, so a None would disable the check.
   */
  val charPattern: Option[Regex] = Some("[^`~@#$%^&*()\\-+=|\\\\,<>?/{}.!'\\[\\]:;\\s]".r)

  implicit class StringOptionValidation(val option: Option[String]) {

    /**
      * Validates the 'where' SQL clause.
      *
      * @return the 'where' clause or exception if not a valid clause
      */
    def validateSQL: Option[(Option[QueryBuilder], Boolean)] = {
      // `None` means no where clause was given and passes through as None; a present clause yields
      // a pair of (parsed query, match-all flag).
      option match {
        case Some(sql) =>
          // Whitespace is stripped only for the match-all test, e.g. " 1 = 1 " becomes "1=1"; the
          // parser still receives the original text.
          val s = sql.replaceAll("\\s", "")
          if ("1=1".equals(s)) {
            // Match-all gets no query builder and the flag true, so the caller can skip filtering
            // entirely.
            Some(None, true)
          } else {
            try {
              Some(ArcGISSQLParser.parseWhereClause(sql), false)
            } catch {
              // Any parse failure, including non-Exception throwables, becomes a 400 response
              // carrying the offending clause.
              case e: Throwable =>
                throw new HttpException(
                  400,
                  Messages.getString("BDS_INVALID_WHERE_SQL", sql),
                  e
                )
            }
          }
        case None => None
      }
    }

  }

  /**
   * Builds the sort field list with the object id as a tie-breaker and reports whether that list
   * is effectively object-id ascending. Example: "name DESC" with "OBJECTID" gives
   * (["name","OBJECTID"], false), and "OBJECTID ASC, name" gives (["OBJECTID","name"], true). Sort
   * directions are dropped from the returned names.
   */
  def createSortOptionsWithObjectIdField(
      objectIdFieldName: String,
      orderByFields: Option[String]
  ): (Array[String], Boolean) = {
    getOrderByPairArray(orderByFields) match {
      case Some(orderByResults) =>
        val filteredOrderByResults =
          // Entries with an empty name, e.g. from "a,,b", are discarded before any comparison.
          orderByResults.filter(eachPair => eachPair._1.nonEmpty)
        val orderByFields = filteredOrderByResults.map(result => result._1)
        if (orderByFields.exists(eachFd =>
              eachFd.equalsIgnoreCase(objectIdFieldName)
            )) {
          // Uses the direction of the first entry naming the object id when it appears more than
          // once.
          val (_, fieldSortOrder) = filteredOrderByResults
            .filter(el => el._1.equalsIgnoreCase(objectIdFieldName))
            .head
          // The flag is true only when the object id is the first sort key and ascending; an
          // object id listed later, or listed descending, gives false.
          if (
              orderByFields.head.equalsIgnoreCase(objectIdFieldName) && fieldSortOrder == SortOrder.ASC
          )
            (orderByFields, true)
          else {
            (orderByFields, false)
          }
        } else {
          (orderByFields ++ Array(objectIdFieldName), false)
        }
      // With no order-by text, the sort is object id ascending, so the flag is true.
      case None =>
        (Array(objectIdFieldName), true)
    }
  }

  /**
   * Matches by substring after lower-casing, so "ASC" and "ascending" both give ASC; "asc" is
   * tested first, and any unrecognised word falls back to ASC.
   */
  def getSortOrder(orderBy: String): SortOrder = {
    if (orderBy.trim.toLowerCase.contains("asc")) {
      SortOrder.ASC
    } else if (orderBy.trim.toLowerCase.contains("desc")) {
      SortOrder.DESC
    } else {
      // by default return ASC sort order
      SortOrder.ASC
    }
  }

  /**
   * Splits one order-by entry on runs of spaces, e.g. "pop   DESC" gives ("pop", DESC). A single
   * word keeps the entry as the name with ASC, and any third word is ignored.
   */
  def getOrderByPair(sortByFieldName: String): (String, SortOrder) = {
    sortByFieldName match {
      case s if s.trim.nonEmpty && s.split(" +").nonEmpty && s
            .split(" +")
            .length > 1 =>
        val orderByArr = s.split(" +")
        (orderByArr(0), getSortOrder(orderByArr(1)))
      case _ => (sortByFieldName, SortOrder.ASC)
    }
  }

  /**
   * Converts the whole comma-separated order-by text into (name, order) pairs; blank or absent
   * text gives None.
   */
  def getOrderByPairArray(
      orderByFields: Option[String]
  ): Option[Array[(String, SortOrder)]] = {
    getOrderByFieldNamesWithSortKey(orderByFields) match {
      case Some(orderByFields) =>
        Some(orderByFields.map(eachFd => getOrderByPair(eachFd)))
      case None => None
    }
  }

  /**
   * Same validation as `validateOrderByFields`, but returns names only. An all-or-nothing failure
   * yields an empty array with the error key, while absent text yields an empty array with the
   * valid key.
   */
  def getValidOrderByFieldNames(
      orderByFields: Option[String],
      fieldNames: Array[String],
      geometryFieldName: String,
      hasDistanceFilter: Boolean
  ): (Array[String], String) = {
    val (option, message) = validateOrderByFields(
      orderByFields,
      fieldNames,
      geometryFieldName,
      hasDistanceFilter
    )
    option match {
      case Some(orderByFieldPairList) =>
        (orderByFieldPairList.map(_._1), message)
      case None => (Array.empty, VALID_PARAMETER_KEY)
    }
  }

  /**
   * Group-by fields use the shared multi-field validation, so the geometry field and unknown names
   * are rejected with the top-filter group-by key.
   */
  def validateTopFilterGroupByFields(
      groupByFields: Option[String],
      fieldNames: Array[String],
      geometryFieldName: String
  ): (Array[String], String) = {
    validateMultiFieldParameterNames(
      groupByFields,
      fieldNames,
      geometryFieldName,
      INVALID_TOP_FILTER_GROUP_BY_FIELDS_KEY
    )
  }

  /**
   * Order-by validation for top filters, differing from the plain order-by check only in the error
   * key it reports.
   */
  def validateTopFilterOrderByFields(
      orderByFields: Option[String],
      fieldNames: Array[String],
      geometryFieldName: String,
      hasDistanceFilter: Boolean
  ): (Option[Array[(String, SortOrder)]], String) = {
    validateOrderByFields(
      orderByFields,
      fieldNames,
      geometryFieldName,
      hasDistanceFilter,
      INVALID_TOP_FILTER_ORDER_BY_FIELDS_KEY
    )
  }

  /**
   * Checks a top filter: group-by text, order-by text and a positive `topCount` are all required,
   * and each field list is validated against the schema.
   */
  def validateTopFilter(
      fields: Fields,
      queryRequest: QueryRequest,
      hasDistanceFilter: Boolean
  ): (Boolean, String) = {
    queryRequest.topFilter match {
      case Some(filter) if filter != null =>
        val groupByFieldsStr = filter.groupByFields
        val orderByFieldsStr: String = filter.orderByFields
        val topCount: Int = filter.topCount

        // Non-short-circuit `&` evaluates all three conditions; `topCount` of zero or less, or any
        // blank string, rejects the filter.
        if (
            groupByFieldsStr.trim.nonEmpty & orderByFieldsStr.trim.nonEmpty & topCount > 0
        ) {
          val fieldNames: Array[String] = fields.fields.map(el => el.name)

          val (
            validGroupByFieldNames: Array[String],
            groupByMsgKey: String
          ) = validateTopFilterGroupByFields(
            Some(groupByFieldsStr),
            fieldNames,
            fields.geometryFieldName
          )

          val (
            validOrderByFieldNames: Option[Array[(String, SortOrder)]],
            orderByMsgKey: String
          ) = validateTopFilterOrderByFields(
            Some(orderByFieldsStr),
            fieldNames,
            fields.geometryFieldName,
            hasDistanceFilter
          )

          // Message precedence: the generic top-filter key is set first, then overridden by an
          // order-by key, and finally by a group-by key, so a group-by error wins when both fail.
          var messageKey = VALID_PARAMETER_KEY
          if (validOrderByFieldNames.isEmpty || validGroupByFieldNames.isEmpty) {
            messageKey = INVALID_TOP_FILTER_PARAMETER_KEY
          }
          if (orderByMsgKey != VALID_PARAMETER_KEY) {
            messageKey = orderByMsgKey
          }
          if (groupByMsgKey != VALID_PARAMETER_KEY) {
            messageKey = groupByMsgKey
          }
          // `validOrderByFieldNames` is an Option, so `nonEmpty` means order-by text was present;
          // an all-or-nothing order-by failure is caught through `messageKey` instead.
          val isValid =
            (validOrderByFieldNames.nonEmpty && validGroupByFieldNames.nonEmpty && messageKey == VALID_PARAMETER_KEY)
          (isValid, messageKey)
        } else {
          // invalid top filter parameters
          (false, INVALID_TOP_FILTER_PARAMETER_KEY)
        }
      case _ =>
        // invalid top filter parameters
        (false, INVALID_TOP_FILTER_PARAMETER_KEY)
    }
  }

  /**
   * Validates the requested out fields against the schema names, excluding the geometry field, and
   * reports `INVALID_OUT_FIELDS_KEY` on any mismatch.
   */
  def validateOutFields(
      fields: Fields,
      outFields: Option[String]
  ): (Array[String], String) = {
    val fieldNames: Array[String] = fields.fields.map(el => el.name)
    validateMultiFieldParameterNames(
      outFields,
      fieldNames,
      fields.geometryFieldName,
      INVALID_OUT_FIELDS_KEY
    )
  }

  /**
   * All-or-nothing order-by validation: every entry must name a schema field other than geometry,
   * or be "distance" while a distance filter is active. On success, the pairs are returned with
   * schema casing; on any failure, Some(empty array) is returned with `messageKey`. Absent text
   * gives (None, valid).
   */
  def validateOrderByFields(
      orderByFields: Option[String],
      fieldNames: Array[String],
      geometryFieldName: String,
      hasDistanceFilter: Boolean,
      messageKey: String = INVALID_ORDER_BY_FIELDS_KEY
  ): (Option[Array[(String, SortOrder)]], String) = {

    getOrderByFieldNamesWithSortKey(orderByFields) match {
      case Some(orderByFields) =>
        val filteredFields = orderByFields
          .map(eachFd => getOrderByPair(eachFd))
          .filter { case (fieldName, _) =>
            (hasDistanceFilter && fieldName.equalsIgnoreCase("distance")) ||
            (!fieldName.equalsIgnoreCase(
              geometryFieldName
            ) && fieldNames.exists(
              _.equalsIgnoreCase(fieldName)
            )) // order by fields must exist
          }

        // Compares counts, so a single rejected entry fails the whole list, e.g. "name, shape"
        // with geometry "shape" keeps 1 of 2 entries.
        val msgKey =
          if (filteredFields.length == orderByFields.length)
            VALID_PARAMETER_KEY
          else
            messageKey

        val validOrderFields: Array[(String, SortOrder)] =
          if (filteredFields.length == orderByFields.length) {
            // Rewrites each name to its schema casing, e.g. "pop" becomes "Pop". "distance" has no
            // schema match and keeps its typed form.
            filteredFields.map { case (orderFieldName, sortOrder) =>
              fieldNames.find(
                _.equalsIgnoreCase(orderFieldName)
              ) match {
                case Some(fieldName) => (fieldName, sortOrder)
                case _               => (orderFieldName, sortOrder)
              }
            }
          } else
            Array.empty

        (Some(validOrderFields), msgKey)
      case None => (None, VALID_PARAMETER_KEY)
    }
  }

  /**
   * Checks out fields against the schema first, then requires every order-by field to also be one
   * of the out fields. If out fields fail, the result is true paired with
   * `INVALID_OUT_FIELDS_KEY`, so callers must inspect the key.
   */
  def validateOrderByFieldsAgainstOutFields(
      fields: Fields,
      outFields: Array[String],
      queryRequest: QueryRequest,
      hasDistanceFilter: Boolean
  ): (Boolean, String) = {
    val fieldNames: Array[String] = fields.fields.map(el => el.name)
    // Kept in schema order and casing; duplicates in `outFields` make the count check fail, e.g.
    // ["a","a"] matches only one schema name.
    val validOutFieldNames = fieldNames.filter(fdName =>
      outFields.exists(_.equalsIgnoreCase(fdName))
    )
    val outFieldsMsgKey =
      if (validOutFieldNames.length == outFields.length) VALID_PARAMETER_KEY
      else INVALID_OUT_FIELDS_KEY

    if (outFieldsMsgKey == VALID_PARAMETER_KEY) {
      // Distance is not admitted here because `hasDistanceFilter` is fixed to false, so "distance"
      // fails the order-by check unless the schema has such a field.
      validateOrderByFields(
        queryRequest.orderByFields,
        fieldNames,
        fields.geometryFieldName,
        hasDistanceFilter = false
      ) match {
        case (Some(fieldArray), msgKey) =>
          if (msgKey == VALID_PARAMETER_KEY) {
            // Every validated order-by field must appear among the requested out fields, compared
            // case-insensitively.
            val filteredFields = fieldArray.filter { case (orderFieldName, _) =>
              validOutFieldNames.exists(
                _.equalsIgnoreCase(orderFieldName)
              )
            }
            val isOrderByFieldsValid = filteredFields.length == fieldArray.length
            (
              isOrderByFieldsValid,
              if (isOrderByFieldsValid) VALID_PARAMETER_KEY
              else INVALID_ORDER_BY_FIELDS_KEY
            )
          } else {
            (false, INVALID_ORDER_BY_FIELDS_KEY)
          }
        // No order-by text means nothing further to check.
        case (None, _) => (true, VALID_PARAMETER_KEY)
      }
    } else {
      (true, outFieldsMsgKey)
    }
  }

  /**
   * Looks up the group-by field among the order-by pairs by exact, case-sensitive name; a field
   * with no pair counts as ascending.
   */
  def determineSortOrderIsAsc(
      groupByFieldName: String,
      orderByFieldsPairs: Array[(String, SortOrder)]
  ): Boolean = {
    orderByFieldsPairs.find { case (fdName, _) =>
      fdName.equals(groupByFieldName)
    } match {
      case Some((_, order)) => order == SortOrder.ASC
      case None             => true
    }
  }

  /**
   * Shared comma-list validator: trims each entry and keeps schema names, except geometry, that
   * match an entry case-insensitively. Example: "a, b, shape" with geometry "shape" yields [a, b],
   * and because 2 differs from 3 entries it returns `messageKey`. Blank or absent text is valid
   * with an empty array.
   */
  private def validateMultiFieldParameterNames(
      multiFields: Option[String],
      fieldNames: Array[String],
      geometryFieldName: String,
      messageKey: String
  ): (Array[String], String) = {
    multiFields match {
      case Some(multiFieldsString) if multiFieldsString.trim.nonEmpty =>
        val multiFieldNames = multiFieldsString.trim.split(",").map(el => el.trim)
        // The result follows schema order and casing, not the order given in the request.
        val validFieldNames = fieldNames.filter(name =>
          !name.equalsIgnoreCase(geometryFieldName) && multiFieldNames.exists(
            _.equalsIgnoreCase(name)
          )
        )
        val msgKey =
          if (validFieldNames.length == multiFieldNames.length)
            VALID_PARAMETER_KEY
          else messageKey
        (validFieldNames, msgKey)
      case _ =>
        (Array.empty, VALID_PARAMETER_KEY)
    }
  }

  /**
   * Splits order-by text on commas and trims each entry; blank or absent text gives None, and text
   * without a comma becomes a one-element array.
   */
  private def getOrderByFieldNamesWithSortKey(
      orderByFields: Option[String]
  ): Option[Array[String]] = {
    orderByFields match {
      case Some(orderBy) if orderBy.trim.nonEmpty && orderBy.contains(",") =>
        Some(orderBy.trim.split(",").map(el => el.trim))
      case Some(orderBy) if orderBy.trim.nonEmpty => Some(Array(orderBy.trim))
      case _                                      => None
    }
  }

  /**
   * Validates a date-bin request in three stages: the bin definition itself, then the bin field
   * and order through `validateBinFieldAndOrder`, then the out statistics. It returns (valid,
   * message key, bin field name in schema casing).
   */
  def validateDateBinsParameters(
      fields: Fields,
      queryRequest: QueryRequest
  ): (Boolean, String, Option[String]) = {
    val (hasValidDateBin, messageKey, binFieldNameOption) =
      queryRequest.bin match {
        case Some(bin) =>
          bin match {
            case binOption: DateFixedBin =>
              val fixedBin: FixedBin = binOption.fixedBin
              val hasValidFixedBin: Boolean = fixedBin match {
                case f if f != null =>
                  val timeUnit: String = f.unit
                  val binSize: Int = f.number
                  // A present offset must use a fixed-bin unit; a missing offset is accepted.
                  val hasValidOffset: Boolean = f.offset match {
                    case Some(offset) if offset != null =>
                      FIXED_BIN_UNITS.exists(
                        _.equalsIgnoreCase(offset.unit)
                      )
                    case _ => true
                  }
                  // timeunit for fixedbin: second, minute, hour, day
                  binSize > 0 && hasValidOffset && FIXED_BIN_UNITS.exists(
                    _.equalsIgnoreCase(timeUnit)
                  )
                case _ => false
              }
              if (!hasValidFixedBin) {
                (false, INVALID_FIXED_BIN_PARAMETER_KEY, None)
              } else {
                validateBinFieldAndOrder(fields, queryRequest)
              }
            case binOption: DateCalendarBin =>
              val calendarBin: CalendarBin = binOption.calendarBin
              val hasValidCalendarBin: Boolean = calendarBin match {
                case c if c != null =>
                  val hasValidUnit: Boolean = CALENDAR_BIN_UNITS.exists(
                    _.equalsIgnoreCase(c.unit)
                  )
                  val hasValidOffset: Boolean = c.offset match {
                    case Some(offset) if offset != null =>
                      FIXED_BIN_UNITS.exists(_.equalsIgnoreCase(offset.unit))
                    case _ => true
                  }
                  // A non-blank timezone must be accepted by `ZoneId.of`, e.g. "UTC" or a region
                  // id; blank or absent means no zone check.
                  val hasValidTz: Boolean = c.timezone match {
                    case Some(timeZone)
                        if timeZone != null && timeZone.trim != "" =>
                      try {
                        ZoneId.of(timeZone)
                        true
                      } catch {
                        case _: Exception => false
                      }
                    case _ => true
                  }
                  hasValidUnit && hasValidOffset && hasValidTz
                case _ => false
              }
              if (!hasValidCalendarBin) {
                (false, INVALID_CALENDAR_BIN_PARAMETER_KEY, None)
              } else {
                validateBinFieldAndOrder(fields, queryRequest)
              }
            // A bin of any other subtype is rejected with the generic date-bin key.
            case _ =>
              (false, INVALID_DATE_BIN_PARAMETER_KEY, None)
          }
        case None =>
          //invalid date bin parameter
          (false, INVALID_DATE_BIN_PARAMETER_KEY, None)
      }
    // Statistics are checked only after the bin, field and order have all passed, so earlier error
    // keys are never overwritten.
    if (hasValidDateBin) {
      val allFieldNames = fields.fields.map(el => el.name)
      // valid time bin, continue to validate outStatistics field
      val aggregationBuilders: Array[AggregationBuilder] =
        queryRequest.outStatistics match {
          case Some(outStatistics) =>
            // Statistics on fields missing from the schema are dropped; this lookup uses exact,
            // case-sensitive `contains`.
            outStatistics
              .filter { outStat =>
                allFieldNames.contains(outStat.onStatisticField)
              }
              .map { outStat =>
                // Each statistic type maps to an OpenSearch aggregation named by its output field;
                // Stddev and Var both use extended stats.
                val builder: AggregationBuilder = outStat.statisticType match {
                  case StatisticType.Avg =>
                    avg(outStat.outStatisticFieldName)
                      .field(outStat.onStatisticField)
                  case StatisticType.Count =>
                    count(outStat.outStatisticFieldName)
                      .field(outStat.onStatisticField)
                  case StatisticType.CountDistinct =>
                    cardinality(outStat.outStatisticFieldName)
                      .field(outStat.onStatisticField)
                  case StatisticType.Max =>
                    max(outStat.outStatisticFieldName)
                      .field(outStat.onStatisticField)
                  case StatisticType.Min =>
                    min(outStat.outStatisticFieldName)
                      .field(outStat.onStatisticField)
                  case StatisticType.Sum =>
                    sum(outStat.outStatisticFieldName)
                      .field(outStat.onStatisticField)
                  case StatisticType.Stddev | StatisticType.Var =>
                    extendedStats(outStat.outStatisticFieldName)
                      .field(outStat.onStatisticField)
                  case _ => null
                }
                builder
              }
          case None => Array.empty[AggregationBuilder]
        }
      // at the least one valid statistics should be available for time bin summary
      if (aggregationBuilders.isEmpty) {
        (false, INVALID_DATE_BIN_OUT_STATS_KEY, binFieldNameOption)
      } else {
        (hasValidDateBin, messageKey, binFieldNameOption)
      }
    } else {
      (hasValidDateBin, messageKey, binFieldNameOption)
    }
  }

  /**
    * Validate the Bin field and order.
    * 1. If binField exists and is date Field type, then return VALID_PARAMETER_KEY
    * 2. binOrder is case-insensitive. "ASC | DESC"
    *
    * @return hasValidField, messageKey and Optional binFieldName
    */
  private def validateBinFieldAndOrder(
      fields: Fields,
      queryRequest: QueryRequest
  ): (Boolean, String, Option[String]) = {
    // Starts valid and records only the first failure; the order check runs only when the field
    // check passed, so a field error is never replaced.
    var hasValidDateBin = true
    var messageKey = VALID_PARAMETER_KEY
    var binFieldNameOpt: Option[String] = None
    queryRequest.binField match {
      case Some(binFieldName) =>
        val binFieldOption =
          fields.fields.find(field =>
            field.name.equalsIgnoreCase(binFieldName)
          )
        binFieldOption match {
          // The field must exist, matched case-insensitively, and have the date type; its
          // schema-cased name is returned for later use.
          case Some(field) if field.`type` == FieldType.EsriDate.name =>
            binFieldNameOpt = Option(field.name)
          case _ =>
            // if field does not exist in Array[Field] or field is not Date type, returns false
            hasValidDateBin = false
            messageKey = INVALID_DATE_BIN_FIELD_NAME_KEY
        }
      case _ =>
        // bin field name must exist
        hasValidDateBin = false
        messageKey = INVALID_DATE_BIN_FIELD_NAME_KEY
    }

    // binOrder is case-insensitive
    if (hasValidDateBin) {
      // An absent order is accepted; a present one must be ASC or DESC in any case.
      queryRequest.binOrder match {
        case Some(order)
            if (!order.equalsIgnoreCase("ASC") && !order
              .equalsIgnoreCase("DESC")) =>
          hasValidDateBin = false
          messageKey = INVALID_DATE_BIN_ORDER_KEY
        case _ =>
        // do nothing
      }
    }
    (hasValidDateBin, messageKey, binFieldNameOpt)
  }

  /**
    * Check if the string(alias name) contains invalid character.
    *
    * @param fieldName         String
    * @param defaultWhenBlank  true or false. If fieldName is null or empty, return true or false.
    * @return tuple of boolean, message and Optional value. If true, return (true, "", None). Otherwise, return (false, messageCode, Some(invalidCharacter)).
    */
  def validateFieldName(
      fieldName: String,
      defaultWhenBlank: Boolean = true
  ): (Boolean, String, Option[String]) = {
    // Blank means null, empty or whitespace only; such input returns `defaultWhenBlank` with no
    // message.
    if (StringUtils.isBlank(fieldName))
      return (defaultWhenBlank, "", None)
    else {
      // Delegates the character scan and translates its result into the bin-boundary-alias message
      // keys, returning the offending character as the Option value. Example: "_abc" yields
      // (false, BIN_BOUNDARY_CONTAINS_INVALID_CHARACTER, Some("_")).
      val (messageType, message) = validateFieldNameInternal(
        fieldName
      )
      if (messageType.equals(FIELD_NAME_NULL_OR_EMPTY))
        return (false, INVALID_BIN_BOUNDARY_ALIAS, Option(message))
      if (messageType.equals(INVALID_CHARACTER_IN_FIELD_NAME))
        return (
          false,
          BIN_BOUNDARY_CONTAINS_INVALID_CHARACTER,
          Option(message)
        )
    }
    (true, "", None)
  }

  /**
    * Internal function for check if the string(alias name) contains invalid character.
    *
    * @param fieldName  The string(alias name)
    * @return messageType and message invalidCharacter
    */
  private def validateFieldNameInternal(
      fieldName: String
  ): (String, String) = {
    // Scans left to right and returns at the first rejected character. The condition groups as
    // (first position and fails first-char pattern) or (fails general pattern). Example: "a b" is
    // rejected at the space, and "1a" at "1". Characters outside the listed punctuation, such as
    // non-ASCII letters, pass.
    fieldName.zipWithIndex.foreach { case (char, i) =>
      val eachChar = char.toString
      // first char cannot allow underscore or number, so put underscore and number in the first group
      if (
          i == 0 && firstCharPattern.exists(p =>
            p.findFirstIn(eachChar).isEmpty
          ) || charPattern.exists(p => p.findFirstIn(eachChar).isEmpty)
      ) {
        return (INVALID_CHARACTER_IN_FIELD_NAME, eachChar)
      }
    }
    ("", "")
  }

  /**
   * For flat or pointy hexagon levels of detail, appends helper statistics that derived ones need:
   * Avg needs Sum; Var needs Sum and Avg; Stddev needs Sum, Avg and Var. Helpers are named after
   * the field with a "_sum", "_avg" or "_var" suffix. Example: [Stddev on pop] becomes [Stddev,
   * Sum pop_sum, Avg pop_avg, Var pop_var]. Other levels, or no statistics, return the input
   * unchanged.
   */
  def processHexagonOutStats(
      lodTypeOpt: Option[LodType],
      outStatisticsOpt: Option[Array[OutStatistics]]
  ): Option[Array[OutStatistics]] = {
    lodTypeOpt match {
      case Some(lodType)
          if lodType == LodType.flatHexagon || lodType == LodType.pointyHexagon =>
        outStatisticsOpt match {
          case Some(outStatistics) =>
            val finalOutStatistics = ArrayBuffer[OutStatistics]()
            // Existence checks run against this growing buffer, so a helper already requested or
            // added for the same field is not added twice, e.g. Avg and Var on pop share one
            // pop_sum.
            finalOutStatistics ++= outStatistics
            // Iterates the original array only, so helpers appended during the loop are not
            // themselves expanded.
            outStatistics.foreach { outStat =>
              outStat.statisticType match {
                case StatisticType.Avg =>
                  // add sum
                  if (!hasSumStatistics(finalOutStatistics, outStat)) {
                    finalOutStatistics += new OutStatistics(
                      StatisticType.Sum,
                      outStat.onStatisticField,
                      outStat.onStatisticField + "_sum"
                    )
                  }
                case StatisticType.Var =>
                  // add sum
                  if (!hasSumStatistics(finalOutStatistics, outStat)) {
                    finalOutStatistics += new OutStatistics(
                      StatisticType.Sum,
                      outStat.onStatisticField,
                      outStat.onStatisticField + "_sum"
                    )
                  }
                  // add avg
                  if (!hasAvgStatistics(finalOutStatistics, outStat)) {
                    finalOutStatistics += new OutStatistics(
                      StatisticType.Avg,
                      outStat.onStatisticField,
                      outStat.onStatisticField + "_avg"
                    )
                  }
                case StatisticType.Stddev =>
                  // add sum
                  if (!hasSumStatistics(finalOutStatistics, outStat)) {
                    finalOutStatistics += new OutStatistics(
                      StatisticType.Sum,
                      outStat.onStatisticField,
                      outStat.onStatisticField + "_sum"
                    )
                  }
                  // add avg
                  if (!hasAvgStatistics(finalOutStatistics, outStat)) {
                    finalOutStatistics += new OutStatistics(
                      StatisticType.Avg,
                      outStat.onStatisticField,
                      outStat.onStatisticField + "_avg"
                    )
                  }
                  // add var
                  if (!hasVarStatistics(finalOutStatistics, outStat)) {
                    finalOutStatistics += new OutStatistics(
                      StatisticType.Var,
                      outStat.onStatisticField,
                      outStat.onStatisticField + "_var"
                    )
                  }
                case StatisticType.CountDistinct =>
                  // Count distinct cannot be requested with hexagon levels of detail; the
                  // exception aborts the whole call.
                  throw new IllegalArgumentException(
                    "The 'count distinct' is not supported for hexagon aggregation! "
                  )
                case _                           => // do nothing
              }
            }
            Some(finalOutStatistics.toArray)
          case _ => outStatisticsOpt
        }
      case _ => outStatisticsOpt
    }
  }

  /**
   * True when the buffer already has an Avg on the same statistic field, compared with exact
   * string equality.
   */
  private def hasAvgStatistics(
      outStatistics: ArrayBuffer[OutStatistics],
      oneOutStat: OutStatistics
  ): Boolean = {
    outStatistics.exists { outStat =>
      outStat.onStatisticField == oneOutStat.onStatisticField &&
      outStat.statisticType == StatisticType.Avg
    }
  }

  /**
   * True when the buffer already has a Sum on the same statistic field, compared with exact string
   * equality.
   */
  private def hasSumStatistics(
      outStatistics: ArrayBuffer[OutStatistics],
      oneOutStat: OutStatistics
  ): Boolean = {
    outStatistics.exists { outStat =>
      outStat.onStatisticField == oneOutStat.onStatisticField &&
      outStat.statisticType == StatisticType.Sum
    }
  }

  /**
   * True when the buffer already has a Var on the same statistic field, compared with exact string
   * equality.
   */
  private def hasVarStatistics(
      outStatistics: ArrayBuffer[OutStatistics],
      oneOutStat: OutStatistics
  ): Boolean = {
    outStatistics.exists { outStat =>
      outStat.onStatisticField == oneOutStat.onStatisticField &&
      outStat.statisticType == StatisticType.Var
    }
  }

}
