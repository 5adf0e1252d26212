/*
 * Parses a SQL where-clause string into an optional OpenSearch query using a new expression
 * parser.
 */
package com.esri.bds.dialect.opensearch

import com.esri.arcgis.bds.sql.opensearch.OpenSearchExpressionParser
import org.opensearch.index.query.QueryBuilder

object ArcGISSQLParser {

  def parseWhereClause(whereStr: String): Option[QueryBuilder] = {
    // Option turns a null parse result into None.
    Option(new OpenSearchExpressionParser().parse(whereStr))
  }

}
