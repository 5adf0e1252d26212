/*
 * Adds sort clauses to the request's OpenSearch search source. When only ids are returned and an
 * oid field exists, the oid field's order-by pair is used; otherwise the requested order-by fields
 * are checked against the field names, geometry field and distance filter, and each resulting pair
 * is added in order.
 */
package com.esri.bds.dialect.opensearch.query

import com.esri.bds.dialect.opensearch.QueryParsingUtils._
import com.esri.bds.model.Field
import org.opensearch.search.sort.SortBuilders
import org.opensearch.search.sort.SortOrder

class SortBy extends Request {

  override def build(request: SearchRequest): Unit = {
    val fields                    = request.fields
    val queryRequest              = request.queryRequest
    val geometryFieldName: String = fields.geometryFieldName
    val fieldsArray: Array[Field] = fields.fields
    // Sort by the oid field if returnIdsOnly is true
    if (request.returnIdsOnly && fields.hasOidField) {
      val orderByFieldName          = fields.oidField.map { f => f.name }.get
      val orderByPair               = getOrderByPair(orderByFieldName)
      val (sortByFieldName, sortOrder) = orderByPair
      addSortBuilder(request, fieldsArray, geometryFieldName, sortByFieldName, sortOrder)
    } else {
      // Validate sort parameters
      val fieldNames = request.fields.fields.map { f => f.name }
      val (validOrderFields, messageKey) = validateOrderByFields(
        request.queryRequest.orderByFields, fieldNames,
        request.fields.geometryFieldName, request.hasDistanceFilter
      )
      // Any message key other than the valid one drops every sort, not just the bad entries.
      if (messageKey == VALID_PARAMETER_KEY) {
        validOrderFields foreach { orderByResults =>
          for ((sortByFieldName, sortOrder) <- orderByResults) {
            addSortBuilder(request, fieldsArray, geometryFieldName, sortByFieldName, sortOrder)
          }
        }
      }
    }
  }

  private def addSortBuilder(request: SearchRequest, fieldsArray: Array[Field], geometryFieldName: String,
                             sortByFieldName: String, sortOrder: SortOrder): Unit = {
    val distanceFilter = request.distanceFilter
    // Skip sort fields that don't exist
    val filteredFields = fieldsArray.filter { f =>
      f.name.toLowerCase == sortByFieldName.toLowerCase
    }
    // This check runs before field matching, so with a distance filter even a real field named
    // "distance" sorts geographically, from the filter point's Y as latitude and X as longitude.
    if (sortByFieldName.toLowerCase == "distance" && request.hasDistanceFilter) {
      val geoDistanceSortBuilder = SortBuilders
          .geoDistanceSort(geometryFieldName, distanceFilter.point.getY, distanceFilter.point.getX)
          .unit(distanceFilter.unit)
          .order(sortOrder)
      request.searchSource.sort(geoDistanceSortBuilder)
    } else if (filteredFields.nonEmpty) {
      // The stored name is used, so a request for "NAME" sorts on "name"; with several
      // case-insensitive matches only the first counts, and names with no match add nothing.
      val fieldSortBuilder = SortBuilders.fieldSort(filteredFields.head.name).order(sortOrder)
      request.searchSource.sort(fieldSortBuilder)
    }
  }

}
