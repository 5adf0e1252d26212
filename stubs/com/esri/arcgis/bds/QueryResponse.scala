// Stand-in for the store client library's search results (com.esri.arcgis.bds), written from the project's callers.
package com.esri.arcgis.bds

import com.fasterxml.jackson.databind.JsonNode

/** One hit: fields hold its _source with its "fields" section put over it. */
class QueryResponseItem(val id: String, val index: String, val `type`: String, val fields: java.util.Map[String, Any])

/** A search that OpenSearch refused has hasFailed set and its error in getFailureMessage. */
class QueryResponse(val totalCount: Long, val hits: Array[QueryResponseItem], val aggregations: Option[JsonNode],
                    val hasFailed: Boolean = false, val getFailureMessage: String = null)
