/*
 * Implements feature editing (adds, updates, deletes and batched apply-edits) against a data store
 * reached through an HttpBDSClient that BDSClientFactory returns for the config's data store path.
 * Adds and updates check permissions and read the layer's fields from the shared query dialect.
 * They turn each incoming feature into a Record, with geometry projected to WGS 84 and attributes
 * limited to non-reserved fields, and send the records in a single append or upsert call. Each
 * then refreshes the index and maps each per-record outcome to an EditResult. Deletes build an
 * OpenSearch query and post filter from the request plus a user-based where clause, may gather the
 * object ids to report, and then delete by query. applyEdits runs adds, updates and deletes for
 * each layer edit in that order, and records the outcome on an async job when a job id is given.
 */
package com.esri.bds.dialect.opensearch

import java.time.Instant
import java.util.HashMap

import scala.collection.mutable.ArrayBuffer
import scala.util.Try

import com.esri.arcgis.bds._
import com.esri.arcgis.bds.opensearch.HttpBDSClient
import com.esri.arcgis.bds.ObjectIdStrategy._
import com.esri.arcgis.bds.SafeCast.anyAsLong
import com.esri.arcgis.st.geometry.GeometryType
import com.esri.bds.Config
import com.esri.bds.applyEdits.AsyncJobStatus
import com.esri.bds.dialect.{Dialect, EditorDialect}
import com.esri.bds.dialect.opensearch.QueryParsingUtils.StringOptionValidation
import com.esri.bds.model._
import com.esri.bds.util.AccessControlHelper.{buildEditOptions, userInfoToWhereClauseForDelete}
import com.esri.bds.util.GeometryUtils.{SR_WGS84, normalizeGeometryForUpdate, project}
import com.esri.bds.util.OptionUtils._

import com.esri.core.geometry.{MapGeometry, SpatialReference}

import com.esri.rf.HttpException

import org.opensearch.index.query.{MatchAllQueryBuilder, QueryBuilder, QueryBuilders}

/**
 * Each edit method reads field definitions through the shared QueryDialect and talks to the store
 * through a client fetched per call, so the class keeps no per-request state between calls.
 */
class OpenSearchEditorDialect extends EditorDialect with OpenSearchDialect {

  /**
   * Refers to the QueryDialect object itself. It supplies getFields to every edit method, and
   * deleteFeatures also uses it to look up the dialect registered under the OpenSearch name.
   */
  private val queryDialect = com.esri.bds.dialect.QueryDialect

  /**
   * Returns None when the request has no features. Throws HttpException when the user may not
   * create, when the data source is not found, or when the store rejects the whole append.
   * Otherwise returns one EditResult per record result in the store's response.
   */
  override def addFeatures(config: Config, addFeaturesRequest: AddFeaturesRequest, gdbVersion: Option[String], rollbackOnFailure: Option[Boolean]): Option[AddResults] = {
    val featureArray: Array[FeatureWithMapGeometry] = addFeaturesRequest.features.getOrElse(Array.empty)
    // If features to add are not provided, return
    if (featureArray.isEmpty) {
      return None
    }

    // If not authorized to create / add features, throw HttpException
    val allowToCreate: Boolean = com.esri.bds.util.AccessControlHelper.allowToCreate(config, addFeaturesRequest.userInfo)
    if (!allowToCreate) {
      throw new HttpException(500, Messages.getString("BDS_NOT_ALLOWED_TO_CREATE", config.dataSourceName))
    }

    val fields: Fields = queryDialect.getFields(config, addFeaturesRequest.dataSourceName)
    val reservedFieldNames: Array[String] = fields.getReservedFieldNames
    // Reserved fields are left out of the allowed names, so a client cannot write them through
    // attributes. The match is exact and case-sensitive, and attributes with unknown names are
    // dropped without error.
    val fieldsWithoutReserves: Array[Field] = fields.fields.filter(field => !reservedFieldNames.contains(field.name))
    val fieldNames: Array[String] = fieldsWithoutReserves.map(_.name)

    val bdsClient: HttpBDSClient = BDSClientFactory.getClient(config.dataStorePath)

    // Get datasource information
    val dataSource: DataSource = bdsClient.getDataSource(addFeaturesRequest.dataSourceName)
    if (Option(dataSource).isEmpty) {
      throw new HttpException(500, Messages.getString("BDS_INVALID_DATASOURCE", addFeaturesRequest.dataSourceName))
    }

    val metadata = dataSource.getProperties
    // The strategy comes from the data source's "objectIdStrategy" property and decides below
    // whether the generator is asked for ids at all.
    val oidStrategy = ObjectIdStrategy.getObjectIdStrategy(metadata.get("objectIdStrategy"))
    val oidGenerator: ObjectIdGenerator = bdsClient.getObjectIdGenerator(addFeaturesRequest.dataSourceName)

    // When the layer defines no object id or global id field, the lower-case defaults are used
    // both for writing the record and for reading results back.
    val objectIdFieldName: String = fields.oidField.map(_.name).getOrElse("objectid")
    val globalIdFieldName: String = fields.globalIdField.map(_.name).getOrElse("globalid")

    // Geometries that arrive without a spatial reference are taken to be in the layer's reference,
    // or in WGS 84 if the config has none.
    val layerSR: SpatialReference = if (config.spatialReference != null) config.spatialReference else SR_WGS84

    implicit val formats = com.esri.bds.model.formats

    // Build Records to add & Create Objectid and GlobalId
    val records: Array[Record] = featureArray.map { feature =>

      // If feature geometry SR is null, assume that it is in layerSR
      feature.geometry.foreach { mapGeometry =>
        // This mutates the incoming feature's geometry in place. It must happen before projection,
        // because project needs a source reference to convert from.
        if (mapGeometry != null && mapGeometry.getSpatialReference == null) {
          mapGeometry.setSpatialReference(layerSR)
        }
      }

      // Project updated feature geometry to WGS 84
      val projectedMapGeometry: Option[MapGeometry] = feature.geometry.map(mapGeometry => project(mapGeometry, SR_WGS84))
      // A feature without geometry becomes a null geometry here, and that null is what
      // normalizeGeometryForUpdate receives.
      val featureGeometry: com.esri.core.geometry.Geometry = projectedMapGeometry.map(_.getGeometry).orNull
      val geometry: com.esri.core.geometry.Geometry = normalizeGeometryForUpdate(featureGeometry, config)

      val attributes = new HashMap[String, AnyRef]
      feature.attributes.foreach { attribute =>
        if (fieldNames.contains(attribute._1)) attributes.put(attribute._1, attribute._2)
      }

      val globalId: String = UUIDUtils.generateGlobalId
      // Only the 32-bit and 64-bit strategies draw a new id from the generator, one call per
      // feature. Any other strategy writes 0 into the object id field.
      val objectId = oidStrategy match {
        case ObjectId32Bit | ObjectId64Bit => oidGenerator.getObjectId
        case _ => 0
      }

      // The has-geometry flag depends only on whether the layer's geometry type is known, not on
      // whether this feature carried a geometry. The record id argument is null for adds.
      val record: Record = new Record(geometry, config.geometryType != GeometryType.Unknown, attributes, Instant.now, null)
      // The generated object id and global id are set after the filtered attributes are copied, so
      // these values are the ones assigned to the record.
      record.set(objectIdFieldName, objectId)
      record.set(globalIdFieldName, globalId)

      record
    }

    // No object id field name is passed for appends, unlike updates, which pass it to the same
    // builder.
    val editOptions: EditOptions = buildEditOptions(config, addFeaturesRequest.userInfo, oidFieldName = null)

    // send the records to BDS for addition
    val response: SaveResponse = bdsClient.appendRecords(dataSource, records, editOptions)

    // Only a failure of the whole response throws. A failure on a single record is reported in
    // that record's EditResult instead.
    if (response.hasFailed) {
      throw new HttpException(500, Messages.getString("BDS_INSERT_FAILURE", response.getFailureMessage))
    }

    // refresh BDS to make sure index is up to date
    bdsClient.refresh(addFeaturesRequest.dataSourceName)

    // Extract AddResults from response
    var success = true
    // Builds one result per record in the response. A failed record gets an AGSError with code 500
    // and the store's failure message.
    val results = response.getResults.map { result =>
      val error = if (result.hasFailed) {
        // set success to false if add failed for at least one record
        success = false
        Option(AGSError(500, result.getFailureMessage))
      }
      else {
        None
      }
      // getAsLong falls back to -1, so a record without a readable object id yields Some(-1)
      // rather than None.
      val objectId = Option(result.record.getAsLong(objectIdFieldName, -1))
      EditResult(objectId, !result.hasFailed, Option(result.record.getAsString(globalIdFieldName)), error)
    }

    // return results
    Option(AddResults(results))
  }

  /**
   * Follows the same path as addFeatures, but with upsert. Only features whose attributes name the
   * object id field (ignoring case) are sent, and None is returned when none qualify. Features
   * without that key are skipped silently and get no result.
   */
  override def updateFeatures(config: Config, updateFeaturesRequest: UpdateFeaturesRequest, gdbVersion: Option[String], rollbackOnFailure: Option[Boolean]): Option[UpdateResults] = {
    val featureArray: Array[FeatureWithMapGeometry] = updateFeaturesRequest.features.getOrElse(Array.empty)
    // If features to update are not provided, return
    if (featureArray.isEmpty) {
      return None
    }

    // If not authorized to update features, throw HttpException
    val allowToUpdate: Boolean = com.esri.bds.util.AccessControlHelper.allowToUpdate(config, updateFeaturesRequest.userInfo)
    if (!allowToUpdate) {
      throw new HttpException(500, Messages.getString("BDS_NOT_ALLOWED_TO_UPDATE", config.dataSourceName))
    }

    val fields: Fields = queryDialect.getFields(config, updateFeaturesRequest.dataSourceName)

    val objectIdFieldName: String = fields.oidField.map(_.name).getOrElse("objectid")
    val globalIdFieldName: String = fields.globalIdField.map(_.name).getOrElse("globalid")

    // Check if the payload includes ObjectIDs
    val filteredFeatures: Array[FeatureWithMapGeometry] = featureArray.filter(feature => feature.attributes.keys.exists(_.toLowerCase == objectIdFieldName.toLowerCase))
    // If ObjectId is not included, return
    if (filteredFeatures.isEmpty) {
      // Returns before any client call is made, so a payload with no object ids never reaches the
      // store.
      return None
    }

    val reservedFieldNames: Array[String] = fields.getReservedFieldNames
    val fieldsWithoutReserves: Array[Field] = fields.fields.filter(field => !reservedFieldNames.contains(field.name))
    val fieldNames: Array[String] = fieldsWithoutReserves.map(_.name)

    val bdsClient: HttpBDSClient = BDSClientFactory.getClient(config.dataStorePath)

    // Get datasource information
    val dataSource: DataSource = bdsClient.getDataSource(updateFeaturesRequest.dataSourceName)
    if (Option(dataSource).isEmpty) {
      throw new HttpException(500, Messages.getString("BDS_INVALID_DATASOURCE", updateFeaturesRequest.dataSourceName))
    }

    val layerSR: SpatialReference = if (config.spatialReference != null) config.spatialReference else SR_WGS84

    implicit val formats = com.esri.bds.model.formats

    // Build Records to update
    val records: Array[Record] = filteredFeatures.map { feature =>

      // The geometry option has three states. None means no geometry change, so the flag is false.
      // A null option gives the flag true with a null geometry. Some(geometry) is given the layer
      // reference if it has none, then projected to WGS 84 and normalized, and the flag is true.
      val (featureHasGeometry, geometry) = feature.geometry match {
        case None => (false, null)
        case null => (true, null)
        case _ =>
          // If feature geometry SR is null, assume that it is in layerSR
          feature.geometry.foreach { mapGeometry =>
            if (mapGeometry != null && mapGeometry.getSpatialReference == null) {
              mapGeometry.setSpatialReference(layerSR)
            }
          }
          // Project updated feature geometry to WGS 84
          val projectedMapGeometry: Option[MapGeometry] = feature.geometry.map(mapGeometry => project(mapGeometry, SR_WGS84))
          val featureGeometryOpt: Option[com.esri.core.geometry.Geometry] = projectedMapGeometry.map(_.getGeometry)
          val geometryOpt: Option[com.esri.core.geometry.Geometry] = featureGeometryOpt.map(geometry => normalizeGeometryForUpdate(geometry, config))
          (geometryOpt.isDefined, geometryOpt.orNull)
      }

      val attributes = new HashMap[String, AnyRef]
      feature.attributes.foreach { attribute =>
        if (fieldNames.contains(attribute._1)) attributes.put(attribute._1, attribute._2)
      }

      // Extract OBJECTID, its name matched ignoring case as in the filter above
      val objectId: Long = feature.attributes.find(_._1.equalsIgnoreCase(objectIdFieldName)).map(_._2).getLong(0)

      // Extract GlobalID
      val globalId: String = Try {
        // The global id is looked up with an exact-case key and stringified. Any exception here
        // becomes null, and a missing key becomes the empty string.
        feature.attributes.get(globalIdFieldName).map(json => json.toString).getOrElse("")
      }.toOption.orNull

      // For example, a feature with a geometry on a layer of unknown geometry type still gets
      // hasGeometry false.
      val hasGeometry: Boolean = if (featureHasGeometry) config.geometryType != GeometryType.Unknown else false
      // The object id is also the record id, written as decimal text, so 42 becomes "42".
      val record: Record = new Record(geometry, hasGeometry, attributes, Instant.now, java.lang.Long.toString(objectId))
      record.set(objectIdFieldName, objectId)
      // The global id is written only when the payload carries that exact key, so an update
      // without it leaves the field out of the record.
      if (feature.attributes.contains(globalIdFieldName)) record.set(globalIdFieldName, globalId)

      record
    }

    // Unlike adds, updates pass the object id field name, and geometry changes are allowed only
    // when the config allows them.
    val editOptions = buildEditOptions(config, updateFeaturesRequest.userInfo, objectIdFieldName)
    editOptions.allowGeometryUpdates = config.allowGeometryUpdates

    // send the records to BDS for update
    val response: SaveResponse = bdsClient.upsertRecords(dataSource, records, editOptions)

    // As with adds, only a failure of the whole response throws. Per-record failures appear in the
    // results.
    if (response.hasFailed) {
      throw new HttpException(500, Messages.getString("BDS_UPDATE_FAILURE", response.getFailureMessage))
    }

    // refresh BDS to make sure index is up to date
    bdsClient.refresh(updateFeaturesRequest.dataSourceName)

    // Extract UpdateResults from response
    val results = response.getResults.map { result =>
      val error = if (result.hasFailed) Option(AGSError(500, result.getFailureMessage)) else None
      // Same -1 fallback as in addFeatures for records whose object id cannot be read.
      val objectId = Option(result.record.getAsLong(objectIdFieldName, -1))
      EditResult(objectId, !result.hasFailed, Option(result.record.getAsString(globalIdFieldName)), error)
    }

    // return results
    Option(UpdateResults(results))
  }

  /**
   * Returns None when neither a query nor a post filter can be built. Otherwise it deletes by
   * query and reports counts. Per-id results are reported only when returnDeleteResults (or the
   * default) asks for them.
   */
  override def deleteFeatures(config: Config, queryRequest: QueryRequest, gdbVersion: Option[String], returnDeleteResults: Option[Boolean], rollbackOnFailure: Option[Boolean]): Option[DeleteResults] = {
    val bdsClient: HttpBDSClient = BDSClientFactory.getClient(config.dataStorePath)
    val fields: Fields = queryDialect.getFields(config, queryRequest.dataSourceName)

    // Apply access control
    val request = queryRequest.userInfo match {
      // The user's delete restriction is ANDed onto the request's where clause, and that request
      // drives both the filter and the query.
      case Some(userInfo) =>
        val userWhereClauseOpt = userInfoToWhereClauseForDelete(config, userInfo)
        queryRequest.andWhere(userWhereClauseOpt)

      // With no user info the request is used unchanged.
      case _ =>
        queryRequest
    }

    // Post filters come only from an OpenSearchQueryDialect. The second element of the returned
    // pair is ignored.
    val (filter: Option[QueryBuilder], _) = queryDialect.queryDialect(OpenSearchDialect.NAME) match {
      case queryDialect: OpenSearchQueryDialect =>
        queryDialect.getPostFilters(request, fields, config)
      case _ =>
        (None, None)
    }

    // When a filter exists but the request yields no query, match_all is used, so the filter alone
    // selects what is deleted.
    val query: Option[QueryBuilder] = queryDialect.queryDialect(OpenSearchDialect.NAME) match {
      case _: OpenSearchQueryDialect =>
        val queryForRequest = OpenSearchQueryDialect.getQuery(request, config)

        if (filter.isDefined && queryForRequest.isEmpty) {
          Option(QueryBuilders.matchAllQuery)
        }
        else {
          queryForRequest
        }
      case _ =>
        if (filter.isDefined) Option(QueryBuilders.matchAllQuery) else None
    }

    // If Query & Post filters are empty, return
    if (!query.isDefined && !filter.isDefined) {
      // Returns before the delete permission check, so an empty request yields None even for users
      // who may not delete.
      return None
    }

    // If not authorized to delete features, throw HttpException
    val allowToDelete = com.esri.bds.util.AccessControlHelper.allowToDelete(config, queryRequest.userInfo)
    // The permission check reads userInfo from the original request, not the one with the added
    // where clause.
    if (!allowToDelete) {
      throw new HttpException(500, Messages.getString("BDS_NOT_ALLOWED_TO_DELETE", config.dataSourceName))
    }

    var successCount: Int = 0
    var failureCount = 0
    val oids = new ArrayBuffer[Long]

    // Ids to report are gathered before the delete, since the matching documents are gone
    // afterwards.
    if (returnDeleteResults.getOrElse(Dialect.DEFAULT_RETURN_DELETE_RESULTS)) {
      if (query match {
        // A match_all query with no filter, or a match_all filter, means everything is deleted. In
        // that case the ids are fetched by querying the whole layer.
        case Some(_: MatchAllQueryBuilder) if filter.isEmpty || filter.exists(_.isInstanceOf[MatchAllQueryBuilder]) => true
        case _ => false
      }) {
        // Only the format, data source name and layer id are copied, so the id query carries no
        // where clause or user restriction.
        val oidRequest: QueryRequest = QueryRequest(queryRequest.f, queryRequest.dataSourceName, queryRequest.id, returnIdsOnly = Option(true))
        val queryResults = com.esri.bds.dialect.QueryDialect.query(config, oidRequest)

        val objectIds = queryResults match {
          case Some(featureSetObjectIdsOnly: FeatureSetObjectIdsOnly) if featureSetObjectIdsOnly.objectIds.nonEmpty => featureSetObjectIdsOnly.objectIds
          case _ => Array.empty[Long]
        }

        objectIds.foreach(i => oids.append(i))
      } else {
        // In every other case only ids listed in the request are reported. Values that anyAsLong
        // cannot convert become -1, and a delete by where clause alone reports no ids.
        request.objectIds.foreach(i => oids.append(anyAsLong(i, -1)))
      }
    }

    // call BDS to delete features matching the specified query
    val response: SaveResponse = bdsClient.deleteFeatures(request.dataSourceName, query.orNull, filter.orNull)

    // refresh BDS to make sure index is up to date
    bdsClient.refresh(request.dataSourceName)

    // Extract delete results
    val oidsArray: Array[Long] = oids.toArray
    // Every reported id gets the same success flag, taken from the overall response. The failure
    // count is read only when the response failed and stays 0 otherwise.
    val results: Array[EditResult] = if (!response.hasFailed){
      successCount = response.successCount
      oidsArray.map( id => EditResult(Option(id), success = true) )
    }
    else {
      successCount = response.successCount
      failureCount = response.failureCount
      oidsArray.map( id => EditResult(Option(id), success = false) )
    }

    // Build Delete Results and return
    if (!response.hasFailed) {
      // When results are not requested, the deleteResults array is None, while the counts are
      // still filled in.
      if (returnDeleteResults.getOrElse(Dialect.DEFAULT_RETURN_DELETE_RESULTS)) Option(DeleteResults(Option(results), successCount, failureCount, success = true))
      else Option(DeleteResults(None, successCount, failureCount, success = true))
    }
    else {
      if (returnDeleteResults.getOrElse(Dialect.DEFAULT_RETURN_DELETE_RESULTS)) Option(DeleteResults(Option(results), successCount, failureCount, success = false))
      else Option(DeleteResults(None, successCount, failureCount, success = false))
    }
  }

  /**
   * Returns None when the request has no edits. Otherwise it returns one ApplyEditResult per layer
   * edit processed. When a job id is given, it also marks that job Completed or Failed.
   */
  override def applyEdits(config: Config, applyEditsRequest: ApplyEditsRequest, gdbVersion: Option[String], rollbackOnFailure: Option[Boolean], jobIdOpt: Option[String] = None): Option[ApplyEditResults] = {
    applyEditsRequest.edits match {
      case Some(edits) =>
        // Errors are collected only in the non-rollback branch, where each exception is caught per
        // operation.
        val errors = new ArrayBuffer[Throwable]()

        // Apply edits to each layer
        var hasAddFailures = false
        var hasUpdateFailures = false
        var hasDeleteFailures = false
        // Marks the job Completed with the layers' results, also when a rollback ends the call early.
        def completeJob(results: Array[ApplyEditResult]): Unit = jobIdOpt.foreach{jobId =>
          AsyncJobStatus.updateJobStatus(jobId, AsyncJobStatus.Completed)
          AsyncJobStatus.setJobResult(jobId, results)
          AsyncJobStatus.updateJobLastUpdatedTime(jobId, System.currentTimeMillis)
        }
        // With rollbackOnFailure, layers are processed in order and processing stops at the first
        // failed add, update or delete. An exception thrown by a called method is not caught here,
        // so it leaves applyEdits without updating the job.
        val applyEditsResultArray: Array[ApplyEditResult] = if (rollbackOnFailure.getOrElse(false)) {
          var results: Array[ApplyEditResult] = Array.empty
          edits.foreach { edit =>
            // Adds
            val adds: Option[AddResults] = edit.adds.flatMap { features =>
              val addFeaturesRequest = AddFeaturesRequest(applyEditsRequest.dataSourceName, edit.id, Option(features), applyEditsRequest.userInfo)
              addFeatures(config, addFeaturesRequest, gdbVersion, rollbackOnFailure)
            }
            // In rollbackOnFailure mode, stop processing and send an error response on the first failed add
            hasAddFailures = adds.isDefined && adds.get.addResults.nonEmpty && adds.get.addResults.exists(r => !r.success)
            // A failure is counted only when results exist and at least one is unsuccessful, so an
            // add returning None or an empty array does not stop processing.
            if (hasAddFailures) {
              results = results :+ ApplyEditResult(Option(edit.id), addResults = adds.map(add => add.addResults))
              // This return leaves applyEdits itself, so the job is completed first. The same holds
              // for the two returns that follow.
              completeJob(results)
              // Results for layers already finished stay in the array, and the failing layer is
              // appended with only the operations run so far.
              return Option(ApplyEditResults(Option(results), success = false))
            }

            // Updates
            val updates: Option[UpdateResults] = edit.updates.flatMap { features =>
              val updateFeaturesRequest = UpdateFeaturesRequest(applyEditsRequest.dataSourceName, edit.id, Option(features), applyEditsRequest.userInfo)
              updateFeatures(config, updateFeaturesRequest, gdbVersion, rollbackOnFailure)
            }
            // In rollbackOnFailure mode, stop processing and send an error response on the first failed update
            hasUpdateFailures = updates.isDefined && updates.get.updateResults.nonEmpty && updates.get.updateResults.exists(r => !r.success)
            if (hasUpdateFailures) {
              results = results :+ ApplyEditResult(Option(edit.id), addResults = adds.map(add => add.addResults), updateResults = updates.map(update => update.updateResults))
              completeJob(results)
              return Option(ApplyEditResults(Option(results), success = false))
            }

            // Deletes
            val deletes: Option[Array[EditResult]] = edit.deletes.flatMap { ids =>
              // An empty id array deletes nothing for this layer and yields None.
              if (ids.nonEmpty) {
                // A valid where clause deletes by query, anything else deletes by object ids
                val queryRequest: QueryRequest = try {
                  // The first entry is run through SQL validation. If either part of the returned
                  // pair is set, that entry is used as a where clause; otherwise the whole array
                  // is treated as object ids.
                  val where = StringOptionValidation(ids.headOption).validateSQL
                  where match {
                    case Some(query) if query._2 || query._1.isDefined =>
                      QueryRequest(Option("json"), applyEditsRequest.dataSourceName, Option(edit.id), ids.headOption, userInfo = applyEditsRequest.userInfo)
                    case _ =>
                      QueryRequest(Option("json"), applyEditsRequest.dataSourceName, Option(edit.id), objectIds = ids, userInfo = applyEditsRequest.userInfo)
                  }
                }
                catch {
                  // A validation exception falls back to deleting by object ids rather than
                  // failing the layer.
                  case _: Throwable =>
                    QueryRequest(Option("json"), applyEditsRequest.dataSourceName, Option(edit.id), objectIds = ids, userInfo = applyEditsRequest.userInfo)
                }
                // Per-id results are always requested, because they are the only delete outcome
                // kept for the layer's result.
                val deleteResultsOpt = deleteFeatures(config, queryRequest, gdbVersion, Option(true), rollbackOnFailure)
                deleteResultsOpt.flatMap(_.deleteResults)
              }
              else {
                None
              }
            }
            // In rollbackOnFailure mode, stop processing and send an error response on the first failed delete
            hasDeleteFailures = deletes.isDefined && deletes.get.exists(r => !r.success)
            if (hasDeleteFailures) {
              results = results :+ ApplyEditResult(Option(edit.id), addResults = adds.map(add => add.addResults), updateResults = updates.map(update => update.updateResults), deleteResults = deletes)
              completeJob(results)
              return Option(ApplyEditResults(Option(results), success = false))
            }

            // Compile ApplyEditsResult
            results = results :+ ApplyEditResult(Option(edit.id), addResults = adds.map(add => add.addResults), updateResults = updates.map(update => update.updateResults), deleteResults = deletes)
          }
          results
        }
        else {
          // Without rollback, every layer is processed. An exception from any operation is
          // recorded, that operation yields None, and the rest continue.
          edits.map { edit =>
            // Adds
            val adds: Option[AddResults] = edit.adds.flatMap { features =>
              val addFeaturesRequest = AddFeaturesRequest(applyEditsRequest.dataSourceName, edit.id, Option(features), applyEditsRequest.userInfo)
              try {
                addFeatures(config, addFeaturesRequest, gdbVersion, rollbackOnFailure)
              }
              catch {
                case error: Throwable =>
                  errors.append(error)
                  None
              }
            }

            // Updates
            val updates: Option[UpdateResults] = edit.updates.flatMap { features =>
              val updateFeaturesRequest = UpdateFeaturesRequest(applyEditsRequest.dataSourceName, edit.id, Option(features), applyEditsRequest.userInfo)
              try {
                updateFeatures(config, updateFeaturesRequest, gdbVersion, rollbackOnFailure)
              }
              catch {
                case error: Throwable =>
                  errors.append(error)
                  None
              }
            }

            // Deletes
            val deletes: Option[Array[EditResult]] = edit.deletes.flatMap { ids =>
              // A valid where clause deletes by query, anything else deletes by object ids
              val queryRequest: QueryRequest = try {
                // Unlike the rollback branch, there is no empty-array guard here. An empty array
                // has no head, so it takes the object id path with no ids.
                val where = StringOptionValidation(ids.headOption).validateSQL
                where match {
                  case Some(query) if query._2 || query._1.isDefined =>
                    QueryRequest(Option("json"), applyEditsRequest.dataSourceName, Option(edit.id), ids.headOption, userInfo = applyEditsRequest.userInfo)
                  case _ =>
                    QueryRequest(Option("json"), applyEditsRequest.dataSourceName, Option(edit.id), objectIds = ids, userInfo = applyEditsRequest.userInfo)
                }
              }
              catch {
                case _: Throwable =>
                  QueryRequest(Option("json"), applyEditsRequest.dataSourceName, Option(edit.id), objectIds = ids, userInfo = applyEditsRequest.userInfo)
              }
              val deleteResultsOpt = try {
                deleteFeatures(config, queryRequest, gdbVersion, Option(true), rollbackOnFailure)
              }
              catch {
                case error: Throwable =>
                  errors.append(error)
                  None
              }
              deleteResultsOpt.flatMap(_.deleteResults)
            }

            // The flags are ORed across layers, so one failure on any layer makes the overall
            // result unsuccessful.
            hasAddFailures = hasAddFailures || adds.isDefined && adds.get.addResults.nonEmpty && adds.get.addResults.exists(r => !r.success)
            hasUpdateFailures = hasUpdateFailures || updates.isDefined && updates.get.updateResults.nonEmpty && updates.get.updateResults.exists(r => !r.success)
            hasDeleteFailures = hasDeleteFailures || deletes.isDefined && deletes.get.nonEmpty && deletes.get.exists(r => !r.success)

            // Compile ApplyEditsResult
            ApplyEditResult(Option(edit.id), adds.map(add => add.addResults), updates.map(update => update.updateResults), deletes)
          }
        }

        // Any recorded exception turns the whole call into an HttpException, dropping the
        // per-layer results. The error messages are joined, one per line, into both the job result
        // and the exception.
        if (errors.nonEmpty) {
          val errorMessages: String = errors.map(error => error.getMessage).mkString(" \n")

          jobIdOpt.foreach{jobId =>
            AsyncJobStatus.updateJobStatus(jobId, AsyncJobStatus.Failed)
            AsyncJobStatus.setJobResult(jobId, errorMessages)
            AsyncJobStatus.updateJobLastUpdatedTime(jobId, System.currentTimeMillis)
          }

          throw new HttpException(500, errorMessages)
        }

        // This is reached only when no exception was recorded. The job is marked Completed even
        // when some records failed.
        completeJob(applyEditsResultArray)

        // Success requires that no add, update or delete reported a failed record on any layer.
        val success = !hasAddFailures && !hasDeleteFailures && !hasUpdateFailures
        Option(ApplyEditResults(Option(applyEditsResultArray), success = success))

      // A request without edits returns None and leaves the job unchanged.
      case _ => None
    }
  }

  /**
   * Updates by calculation are not done against this store. The response reports failure and a
   * count of 0 whatever the request.
   */
  override def calculateUpdates(config: Config, request: CalculateRequest): CalculateResponse = {
    CalculateResponse(success = false, 0L)
  }

}
