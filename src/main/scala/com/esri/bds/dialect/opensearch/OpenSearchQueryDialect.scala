/*
 * Translates feature-service query requests into OpenSearch searches and turns the responses into
 * result sets, layer metadata, renderers and SQL checks. The companion object merges where or
 * layerDefs, search text, unique ids, object ids and the definition expression into one
 * QueryBuilder, and it holds a dynamic-metadata cache that every dialect instance shares. For each
 * query the class resolves fields from the configuration and the data source, ANDs the definition,
 * view and per-user where clauses, builds the search with SearchRequestBuilder, sends it through
 * an HttpBDSClient and parses the reply with ResultsParser. Offsets beyond the configured maximum
 * record count are reached with search_after skip queries, using an object-id histogram to jump
 * ahead. A response that fails with an unsupported field operation is retried once without the
 * geo-bounds aggregation.
 */
package com.esri.bds.dialect.opensearch

import java.util.Date

import com.esri.arcgis.bds.{BDSFieldType, DataSource, EsriGeoHash, EsriGeometryType, QueryResponse, SafeCast, ServiceDefinition, ServiceType}
import com.esri.arcgis.bds.aggregation.util.EsriGeoHashUtils
import com.esri.arcgis.bds.opensearch.{BDSFieldTypeUtils, HttpBDSClient}
import com.esri.arcgis.st.geometry._
import com.esri.bds.dialect.QueryDialect._
import com.esri.bds.dialect.QueryDialect
import com.esri.bds.dialect.opensearch.Messages.getString
import com.esri.bds.dialect.opensearch.query._
import com.esri.bds.model._
import com.esri.bds.util.OptionUtils.OptionUtilsString
import com.esri.bds.util.{AccessControlHelper, BdsUtils, GeoHashUtils, GeometryUtils}
import com.esri.bds.{Config, LayerDynamicMetadataCache}
import com.esri.common.renderer.RendererUtil
import com.esri.core.geometry.{OperatorSimplifyOGC, Polygon, Polyline}
import com.esri.rf.HttpException
import org.apache.commons.lang.StringUtils
import org.json.JSONObject
import org.json4s.JsonAST.JNothing
import org.json4s.{jvalue2extractable, jvalue2monadic}
import org.locationtech.jts.geom.Coordinate
import org.opensearch.common.geo.GeoPoint
import org.opensearch.common.geo.builders.{EnvelopeBuilder, ShapeBuilder}
import org.opensearch.common.geo.parsers.ShapeParser
import org.opensearch.common.unit.DistanceUnit
import org.opensearch.common.xcontent.json.JsonXContent
import org.opensearch.core.xcontent.{DeprecationHandler, NamedXContentRegistry}
import org.opensearch.index.query.{BoolQueryBuilder, QueryBuilder, QueryBuilders}
import org.opensearch.geo.search.aggregations.metrics.GeoBoundsAggregationBuilder
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval
import org.opensearch.search.aggregations.{AggregationBuilder, AggregationBuilders}
import org.opensearch.search.builder.SearchSourceBuilder
import org.opensearch.search.sort.{FieldSortBuilder, GeoDistanceSortBuilder, SortBuilders, SortOrder}

import scala.collection.JavaConverters._

/**
 * Singleton holding the query-merging helpers and the metadata cache; because it is an object,
 * every OpenSearchQueryDialect instance reads and writes the same cache entries, keyed by data
 * source name.
 */
object OpenSearchQueryDialect {

  // Cache for layer dynamic metadata
  private val layerDynamicMetadataCache = new LayerDynamicMetadataCache()

  /**
    * Converts queryRequest.where or queryRequest.layerDefs to an Option[QueryBuilder].
    *
    * @param queryRequest a query request.
    * @param config       service configuration.
    * @return Option[QueryBuilder]
    */
  protected[opensearch] def getQuery(queryRequest: QueryRequest, config: Config): Option[QueryBuilder] = {
    import QueryParsingUtils.StringOptionValidation

    // validateSQL yields a pair of (parsed builder, match-all flag). The request's where wins;
    // layerDefs is read only when where is absent or fails validation. Either way hasWhere records
    // that a clause was present, and isMatchAll lets the caller skip every other predicate.
    val (hasWhere, isMatchAll, whereClause) = queryRequest.where.validateSQL match {
      case Some((wClause, matchAll)) =>
        (true, matchAll, wClause)
      case _ =>
        // The layerDefs fallback is consulted only here, so a valid where hides any layerDefs
        // clause for this layer.
        val layerDefsWhere = getLayerDefsWhere(queryRequest)
        layerDefsWhere match {
          case Some(_) =>
            layerDefsWhere.validateSQL match {
              case Some((sql, matchAll)) =>
                (true, matchAll, sql)
              case _ =>
                (false, false, None)
            }
          case _ =>
            (false, false, None)
        }
    }

    // The definition expression goes through the same validation, but only its builder is kept;
    // its own match-all flag is dropped, so a match-all definition expression still counts as
    // defined whenever its builder is present.
    val definitionExpressionOpt = config.definitionExpression.validateSQL.flatMap(_._1)

    // A match-all where short-circuits everything below: text, unique ids and object ids are
    // ignored, and only the definition expression, when present, limits the result.
    if (isMatchAll) {
      if (definitionExpressionOpt.isEmpty)
        return Option(QueryBuilders.matchAllQuery())
      else
        return definitionExpressionOpt
    }

    // Whitespace-only search text is treated as no text, so it neither adds a clause nor counts
    // toward the single-predicate checks.
    val (hasText, text) = queryRequest.text match {
      case Some(txt) if txt.trim.nonEmpty =>
        (true, txt)
      case _ =>
        (false, "")
    }

    val uniqueIds = queryRequest.uniqueIds
    val oids = queryRequest.objectIds
    val hasUniqueIds = uniqueIds.nonEmpty
    val hasOids = oids.nonEmpty

    // uniqueIds only
    if (hasUniqueIds && !hasOids && !hasWhere && !hasText && !definitionExpressionOpt.isDefined) {
      // Exactly one predicate present: each of the following five branches returns that predicate
      // alone instead of wrapping it in a bool query. Unique ids match the document _id, not a
      // field.
      return Option(QueryBuilders.idsQuery().addIds(uniqueIds: _*))
    }
    // OIDs only
    if (!hasUniqueIds && hasOids && !hasWhere && !hasText && !definitionExpressionOpt.isDefined) {
      // Object ids are matched with a terms query on the configured object id field; with no such
      // field configured the method returns None, the same value as the no-predicate case.
      config.objectIdField match {
        case Some(oidFieldName) =>
          return Option(QueryBuilders.termsQuery(oidFieldName, oids.toList.asJavaCollection))
        case _ =>
          return None
      }
    }
    // SQL where clause only
    if (!hasUniqueIds && !hasOids && hasWhere && !hasText && !definitionExpressionOpt.isDefined) {
      // whereClause here is the builder produced by validation, returned as is.
      return whereClause
    }
    // text search only
    if (!hasUniqueIds && !hasOids && !hasWhere && hasText && !definitionExpressionOpt.isDefined) {
      // The text query is built from the requested search fields, the service fields and the
      // fuzzy-match flag, which Query.getTextQueryBuilder combines.
      return Option(Query.getTextQueryBuilder(text, queryRequest.searchTextFields, config.fields, queryRequest.searchTextFuzzyMatch))
    }
    // definitionExpressionOpt only
    if (!hasUniqueIds && !hasOids && !hasWhere && !hasText && definitionExpressionOpt.isDefined) {
      return definitionExpressionOpt
    }
    // nothing
    if (!hasUniqueIds && !hasOids && !hasWhere && !hasText && !definitionExpressionOpt.isDefined) {
      // No predicate at all gives None; the same request with a definition expression took the
      // branch above.
      return None
    }

    // build Bool query when there are two or more predicates
    val combo = QueryBuilders.boolQuery()
    // Two or more predicates reach this point and are ANDed as must clauses. Example: a where plus
    // three object ids produce a bool query with one must for the where and one terms must over
    // the object id field.
    if (hasWhere)
      combo.must(whereClause.get)
    if (hasText)
      combo.must(Query.getTextQueryBuilder(text, queryRequest.searchTextFields, config.fields, queryRequest.searchTextFuzzyMatch))
    if (hasUniqueIds)
      combo.must(QueryBuilders.idsQuery().addIds(uniqueIds: _*))
    // Object ids are skipped here when no object id field is configured, so the remaining
    // predicates still apply.
    if (hasOids && config.objectIdField.isDefined)
      combo.must(QueryBuilders.termsQuery(config.objectIdField.get, oids.toList.asJavaCollection))
    if (definitionExpressionOpt.isDefined)
      combo.must(definitionExpressionOpt.get)

    Option(combo)
  }

  /**
    * Gets where from layerDefs.
    *
    * @return where or None.
    */
  protected def getLayerDefsWhere(queryRequest: QueryRequest): Option[String] = {
    import com.esri.bds.util.ValidatorUtils.StringOptionValidation

    // The parsed layerDefs map is keyed by the layer id as a decimal string: layer 3 reads key
    // "3", and a request without an id reads key "0". An empty map gives None.
    val layerDefsMap = queryRequest.layerDefs.parseLayerDefs
    val layerId = queryRequest.id.getOrElse(0)
    if (layerDefsMap.nonEmpty) layerDefsMap.get(Integer.toString(layerId))
    else None
  }

}

/**
  * Query dialect for OpenSearch.
  */
class OpenSearchQueryDialect extends QueryDialect with OpenSearchDialect {

  import OpenSearchQueryDialect._

  /**
   * Each of these calls asks BDSClientFactory for the client of the given data store path and
   * delegates to it.
   */
  override def isConnected(dataStorePath: String): Boolean = {
    val bdsClient = BDSClientFactory.getClient(dataStorePath)
    bdsClient.isConnected
  }

  override def isHealthy(dataStorePath: String): Boolean = {
    val bdsClient = BDSClientFactory.getClient(dataStorePath)
    bdsClient.isHealthy
  }

  override def getServiceDefinition(dataStorePath: String, portalItemId: String): Option[ServiceDefinition] = {
    val bdsClient = BDSClientFactory.getClient(dataStorePath)
    // The client's result is wrapped with Option, so a null definition becomes None.
    Option(bdsClient.getServiceDefinition(portalItemId))
  }

  override def getServiceDefinition(dataStorePath: String, serviceName: String, serviceType: ServiceType): Option[ServiceDefinition] = {
    val bdsClient = BDSClientFactory.getClient(dataStorePath)
    Option(bdsClient.getServiceDefinition(serviceName, serviceType))
  }

  /**
   * Results are sorted by service name, whether all definitions or only those of one data source
   * were fetched.
   */
  override def getServiceDefinitions(dataStorePath: String, dataSourceName: Option[String] = None): Array[ServiceDefinition] = {
    val bdsClient = BDSClientFactory.getClient(dataStorePath)
    val serviceDefinitions = dataSourceName match {
      case Some(name) =>
        bdsClient.getServiceDefinitions(name)
      case None =>
        bdsClient.getServiceDefinitions
    }
    serviceDefinitions.sortBy(_.serviceName)
  }

  override def getServices(dataStorePath: String, dataSourceName: Option[String] = None): Array[Service] = {
    val serviceDefinitions = getServiceDefinitions(dataStorePath, dataSourceName)
    // Each service definition is mapped one to one into a Service.
    serviceDefinitions.map(sd => Service.fromServiceDefinition(sd))
  }

  /**
   * A data source exposes a single layer with id 0 named after its layer name; when the factory
   * returns null the array is empty, which getLayerName turns into an empty name.
   */
  override def getLayerInfos(config: Config, dataSourceName: String): Array[FeatureLayerInfo] = {
    val bdsClient = BDSClientFactory.getClient(config.dataStorePath)
    val dataSource = DataSourceFactory.getThrough(dataSourceName, bdsClient)
    Option(dataSource) match {
      case Some(ds) =>
        Array(FeatureLayerInfo(0, ds.layerName))
      case None =>
        Array.empty
    }
  }

  override def getLayerName(config: Config, dataSourceName: String, layerId: Int): String = {
    val layerInfos = getLayerInfos(config, dataSourceName)
    // getLayerInfos returns at most one entry, at index 0. An empty name means the data source or
    // the layer was not found.
    if (layerInfos.isDefinedAt(layerId)) layerInfos(layerId).name else ""
  }

  /**
   * The empty-name check converts a missing data source or an unknown layer id into an
   * HttpException. The returned metadata carries config.layerId rather than the layerId argument,
   * and its geometry type comes from the resolved fields.
   */
  override def getLayerMetadata(config: Config, dataSourceName: String, layerId: Int): LayerMetadata = {
    val layerName = getLayerName(config, dataSourceName, layerId)
    if (layerName.isEmpty) {
      throw new HttpException(getString("BDS_SERVICE_DOESNT_EXIST", dataSourceName))
    }
    val fields = getFields(config, dataSourceName)
    LayerMetadata(config.layerId, layerName, fields, fields.getGeometryType)
  }

  /**
    * Gets dynamic layer metadata.
    *
    * @param config         service configuration.
    * @param dataSourceName data source name.
    * @param layerId        layer ID.
    * @param returnUpdates  if true then the cached item is bypassed.
    * @return a layer metadata.
    */
  override def getLayerDynamicMetadata(config: Config, dataSourceName: String, layerId: Int, returnUpdates: Boolean): LayerDynamicMetadata = {
    val hasLiveData = config.timeInfo.hasLiveData
    val inCache = layerDynamicMetadataCache.contains(dataSourceName)

    // Return a layer metadata instance from cache if
    // 1. there is an instance,
    // 2. service does not stream live data or the cached instance is not older than one second,
    // 3. caller does not request updates.
    if (!hasLiveData && inCache && !returnUpdates)
      // For layers without live data a cached entry is reused regardless of its age.
      return layerDynamicMetadataCache.get(dataSourceName)
    // Live layers reuse an entry only when it is at most 1000 ms old; returnUpdates skips both
    // cache paths and forces the query below.
    val freshInCache = layerDynamicMetadataCache.contains(dataSourceName, 1000L)
    if (hasLiveData && freshInCache && !returnUpdates)
      return layerDynamicMetadataCache.get(dataSourceName)

    // The layer must exist before any OpenSearch work; an empty name ends the call with an
    // HttpException.
    val layerName = getLayerName(config, dataSourceName, layerId)
    if (layerName.isEmpty) {
      throw new HttpException(getString("BDS_SERVICE_DOESNT_EXIST", dataSourceName))
    }

    val fields = getFields(config, dataSourceName)

    // The geo_bounds aggregation is named "bbox", which is the prefix the extent parsing below
    // reads from. Layers without a geometry field send no extent aggregation.
    val extentAggs = if (fields.hasGeometryField) {
      // retrieve extent because service may not have extent defined
      val geoBoundsAgg = new GeoBoundsAggregationBuilder("bbox").field(fields.geometryFieldName)
      Option(Array(geoBoundsAgg.asInstanceOf[AggregationBuilder]))
    } else {
      None
    }

    val bdsClient = BDSClientFactory.getClient(config.dataStorePath)
    val dataSource = DataSourceFactory.getThrough(dataSourceName, bdsClient)
    // NOTE: timestamp field name may be null
    val bdsTimeStamp = Option(dataSource.timeStampFieldName)
    // The source filter lists "_source" plus the timestamp field when the data source names one; a
    // null name adds nothing.
    val fieldsForEs = Array("_source") ++ bdsTimeStamp.map(fieldName => Array(fieldName)).getOrElse(Array.empty[String])
    val query = Option(QueryBuilders.matchAllQuery())

    // The match-all query is sent with maxRecordCount 0, so the request exists to collect the
    // extent and time aggregations.
    val response = executeLayerDynamicMetadataQuery(bdsClient, fields, config, fieldsForEs, query, layerName, extentAggs)

    val extentEnvelopeWGS84 = response.aggregations match {
      case Some(json) if json != null =>
        // "minx": -180.0,
        // "miny": -90.0,
        // "maxx": 180.0,
        // "maxy": 90.0
        // geo_bounds reports top_left and bottom_right corners, so minx/maxy come from top_left
        // and miny/maxx from bottom_right.
        val minx = json.at("/bbox/bounds/top_left/lon")
        val miny = json.at("/bbox/bounds/bottom_right/lat")
        val maxx = json.at("/bbox/bounds/bottom_right/lon")
        val maxy = json.at("/bbox/bounds/top_left/lat")

        // All four corners must be finite doubles; a missing value or an infinite bound falls back
        // to the extent from the service configuration.
        if (minx.isDouble && miny.isDouble && maxx.isDouble && maxy.isDouble
          && ! minx.asDouble.isInfinity && ! miny.asDouble.isInfinity
          && ! maxx.asDouble.isInfinity && ! maxy.asDouble.isInfinity)
          Envelope(minx.asDouble, miny.asDouble, maxx.asDouble, maxy.asDouble)
        else
          // Fallback extent derived from config.extent, also used below when the response has no
          // aggregations.
          Config.getExtentEnvelopeWGS84(config.extent)
      case _ =>
        Config.getExtentEnvelopeWGS84(config.extent)
    }

    // minTime and maxTime are the min and max aggregations added for the start time field; both
    // must be numbers or the time extent is empty. Example: minTime 1420070400000 and maxTime
    // 1449810603000 give a two-element array of those longs.
    val timeExtent: Array[Long] = response.aggregations match {
      case Some(json) =>
        // minTime=1420070400000, maxTime=1449810603000
        // minTime/maxTime exist only when the layer has a start time field; otherwise the time
        // extent stays empty.
        val minTime = json.at("/minTime/value")
        val maxTime = json.at("/maxTime/value")
        if (minTime.isNumber && maxTime.isNumber) {
          Array(minTime.asLong, maxTime.asLong)
        } else Array.emptyLongArray
      case _ => Array.emptyLongArray
    }

    // Retrieve last edit datetime explicitly.
    val lastEditDate = bdsClient.getLastEditDate(dataSourceName, 0L)

    // The last timestamp is read from the first hit's timestamp field, defaulting to 0 when the
    // attribute is absent; with no hits or no timestamp field the current clock time is used.
    val lastTimeStamp = if (response.hits.length > 0 && bdsTimeStamp.isDefined) {
      SafeCast.asLong(response.hits.head.fields, bdsTimeStamp.get, 0L)
    } else
      System.currentTimeMillis

    // The fresh metadata replaces any cached entry for this data source, so the next call within
    // the live-data window returns it.
    val newLayerDynamicMetadata = LayerDynamicMetadata(config.layerId, layerName,
      extentEnvelopeWGS84, timeExtent, EditingInfo(lastEditDate), lastTimeStamp)

    // Add the new instance to the cache
    layerDynamicMetadataCache.put(dataSourceName, newLayerDynamicMetadata)

    // Return
    newLayerDynamicMetadata
  }

  /**
   * Adds min and max aggregations on the start time field, merges them with the extent aggregation
   * and sends one request with size 0. If OpenSearch rejects the request with an unsupported field
   * operation while the extent aggregation is present, it calls itself once more with extentAggs
   * None; that second call cannot recurse again because its extentAggs is undefined.
   */
  private def executeLayerDynamicMetadataQuery(bdsClient: HttpBDSClient, fields: Fields, config: Config, fieldsForEs: Array[String], query: Option[QueryBuilder], layerName: String, extentAggs: Option[Array[AggregationBuilder]]): QueryResponse = {
    // define time aggregations
    val timeAggs = fields.startTimeField match {
      case Some(field: Field) =>
        val minTime = AggregationBuilders.min("minTime").field(field.name)
          .asInstanceOf[AggregationBuilder]
        val maxTime = AggregationBuilders.max("maxTime").field(field.name)
          .asInstanceOf[AggregationBuilder]
        Option(Array(minTime, maxTime))
      case _ =>
        None
    }

    // Merge example: a layer with geometry and a start time field sends bbox, minTime and maxTime;
    // a layer with neither sends no aggregations.
    val allAggregations = (extentAggs.isDefined, timeAggs.isDefined) match {
      case (true, true) =>
        extentAggs.flatMap(extent => timeAggs.map(time => extent ++ time))
      case (true, false) =>
        extentAggs
      case (false, true) =>
        timeAggs
      case _ =>
        None
    }

    // get time extent and extent
    val queryRequest = getQueryStr(config.dataStorePath, config.dataSourceName, Array(layerName), fieldsForEs,
      query = query, aggregations = allAggregations, maxRecordCount = 0)

    val response = bdsClient.query(config.dataSourceName, queryRequest, true, false)

    // The retry targets the geo_bounds aggregation, which some field mappings cannot serve; any
    // other failure is returned to the caller unchanged.
    if (response.hasFailed && HttpBDSClient.unSupportedFieldOperationError(response.getFailureMessage, null) && extentAggs.isDefined) {
      // try query again with no extentAggs
      executeLayerDynamicMetadataQuery(bdsClient, fields, config, fieldsForEs, query, layerName, None)
    } else {
      response
    }
  }

  override def query(config: Config, queryRequest: QueryRequest): Option[ResultSet] = {
    // The three public query operations share queryInternal and differ only in which extra
    // validation runs in executeQueryInternal.
    queryInternal(config, queryRequest, isQueryTopFeatures = false, isQueryDateBins = false)
  }

  override def queryTopFeatures(config: Config, queryRequest: QueryRequest): Option[ResultSet] = {
    queryInternal(config, queryRequest, isQueryTopFeatures = true, isQueryDateBins = false)
  }

  override def queryDateBins(config: Config, queryRequest: QueryRequest): Option[ResultSet] = {
    queryInternal(config, queryRequest, isQueryTopFeatures = false, isQueryDateBins = true)
  }

  /**
   * Checks query permission, resolves fields and geohash settings, then ANDs the service
   * definition query, the view definition query, the definition expression and the per-user filter
   * onto the request's where before executing it.
   */
  private[bds] def queryInternal(config: Config, queryRequest: QueryRequest, isQueryTopFeatures: Boolean, isQueryDateBins: Boolean): Option[ResultSet] = {
    val allowToQuery = AccessControlHelper.allowToQuery(config, queryRequest.userInfo)
    if (!allowToQuery) {
      // A caller without query permission is rejected with status 500 and a localized message
      // naming the data source.
      throw new HttpException(500, getString("BDS_NOT_ALLOWED_TO_QUERY", config.dataSourceName))
    }

    val (fields, hasEsriGeohashField, esriGeoHashAttributes) = getFieldsAndCheckEsriGeohashOption(config, queryRequest.dataSourceName)

    val bdsClient = BDSClientFactory.getClient(config.dataStorePath)

    // The service definition query is always ANDed first; andWhere receives the option, so an
    // absent definition query presumably leaves the where as it was.
    var _queryRequestAdjustedWhere = queryRequest.andWhere(config.definitionQuery)

    // When the view has a definition query that is different from service definition query, add the view definition query
    if (config.viewDefinitionQuery != config.definitionQuery)
      // The view definition query is added only when it differs from the service definition query,
      // so the same clause is not ANDed twice.
      _queryRequestAdjustedWhere = _queryRequestAdjustedWhere.andWhere(config.viewDefinitionQuery)

    // When the view has a definition expression that is different from service definition query, add the view definition expression
    if (config.definitionExpression != config.definitionQuery)
      // The definition expression is likewise compared with the service definition query and ANDed
      // only when it differs.
      _queryRequestAdjustedWhere = _queryRequestAdjustedWhere.andWhere(config.definitionExpression)

    // start - Query Filter handling
    val request: QueryRequest = _queryRequestAdjustedWhere.userInfo match {
      // When the request carries user info, AccessControlHelper supplies a per-user where clause
      // that is ANDed on top of all definition clauses.
      case Some(userInfo) =>
        val userWhereClauseOpt = AccessControlHelper.userInfoToWhereClauseForQuery(config, userInfo)
        _queryRequestAdjustedWhere.andWhere(userWhereClauseOpt)
      case _ =>
        _queryRequestAdjustedWhere
    }
    // end - Query Filter handling

    executeQueryInternal(bdsClient, config, fields, hasEsriGeohashField, esriGeoHashAttributes, request, queryRequest, isQueryTopFeatures, isQueryDateBins, includeGeoBoundsAggregation = true)
  }

  /**
   * Two requests flow through here: request, with all where clauses ANDed, drives the searches,
   * while queryRequest, as the caller sent it, is used for validation and error texts. Validation
   * for top features and date bins runs first; plain feature queries then page to their offset
   * with search_after before the final search is sent, and a failure caused by the geo-bounds
   * aggregation triggers one rerun without it.
   */
  private def executeQueryInternal(bdsClient: HttpBDSClient, config: Config, fields: Fields, hasEsriGeohashField: Boolean, esriGeoHashAttributes: Array[EsriGeoHash], request: QueryRequest, queryRequest: QueryRequest, isQueryTopFeatures: Boolean, isQueryDateBins: Boolean, includeGeoBoundsAggregation: Boolean): Option[ResultSet] = {
    // The first search request is built without search_after settings; the paging code below may
    // replace it with one that carries the computed search_after values.
    var _searchRequest = SearchRequestBuilder.createSearchRequest(config, fields, hasEsriGeohashField, esriGeoHashAttributes, request,
      searchAfterSettings = None, updatedOffset = None, histogramInterval = None, includeGeoBoundsAggregation = Option(includeGeoBoundsAggregation))

    if (isQueryTopFeatures) {
      // Top-feature validation needs to know whether a distance filter exists, because a distance
      // filter makes distance a valid ordering field.
      val (isTopFilterValid, topFilterValidationMessageKey) = QueryParsingUtils.validateTopFilter(fields, queryRequest, _searchRequest.hasDistanceFilter)
      if (!isTopFilterValid) {
        // Each invalid key is reported with the top filter JSON as its argument; unknown keys fall
        // back to the generic invalid-top-filter message.
        val (topFilterMsgKey, msg) = topFilterValidationMessageKey match {
          case QueryParsingUtils.INVALID_TOP_FILTER_GROUP_BY_FIELDS_KEY =>
            (QueryParsingUtils.INVALID_TOP_FILTER_GROUP_BY_FIELDS_KEY, queryRequest.topFilter.toJson)
          case QueryParsingUtils.INVALID_TOP_FILTER_ORDER_BY_FIELDS_KEY =>
            (QueryParsingUtils.INVALID_TOP_FILTER_ORDER_BY_FIELDS_KEY, queryRequest.topFilter.toJson)
          case _ =>
            (QueryParsingUtils.INVALID_TOP_FILTER_PARAMETER_KEY, queryRequest.topFilter.toJson)
        }

        throw new HttpException(500, getString(topFilterMsgKey, msg))
      } else {
        // always check orderByFields parameter when top filter is valid
        val outFieldNames = _searchRequest.outFields.map(field => field.name)
        // Even with a valid top filter, the order-by fields must appear among the resolved out
        // fields; any result key other than VALID_PARAMETER_KEY ends in an HttpException.
        val (isOrderByFieldsValid, orderByFieldsValidationMessageKey) = QueryParsingUtils.validateOrderByFieldsAgainstOutFields(fields, outFieldNames, queryRequest, _searchRequest.hasDistanceFilter)
        if (!isOrderByFieldsValid || orderByFieldsValidationMessageKey != QueryParsingUtils.VALID_PARAMETER_KEY) {
          val (messageKey, msg) = orderByFieldsValidationMessageKey match {
            case QueryParsingUtils.INVALID_ORDER_BY_FIELDS_KEY =>
              (QueryParsingUtils.INVALID_ORDER_BY_FIELDS_KEY, queryRequest.orderByFields.getOrElse(""))
            case _ =>
              (QueryParsingUtils.INVALID_OUT_FIELDS_KEY, queryRequest.outFields.getOrElse(""))
          }
          throw new HttpException(500, getString(messageKey, msg))
        }
      }
    }

    if (isQueryDateBins) {
      // The bin boundary alias is optional; it is validated as a field name only when non-blank.
      val binBoundaryAlias = queryRequest.binBoundaryAlias.orNull
      if (StringUtils.isNotBlank(binBoundaryAlias)) {
        val (isBinBoundaryAliasValid, msgKey, message) = QueryParsingUtils.validateFieldName(binBoundaryAlias)
        if (!isBinBoundaryAliasValid) {
          throw new HttpException(500, getString(msgKey, message.getOrElse("")))
        }
      }

      // Date-bin parameters are checked against the resolved fields; the returned message key
      // decides which request value is echoed in the error.
      val (isDateBinValid, messageKey, _) = QueryParsingUtils.validateDateBinsParameters(fields, queryRequest)
      if (!isDateBinValid) {
        // The bin is serialized for the error text only when its fixed or calendar part is set;
        // otherwise an empty string is reported.
        val binJson = queryRequest.bin match {
          case Some(dateBin: DateFixedBin) =>
            if (dateBin.fixedBin != null)
              dateBin.toJson
            else
              ""
          case Some(dateBin: DateCalendarBin) =>
            if (dateBin.calendarBin != null)
              dateBin.toJson
            else
              ""
          case _ =>
            ""
        }

        // Each known key echoes the parameter that failed; any other key yields a combined message
        // listing bin, binField and binOrder.
        val (dateBinMsgKey, msg) = messageKey match {
          case QueryParsingUtils.INVALID_DATE_BIN_FIELD_NAME_KEY =>
            (QueryParsingUtils.INVALID_DATE_BIN_FIELD_NAME_KEY, queryRequest.binField.getOrElse(""))
          case QueryParsingUtils.INVALID_DATE_BIN_ORDER_KEY =>
            (QueryParsingUtils.INVALID_DATE_BIN_ORDER_KEY, queryRequest.binOrder.getOrElse(""))
          case QueryParsingUtils.INVALID_FIXED_BIN_PARAMETER_KEY =>
            (QueryParsingUtils.INVALID_FIXED_BIN_PARAMETER_KEY, binJson)
          case QueryParsingUtils.INVALID_CALENDAR_BIN_PARAMETER_KEY =>
            (QueryParsingUtils.INVALID_CALENDAR_BIN_PARAMETER_KEY, binJson)
          case QueryParsingUtils.INVALID_DATE_BIN_OUT_STATS_KEY =>
            // Out statistics are rendered as a JSON array for the message, e.g. two statistics
            // produce "[{...},{...}]".
            val outStatsText = queryRequest.outStatistics match {
              case Some(outStats) =>
                "[" + outStats.map(stats => stats.toJson()).mkString(",") + "]"
              case _ =>
                ""
            }
            (QueryParsingUtils.INVALID_DATE_BIN_OUT_STATS_KEY, outStatsText)
          case _ =>
            ("BDS_INVALID_DATE_BIN", s"bin: $binJson,\n binField: ${queryRequest.binField.getOrElse("")},\n binOrder: ${queryRequest.binOrder.getOrElse("")}")
        }
        throw new HttpException(500, getString(dateBinMsgKey, msg))
      }
    }

    // A full LOD grid request sends no query at all; the null response goes straight to
    // ResultsParser.parse.
    val response = if (_searchRequest.returnFullLodGrid) {
      null
    } else {
      // Offset paging applies only to plain feature queries, not to id, count, extent, aggregation
      // or top-filter requests.
      val configMaxCount = _searchRequest.getConfigMaxRecordCount
      val resultOffset = _searchRequest.resultOffset
      val regularQuery = !_searchRequest.returnIdsOnly &&
        !_searchRequest.returnCountOnly &&
        !_searchRequest.returnExtentOnly &&
        !_searchRequest.hasAggregations &&
        !_searchRequest.hasTopFilterAggregation

      if (regularQuery) {
        // calculate result offset for maxRecordCount set in the service
        var _searchAfter: Array[AnyRef] = Array.empty
        // Pages are at most the configured maximum record count. Example: offset 2500 with a
        // maximum of 1000 gives pageSize 1000 and 3 pages. With offset 0, 0/0 is NaN and toInt
        // turns it into 0 pages.
        val pageSize = if (resultOffset > configMaxCount) configMaxCount else resultOffset
        val pages = Math.ceil(resultOffset * 1.0 / pageSize).toInt

        // Validating the orderByFields
        val outStatsOutFieldNames = queryRequest.outStatistics.map(_.map(_.outStatisticFieldName)).getOrElse(Array.empty[String])
        // Out-statistics aliases are added to the allowed names, so ordering by an alias such as a
        // computed count passes validation.
        val fieldNames = fields.fields.map(_.name) ++ outStatsOutFieldNames
        val (_, messageKey) = QueryParsingUtils.validateOrderByFields(request.orderByFields, fieldNames, fields.geometryFieldName, _searchRequest.hasDistanceFilter)
        if (messageKey == QueryParsingUtils.INVALID_ORDER_BY_FIELDS_KEY) {
          throw new HttpException(500, getString(QueryParsingUtils.INVALID_ORDER_BY_FIELDS_KEY, request.orderByFields.getOrElse("")))
        }

        val objectIdFieldName = config.objectIdField.getOrElse("")
        // Returns the sort field names derived from orderByFields and the object id field, plus a
        // flag that selects the object-id paging path below.
        val (orderByFieldNames, useObjectId) = QueryParsingUtils.createSortOptionsWithObjectIdField(objectIdFieldName, request.orderByFields)

        // Every sort name must match a configured field ignoring case; .get throws
        // NoSuchElementException otherwise.
        val searchAfterFieldArray = orderByFieldNames.map(orderByFieldName => config.fields.find(_.name.equalsIgnoreCase(orderByFieldName)).get)
        val sortFieldNames = searchAfterFieldArray.map(field => field.name)
        val objectIdField = config.fields.find(_.name.equalsIgnoreCase(objectIdFieldName))
        // A reduced Fields holding only the sort fields, used for skip queries that need no other
        // attributes.
        val searchAfterFields = Fields(objectIdField, None, None, null, None, None, None, None, searchAfterFieldArray)

        if (useObjectId) {
          // For offsets above the page limit, the object id range and count are fetched first so a
          // histogram can jump close to the offset instead of walking every page.
          if (resultOffset > configMaxCount) {
            val (objectIdMin, objectIdMax, totalCount) = getIndexStats(bdsClient, objectIdFieldName, request, config, fields) match {
              case Some((min, max, count)) => (min, max, count)
              case None => return Option(new Results.Features(_searchRequest).empty)
            }
            // An offset at or past the total count returns an empty feature set without further
            // queries.
            if (resultOffset >= totalCount) return Option(new Results.Features(_searchRequest).empty)
            // The histogram interval is the object id span divided by the page limit, but never
            // below the page limit. Example: min 1, max 5,000,001 and limit 1000 give 5000; a span
            // of 200,000 gives 200, so 1000 is used.
            val histogramInterval: Int = if ((objectIdMax - objectIdMin) / configMaxCount < configMaxCount) configMaxCount else ((objectIdMax - objectIdMin) / configMaxCount).toInt
            val searchAfterField = Fields(objectIdField, None, None, null, None, None, None, None, Array(objectIdField.get))
            val sortFieldName = Array(objectIdFieldName)
            val searchAfterOpt = getSearchAfterObjectAndResultSet(bdsClient, sortFieldName, searchAfterField, config, request, histogramInterval)
            if (searchAfterOpt.isDefined) {
              val searchAfter = searchAfterOpt.get
              // With more than one sort field, the values of all sort fields are read from the
              // feature whose object id the histogram walk reached.
              if (sortFieldNames.length > 1) {
                _searchAfter = getAllSearchAfterFieldValues(bdsClient, sortFieldNames, searchAfterFields, config, queryRequest, objectIdFieldName, searchAfter(0).asInstanceOf[Long])
              } else {
                _searchAfter = searchAfter
              }
            } else {
              return Option(new Results.Features(_searchRequest).empty)
            }
          } else if (resultOffset > 0) {
            // For offsets up to the page limit a single skip query returns resultOffset rows in
            // sort order, and the last row's sort values become the search_after key.
            val searchAfterSettings = SearchAfterSettings(sortFieldNames, resultOffset, _searchAfter)
            val skipSearchRequest = SearchRequestBuilder.createSearchRequest(config, searchAfterFields, hasEsriGeohashField, esriGeoHashAttributes, request, Option(searchAfterSettings))
            skipSearchRequest.setOutFields(searchAfterFieldArray, sortFieldNames)
            val response = bdsClient.query(request.dataSourceName, skipSearchRequest.toString, true, false)
            val skipResult = ResultsParser.parse(skipSearchRequest, response).asInstanceOf[FeatureSet]
            if (skipResult.features.length > 0) {
              _searchAfter = getCurrentSearchAfterValues(searchAfterFieldArray, skipResult.features.last)
            } else {
              return Option(new Results.Features(_searchRequest).empty)
            }
          }
          // The final request reads maxRecordCount rows after the computed key; updatedOffset 0
          // stops the original offset from being applied a second time.
          val searchAfterSettings = SearchAfterSettings(sortFieldNames, _searchRequest.maxRecordCount, _searchAfter, true)
          _searchRequest = SearchRequestBuilder.createSearchRequest(config, fields, hasEsriGeohashField, esriGeoHashAttributes, request, searchAfterSettings = Option(searchAfterSettings), updatedOffset = Option(0))
        } else {
          // Without object-id paging, skip queries walk page by page. Example: offset 2500,
          // pageSize 1000 returns 1000, 1000 and then 2500 - 2000 = 500 rows, and each page's last
          // row feeds the next page's search_after.
          for (index <- 0 until pages) {
            val searchReturnSize = if ((index + 1) * pageSize > resultOffset) resultOffset - index * pageSize else pageSize
            val searchAfterSettings = SearchAfterSettings(sortFieldNames, searchReturnSize, _searchAfter)
            val skipSearchRequest = SearchRequestBuilder.createSearchRequest(config, searchAfterFields, hasEsriGeohashField, esriGeoHashAttributes, request, Option(searchAfterSettings))
            val response = bdsClient.query(request.dataSourceName, skipSearchRequest.toString, true, false)
            val skipResult = ResultsParser.parse(skipSearchRequest, response).asInstanceOf[FeatureSet]
            // An empty page means the offset lies beyond the data, so an empty feature set is
            // returned.
            if (skipResult.features.length > 0) {
              _searchAfter = getCurrentSearchAfterValues(searchAfterFieldArray, skipResult.features.last)
            } else {
              return Option(new Results.Features(_searchRequest).empty)
            }
          }

          val searchAfterSettings = SearchAfterSettings(sortFieldNames, _searchRequest.maxRecordCount, _searchAfter, true)
          _searchRequest = SearchRequestBuilder.createSearchRequest(config, fields, hasEsriGeohashField, esriGeoHashAttributes, request, searchAfterSettings = Option(searchAfterSettings))
        }
      }
      // Sends the final search; the returnIdsOnly flag is passed to the client along with the
      // search body.
      bdsClient.query(request.dataSourceName, _searchRequest.toString, true, _searchRequest.returnIdsOnly)
    }

    // retry again when there are unsupported field operation
    if (includeGeoBoundsAggregation
      && response != null
      && response.hasFailed
      && HttpBDSClient.unSupportedFieldOperationError(response.getFailureMessage, null)) {
      // try query again with no extentAggs
      return executeQueryInternal(bdsClient, config, fields, hasEsriGeohashField, esriGeoHashAttributes, request, queryRequest, isQueryTopFeatures, isQueryDateBins, includeGeoBoundsAggregation = false)
    }

    // Any failed response becomes a 503 error result, with a separate message when ResultsParser
    // detects a too-many-buckets error; successful or null responses are parsed.
    Option {
      if (response != null && response.hasFailed) {
        if (ResultsParser.tooManyBucketsError(response))
          ErrorResultSet(503, getString("BDS_TOO_MANY_BINS"))
        else
          ErrorResultSet(503, getString("BDS_QUERY_FAILED"))
      } else
        ResultsParser.parse(_searchRequest, response)
    }
  }

  /**
   * Runs one statistics query for min, max and count of the object id field and returns them as a
   * triple. The stats request is built fresh with where "1=1", so the caller's where is not part
   * of these numbers. None is returned when the response has no aggregations or the parsed result
   * has no feature.
   */
  private def getIndexStats(bdsClient: HttpBDSClient, objectIdFieldName: String, queryRequest: QueryRequest, config: Config, fields: Fields): Option[Tuple3[Double, Double, Long]] = {
    val outStatistics: Array[OutStatistics] =
      Array(
        OutStatistics(StatisticType.Min, objectIdFieldName, objectIdFieldName + "_min"),
        OutStatistics(StatisticType.Max, objectIdFieldName, objectIdFieldName + "_max"),
        OutStatistics(StatisticType.Count, objectIdFieldName, objectIdFieldName + "_count")
      )

    val outStatisticsOpt = Option(outStatistics)
    val queryRequestStats = QueryRequest(f = Option("json"), dataSourceName = queryRequest.dataSourceName, where = Option("1=1"), outStatistics = outStatisticsOpt)
    val searchRequestStats = SearchRequestBuilder.createSearchRequest(config, fields, hasEsriGeohashField = false, Array.empty, queryRequestStats, updatedOffset = Option(0))
    val responseStats = bdsClient.query(queryRequest.dataSourceName, searchRequestStats.toString, true, false)
    if (responseStats.aggregations.isDefined) {
      val resultStats = ResultsParser.parse(searchRequestStats, responseStats)
      // The statistic aliases are the field name with _min, _max and _count suffixes, matching the
      // OutStatistics defined above.
      val (objectIdMin, objectIdMax, count) = resultStats match {
        case resultFeatureSet: FeatureSet =>
          if (resultFeatureSet.features.length > 0) {
            val attributes = resultFeatureSet.features(0).attributes
            (
              attributes.getOrElse(objectIdFieldName + "_min", 0L).asInstanceOf[Double],
              attributes.getOrElse(objectIdFieldName + "_max", 0L).asInstanceOf[Double],
              attributes.getOrElse(objectIdFieldName + "_count", 0L).asInstanceOf[Long]
            )
          } else {
            return None
          }
        case _ =>
          return None
      }
      Option((objectIdMin, objectIdMax, count))
    } else {
      None
    }
  }

  /**
   * Fetches the single feature whose object id equals objectId, with its sort fields as out
   * fields, and returns its values as search_after values; head throws when no feature matches.
   */
  private def getAllSearchAfterFieldValues(bdsClient: HttpBDSClient, searchAfterFieldNames: Array[String], searchAfterFields: Fields, config: Config, queryRequest: QueryRequest, objectIdFieldName: String, objectId: Long): Array[AnyRef] = {
    val newQueryRequest = createNewQueryRequest(queryRequest, whereClauseToAnd = s"$objectIdFieldName = $objectId", resultRecordCount = Option(1), resultOffset = Option("0"), orderByFields = None)
    val searchRequest = SearchRequestBuilder.createSearchRequest(config, searchAfterFields, hasEsriGeohashField = false, Array.empty, newQueryRequest)
    searchRequest.setOutFields(searchAfterFields.fields, searchAfterFieldNames)
    val response = bdsClient.query(queryRequest.dataSourceName, searchRequest.toString, false, false)
    val result = ResultsParser.parse(searchRequest, response).asInstanceOf[FeatureSet]
    return getCurrentSearchAfterValues(searchAfterFields.fields, result.features.head)
  }

  /**
   * Sends a histogram query over the sort field, picks the bucket containing the offset, then
   * reads forward from that bucket's start value until the remaining offset is consumed. Returns
   * the last row's sort values as the search_after key, or None when the data runs out before the
   * offset.
   */
  private def getSearchAfterObjectAndResultSet(bdsClient: HttpBDSClient, sortFieldNames: Array[String], searchAfterFields: Fields, config: Config, queryRequest: QueryRequest, histogramInterval: Int): Option[Array[AnyRef]] = {
    var _searchRequest = SearchRequestBuilder.createSearchRequest(config, searchAfterFields, hasEsriGeohashField = false, Array.empty, queryRequest, histogramInterval = Option(histogramInterval))
    var _response = bdsClient.query(queryRequest.dataSourceName, _searchRequest.toString, true, false)
    var _result = ResultsParser.parse(_searchRequest, _response).asInstanceOf[FeatureSet]
    var _searchFields = searchAfterFields.fields
    val sortFieldName = sortFieldNames(0)
    val offset = _searchRequest.resultOffset
    // Example: buckets starting at 1, 1001 and 2001 with 1000 rows each and offset 2500 select the
    // third bucket, giving start value 2001 and 2000 rows already passed, so 500 rows remain.
    val (startValue, accumulatedCount) = getStartSearchAfterValue(_result, sortFieldName, offset)
    var _searchAfter: Array[AnyRef] = Array(startValue.asInstanceOf[AnyRef])
    val configMaxCount = _searchRequest.getConfigMaxRecordCount
    // newOffset is the number of rows still to skip inside the chosen bucket; it is split into
    // pages exactly like the outer paging.
    val newOffset = (offset - accumulatedCount).toInt
    val pageSize = if (newOffset > configMaxCount) configMaxCount else newOffset
    val pages = Math.ceil(newOffset * 1.0 / pageSize).toInt

    // The follow-up request reads rows whose sort value is at least the bucket start, ordered by
    // that field, one page at a time.
    val newQueryRequest: QueryRequest = createNewQueryRequest(queryRequest, whereClauseToAnd = s"$sortFieldName >= $startValue", resultRecordCount = Option(pageSize), resultOffset = Option("0"), orderByFields = Option(sortFieldName))
    _searchRequest = SearchRequestBuilder.createSearchRequest(config, searchAfterFields, hasEsriGeohashField = false, Array.empty, newQueryRequest)
    // The map keeps the array length, so this is true exactly when the request has no out field
    // names; in that case only the sort field is requested.
    val hasNoOutFields = _searchRequest.outFieldNames.map(outFieldName => (outFieldName == sortFieldNames.head)).isEmpty
    if (hasNoOutFields) {
      val fields = _searchRequest.fields.fields.find(field => field.name == sortFieldNames.head) match {
        case Some(field) => Array(field)
        case _ => Array.empty[Field]
      }
      _searchFields = fields
      _searchRequest.setOutFields(_searchFields, Array(sortFieldNames.head))
    }
    _response = bdsClient.query(queryRequest.dataSourceName, _searchRequest.toString, false, false)
    _result = ResultsParser.parse(_searchRequest, _response).asInstanceOf[FeatureSet]
    // A short page that also holds fewer rows than the page limit means the data ends before the
    // offset.
    if (_result.features.length < newOffset && _result.features.length < configMaxCount) {
      return None
    }
    // When more pages follow, the key comes from the last row of this page; otherwise from row
    // newOffset - 1, e.g. row 499 when 500 rows remain.
    if (newOffset > configMaxCount) {
      _searchAfter = getCurrentSearchAfterValues(_searchFields, _result.features.last)
    } else {
      _searchAfter = getCurrentSearchAfterValues(_searchFields, _result.features(newOffset - 1))
    }

    // Remaining pages start at index 1 because the request above already consumed the first page;
    // each uses the key from the page before it.
    if (pages > 1) {
      for (index <- 1 until pages) {
        val searchReturnSize = if ((index + 1) * pageSize > newOffset) newOffset - index * pageSize else pageSize
        val searchAfterSettings = SearchAfterSettings(sortFieldNames, searchReturnSize, _searchAfter)
        _searchRequest = SearchRequestBuilder.createSearchRequest(config, searchAfterFields, hasEsriGeohashField = false, Array.empty, queryRequest, searchAfterSettings = Option(searchAfterSettings), updatedOffset = Option(pageSize))
        _response = bdsClient.query(queryRequest.dataSourceName, _searchRequest.toString, true, false)
        _result = ResultsParser.parse(_searchRequest, _response).asInstanceOf[FeatureSet]
        if (_result.features.length > 0) {
          _searchAfter = getCurrentSearchAfterValues(_searchFields, _result.features.last)
        } else {
          return None
        }
      }
    }
    return Option(_searchAfter)
  }

  /**
   * Returns a copy of the request with an extra ANDed where clause and the given record count,
   * offset and ordering.
   */
  private def createNewQueryRequest(queryRequest: QueryRequest, whereClauseToAnd: String, resultRecordCount: Option[Int], resultOffset: Option[String], orderByFields: Option[String]): QueryRequest = {
    queryRequest.andWhere(whereClauseToAnd)
      .withResultRecordCount(resultRecordCount)
      .withResultOffset(resultOffset)
      .withOrderByFields(orderByFields)
  }

  /**
   * Walks the histogram buckets, reading each bucket's start_<field> value and its count, until
   * the running total reaches the offset. Returns that bucket's start value and the count of rows
   * in the buckets before it. With no buckets the result is (0, 0); if no bucket reaches the
   * offset, the last bucket's start and the total of all buckets are returned.
   */
  private def getStartSearchAfterValue(resultSet: FeatureSet, sortFieldName: String, offset: Long): Tuple2[Long, Long] = {
    val keyFieldName = s"start_$sortFieldName"
    var accumulatedCount: Long = 0l
    var startValue: Long = 0l
    var index = 0
    var found = false
    while (!found && index < resultSet.features.length) {
      startValue = resultSet.features(index).attributes.getOrElse(keyFieldName, 0l).asInstanceOf[Long]
      val countValue = resultSet.features(index).attributes.getOrElse(COUNT_FIELD_NAME, 0l).asInstanceOf[Long]
      // The check is inclusive: with 1000-row buckets, offset 1000 stops at the first bucket with
      // 0 rows passed.
      if (offset - (accumulatedCount + countValue) <= 0) {
        found = true
      } else {
        accumulatedCount = accumulatedCount + countValue
        index = index + 1
      }
    }
    return (startValue, accumulatedCount)
  }

  /**
   * Converts the sort-field values of a feature into boxed Java values that a search_after key
   * accepts, in the same order as sortFields. Scala BigInt and BigDecimal are narrowed to Long and
   * Double, dates are kept, and other values become strings.
   */
  private def getCurrentSearchAfterValues(sortFields: Array[Field], lastFeature: Feature): Array[AnyRef] = {
    sortFields.map[AnyRef, Array[AnyRef]](field => {
      lastFeature.attributes.get(field.name) match {
        case Some(x) if x != null =>
          x match {
            case a: BigInt => a.toLong.asInstanceOf[java.lang.Long]
            case b: BigDecimal => b.toDouble.asInstanceOf[java.lang.Double]
            case l: Long => l.asInstanceOf[java.lang.Long]
            case i: Integer => i
            case d: Double => d.asInstanceOf[java.lang.Double]
            case f: Float => f.asInstanceOf[java.lang.Float]
            case sh: Short => sh.asInstanceOf[java.lang.Short]
            case dt: Date => dt
            case _ => x.toString
          }
        case _ =>
          // search after cannot contain empty values so a default zero value is used.
          field.`type` match {
            // Missing or null values get a typed zero so the key keeps one value per sort field;
            // text and other types get an empty string.
            case "esriFieldTypeOID" => 0l.asInstanceOf[java.lang.Long]
            case "esriFieldTypeInteger" => 0.asInstanceOf[Integer]
            case "esriFieldTypeSmallInteger" => 0.toShort.asInstanceOf[java.lang.Short]
            case "esriFieldTypeSingle" => 0.0f.asInstanceOf[java.lang.Float]
            case "esriFieldTypeDouble" => 0.0.asInstanceOf[java.lang.Double]
            case "esriFieldTypeDate" => 0l.asInstanceOf[java.lang.Long]
            case _ => ""
          }
      }
    })
  }

  /**
   * Thin wrapper that discards the geohash flags from the full resolution below.
   */
  override def getFields(config: Config, dataSourceName: String): Fields = {
    val (fields, _, _) = getFieldsAndCheckEsriGeohashOption(config, dataSourceName)
    fields
  }

  /**
   * Resolves the fields a query may use: visible configured fields that also exist in the data
   * source with a matching type, plus object id, global id and unique id fields, a synthesized
   * geometry field and the time, display and track id roles. It also reads the esriGeoHash
   * settings from the data source properties. A missing data source ends in an HttpException.
   */
  private def getFieldsAndCheckEsriGeohashOption(config: Config, dataSourceName: String): (Fields, Boolean, Array[EsriGeoHash]) = {
    val bdsClient = BDSClientFactory.getClient(config.dataStorePath)
    val dataSource: DataSource = DataSourceFactory.getThrough(dataSourceName, bdsClient)
    if (dataSource == null) {
      throw new HttpException(getString("BDS_LAYER_DOESNT_EXIST", dataSourceName))
    }

    val trackIdFieldOption = config.timeInfo.trackIdField.clean
    val geometryType: GeometryType = config.geometryType
    val startTimeFieldOption = config.timeInfo.startTimeField.clean
    val endTimeFieldOption = config.timeInfo.endTimeField.clean
    val displayFieldOption = Option(config.displayField).clean
    val configFields = config.fields.filter(_.visible)
    val bdsFields = dataSource.fields
    val esriGeometryType: EsriGeometryType = EsriGeometryType.fromString(GeometryType.toEsriTypeString(geometryType))
    // Each data source field becomes (name, Esri type) pairs. A Long field yields two pairs, its
    // own mapped type and Double, so a configured field typed either way passes the filter below.
    val mappingFieldsNamesAndTypes = bdsFields flatMap {
      field =>
        field.`type` match {
          case BDSFieldType.Long =>
            Array(
              (field.name, FieldType.toEsriFieldType(BDSFieldTypeUtils.toEsFieldType(field.`type`, esriGeometryType))),
              (field.name, FieldType.toEsriFieldType(BDSFieldTypeUtils.toEsFieldTypePrimitive(BDSFieldType.Double))))
          case _ =>
            Array((field.name, FieldType.toEsriFieldType(BDSFieldTypeUtils.toEsFieldType(field.`type`, esriGeometryType))))
        }
    }
    // A configured field survives only when both its name and its type match a data source pair;
    // the survivors are sorted by lower-cased name.
    val filteredFields = configFields.filter(field => mappingFieldsNamesAndTypes.contains((field.name, field.`type`))).sortBy(_.name.toLowerCase())
    // Object id and global id fall back to the names "objectid" and "globalid", matched ignoring
    // case among visible configured fields rather than the filtered ones.
    val oidField = configFields.find(_.name.equalsIgnoreCase(config.objectIdField.getOrElse("objectid")))
    val globalIdField = configFields.find(_.name.equalsIgnoreCase(config.globalIdField.getOrElse("globalid")))
    val uniqueIdField = config.uniqueIdField.flatMap {
      uniqueIdFieldName => configFields.find(_.name.equalsIgnoreCase(uniqueIdFieldName))
    }
    // No geometry field is added for an Unknown geometry type or when the configured geometry
    // field already passed the filter; otherwise one is synthesized with the configured name and
    // geometry type.
    val geometryFieldArray = geometryType match {
      case GeometryType.Unknown =>
        Array.empty[Field]
      case _ =>
        if (filteredFields.exists(_.name == config.geometryField)) {
          Array.empty[Field]
        } else {
          Array(Field(config.geometryField, FieldType.EsriGeometry.name, config.geometryField, null, true, true, None, Option(geometryType)))
        }
    }
    val oidFieldArray = oidField.map(field => Array(field)).getOrElse(Array.empty[Field])
    val globalIdFieldArray = globalIdField.map(field => Array(field)).getOrElse(Array.empty[Field])
    val uniqueIdFieldArray = uniqueIdField.map(field => Array(field)).getOrElse(Array.empty[Field])
    // Field order is object id, global id, the sorted fields, geometry, then unique id;
    // findFirstByType below depends on this order.
    val allFields = oidFieldArray ++ globalIdFieldArray ++ filteredFields ++ geometryFieldArray ++ uniqueIdFieldArray
    // Start time and display field use the configured name when it matches exactly, else the first
    // date or string field in that order; end time and track id are found only by exact name.
    val startTimeField = findFirstByType(allFields, FieldType.EsriDate.name, startTimeFieldOption)
    val endTimeField = getFieldByDefaultName(allFields, endTimeFieldOption)
    val displayField = findFirstByType(allFields, FieldType.EsriString.name, displayFieldOption)
    val trackIdField = getFieldByDefaultName(allFields, trackIdFieldOption)
    val dataSourceProperties = dataSource.getProperties

    // The geohash attributes are parsed only when the property exists and is non-empty.
    val esriGeoHashAttributes =
      if (dataSourceProperties.asScala.contains("esriGeoHashAttributes") && dataSourceProperties.get("esriGeoHashAttributes").nonEmpty) {
        EsriGeoHash.parseEsriGeoHashArrayJson(dataSourceProperties.get("esriGeoHashAttributes"))
      } else {
        Array.empty[EsriGeoHash]
      }
    // A trimmed value of two characters or fewer, such as "[]", counts as no geohash field.
    val hasEsriGeohashField =  (dataSourceProperties.asScala.contains("esriGeoHashes")
      && dataSourceProperties.get("esriGeoHashes").nonEmpty
      && dataSourceProperties.get("esriGeoHashes").trim.length > 2)

    (Fields(oidField, globalIdField, uniqueIdField, config.geometryField, startTimeField, endTimeField, displayField, trackIdField, allFields, geometryType), hasEsriGeohashField, esriGeoHashAttributes)
  }

  /**
   * Parses an order-by value like "name DESC" into a field and order, defaulting to ascending. A
   * field matched ignoring case becomes a field sort under its real name; "distance" with no such
   * field and a distance filter becomes a geo-distance sort from the filter's point in the
   * filter's unit. Anything else gives None.
   */
  private def getSortByBuilder(orderByValue: String, fields: Fields, distanceFilter: Option[DistanceFilter]): Option[Either[GeoDistanceSortBuilder, FieldSortBuilder]] = {
    val geometryFieldName = fields.geometryFieldName
    val fieldsArray = fields.fields
    val (orderByFieldName: String, sortOrder: SortOrder) = orderByValue match {
      case str if str.trim.nonEmpty && str.split(" +").nonEmpty && str.split(" +").length > 1 =>
        val orderByArr = str.split(" +")
        (orderByArr(0), QueryParsingUtils.getSortOrder(orderByArr(1)))
      case str => (str, SortOrder.ASC)
    }
    val filteredFields = fieldsArray.filter(_.name.toLowerCase == orderByFieldName.toLowerCase())
    if (filteredFields.isEmpty && orderByFieldName.toLowerCase() == "distance" && distanceFilter.isDefined) {
      Option(Left(SortBuilders.geoDistanceSort(geometryFieldName, distanceFilter.get.point.getY, distanceFilter.get.point.getX).unit(distanceFilter.get.unit).order(sortOrder)))
    } else if (filteredFields.nonEmpty) {
      Option(Right(SortBuilders.fieldSort(filteredFields.head.name).order(sortOrder)))
    } else
      None
  }

  private def getDistanceFilter(spatialGeometry: Geometry, distance: Option[String], units: Option[String]) = {
    spatialGeometry match {
      case point: Point =>
        distance match {
          case Some(dist) if dist != null && dist.trim.nonEmpty =>
            // convert to OpenSearch DistanceUnit
            val unitsForES = units match {
              case Some("esriSRUnit_Meter") =>
                DistanceUnit.METERS
              case Some("esriSRUnit_StatuteMile") =>
                DistanceUnit.MILES
              case Some("esriSRUnit_Foot") =>
                DistanceUnit.FEET
              case Some("esriSRUnit_Kilometer") =>
                DistanceUnit.KILOMETERS
              case Some("esriSRUnit_NauticalMile") =>
                DistanceUnit.NAUTICALMILES
              case Some("esriSRUnit_USNauticalMile") =>
                // US nautical miles map to the same unit as nautical miles; unknown or missing
                // units default to statute miles.
                DistanceUnit.NAUTICALMILES
              case _ =>
                DistanceUnit.MILES
            }
            Option(DistanceFilter(point, dist.toDouble, unitsForES))
          case _ =>
            None
        }
      case _ =>
        None
    }
  }

  /**
   * Builds a search body as JSON text: query, post-filter, aggregations, a source filter over the
   * given fields, offset, size and sort. A count-only request forces size 0 while still tracking
   * total hits.
   */
  protected def getQueryStr(dataStorePath: String, indexName: String, indexTypes: Array[String], fields: Array[String], query: Option[QueryBuilder] = None, filter: Option[QueryBuilder] = None, aggregations: Option[Array[AggregationBuilder]] = None, sort: Option[Either[GeoDistanceSortBuilder, FieldSortBuilder]] = None, returnCountOnly: Option[Boolean] = None, resultOffset: Option[String] = None, maxRecordCount: Int = DEFAULT_SEARCH_SIZE): String = {
    val searchSource = new SearchSourceBuilder()
    query.foreach(q => searchSource.query(q))
    filter.foreach(f => searchSource.postFilter(f))
    aggregations.foreach(aggs => aggs.foreach(a => searchSource.aggregation(a)))
    searchSource.fetchSource(fields, null)
    // The offset string is read as an int with default 0 through the OptionUtilsString extension.
    val from = resultOffset.getInt(0)
    searchSource.from(from).size(maxRecordCount).trackTotalHits(true)
    returnCountOnly match {
      case Some(true) =>
        searchSource.size(0)
        searchSource.trackTotalHits(true)
      case _ =>
        searchSource.size(maxRecordCount)
    }
    sort.foreach {
      // A field sort is re-created from its field name and order, so other settings on the builder
      // are not copied.
      case Left(geoDistanceSortBuilder: GeoDistanceSortBuilder) =>
        searchSource.sort(geoDistanceSortBuilder)
      case Right(builder: FieldSortBuilder) =>
        searchSource.sort(builder.getFieldName, builder.order)
    }

    searchSource.toString
  }

  /**
   * Builds the filter applied after the main query from the time extent, the request geometry and
   * distance, the view layer's spatial filter and a geohash cell, and also returns the distance
   * filter for sorting. Common single-filter cases return a bare filter; the rest are ANDed in a
   * bool query.
   */
  protected[opensearch] def getPostFilters(queryRequest: QueryRequest, fields: Fields, config: Config): (Option[QueryBuilder], Option[DistanceFilter]) = {
    val (startTime: Option[String], endTime: Option[String], hasTime: Boolean) = queryRequest.time match {
      // split with limit -1 keeps empty parts, so "1000," gives "1000" and "". More than one comma
      // yields three or more parts and the pattern throws a MatchError.
      case Some(timeExtent) if timeExtent.trim.nonEmpty && timeExtent.contains(",") =>
        // time is "start,end" or a single instant; either bound may be the literal "null" or empty.
        val Array(startTime, endTime) = timeExtent.split(",", -1)
        (Option(startTime.trim), Option(endTime.trim), true)
      case Some(timeExtent) if timeExtent.trim.nonEmpty =>
        (Option(timeExtent.trim), None, true)
      case _ =>
        (None, None, false)
    }

    val spatialGeometry: Geometry = queryRequest.geometry.orNull

    val distanceFilter = getDistanceFilter(spatialGeometry, queryRequest.distance, queryRequest.units)

    // The geohash is decoded to a WGS84 envelope and becomes a bounding box with corners top,
    // left, bottom, right.
    val geoHashFilterOption = queryRequest.geoHash match {
      case Some(geoHashStr) if geoHashStr.trim.nonEmpty =>
        val extent = GeoHashUtils.decodeEnvelope2D(geoHashStr)
        val filter = QueryBuilders.geoBoundingBoxQuery(fields.geometryFieldName).setCorners(extent.ymax, extent.xmin, extent.ymin, extent.xmax)
        Option(filter)
      case _ => None
    }

    // optimization for common cases
    (fields.startTimeField.isDefined, queryRequest.geometry.isDefined, config.viewLayerDefinitionFilter.isDefined, geoHashFilterOption.isDefined) match {
      // Tuple order: layer has a start time field, request has a geometry, view filter defined,
      // geohash given. Time alone returns only the time filter, which may be None when the time
      // string is not numeric.
      case (true, false, false, false) if hasTime =>
        // T, -, -, -
        return (getTimeFilter(fields.startTimeField.get, startTime, endTime), distanceFilter)
      // Without a time value the time field contributes nothing, so its flag is a wildcard in the
      // remaining fast paths.
      case (_, true, false, false) if !hasTime =>
        // -, S, -, -
        return (getSpaceFilter(fields.geometryFieldName, fields.getGeometryType, spatialGeometry, distanceFilter, queryRequest.spatialRel), distanceFilter)
      case (_, false, false, true) if !hasTime =>
        // -, -, -, G
        return (geoHashFilterOption, distanceFilter)
      case (_, false, false, false) if !hasTime =>
        // -, -, -, -
        return (None, distanceFilter)
      case _ => // fall through
    }

    // Mixed cases fall through to one bool query whose must clauses hold every filter that could
    // be built; the bool is returned even if no clause was added.
    val comboFilter = QueryBuilders.boolQuery()
    // add temporal filter
    fields.startTimeField.flatMap(timeField => getTimeFilter(timeField, startTime, endTime)) match {
      case Some(timeFilter) =>
        comboFilter.must(timeFilter)
      case _ => // skip
    }

    // add spatial filter
    getSpaceFilter(fields.geometryFieldName, fields.getGeometryType, spatialGeometry, distanceFilter, queryRequest.spatialRel) match {
      case Some(spaceFilter) =>
        comboFilter.must(spaceFilter)
      case _ => // skip
    }

    config.viewLayerDefinitionFilter.foreach {
      (viewSpatialFilter: ViewLayerDefinitionFilter) =>
        // The view filter applies only when both its field name and geometry are set; its geometry
        // type defaults to unknown, which getSpaceFilter turns into no filter.
        if (viewSpatialFilter.fieldName.isDefined && viewSpatialFilter.geometry.isDefined) {
          val geometryFieldName = viewSpatialFilter.fieldName.getOrElse(config.geometryField) // use configured geometry field name as default
          val geometryType = GeometryType.fromEsriType(viewSpatialFilter.geometryType.getOrElse("esriGeometryTypeUnknown"))
          val spatialRel = viewSpatialFilter.operator
          val geometryWGS84 = viewSpatialFilter.getGeometryWGS84
          getSpaceFilter(geometryFieldName, geometryType, geometryWGS84, None, spatialRel) match {
            case Some(viewSpaceFilter) =>
              comboFilter.must(viewSpaceFilter)
            case _ => // skip
          }
        }
    }

    geoHashFilterOption match {
      case Some(geoHashFilter) =>
        comboFilter.must(geoHashFilter)
      case _ =>
        // skip
    }

    (Option(comboFilter), distanceFilter)
  }

  /**
   * Only parses the clause; any Throwable from the parser becomes a response with valid false and
   * one error of code 500 carrying the parser message. A missing sql is parsed as an empty string.
   */
  override def validateSQL(config: Config, request: ValidateSQLRequest): ValidateSQLResponse = {
    try {
      ArcGISSQLParser.parseWhereClause(request.sql.getOrElse(""))
      ValidateSQLResponse()
    } catch {
      case errors: Throwable =>
        ValidateSQLResponse(false, Option(Array(ValidateSQLError(500, errors.getMessage))))
    }
  }

  /**
   * Delegates classification to RendererUtil over a result provider for this config and request.
   * Renderer exceptions are rethrown as their cause when one exists; any other error is wrapped in
   * an HttpException with status 500.
   */
  override def generateRenderer(config: Config, request: GenerateRendererRequest): Option[String] = {
    val queryResultProvider = OpenSearchQueryResultProvider(config, request)
    val rendererUtil: RendererUtil = new RendererUtil()
    try {
      val jsonObject: JSONObject = rendererUtil.generateRenderer(queryResultProvider, request.classificationDef)
      Option(jsonObject.toString())
    } catch {
      case e: com.esri.common.renderer.RendererException =>
        throw Option(e.getCause).getOrElse(e)
      case error: Throwable =>
        throw new HttpException(500, getString("BDS_GENERATE_RENDERER_OPERATION_FAILED", config.dataSourceName), error)
    }
  }

  /**
   * With start and end, a range query is built whose lower bound is inclusive and upper bound
   * exclusive: "1000,2000" matches 1000 up to but not including 2000. A single numeric instant
   * becomes an exact term query; any other shape gives None.
   */
  private def getTimeFilter(timeField: Field, startTime: Option[String], endTime: Option[String]): Option[QueryBuilder] = (startTime, endTime) match {
    case (Some(st), Some(et)) =>
      val rangeFilter = QueryBuilders.rangeQuery(timeField.name)
      st match {
        // A "null", empty or other non-numeric bound leaves that side open: "null,1449810603000"
        // gives only an upper bound.
        case value if value.trim == "null" => // ignore
        case value if value.trim != "null" && BdsUtils.toLongOption(st).isDefined =>
          rangeFilter.from(value)
        case _ => // not a number: that side stays open
      }
      et match {
        case value if value.trim == "null" => // ignore
        case value if value.trim != "null" && BdsUtils.toLongOption(et).isDefined =>
          rangeFilter.to(value)
        case _ =>
      }
      rangeFilter.includeUpper(false)
      Option(rangeFilter)
    case (Some(st), None) if BdsUtils.toLongOption(st).isDefined =>
      // A lone instant must parse as a long, e.g. "1449810603000"; a date string yields no filter.
      Option(QueryBuilders.termQuery(timeField.name, st.toLong))
    case _ =>
      None
  }

  /**
   * Builds a spatial filter for the layer's geometry field from a WGS84 geometry. Point layers use
   * geo_point style queries: distance around a point, bounding box, or a bool over polygon rings;
   * other layer types use shape queries with the requested spatial relation. An Unknown layer type
   * gives None.
   */
  private def getSpaceFilter(geometryFieldName: String, geometryType: GeometryType, geometryWGS84: Geometry, distanceFilter: Option[DistanceFilter], spatialRel: Option[String]): Option[QueryBuilder] = {
    if (geometryType == GeometryType.Unknown)
      return None

    val spatialOperator = SpatialRel.fromString(spatialRel.getOrElse(""))
    val isPolygonal = geometryType == GeometryType.Envelope || geometryType == GeometryType.Line || geometryType == GeometryType.MultiPoint || geometryType == GeometryType.Polygon || geometryType == GeometryType.Polyline

    // Only the shape branches below call this, so an unsupported relation is rejected with 400
    // just for line, polygon, envelope and multipoint layers; point layers ignore the relation.
    def spatialRelQuery(shapeBuilder: ShapeBuilder[_, _, _]): Option[QueryBuilder] = spatialOperator match {
      case SpatialRel.esriSpatialRelIntersects | SpatialRel.esriSpatialRelEnvelopeIntersects =>
        Option(QueryBuilders.geoIntersectionQuery(geometryFieldName, shapeBuilder))
      case SpatialRel.esriSpatialRelWithin =>
        Option(QueryBuilders.geoWithinQuery(geometryFieldName, shapeBuilder))
      case SpatialRel.esriSpatialRelDisjoint =>
        Option(QueryBuilders.geoDisjointQuery(geometryFieldName, shapeBuilder))
      case _ =>
        // These operators are not supported:
        // CONTAINS == esriSpatialRelContains
        // OVERLAPS == esriSpatialRelOverlaps
        // TOUCHES == esriSpatialRelTouches
        // CROSSES = esriSpatialRelCrosses
        // INDEX_INTERSECTS = esriSpatialRelIndexIntersects
        // RELATION = esriSpatialRelRelation
        throw new HttpException(400, getString("BDS_SPATIAL_REL_NOT_SUPPORTED", spatialRel.getOrElse("")))
    }

    (isPolygonal, geometryWGS84) match {
      case (false, point: Point) =>
        distanceFilter match {
          case Some(distFilter) =>
            // geoDistanceQuery takes latitude then longitude, hence getY before getX.
            Option(QueryBuilders.geoDistanceQuery(geometryFieldName).point(distFilter.point.getY, distFilter.point.getX).distance(distFilter.distance, distFilter.unit))
          case _ =>
            // Query by point without a distance returns nothing
            None
        }
      case (false, extent: Envelope) =>
        // setCorners order is top, left, bottom, right, taken from the envelope's ymax, xmin, ymin
        // and xmax.
        Option(QueryBuilders.geoBoundingBoxQuery(geometryFieldName).setCorners(extent.getYMax, extent.getXMin, extent.getYMin, extent.getXMax))
      case (false, polygon: Polygon) =>
        // The polygon is simplified with OGC rules first so ring orientation is consistent and the
        // signed ring areas below are meaningful.
        val simplifiedEsriPolygon: Polygon = OperatorSimplifyOGC.local().execute(polygon, null, true, null).asInstanceOf[Polygon]
        val boolQuery: BoolQueryBuilder = QueryBuilders.boolQuery()
        // rings with a positive area are alternatives, the others are excluded
        for (i <- 0 until simplifiedEsriPolygon.getPathCount) {
          val ring = new Polygon()
          // Each ring is copied into its own polygon and its vertices become latitude-longitude
          // GeoPoints for a geo_polygon query.
          ring.addPath(simplifiedEsriPolygon, i, true)
          var pointArray: List[GeoPoint] = Nil
          for (j <- 0 until ring.getPointCount) {
            val point = ring.getPoint(j)
            pointArray = pointArray :+ new GeoPoint(point.getY, point.getX)
          }
          val polygonQuery = QueryBuilders.geoPolygonQuery(geometryFieldName, pointArray.asJava)
          if (simplifiedEsriPolygon.calculateRingArea2D(i) > 0)
            boolQuery.should(polygonQuery)
          else
            boolQuery.mustNot(polygonQuery)
        }
        Option(boolQuery)
      case (true, extent: Envelope) =>
        // The envelope shape is given by its top-left and bottom-right corners as x, y
        // coordinates.
        val shapeBuilder = new EnvelopeBuilder(new Coordinate(extent.getXMin, extent.getYMax), new Coordinate(extent.getXMax, extent.getYMin))
        spatialRelQuery(shapeBuilder)
      case (true, polyline: Polyline) =>
        import com.esri.arcgis.st.geometry.ImplicitGeometryOps
        // Polylines are converted to GeoJSON and parsed back by ShapeParser into a ShapeBuilder;
        // nextToken moves the parser onto the opening object before parsing.
        val geometryAsGeoJson = polyline.toGeoJson

        val parser = JsonXContent.jsonXContent.createParser(
          NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION,
          geometryAsGeoJson)
        parser.nextToken
        spatialRelQuery(ShapeParser.parse(parser))
      case (true, polygon: Polygon) =>
        import com.esri.arcgis.st.geometry.ImplicitGeometryOps
        val geometryAsGeoJson = polygon.toGeoJson
        val parser = JsonXContent.jsonXContent.createParser(
          NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION,
          geometryAsGeoJson)
        parser.nextToken
        spatialRelQuery(ShapeParser.parse(parser))
      // Other pairings, such as a polygonal layer queried with a point, give no spatial filter.
      case _ =>
        None
    }
  }

  /**
    * Gets Fields corresponding to OpenSearch aggregations and used in aggregation lookups.
    *
    * @param outStatistics an array of outStatistics.
    * @return
    */
  private def getStatsFields(outStatistics: Array[OutStatistics]): Array[Field] = {
    // Maps each out statistic to a Field named by its alias: counts are integer typed, the other
    // supported statistics double typed, and unknown statistic types get a null type.
    outStatistics.map {
      outStat =>
        // Only handle numerical types for now
        val fieldType = outStat.statisticType match {
          case StatisticType.Avg => FieldType.EsriDouble.name
          case StatisticType.Count => FieldType.EsriInteger.name
          case StatisticType.CountDistinct => FieldType.EsriInteger.name
          case StatisticType.Max => FieldType.EsriDouble.name
          case StatisticType.Min => FieldType.EsriDouble.name
          case StatisticType.Sum => FieldType.EsriDouble.name
          case StatisticType.Stddev => FieldType.EsriDouble.name
          case StatisticType.Var => FieldType.EsriDouble.name
          case _ => null
        }
        Field(outStat.outStatisticFieldName, fieldType, outStat.outStatisticFieldName)
    }
  }

  /**
    * Extracts statistical attributes from a bucket.
    *
    * @param bucket        an instance of Bucket class.
    * @param outStatistics an array of outStatistics.
    * @return a map of attributes.
    */
  private def getStatsAttributes(bucket: org.json4s.JsonAST.JValue, outStatistics: Array[OutStatistics]): Map[String, Any] = {
    // Return if there is no aggregations element
    if (Option(bucket).isEmpty)
      return Map.empty[String, Any]

    // Statistic values are looked up under the bucket's "aggregations" child when present,
    // otherwise directly on the bucket.
    val aggregationsChild = bucket \ "aggregations"
    val statisticsObject =
      if (Option(aggregationsChild).nonEmpty && aggregationsChild != JNothing) {
        aggregationsChild
      } else {
        // For "count" aggregation the bucket object already contains values without an "aggregation" element
        bucket
      }

    if (Option(statisticsObject).isEmpty)
      return Map.empty[String, Any]

    implicit val formats = com.esri.bds.model.formats
    val outStatisticsAttributes = outStatistics.map {
      outStat =>
        // Any extraction error for one statistic sets that value to 0 and leaves the others
        // intact; unknown statistic types map to null.
        val fieldValue = try {
          outStat.statisticType match {
            case StatisticType.Avg =>
              (statisticsObject \ outStat.outStatisticFieldName \ "value").extractOpt[Double].getOrElse(0.0)
            case StatisticType.Count =>
              (statisticsObject \ outStat.outStatisticFieldName \ "value").extractOpt[Long].getOrElse(0L)
            case StatisticType.CountDistinct =>
              (statisticsObject \ outStat.outStatisticFieldName \ "value").extractOpt[Long].getOrElse(0L)
            case StatisticType.Max =>
              (statisticsObject \ outStat.outStatisticFieldName \ "value").extractOpt[Any].map {
                case aDouble: Double => aDouble
                case aLong: Long => aLong.toDouble
                case anInt: Int => anInt.toDouble
                case aString => aString.toString.toLong.toDouble
              }.getOrElse(0L)
            case StatisticType.Min =>
              (statisticsObject \ outStat.outStatisticFieldName \ "value").extractOpt[Any].map {
                case aDouble: Double => aDouble
                case aLong: Long => aLong.toDouble
                case anInt: Int => anInt.toDouble
                case aString => aString.toString.toLong.toDouble
              }.getOrElse(0L)
            case StatisticType.Sum =>
              (statisticsObject \ outStat.outStatisticFieldName \ "value").extractOpt[Any].map {
                case aDouble: Double => aDouble
                case aLong: Long => aLong.toDouble
                case anInt: Int => anInt.toDouble
                case aString => aString.toString.toLong.toDouble
              }.getOrElse(0L)
            // Standard deviation and variance read the std_deviation and variance keys instead of
            // value.
            case StatisticType.Stddev =>
              (statisticsObject \ outStat.outStatisticFieldName \ "std_deviation").extractOpt[Double].getOrElse(0.0)
            case StatisticType.Var =>
              (statisticsObject \ outStat.outStatisticFieldName \ "variance").extractOpt[Double].getOrElse(0.0)
            case _ =>
              null
          }
        } catch {
          case error: Throwable => 0
        }

        outStat.outStatisticFieldName -> fieldValue
    }
    outStatisticsAttributes.toMap
  }

  /**
    * Gets the first field of a given type. The field name may be given so check the list of fields first.
    *
    * @param fields       an array of fields.
    * @param fieldType    the field type.
    * @param defaultName  the field name.
    * @return if found a field, otherwise None.
    */
  private def findFirstByType(fields: Array[Field], fieldType: String, defaultName: Option[String]): Option[Field] = {
    // An exactly named field wins; otherwise the first field of the requested type in array order
    // is returned.
    val specifiedField = getFieldByDefaultName(fields, defaultName)
    if (specifiedField.isDefined)
      specifiedField
    else {
      fields.find(_.`type` == fieldType)
    }
  }

  private def getFieldByDefaultName(fields: Array[Field], defaultName: Option[String]): Option[Field] = {
    defaultName.flatMap {
      // Names are compared case-sensitively, unlike the object id lookups above.
      fieldName => fields.find(_.name == fieldName)
    }
  }

  /**
    * Parse layerDefs and return outFields.
    *
    * @param layerDefs layer definitions for a dynamic map layer.
    * @return outFields.
    */
  private def getOutFieldsStrFromLayerDefs(layerDefs: Option[String]): Option[String] = layerDefs match {
    // Returns the out fields of the first layer definition; a parse error or an empty array is
    // caught and gives None.
    case Some(defsStr) if defsStr.trim.nonEmpty =>
      try {
        val layerDefs = Json4sLike.fromJson[Array[LayerDefs]](defsStr)
        layerDefs(0).outFields
      } catch {
        case error: Throwable =>
          None
      }
    case _ =>
      None
  }

  /**
    * Creates DateHistogramInterval object based on binsize and time unit.
    *
    * @param timeUnit grouping size
    * @param value    time unit value
    * @return DateHistogramInterval object
    */
  private def getDateHistogramInterval(timeUnit: String, value: Int) = {
    // Unrecognized units, including weeks or months, fall back to minutes with the same value.
    timeUnit match {
      case "seconds" => DateHistogramInterval.seconds(value)
      case "minutes" => DateHistogramInterval.minutes(value)
      case "hours" => DateHistogramInterval.hours(value)
      case "days" => DateHistogramInterval.days(value)
      case _ => DateHistogramInterval.minutes(value)
    }
  }

  /**
   * Builds the geometry of a geohash cell, or None when geometry is not requested. Triangle,
   * hexagon and square LOD types get a polygon computed in the LOD spatial reference; other cells
   * decode the geohash to a WGS84 envelope polygon. The polygon is projected to the output
   * reference and generalized by maxAllowableOffset, and for clusters its center point is returned
   * instead.
   */
  private def getGeometryById(geohashId: String, returnGeometry: Boolean, lodType: Option[LodType], lodLevel: Int, lodSR: SpatialReference, outSR: SpatialReference, maxAllowableOffset: Option[String], returnClusters: Option[Boolean]): Option[com.esri.core.geometry.Geometry] = {
    if (returnGeometry) {
      val useEsriPolygon = lodType match {
        case Some(LodType.flatTriangle) | Some(LodType.pointyTriangle) | Some(LodType.flatHexagon) | Some(LodType.pointyHexagon) =>
          true
        case Some(LodType.square) =>
          true
        case _ =>
          false
      }
      val projectedGeometry = {
        if (useEsriPolygon) {
          // lodType.get cannot throw here, since useEsriPolygon is true only for Some values.
          val esriPolygon = EsriGeoHashUtils.calculatePolygon(geohashId, lodSR, lodLevel, lodType.get.toString)
          GeometryUtils.project(esriPolygon, outSR, lodSR).asInstanceOf[Polygon]
        } else {
          val wgs84Envelope = GeoHashUtils.decodeEnvelope(geohashId)
          import com.esri.arcgis.st.geometry.ImplicitEnvelopeOperations
          val wgs84Polygon = wgs84Envelope.toPolygon
          GeometryUtils.project(wgs84Polygon, outSR, GeometryUtils.SR_WGS84).asInstanceOf[Polygon]
        }
      }
      val generalizedGeometry = GeometryUtils.generalize(projectedGeometry, maxAllowableOffset).asInstanceOf[Polygon]
      returnClusters match {
        case Some(true) =>
          import com.esri.arcgis.st.geometry.ImplicitGeometryOps
          // Cluster output replaces the cell polygon with its 2D center point.
          Option(Point(generalizedGeometry.calculateCenterPoint2D()))
        case _ =>
          Option(generalizedGeometry)
      }
    } else {
      None
    }
  }
}
