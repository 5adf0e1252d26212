/*
 * Sets the paging window on the OpenSearch search source from the request's flags. Aggregation,
 * count-only and extent-only requests return no hits, search-after requests start at zero with the
 * batch size and extra sort fields, and the rest use offset and maximum record count. Exact total
 * hit tracking is turned on in every case.
 */
package com.esri.bds.dialect.opensearch.query

import com.esri.bds.dialect.opensearch.QueryParsingUtils
import org.opensearch.search.sort.SortBuilders

class PageSettings extends Request {

  override def build(context: SearchRequest): Unit = {

    // These requests need only totals or aggregation results, so size 0 fetches no documents.
    if (context.hasAggregations || context.returnCountOnly || context.returnExtentOnly) {
      context.searchSource.from(0)
      context.searchSource.size(0)
    } else {
      context.searchAfterSettings match {
        case Some(settings) =>
          context.searchSource.from(0)
          context.searchSource.size(settings.size)
          // An empty searchAfter means the first batch, so there is no cursor to continue from.
          if (settings.searchAfter.nonEmpty) {
            context.searchSource.searchAfter(settings.searchAfter)
          }

          // Remove any outStatisticFieldNames from the orderBy fields
          val outStatsOutFieldNames = context.queryRequest.outStatistics.map(
            outStatArray => outStatArray.map(outStat => outStat.outStatisticFieldName)
          ).getOrElse(Array.empty[String])
          // Order-by entries that match an out-statistic output name are dropped before
          // validation.
          val orderByFields = {
            if (outStatsOutFieldNames.nonEmpty) {
              context.queryRequest.orderByFields.filterNot(
                orderByField => outStatsOutFieldNames.contains(orderByField))
            } else {
              context.queryRequest.orderByFields
            }
          }

          // Make sure we have valid orderByFields
          val fieldNames = context.fields.fields.map(_.name)
          val (validOrderFields, messageKey) = QueryParsingUtils.validateOrderByFields(orderByFields, fieldNames,
            context.fields.geometryFieldName, context.hasDistanceFilter)

          // Add any additional sort fields to the searchSource
          if (messageKey == QueryParsingUtils.VALID_PARAMETER_KEY) {
            // Extra sort fields are added only when order-by validation passes. Names already
            // ordered by (ignoring case) are skipped, so orderBy "Name" with sortFields
            // ["name","oid"] adds only "oid".
            val extraSortFieldNames = validOrderFields match {
              case Some(orderByResults) => settings.sortFields.filterNot(fieldName =>
                orderByResults.exists(orderByResult => orderByResult._1.equalsIgnoreCase(fieldName)))
              case _ => settings.sortFields
            }
            extraSortFieldNames.foreach(fieldName => {
              context.searchSource.sort(SortBuilders.fieldSort(fieldName))
            })
          }
        case _ =>
          // A histogram aggregation without search-after also fetches no hits.
          if (context.hasHistogramAggregation) {
            context.searchSource.from(0)
            context.searchSource.size(0)
          } else {
            context.searchSource.from(context.resultOffset)
            context.searchSource.size(context.maxRecordCount)
          }
      }
    }

    context.searchSource.trackTotalHits(true)
  }
}
