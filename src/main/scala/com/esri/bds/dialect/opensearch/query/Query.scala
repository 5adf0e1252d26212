package com.esri.bds.dialect.opensearch.query

import com.esri.bds.dialect.opensearch.ArcGISSQLParser
import com.esri.bds.dialect.opensearch.QueryParsingUtils._
import com.esri.bds.model.{FieldType, QueryRequest}
import com.esri.bds.util.{OutFieldsUtils, ValidatorUtils}
import org.opensearch.index.query.{BoolQueryBuilder, QueryBuilder, QueryBuilders}

import scala.collection.JavaConversions._

object Query {

  // Parses the where clause (or the layer defs where clause) into a query
  class ParseWhereClause extends Request {
    override def build(request: SearchRequest): Unit = {
      val queryRequest: QueryRequest = request.queryRequest

      val whereResults = {
        // Try the where clause parameter
        queryRequest.where.validateSQL match {
          // validateSQL yields the query first and the match-all flag second, so the pair is
          // swapped here into (isMatchAll, query).
          case Some(wClause) => (wClause._2, wClause._1)
          case _ => {
            // Try the layer defs where parameter
            getLayerDefsWhere(queryRequest) match {
              case Some(layerDefsWhere) =>
                Option(layerDefsWhere).validateSQL match {
                  case Some(sql) => (sql._2, sql._1)
                  case _ => (false, None)
                }
              case _ => (false, None)
            }
          }
        }
      }
      val isMatchAll: Boolean = whereResults._1
      val whereClause: Option[QueryBuilder] = whereResults._2

      request.hasWhereClause = whereClause.isDefined
      request.hasMatchAll = isMatchAll
      // The where query is put ahead of any queries already collected, so it is always the first
      // must clause.
      request.queries = whereClause.map(Array(_)).getOrElse(Array.empty[QueryBuilder]) ++ request.queries
    }

    protected def getLayerDefsWhere(queryRequest: QueryRequest): Option[String] = {
      val layerDefsMap: Map[String, String] = ValidatorUtils.StringOptionValidation(queryRequest.layerDefs).parseLayerDefs
      // Without an id, the definition for layer "0" is used; layer defs are looked up by the id as
      // a string.
      val layerId: Int = queryRequest.id.getOrElse(0)
      if (layerDefsMap.nonEmpty) {
        layerDefsMap.get(layerId.toString)
      } else None
    }
  }

  // Applies a match all query if appropriate
  class ApplyMatchAll extends Request {
    override def build(request: SearchRequest): Unit = {
      // Match-all is only a fallback for an empty query list; any other query or a definition
      // expression makes it unnecessary.
      if (request.hasMatchAll && request.queries.isEmpty && !request.hasDefinitionExpression) {
        request.queries = Array(QueryBuilders.matchAllQuery())
      }
    }
  }

  // Applies a full text search query if appropriate
  class ApplyText extends Request {
    override def build(request: SearchRequest): Unit = {
      val queryRequest: QueryRequest = request.queryRequest
      val textOption: Option[String] = queryRequest.text match {
        case Some(txt) if txt.trim.nonEmpty => Option(txt.trim)
        case _ => None
      }
      if (textOption.isDefined) {
        request.hasText = true
        val builder = getTextQueryBuilder(textOption.get, queryRequest.searchTextFields, request.fields.fields, queryRequest.searchTextFuzzyMatch)
        request.addQuery(builder)
      }
    }
  }

  // Adds unique ids query if appropriate
  class ApplyUniqueIds extends Request {
    override def build(request: SearchRequest): Unit = {
      val queryRequest: QueryRequest = request.queryRequest
      val uniqueIds: Array[String] = queryRequest.uniqueIds
      if(uniqueIds.nonEmpty) {
        request.hasUniqueIds = true
        request.addQuery(QueryBuilders.idsQuery().addIds(uniqueIds: _*))
      }
    }
  }

  // Adds object ids terms query if appropriate
  class ApplyObjectIds extends Request {
    override def build(request: SearchRequest): Unit = {
      val queryRequest: QueryRequest = request.queryRequest
      val objectIds: Array[String] = queryRequest.objectIds
      val objectIdFieldName = request.objectIdFieldName
      if (objectIds.nonEmpty) {
        request.hasObjectIds = true
        request.addQuery(QueryBuilders.termsQuery(objectIdFieldName, asJavaCollection(objectIds.toList)))
      }
    }
  }

  // Sets the collected queries on the search source, combined with must when there are several
  class ApplyAllQueries extends Request {
    override def build(request: SearchRequest): Unit = {
      val queries = request.queries
      if (queries.isEmpty) {
        // do nothing
      } else if (queries.length == 1) {
        request.searchSource.query(request.queries.head)
      } else {
        val combo: BoolQueryBuilder = QueryBuilders.boolQuery()
        // Several queries are ANDed, so a document must satisfy every collected condition.
        request.queries.foreach(combo.must(_))
        request.searchSource.query(combo)
      }
    }
  }

  def getTextQueryBuilder(text: String, searchTextFields: Option[String], configFields: Array[com.esri.bds.model.Field], fuzzy: Boolean = false): QueryBuilder = {
    // Text made only of digits, such as "42", also searches numeric fields; other text searches
    // string fields only.
    val isTextAllNumeric: Boolean = text.forall(_.isDigit)

    // Get the list of field names to be searched from the searchTextFields and fields
    val fieldsOption = OutFieldsUtils.getOutFields(
      searchTextFields.orElse(Some("*")),
      configFields)

    val fields: Array[String] = fieldsOption.map(fs => {
      fs.filter(field => {
        val fieldType = FieldType.fromString(field.`type`)
        if (isTextAllNumeric)
          fieldType == FieldType.EsriString || FieldType.isNumeric(fieldType)
        else
          fieldType == FieldType.EsriString
      })
        .map(_.name)
    })
      .getOrElse(Array.empty[String])
      .filter(p => p != "_id")

    // Fuzzy mode ORs one case-insensitive LIKE per field. For example, "O'Neil" becomes
    // LOWER(name) LIKE '%o''neil%'; the quote is doubled to stay inside the SQL literal.
    if (fuzzy && !isTextAllNumeric) {
      val boolQuery = QueryBuilders.boolQuery()
      fields.foreach(fieldName => {
        // Use the ArcGISSQLParser to construct a fuzzy query for each field  and add it to the boolean query
        val likeText: String = text.trim.toLowerCase().replace("'", "''")
        val whereClause: String = s"LOWER($fieldName) LIKE '%$likeText%'"
        ArcGISSQLParser.parseWhereClause(whereClause).foreach(boolQuery.should(_))
      })
      boolQuery
    } else {
      // Create and return a multi match query
      QueryBuilders.multiMatchQuery(text.trim, fields: _*)
    }
  }
}
