/*
 * Actions either fill in a SearchRequest or turn a QueryResponse into a ResultSet.
 */
package com.esri.bds.dialect.opensearch.query

import com.esri.arcgis.bds.QueryResponse
import com.esri.bds.model.ResultSet

sealed trait Action

trait Request extends Action {
  def build(context: SearchRequest): Unit
}

trait Response extends Action {
  def parse(response: QueryResponse): ResultSet
}
