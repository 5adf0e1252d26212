package com.esri.bds.dialect.opensearch

import java.io.IOException
import java.util

import com.esri.arcgis.bds.opensearch.BDSRestHighLevelClientFactory
import com.esri.bds.Config
import com.esri.bds.model.{GenerateRendererRequest, QueryRequest}
import com.esri.common.renderer.data.{ClassFreqRecord, ClassUniqueValRecord, ClassificationStatistics}
import com.esri.common.renderer.{QueryResultProvider, RendererErrorCode, RendererException, _}
import com.esri.rf.HttpException
import org.json.{JSONArray, JSONObject}
import org.opensearch.action.search.{MultiSearchRequest, MultiSearchResponse, SearchRequest, SearchResponse}
import org.opensearch.client.{RequestOptions, RestHighLevelClient}
import org.opensearch.OpenSearchStatusException
import org.opensearch.index.query.QueryBuilder
import org.opensearch.script.{Script, ScriptType}
import org.opensearch.search.aggregations.AggregationBuilders
import org.opensearch.search.aggregations.BucketOrder
import org.opensearch.search.aggregations.bucket.terms.Terms
import org.opensearch.search.aggregations.metrics.{ExtendedStats, Sum}
import org.opensearch.search.builder.SearchSourceBuilder

import scala.collection.JavaConversions._
import scala.util.Try

case class OpenSearchQueryResultProvider(config: Config, request: GenerateRendererRequest) extends QueryResultProvider {

  /**
   * Created lazily, so the data store is contacted only on first use. The unsupported unclassed
   * method never touches it.
   */
  private lazy val bdsClient = BDSClientFactory.getClient(config.dataStorePath)
  private lazy val client = BDSRestHighLevelClientFactory.getClient(bdsClient.connectionInfo())
  private lazy val maxRecordCount = {
    // Try to get max record count from this BDS table, otherwise get it from config
    val dataSource = bdsClient.getDataSource(request.dataSourceName)
    if (dataSource != null) {
      val properties = dataSource.properties()
      // Only a property that parses as an Int is used. A missing or unparsable value fails inside
      // the Try and falls back to config.maxRecordCount.
      Try(properties.get("maxRecordCount").toInt).toOption.getOrElse(config.maxRecordCount)
    } else {
      config.maxRecordCount
    }
  }
  private lazy val queryRequest = QueryRequest(Option("json"), request.dataSourceName, request.id, request.where)
  /**
   * When the dialect yields no query, this is null. SearchSourceBuilder then sends no query
   * clause, so every document in the index is aggregated.
   */
  private lazy val queryBuilder = OpenSearchQueryDialect.getQuery(queryRequest, config).orNull

  /**
   * Computes the frequency of each value of the classification field, optionally normalized.
   * @param normalizationType the method of normalization, one of:
   *     esriNormalizeByNothing, esriNormalizeByField, esriNormalizeByLog,
   *     esriNormalizeByPercentOfTotal
   * @param normalizationField it may be null if no normalization is used, otherwise
   *     the field to divide by.
   * @param classificationField the field we are classifying and normalizing
   * @return Class frequency structure to compute class breaks or unique values.
   *     The number of buckets does not exceed the maximum record count.
   */
  @throws(classOf[RendererException])
  override def classificationFrequency(normalizationType: esriNormalizationType,
                                       normalizationField: String,
                                       classificationField: String): util.List[ClassFreqRecord] = {

    // equals on a null name is false. A null field therefore skips this check and means "no
    // normalization field".
    val normalizationFieldExists = config.fields.exists(_.name.equals(normalizationField))
    if (normalizationField != null && !normalizationFieldExists) {
      val cause = new HttpException(
        500,
        Messages.getString("BDS_SUBMITTED_FIELD_DOES_NOT_EXIT", normalizationField, config.dataSourceName)
      )
      throw new RendererException(RendererErrorCode.ERROR_PARSING_CLASS_DEF, cause)
    }
    val classificationFieldExists = config.fields.exists(_.name.equals(classificationField))
    if (classificationField != null && !classificationFieldExists) {
      val cause = new HttpException(
        500,
        Messages.getString("BDS_SUBMITTED_FIELD_DOES_NOT_EXIT", classificationField, config.dataSourceName)
      )
      throw new RendererException(RendererErrorCode.ERROR_PARSING_CLASS_DEF, cause)
    }

    // Result
    val classFreqRecords = new util.ArrayList[ClassFreqRecord]()

    try {
      // Build aggregation request
      val searchSourceBuilder = new SearchSourceBuilder()
      searchSourceBuilder.query(queryBuilder)

      // Each mode registers its own "terms" aggregation. Any other normalization type adds none,
      // so reading "terms" below fails and is reported as CLASSIFICATION_QUERY_ERROR.
      if(normalizationType == esriNormalizationType.esriNormalizeByNothing) {
        // This will provide input to generate class breaks or unique values
        searchSourceBuilder.aggregation(
          AggregationBuilders.terms("terms").field(classificationField).order(BucketOrder.key(true)).size(maxRecordCount)
        )
      } else if(normalizationType == esriNormalizationType.esriNormalizeByLog) {
        val params = new util.HashMap[String, Object]()
        val code = s"Math.log(params._source.${classificationField})"
        val script = new Script(ScriptType.INLINE, "painless", code, params)
        searchSourceBuilder.aggregation(
          AggregationBuilders.terms("terms").script(script).order(BucketOrder.key(true)).size(maxRecordCount)
        )
      } else if(normalizationType == esriNormalizationType.esriNormalizeByField) {
        val params = new util.HashMap[String, Object]()
        val code = s"params._source.${classificationField}/params._source.${normalizationField}"
        val script = new Script(ScriptType.INLINE, "painless", code, params)
        // No key order is set, so buckets arrive in the terms default order, by descending doc
        // count. The same holds in the percent-of-total branch.
        searchSourceBuilder.aggregation(
          AggregationBuilders.terms("terms").script(script).size(maxRecordCount)
        )
      } else if(normalizationType == esriNormalizationType.esriNormalizeByPercentOfTotal) {
        // Sums the raw field over all matching documents, so each value counts once per document.
        // The sum is read back below as the denominator.
        searchSourceBuilder.aggregation(AggregationBuilders.sum("totalsum").field(classificationField))
        searchSourceBuilder.aggregation(
          AggregationBuilders.terms("terms").field(classificationField).size(maxRecordCount)
        )
      }
      val searchRequest = new SearchRequest(request.dataSourceName)
      searchRequest.source(searchSourceBuilder)

      // Execute the request, it is blocking until we get response
      val response = executeSearch(client, searchRequest)

      val terms = response.getAggregations.get[Terms]("terms")
      val buckets = terms.getBuckets.toList

      if (normalizationType == esriNormalizationType.esriNormalizeByPercentOfTotal) {
        val value = response.getAggregations.get[Sum]("totalsum")
        val sum = value.getValue
        buckets.foreach { bucket =>
          // The key is taken as a percentage of the total. Example: one document each with 10 and
          // 30 gives sum 40, so the keys map to 25 and 75.
          val normalizedVal = bucket.getKeyAsNumber.doubleValue * 100 / sum
          val classFreqRecord = new ClassFreqRecord(bucket.getKeyAsNumber, bucket.getDocCount, normalizedVal)
          classFreqRecords.add(classFreqRecord)
        }
      } else {
        buckets.foreach { bucket =>
          // NaN marks that no normalized value applies in these modes.
          val classFreqRecord = new ClassFreqRecord(bucket.getKeyAsNumber, bucket.getDocCount, Double.NaN)
          classFreqRecords.add(classFreqRecord)
        }
      }

      classFreqRecords

    } catch {
      // Every failure, including the field-existence checks' siblings inside this block, surfaces
      // as one RendererException type.
      case error: Throwable =>
        throw new RendererException(RendererErrorCode.CLASSIFICATION_QUERY_ERROR, error)
    }
  }

  /**
   * Computes the statistics of the classification field, optionally normalized,
   * using extended stats aggregations.
   *
   * @param classificationType  "esriClassifyEqualInterval", "esriClassifyDefinedInterval",
   *                            "esriClassifyGeometricalInterval", "esriClassifyNaturalBreaks",
   *                            "esriClassifyEqualAreas", "esriClassifyStandardDeviation", "esriClassifyQuantile".
   * @param normalizationType   the method of normalization:
   *                            esriNormalizeByNothing, esriNormalizeByField, esriNormalizeByLog, esriNormalizeByPercentOfTotal.
   * @param normalizationField  null if no normalization is used, otherwise the field to divide by.
   * @param classificationField required for ClassBreaksRenderer.
   * @return a ClassificationStatistics with min, max, sum, mean and standard deviation set.
   */
  @throws(classOf[RendererException])
  override def classificationStatistics(classificationType: esriClassificationType,
                                        normalizationType: esriNormalizationType,
                                        normalizationField: String,
                                        classificationField: String): ClassificationStatistics = {

    val normalizationFieldExists = config.fields.exists(_.name.equals(normalizationField))
    if (normalizationField != null && !normalizationFieldExists) {
      val cause = new HttpException(
        500,
        Messages.getString("BDS_SUBMITTED_FIELD_DOES_NOT_EXIT", normalizationField, config.dataSourceName)
      )
      throw new RendererException(RendererErrorCode.ERROR_PARSING_CLASS_DEF, cause)
    }
    val classificationFieldExists = config.fields.exists(_.name.equals(classificationField))
    if (classificationField != null && !classificationFieldExists) {
      val cause = new HttpException(
        500,
        Messages.getString("BDS_SUBMITTED_FIELD_DOES_NOT_EXIT", classificationField, config.dataSourceName)
      )
      throw new RendererException(RendererErrorCode.ERROR_PARSING_CLASS_DEF, cause)
    }

    try {
      // Build aggregation request
      val searchSourceBuilder = new SearchSourceBuilder()
      searchSourceBuilder.query(queryBuilder)

      if(normalizationType == esriNormalizationType.esriNormalizeByNothing) {
        // The plain field stats are always requested. min, max and sum below always come from the
        // raw field, and only avg and stdev are replaced per mode.
        searchSourceBuilder.aggregation(AggregationBuilders.extendedStats("extendedStats").field(classificationField))
      } else if(normalizationType == esriNormalizationType.esriNormalizeByLog) {
        searchSourceBuilder.aggregation(AggregationBuilders.extendedStats("extendedStats").field(classificationField))
        val params = new util.HashMap[String, Object]()
        val script = new Script(
          ScriptType.INLINE, "painless", s"Math.log(params._source.${classificationField})", params
        )
        // The name "customExtendedStats" must match the lookups below. A mismatch yields null and
        // the wrapped error.
        searchSourceBuilder.aggregation(AggregationBuilders.extendedStats("customExtendedStats").script(script))
      } else if(normalizationType == esriNormalizationType.esriNormalizeByField) {
        searchSourceBuilder.aggregation(AggregationBuilders.extendedStats("extendedStats").field(classificationField))
        val params = new util.HashMap[String, Object]()
        val script = new Script(
          ScriptType.INLINE,"painless",
          s"params._source.${classificationField}/params._source.${normalizationField}",
          params
        )
        searchSourceBuilder.aggregation(AggregationBuilders.extendedStats("customExtendedStats").script(script))
      } else if(normalizationType == esriNormalizationType.esriNormalizeByPercentOfTotal) {
        searchSourceBuilder.aggregation(AggregationBuilders.extendedStats("extendedStats").field(classificationField))
        val params = new util.HashMap[String, Object]()
        val script = new Script(
          ScriptType.INLINE, "painless", s"params._source.${classificationField}*100", params
        )
        searchSourceBuilder.aggregation(AggregationBuilders.extendedStats("customExtendedStats").script(script))
      }
      val searchRequest = new SearchRequest(request.dataSourceName)
      searchRequest.source(searchSourceBuilder)

      // Execute the request, it is blocking until we get response
      val response = executeSearch(client, searchRequest)

      val extendedStats = response.getAggregations.get[ExtendedStats]("extendedStats")
      val min = extendedStats.getMin
      val max = extendedStats.getMax
      var avg = extendedStats.getAvg
      val sum = extendedStats.getSum
      var stdev = extendedStats.getStdDeviation

      if(normalizationType == esriNormalizationType.esriNormalizeByLog) {
        val customExtendedStats = response.getAggregations.get[ExtendedStats]("customExtendedStats")
        avg = customExtendedStats.getAvg
        stdev = customExtendedStats.getStdDeviation
      } else if(normalizationType == esriNormalizationType.esriNormalizeByField) {
        val customExtendedStats = response.getAggregations.get[ExtendedStats]("customExtendedStats")
        avg = customExtendedStats.getAvg
        stdev = customExtendedStats.getStdDeviation
      } else if(normalizationType == esriNormalizationType.esriNormalizeByPercentOfTotal) {
        val customExtendedStats = response.getAggregations.get[ExtendedStats]("customExtendedStats")
        // Example: values 10 and 30 give avg 20 and sum 40, so avg becomes 20*100/40 = 50.
        avg = avg*100/sum
        // The custom aggregation's values are already multiplied by 100. With 10 and 30 its
        // population stdev is 1000, so the result is 1000/40 = 25.
        stdev = customExtendedStats.getStdDeviation/sum
      }
      new ClassificationStatistics(min, max, sum, avg, stdev)

    } catch {
      case error: Throwable =>
        throw new RendererException(RendererErrorCode.CLASSIFICATION_QUERY_ERROR, error)
    }
  }

  /**
   * Gets unique values for building a Unique Value Renderer with up to three fields.
   *
   * @param uniqueValueFields the first field is the field to use for Unique Values.
   *               Up to three values are filled per record.
   * @return Class Unique Value structures for building UniqueValue renderer.
   *         The number of buckets does not exceed the maximum record count.
   */
  @throws(classOf[RendererException])
  override def classificationUniqueValues(uniqueValueFields: Array[String]): util.List[ClassUniqueValRecord] = {

    // An empty array throws ArrayIndexOutOfBoundsException here, before the try, so it reaches the
    // caller unwrapped.
    val uniqueValueFieldExists = config.fields.exists(_.name.equals(uniqueValueFields(0)))
    if (uniqueValueFields(0) != null && !uniqueValueFieldExists) {
      val cause = new HttpException(
        500,
        Messages.getString("BDS_SUBMITTED_FIELD_DOES_NOT_EXIT", uniqueValueFields(0), config.dataSourceName)
      )
      throw new RendererException(RendererErrorCode.ERROR_PARSING_CLASS_DEF, cause)
    }

    // Result
    val classUniqueValRecords = new util.ArrayList[ClassUniqueValRecord]()

    try {
      // Build aggregation request
      val searchSourceBuilder = new SearchSourceBuilder()
      searchSourceBuilder.query(queryBuilder)
      // Limits any returned hits' _source to the first field. The aggregation itself does not
      // depend on this.
      searchSourceBuilder.fetchSource(uniqueValueFields(0), null)
      // At most three fields are used, and fewer when fewer fields are given.
      val fieldCount = Math.min(3, uniqueValueFields.length)
      // This will provide input to generate unique values: one terms level a field, the first outermost
      val termsAggs = (0 until fieldCount).map(fieldIndex => AggregationBuilders.terms(s"terms$fieldIndex")
        .field(uniqueValueFields(fieldIndex)).order(BucketOrder.key(true)).size(maxRecordCount))
      termsAggs.zip(termsAggs.tail).foreach { case (outer, inner) => outer.subAggregation(inner) }
      searchSourceBuilder.aggregation(termsAggs.head)
      val searchRequest = new SearchRequest(request.dataSourceName)
      searchRequest.source(searchSourceBuilder)

      // Execute the request, it is blocking until we get response
      val response = executeSearch(client, searchRequest)

      // A record a combination of values: the keys of the buckets from the outermost level down.
      def addRecords(terms: Terms, keys: Array[Object]): Unit = terms.getBuckets.toList.foreach { bucket =>
        val values = keys :+ bucket.getKey
        if (values.length < fieldCount) addRecords(bucket.getAggregations.get[Terms](s"terms${values.length}"), values)
        else classUniqueValRecords.add(new ClassUniqueValRecord(bucket.getDocCount, values))
      }
      addRecords(response.getAggregations.get[Terms]("terms0"), Array.empty)

      classUniqueValRecords

    } catch {
      case error: Throwable =>
        throw new RendererException(RendererErrorCode.UNIQUE_VLAUE_QUERY_ERROR, error)
    }
  }

  /**
   * Unclassed renderer statistics are not supported; always throws.
   *
   * @param lodInfoStatParams optional level of detail structure used for setting
   *                          class break stats from levels of detail.
   * @return never returns normally.
   */
  @throws(classOf[RendererException])
  override def classificationUnclassedLODValues(lodInfoStatParams: JSONObject): JSONArray = {
    // TODO: Implement
    val NOT_IMPLEMENTED = 501
    val cause = new HttpException(
      NOT_IMPLEMENTED,
      Messages.getString("BDS_UNSUPPORTED_OPERATION", config.dataSourceName, "classificationUnclassedLODValues")
    )
    // Always throws with a 501 cause, so callers must not rely on unclassed LOD statistics from
    // this provider.
    throw new RendererException(RendererErrorCode.CLASSIFICATION_QUERY_ERROR, cause)
  }

  @throws(classOf[IOException])
  private def executeSearch(client: RestHighLevelClient, searchRequest: SearchRequest): SearchResponse = {
    try {
      client.search(searchRequest, RequestOptions.DEFAULT)
    } catch {
      // An error status, such as a missing index, goes to the caller with the server's message, as
      // IOException and other errors do.
      case e: OpenSearchStatusException =>
        throw e
    }
  }

  @throws(classOf[IOException])
  private def executeMultiSearch(client: RestHighLevelClient, searchRequest: MultiSearchRequest): MultiSearchResponse = {
    try {
      client.msearch(searchRequest, RequestOptions.DEFAULT)
    } catch {
      case e: OpenSearchStatusException =>
        throw e
    }
  }

}
