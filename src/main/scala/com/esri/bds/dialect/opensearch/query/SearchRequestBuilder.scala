/*
 * Builds a SearchRequest from a query request by running a fixed list of builder steps over one
 * shared request object. The steps cover, in order, output fields, then queries, filters,
 * aggregations, sorting and paging.
 */
package com.esri.bds.dialect.opensearch.query

import com.esri.arcgis.bds.EsriGeoHash
import com.esri.bds.Config
import com.esri.bds.dialect.opensearch.query.Aggregation._
import com.esri.bds.dialect.opensearch.query.Filter._
import com.esri.bds.dialect.opensearch.query.Query._
import com.esri.bds.model.{Fields, QueryRequest}

object SearchRequestBuilder {

  /**
   * Steps run in list order against the same request, so each step sees whatever earlier steps
   * set. For example, SortBy and PageSettings run only after every query, filter and aggregation
   * step.
   */
  private val actions: Seq[Request] = Seq(

    new OutFields,

    new ParseWhereClause,
    new ApplyMatchAll,
    new ApplyText,
    new ApplyUniqueIds,
    new ApplyObjectIds,
    new ApplyAllQueries,

    new ParseDistanceFilter,
    new ApplyTimeFilter,
    new ApplySpaceFilter,
    new ApplyGeoHashFilter,
    new ApplyAllFilters,

    new ApplyTopFilter,

    new ApplyDateBin,

    new ParseGroupByAggregation,
    new ApplyExtentAggregation,
    new ApplyOutStatisticsAggregation,
    new ApplyLODAggregation,
    new ApplyLODAggregationWithStringField,
    new ApplySpaceTimeAggregation,
    new ApplyDistinctValuesAggregation,
    new ApplyHistogramAggregation,
    new ApplyProperOrderForAllAggregation,

    new SortBy,
    new PageSettings

  )

  /**
   * The optional arguments go into the request unchanged, and geo-bounds aggregation defaults to
   * Some(true). The request instance returned is the one that every step has mutated.
   */
  def createSearchRequest(
    config: Config,
    fields: Fields,
    hasEsriGeohashField: Boolean,
    esriGeoHashAttributes: Array[EsriGeoHash],
    queryRequest: QueryRequest,
    searchAfterSettings: Option[SearchAfterSettings] = None,
    updatedOffset: Option[Int] = None,
    histogramInterval: Option[Int] = None,
    includeGeoBoundsAggregation: Option[Boolean] = Option(true)
  ): SearchRequest = {

    val request = SearchRequest(
      config,
      fields,
      hasEsriGeohashField,
      esriGeoHashAttributes,
      queryRequest,
      searchAfterSettings,
      updatedOffset,
      histogramInterval,
      includeGeoBoundsAggregation
    )

    actions.foreach(_.build(request))

    request
  }

}
