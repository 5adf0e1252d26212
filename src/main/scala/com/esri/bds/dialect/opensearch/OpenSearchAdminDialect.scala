/*
 * Serves admin requests for OpenSearch-backed feature services by reading and rewriting the layer
 * JSON held in a Config. OpenSearchAdminDialect answers describe requests from the stored
 * jsonProperties and applies layer-definition updates. For an update, AdminHelper merges the
 * permitted properties of a new definition into the selected layer. The result is checked by
 * parsing it into ServiceInfo and by rebuilding a Config, then sent through a BDS client, and an
 * optional async job record is set to Failed or Completed. AdminUtils instead builds enriched
 * describe responses, adding data-source metadata, record-count limits and capability flags and
 * stripping internal admin keys. Many helpers mutate the JSONObjects they are given in place.
 */
package com.esri.bds.dialect.opensearch

import com.esri.bds.dialect.AdminDialect
import com.esri.bds.Config
import com.esri.bds.applyEdits.AsyncJobStatus
import com.esri.bds.model._
import org.json.{JSONArray, JSONObject}
import org.json4s.Formats

/**
 * Its describe methods return stored JSON without enrichment, and its update path writes a merged
 * service definition back through the BDS client.
 */
class OpenSearchAdminDialect extends AdminDialect with OpenSearchDialect {

  @transient private implicit lazy val formats: Formats = com.esri.bds.model.formats

  //
  // Admin operations
  //

  override def describeService(config: Config): String = {
    // A null config yields null rather than an error. Otherwise the stored jsonProperties string
    // is returned as is, without the enrichment AdminUtils.describeService adds.
    if (config == null) {
      null
    } else {
      config.getJsonProperties
    }
  }

  override def describeLayer(config: Config, layerId: Int): String = {
    if (config == null) {
      null
    } else {
      val jsonPropertiesStr = config.getJsonProperties
      // layerId is used as a position in the layers array (or in tables when there is no layers
      // key), not matched against an id field. An out-of-range position or unparsable JSON gives
      // null here.
      val layerOrTable = AdminHelper.getLayerOrTable(jsonPropertiesStr, layerId)
      if (layerOrTable == null) null else layerOrTable.toString
    }
  }

  /**
   * Returns null when the config has no service definition, and no job status is touched then.
   * Validation failures throw IllegalArgumentException before anything is sent; only the outcome
   * of the client call is recorded on the job.
   */
  override def updateLayerDefinition(config: Config, layerId: Int, definition: String, jobIdOpt: Option[String] = None): String = {
    config.serviceDefinition match {
      case Some(sd) =>
        val definitionJson = new JSONObject(sd.definitionJson)
        if (definitionJson == null) throw new IllegalArgumentException("Invalid service definition.")
        // Builds a new jsonProperties object holding the edited layer. The config is not changed,
        // because the helpers work on fresh parses of its properties string.
        val newJsonProperties = AdminHelper.updateLayerJsonProperties(config, layerId, definition)
        if (newJsonProperties == null) throw new IllegalArgumentException("Invalid service definition.")
        // Parsing the merged properties into ServiceInfo serves only as a check; the parsed value
        // is not used further.
        val validateServiceInfo = Json4sLike.fromJson[ServiceInfo](newJsonProperties.toString)
        if (validateServiceInfo == null) throw new IllegalArgumentException("Invalid service definition.")
        // Stores the merged properties under jsonProperties in the outer definition, whose other
        // keys stay as parsed.
        definitionJson.put("jsonProperties", newJsonProperties)
        val updatedDefinitionJson = definitionJson.toString
        val updatedSD = sd.withDefinitionJson(updatedDefinitionJson)
        // Rebuilding a Config from the updated definition checks that the combined definition
        // still loads, before anything reaches the data store.
        val validateConfig = Config.fromServiceDefinition(Option(updatedSD))
        if (validateConfig == null) throw new IllegalArgumentException("Invalid service definition.")
        // The client is picked by the current config's data store path, and the new definition is
        // stored under its portal item id.
        val bdsClient = BDSClientFactory.getClient(config.dataStorePath)
        val result = bdsClient.updateServiceDefinition(updatedSD.portalItemId, updatedSD)
        // On failure the job keeps the client's failure message as its result, while the caller
        // receives the fixed error body from returnFailedJson.
        if (result.hasFailed) {
          jobIdOpt.foreach { jobId =>
            AsyncJobStatus.updateJobStatus(jobId, AsyncJobStatus.Failed)
            AsyncJobStatus.setJobResult(jobId, result.getFailureMessage)
            AsyncJobStatus.updateJobLastUpdatedTime(jobId, System.currentTimeMillis)
          }
          AdminUtils.returnFailedJson
        } else {
          // Status, result and timestamp are written in that order; the success body stored on the
          // job is the same string returned to the caller.
          jobIdOpt.foreach { jobId =>
            AsyncJobStatus.updateJobStatus(jobId, AsyncJobStatus.Completed)
            AsyncJobStatus.setJobResult(jobId, AdminUtils.returnSuccessJson)
            AsyncJobStatus.updateJobLastUpdatedTime(jobId, System.currentTimeMillis)
          }
          AdminUtils.returnSuccessJson
        }
      case _ => null
    }
  }
}

/**
 * Helpers that merge an edited layer definition into a service's jsonProperties.
 * updateLayerJsonProperties looks up the layer by position, checks every property against an
 * allow-list, merges it, and writes the layer back into a fresh parse of the properties.
 */
object AdminHelper {

  /**
   * Key under which a field's default value is read from the new definition and written to the
   * stored field.
   */
  private val DEFAULT_VALUE_ATTRIBUTE_NAME = "defaultValue"

  /**
   * Returns the whole jsonProperties with the edited layer in place, or null if the position is
   * not found. A disallowed property or a bad field throws instead.
   */
  def updateLayerJsonProperties(config: Config, layerId: Int, definition: String): JSONObject = {
    val jsonPropertiesStr = config.getJsonProperties
    val layerOrTable = getLayerOrTable(jsonPropertiesStr, layerId)
    // An unknown layer gives null, which the caller answers as an invalid service definition.
    if (layerOrTable == null) return null
    // The definition string must hold a JSON object; the org.json parser throws JSONException on
    // anything else.
    val newLayerDefinition = new JSONObject(definition)
    // A service definition flagged as a view selects the narrower allow-list and marks updated
    // fields as overridden.
    val isView = config.serviceDefinition match {
      case Some(sd) => sd.isView
      case _ => false
    }
    val newLayerOrTable = updateLayerOrTable(config, layerOrTable, newLayerDefinition, isView)
    // The layer was parsed from one copy of the string, so it is written into a second parse of
    // the same string rather than back into the first.
    putLayerOrTable(jsonPropertiesStr, layerId, newLayerOrTable)
  }

  /**
   * Lookup is by array position: layerId 2 returns the third element. When a layers key is present
   * the lookup stays in that array and tables is not consulted. A parse or lookup error, a
   * negative or too-large index, or neither key gives null.
   */
  def getLayerOrTable(jsonPropertiesStr: String, layerId: Int): JSONObject = {
    try {
      val jsonProperties = new JSONObject(jsonPropertiesStr)
      if (jsonProperties.has("layers")) {
        val layers = jsonProperties.optJSONArray("layers")
        return layers.optJSONObject(layerId)
      }
      if (jsonProperties.has("tables")) {
        val tables = jsonProperties.optJSONArray("tables")
        return tables.optJSONObject(layerId)
      }
    } catch {
      case _: Throwable =>
    }
    null
  }

  /**
   * Writes layerOrTable at position layerId of layers, else of tables, in a new parse of
   * jsonPropertiesStr and returns that object. org.json pads with nulls when the index is past the
   * end; a negative index throws and gives null. The caller only gets here after getLayerOrTable
   * found the same position.
   */
  def putLayerOrTable(jsonPropertiesStr: String, layerId: Int, layerOrTable: JSONObject): JSONObject = {
    try {
      val jsonProperties = new JSONObject(jsonPropertiesStr)
      if (jsonProperties.has("layers")) {
        val layers = jsonProperties.optJSONArray("layers")
        // A layers key whose value is not an array falls through to the tables check.
        if (layers != null) {
          layers.put(layerId, layerOrTable)
          jsonProperties.put("layers", layers)
          return jsonProperties
        }
      }
      if (jsonProperties.has("tables")) {
        val table = jsonProperties.optJSONArray("tables")
        if (table != null) {
          table.put(layerId, layerOrTable)
          jsonProperties.put("tables", table)
          return jsonProperties
        }
      }
    } catch {
      case _: Throwable =>
    }
    null
  }

  /**
   * Mutates and returns layerOrTable. Each key of the new definition is checked against the
   * allow-list as it is reached, so one disallowed key throws even after earlier keys were applied
   * to this working copy. JSONObject key order is not defined, so neither is the order of
   * application. Other allowed keys replace the stored value outright.
   */
  def updateLayerOrTable(config: Config, layerOrTable: JSONObject, newLayerDefinition: JSONObject, isView: Boolean = false): JSONObject = {
    val layerPropNames = newLayerDefinition.keys
    while (layerPropNames.hasNext) {
      val propName = layerPropNames.next
      if (!allowToUpdateLayerProp(propName, isView)) {
        throw new IllegalArgumentException(s"Invalid service definition: $propName is not allowed.")
      }
      propName match {
        case "fields" =>
          // A fields value that is not an array is ignored. Only stored fields whose name appears
          // in the new array are changed; none are added or removed, and a stored layer with no
          // fields array throws.
          val value = newLayerDefinition.optJSONArray(propName)
          if (value != null) {
            val newFieldInfos = getFieldInfos(newLayerDefinition)
            val fieldsToUpdateArray = layerOrTable.getJSONArray(propName)
            updateFieldJSONArray(config, fieldsToUpdateArray, newFieldInfos, isView)
          }
        case "viewLayerDefinition" =>
          // The nested viewLayerDefinition object is read from newLayerDefinition itself; nothing
          // changes if either side lacks the expected object.
          updateAdminLayerInfo(layerOrTable, newLayerDefinition)
        case _ =>
          // For an explicit null in the definition, get returns JSONObject.NULL, which is stored
          // as JSON null instead of removing the key.
          val value = newLayerDefinition.get(propName)
          layerOrTable.put(propName, value)
      }
    }
    layerOrTable
  }

  /**
   * Wraps the new definition one level down: input viewLayerDefinition {...} is stored as
   * adminLayerInfo.viewLayerDefinition = {"table": {...}}. This replaces any previous
   * viewLayerDefinition together with its other keys such as topFilter. A layer without
   * adminLayerInfo is left unchanged.
   */
  def updateAdminLayerInfo(layerOrTable: JSONObject, newLayerDefinition: JSONObject): Unit = {
    val adminLayerInfo = layerOrTable.optJSONObject("adminLayerInfo")
    if (adminLayerInfo != null) {
      val newViewLayerDefinition = newLayerDefinition.optJSONObject("viewLayerDefinition")
      if (newViewLayerDefinition != null) {
        val viewLayerDefinition = new JSONObject
        viewLayerDefinition.put("table", newViewLayerDefinition)
        adminLayerInfo.put("viewLayerDefinition", viewLayerDefinition)
      }
    }
  }

  /**
   * Exact, case-sensitive membership test against one of the two lists below.
   */
  def allowToUpdateLayerProp(name: String, isView: Boolean): Boolean = {
    if (isView) updatableViewLayerProps.contains(name)
    else updatableLayerProps.contains(name)
  }

  /**
   * Properties a view layer may change. Compared with the layer list it omits indexes,
   * maxResultWindow, hasGeometryProperties, attachmentProperties, lodInfos and
   * advancedQueryCapabilities, and adds viewDefinitionQuery and viewLayerDefinition.
   */
  private lazy val updatableViewLayerProps = Array(
    "name",
    "displayField",
    "description",
    "copyrightText",
    "editFieldsInfo",
    "minScale",
    "maxScale",
    "fields",
    "maxRecordCount",
    "drawingInfo",
    "types",
    "templates",
    "defaultVisibility",
    "hasAttachments",
    "typeIdField",
    "timeInfo",
    "xssTrustedFields",
    "allowUpdateWithoutMValues",
    "maxRecordCountFactor",
    "viewDefinitionQuery",
    "definitionQuery",
    "viewLayerDefinition",
    "tableMetadata",
    "featureTileCacheEnabled",
    "lastEditDate",
    "propagateVisibleFields",
    "preferredTimeReference"
  )

  /**
   * Properties a non-view layer may change. viewLayerDefinition is not listed, so that branch of
   * updateLayerOrTable is reached only for views.
   */
  private lazy val updatableLayerProps = Array(
    "name",
    "displayField",
    "description",
    "copyrightText",
    "editFieldsInfo",
    "minScale",
    "maxScale",
    "fields",
    "maxRecordCount",
    "drawingInfo",
    "types",
    "templates",
    "indexes",
    "defaultVisibility",
    "hasAttachments",
    "typeIdField",
    "timeInfo",
    "xssTrustedFields",
    "allowUpdateWithoutMValues",
    "maxResultWindow",
    "maxRecordCountFactor",
    "definitionQuery",
    "tableMetadata",
    "propagateVisibleFields",
    "hasGeometryProperties",
    "featureTileCacheEnabled",
    "attachmentProperties",
    "lodInfos",
    "advancedQueryCapabilities",
    "lastEditDate",
    "preferredTimeReference"
  )

  /**
   * Indexes the definition's fields by exact name, so the later entry wins when two share a name.
   * Each field needs a name string or getString throws; the caller only calls this after
   * confirming fields is an array.
   */
  private def getFieldInfos(layer: JSONObject): JSONObject = {
    val fieldsObject = new JSONObject
    if (layer != null) {
      val fieldsArray = layer.optJSONArray("fields")
      for (fieldIndex <- 0 until fieldsArray.length) {
        val field = fieldsArray.getJSONObject(fieldIndex)
        fieldsObject.put(field.getString("name"), field)
      }
    }
    fieldsObject
  }

  /**
   * A failure on any field (for example an unconvertible default value) throws an
   * IllegalArgumentException, which discards the whole update.
   */
  private def updateFieldJSONArray(config: Config, fieldsToUpdateArray: JSONArray, newFieldInfos: JSONObject, fieldsFromView: Boolean): Unit = {
    // Stored fields are matched to new ones by exact, case-sensitive name; a stored field absent
    // from the new definition keeps all its properties.
    for (fieldIndex <- 0 until fieldsToUpdateArray.length) {
      val fieldToUpdate = fieldsToUpdateArray.getJSONObject(fieldIndex)
      val fieldName = fieldToUpdate.getString("name")
      try {
        if (newFieldInfos.has(fieldName)) {
          val newFieldInfo = newFieldInfos.getJSONObject(fieldName)
          // Fields edited through a view are flagged as overridden.
          if (fieldsFromView) {
            fieldToUpdate.put("isOverridden", true)
          }
          // A blank, whitespace-only or literal "null" alias counts as absent and leaves the
          // existing alias in place.
          val alias = AdminUtils.optString(newFieldInfo, "alias")
          if (alias != null) {
            fieldToUpdate.put("alias", alias)
          }
          // Unlike alias, domain is not merged: omitting it or sending a non-object clears the
          // stored domain to JSON null.
          val domain = newFieldInfo.optJSONObject("domain")
          if (domain == null) {
            fieldToUpdate.put("domain", JSONObject.NULL)
          } else {
            fieldToUpdate.put("domain", domain)
          }
          // An omitted or null default, a field the config does not list, or a type with no branch
          // all store JSON null. A value that cannot be converted throws, and the catch below
          // turns that into IllegalArgumentException.
          val defaultValue = getDefaultValue(config, fieldName, newFieldInfo)
          defaultValue match {
            // The v != null guard covers Some(null), which getDefaultValue returns for a missing
            // or null default.
            case Some(v) if v != null =>
              fieldToUpdate.put(DEFAULT_VALUE_ATTRIBUTE_NAME, v)
            case _ =>
              fieldToUpdate.put(DEFAULT_VALUE_ATTRIBUTE_NAME, JSONObject.NULL)
          }
          // visible defaults to true when absent, so leaving it out makes a hidden field visible
          // again.
          fieldToUpdate.put("visible", newFieldInfo.optBoolean("visible", true))
          val description = AdminUtils.optString(newFieldInfo, "description")
          if (description != null) {
            fieldToUpdate.put("description", description)
          }
          // GlobalID and OID fields keep their stored editable flag; other fields take the new
          // value, defaulting to true. A stored field without a type throws here.
          val fieldType = fieldToUpdate.getString("type")
          if (!"esriFieldTypeGlobalID".equals(fieldType) && !"esriFieldTypeOID".equals(fieldType)) {
            fieldToUpdate.put("editable", newFieldInfo.optBoolean("editable", true))
          }
        }
      } catch {
        // Any failure inside the try is rethrown with the field name and the original cause. A
        // stored field with no name throws earlier, outside the try.
        case e: Throwable => throw new IllegalArgumentException(s"Invalid service definition: field $fieldName.", e)
      }
    }
  }

  /**
   * Returns None when the config has no field with this name (compared ignoring case), Some(null)
   * when the default is missing or JSON null, and otherwise the default converted to the config
   * field's type. For example, an EsriInteger field with defaultValue 7 gives Some(7), while "x"
   * throws from getInt.
   */
  private def getDefaultValue(config: Config, fieldName: String, fieldInfo: JSONObject): Option[Any] = {
    val configFieldOpt = config.fields.find(field => field.name.equalsIgnoreCase(fieldName))
    configFieldOpt.map { configField =>
      // isNull is true both for an absent key and for JSON null, so both lead to null here.
      if (fieldInfo.isNull(DEFAULT_VALUE_ATTRIBUTE_NAME)) null
      else configField.`type` match {
        case v if FieldType.EsriString.name.equals(v) || FieldType.EsriGlobalId.name.equals(v) =>
          fieldInfo.getString(DEFAULT_VALUE_ATTRIBUTE_NAME)
        case v if FieldType.EsriInteger.name.equals(v) || FieldType.EsriSmallInteger.name.equals(v) =>
          fieldInfo.getInt(DEFAULT_VALUE_ATTRIBUTE_NAME)
        case v if FieldType.EsriDouble.name.equals(v) =>
          fieldInfo.getDouble(DEFAULT_VALUE_ATTRIBUTE_NAME)
        case v if FieldType.EsriSingle.name.equals(v) =>
          fieldInfo.getFloat(DEFAULT_VALUE_ATTRIBUTE_NAME)
        case v if FieldType.EsriObjectId.name.equals(v) =>
          fieldInfo.getLong(DEFAULT_VALUE_ATTRIBUTE_NAME)
        // Date defaults are read as a long, like object ids, so they must be numeric values.
        case v if FieldType.EsriDate.name.equals(v) =>
          fieldInfo.getLong(DEFAULT_VALUE_ATTRIBUTE_NAME)
        // Types without a branch give null, which the caller stores as JSON null.
        case _ =>
          null
      }
    }
  }
}

/**
 * Builds describe responses from a service's jsonProperties. Each layer is enriched with
 * data-source metadata, record-count limits and capability flags, and internal keys are stripped.
 * Also holds string helpers and the fixed JSON bodies returned by updates.
 */
object AdminUtils {

  /**
   * Capability templates used by putSupportsProperties: this one for layers without a geometry
   * field, the next for layers with one, and the third for last-known-location views.
   */
  private val ADVANCED_TABLE_QUERY_CAPABILITIES = "{\"supportsStatistics\": true, " +
    "\"supportsDistinct\": true, " +
    "\"supportsPagination\": true, " +
    "\"supportsOrderBy\": true, " +
    "\"supportsPaginationOnAggregatedQueries\": true, " +
    "\"supportsQueryWithResultType\" : true" +
    "}"

  private val ADVANCED_FC_QUERY_CAPABILITIES = "{\"supportsReturningQueryExtent\": true, " +
    "\"supportsStatistics\": true, " +
    "\"supportsDistinct\": true, " +
    "\"supportsPagination\": true, " +
    "\"supportsOrderBy\": true, " +
    "\"supportsQueryWithDistance\": true, " +
    "\"supportsLod\": false, " +
    "\"supportsPaginationOnAggregatedQueries\": true, " +
    "\"supportsQueryWithResultType\" : true, " +
    "\"supportsCountDistinct\": true" +
    "}"

  /**
   * The view template turns off every listed query capability except queries with distance.
   */
  private val ADVANCED_VIEW_QUERY_CAPABILITIES = "{" +
    "\"supportsReturningQueryExtent\": false," +
    "\"supportsStatistics\": false," +
    "\"supportsDistinct\": false," +
    "\"supportsPagination\": false," +
    "\"supportsOrderBy\": false," +
    "\"supportsQueryWithDistance\": true," +
    "\"supportsLod\": false," +
    "\"supportsPaginationOnAggregatedQueries\": false," +
    "\"supportsQueryWithResultType\": false," +
    "\"supportsCountDistinct\": false" +
    "}"

  /**
   * Base limits per geometry kind that getMaxRecordCount multiplies by the record-count factor.
   * The STANDARD set is used for resultType "standard", the TILE set for any other type except
   * none.
   */
  private val DEFAULT_MAX_POINT_STANDARD_RECORD_COUNT: Int = 32000
  private val DEFAULT_MAX_POLYLINE_STANDARD_RECORD_COUNT: Int = 4000
  private val DEFAULT_MAX_POLYGON_STANDARD_RECORD_COUNT: Int = 4000
  private val DEFAULT_MAX_TABLE_STANDARD_RECORD_COUNT: Int = 32000
  private val DEFAULT_MAX_POINT_TILE_RECORD_COUNT: Int = 8000
  private val DEFAULT_MAX_POLYLINE_TILE_RECORD_COUNT: Int = 4000
  private val DEFAULT_MAX_POLYGON_TILE_RECORD_COUNT: Int = 4000
  private val DEFAULT_MAX_TABLE_TILE_RECORD_COUNT: Int = 8000

  /**
   * Normalises absent values: a missing key, an empty or whitespace-only string, or the text null
   * in any case all give null. Other values are trimmed, so "  Roads " becomes "Roads".
   */
  def optString(obj: JSONObject, key: String): String = {
    var value = obj.optString(key, null)
    if (value == null) {
      return null
    }
    value = value.trim
    if (value.isEmpty || "null".equalsIgnoreCase(value)) {
      return null
    }
    value
  }

  /**
   * Same as the two-argument form, but returns defaultVal in every case where that form returns
   * null.
   */
  def optString(obj: JSONObject, key: String, defaultVal: String): String = {
    val value = optString(obj, key)
    if (value == null) {
      return defaultVal
    }
    value
  }

  /**
   * A stored service definition takes precedence, and its whole definitionJson is returned
   * unchanged. Otherwise the ArcGIS service in the config is described through the enriching path.
   * With neither, or with a null config, the result is null.
   */
  def describeService(config: Config): String = {
    if (config == null) {
      null
    } else {
      config.serviceDefinition match {
        case Some(sd) =>
          sd.definitionJson
        case _ =>
          config.service match {
            case Some(agsService) => describeService(agsService, config)
            case _ => null
          }
      }
    }
  }

  /**
   * With a service definition this returns the whole definitionJson, not one layer; layerId is
   * used only on the ArcGIS service path.
   */
  def describeLayer(config: Config, layerId: Int): String = {
    if (config == null) {
      null
    } else {
      config.serviceDefinition match {
        case Some(sd) =>
          sd.definitionJson
        case _ =>
          config.service match {
            case Some(agsService) => describeLayer(agsService, layerId, config)
            case _ => null
          }
      }
    }
  }

  /**
   * Both wrappers turn the service's jsonProperties into a string and delegate to the string-based
   * overloads below.
   */
  def describeService(agsService: com.esri.arcgis.discovery.admin.services.Service, config: Config): String = {
    val jsonPropertiesStr = agsService.getJsonProperties.toString
    describeService(jsonPropertiesStr, config)
  }

  def describeLayer(agsService: com.esri.arcgis.discovery.admin.services.Service, layerId: Int, config: Config): String = {
    val jsonPropertiesStr = agsService.getJsonProperties.toString
    describeLayer(jsonPropertiesStr, layerId, config)
  }

  // Returns the service description
  def describeService(jsonPropertiesStr: String, config: Config): String = {
    // Any Throwable while building, such as a layer without adminLayerInfo, fields or type, or a
    // failing data-source lookup, turns the whole result into null.
    try {
      val bdsClient = BDSClientFactory.getClient(config.dataStorePath)
      val jsonProperties = new JSONObject(jsonPropertiesStr)
      // jsonProperties supplies the layers that are edited in place and later looked up by
      // position in getMaxRecordCount. describeServiceResult is a separate parse whose layer keys
      // are replaced.
      val describeServiceResult = new JSONObject(jsonPropertiesStr)
      val validLayers = getLayersFromArray(jsonProperties)
      // layerIds and the original layers are dropped. Layers and tables are rebuilt below from the
      // layers array alone, and an existing tables key is overwritten.
      describeServiceResult.remove("layerIds")
      describeServiceResult.remove("layers")

      val layers = new JSONArray
      val tables = new JSONArray
      var supportsAppend = false

      var layerIndex = 0
      // Only the layers array is walked; without one the loop is skipped and empty layers and
      // tables arrays are returned.
      while (validLayers != null && layerIndex < validLayers.length) {
        val layer = validLayers.getJSONObject(layerIndex)
        supportsAppend = false
        // The source name is taken before getOutputAdminLayerInfo removes syncEnabled, since that
        // flag decides between viewName and tableName.
        val tableName = getTableOrViewName(layer)
        val dataSource = bdsClient.getDataSource(tableName)
        // getTableMetadata returns a new object rather than null, so each processed layer gets the
        // filtered data-source properties in its adminLayerInfo.
        val tableMetadata = getTableMetadata(dataSource)
        if (tableMetadata != null)
          layer.getJSONObject("adminLayerInfo").put("tableMetadata", tableMetadata)
        // The data source's maxRecordCount property is published as maxResultWindow, defaulting to
        // 10000 when unset. A value of -1 leaves the key out, and a non-numeric value throws,
        // which nulls the whole response.
        val maxResultWindow = dataSource.properties.getOrDefault("maxRecordCount", "10000").toInt
        if (maxResultWindow != -1)
          layer.put("maxResultWindow", maxResultWindow)

        // For a view with a viewDefinitionQuery the two queries are combined, so "a > 1" and "b =
        // 2" give "a > 1 AND b = 2".
        if (getQueryDefinition(layer) != null) {
          layer.put("definitionQuery", getQueryDefinition(layer))
        }

        // getOutputAdminLayerInfo edits the layer's own adminLayerInfo in place, so the layer
        // itself carries the flattened xssTrustedFields and topFilter.
        val adminLayerInfo = getOutputAdminLayerInfo(layer.getJSONObject("adminLayerInfo"))
        adminLayerInfo.remove("publishInfo")
        adminLayerInfo.remove("syncEnabled")

        // Internal per-field keys are stripped before the layer is published.
        val fields = layer.getJSONArray("fields")
        var j = 0
        while (j < fields.length) {
          val field = fields.getJSONObject(j)
          field.remove("adminFieldInfo")
          field.remove("typeName")
          field.remove("sqlTypeCode")
          j += 1
        }

        // Only a type equal to "Table", ignoring case, goes to tables; every other type goes to
        // layers. The object is stored before the properties below are set, and they still appear
        // because the same object is shared.
        if (layer.getString("type").equalsIgnoreCase("Table"))
          tables.put(layer)
        else
          layers.put(layer)

        // getGeometryField only looks at "Feature Layer" types, so any other type gets the table
        // capability template.
        val geometryField = getGeometryField(layer)
        putSupportsProperties(layer, geometryField != null)

        // set max record counts; getMaxRecordCount finds the layer by its position, not its id
        if (!"Table".equalsIgnoreCase(layer.optString("type")))
          // Tables get no no-geometry limit. Other layers get the table base of 32000 times the
          // factor, whatever their geometry type.
          layer.put("standardMaxRecordCountNoGeometry", getMaxRecordCount("standard", jsonProperties, layerIndex, false, 0))
        // Passing factor 0 makes getMaxRecordCount read the layer's own maxRecordCountFactor. For
        // example, a polyline layer with factor 3 gets 4000 * 3 = 12000 standard and 4000 * 3 =
        // 12000 tile.
        layer.put("standardMaxRecordCount", getMaxRecordCount("standard", jsonProperties, layerIndex, true, 0))
        layer.put("tileMaxRecordCount", getMaxRecordCount("tile", jsonProperties, layerIndex, true, 0))
        // A missing factor is published as 1.
        layer.put("maxRecordCountFactor", layer.optInt("maxRecordCountFactor", 1))
        layerIndex += 1
      }

      describeServiceResult.put("layers", layers)
      describeServiceResult.put("tables", tables)
      describeServiceResult.put("supportsAppend", supportsAppend)
      // Fixed service-level flags, plus the version taken from Config.CURRENT_VERSION.
      describeServiceResult.put("hasVersionedData", false)
      describeServiceResult.put("supportsDisconnectedEditing", false)
      describeServiceResult.put("currentVersion", Config.CURRENT_VERSION)
      describeServiceResult.toString

    } catch {
      case _: Throwable => null
    }
  }

  // Returns the layer definition
  def describeLayer(jsonPropertiesStr: String, layerId: Int, config: Config): String = {
    try {
      val bdsClient = BDSClientFactory.getClient(config.dataStorePath)
      val jsonProperties = new JSONObject(jsonPropertiesStr)
      // getLayerFromArray indexes layers by position and throws for an out-of-range layerId, which
      // the catch turns into null; tables are not searched.
      val layer = getLayerFromArray(jsonProperties, layerId)
      // As in describeService, the name is taken before getOutputLayerDefinition removes syncEnabled.
      val tableName = getTableOrViewName(layer)
      // The layer is mutated and returned, so describeLayerResult and layer are the same object.
      val describeLayerResult = AdminUtils.getOutputLayerDefinition(layer)

      val dataSource = bdsClient.getDataSource(tableName)
      val tableMetadata = getTableMetadata(dataSource)
      if (tableMetadata != null)
        describeLayerResult.getJSONObject("adminLayerInfo").put("tableMetadata", tableMetadata)
      val maxResultWindow = dataSource.properties.getOrDefault("maxRecordCount", "10000").toInt
      if (maxResultWindow != -1)
        describeLayerResult.put("maxResultWindow", maxResultWindow)

      if (!"Table".equalsIgnoreCase(layer.optString("type")))
        // The layerId given here is the array position, the same way getMaxRecordCount finds the
        // layer.
        describeLayerResult.put("standardMaxRecordCountNoGeometry", getMaxRecordCount("standard", jsonProperties, layerId, false, 0))
      describeLayerResult.put("standardMaxRecordCount", getMaxRecordCount("standard", jsonProperties, layerId, true, 0))
      describeLayerResult.put("tileMaxRecordCount", getMaxRecordCount("tile", jsonProperties, layerId, true, 0))
      describeLayerResult.put("maxRecordCountFactor", layer.optInt("maxRecordCountFactor", 1))

      if (getQueryDefinition(layer) != null) {
        describeLayerResult.put("definitionQuery", getQueryDefinition(layer))
      }

      // The geometry lookup runs on the result, which is the same object as layer.
      val geometryField = getGeometryField(describeLayerResult)
      putSupportsProperties(describeLayerResult, geometryField != null)

      describeLayerResult.toString
    } catch {
      case _: Exception => null
    }
  }

  // Returns valid layers in an array
  private def getLayersFromArray(jsonProperties: JSONObject): JSONArray = {
    // Returns the layers array, or null when the key is absent or not an array.
    val layers = jsonProperties.optJSONArray("layers")
    if (layers == null) {
      return null
    }
    layers
  }

  // Returns valid layers in an object
  private def getLayersFromObject(jsonProperties: JSONObject): JSONArray = {
    // Returns the layers array only when a layerIds array is also present; otherwise null.
    val layers = jsonProperties.optJSONArray("layers")
    val layerIds = jsonProperties.optJSONArray("layerIds") // JSONArray
    if (layers == null || layerIds == null) {
      return null
    }
    layers
  }

  // Returns layer for a given layer id from an array
  @throws[Exception]
  private def getLayerFromArray(jsonProperties: JSONObject, layerId: Int): JSONObject = {
    // Gives null when the properties or the layers array are missing. A position outside the array
    // or a non-object entry throws JSONException.
    if (jsonProperties == null) {
      return null
    }
    val layers = jsonProperties.optJSONArray("layers")
    if (layers == null) {
      return null
    }
    layers.getJSONObject(layerId)
  }

  // Returns layer for a given layer id from an object
  @throws[Exception]
  private def getLayerFromObject(jsonProperties: JSONObject, layerId: Int): JSONObject = {
    // Form for properties whose layers value is an object keyed by id strings: layer 3 is read
    // under key "3", and a missing key gives null.
    if (jsonProperties == null) {
      return null
    }
    val layers = jsonProperties.optJSONObject("layers")
    if (layers == null) {
      return null
    }
    layers.optJSONObject(String.valueOf(layerId))
  }

  // Returns the layer name
  @throws[Exception]
  private def getLayerName(layer: JSONObject): String = {
    // A null layer gives null; a layer without a name string throws.
    if (layer == null) {
      return null
    }
    layer.getString("name")
  }

  /**
   * Position lookup followed by the name read; an out-of-range layerId throws from
   * getLayerFromArray.
   */
  @throws[Exception]
  private def getLayerName(jsonProperties: JSONObject, layerId: Int): String = {
    val layer = getLayerFromArray(jsonProperties, layerId)
    getLayerName(layer)
  }

  /**
   * Picks the view template when adminLayerInfo.viewLayerDefinition.isLastKnownLocationView is
   * true. Otherwise it picks the feature template when a geometry field exists and the table
   * template when not. The view branch turns calculate and statistics off and sets no
   * supportsAppend; the other branches turn both on and set supportsAppend to false.
   */
  @throws[Exception]
  private def putSupportsProperties(layer: JSONObject, hasGeometryField: Boolean): Unit = {
    var advancedQueryCapabilities: JSONObject = null
    if (isLastKnownLocationView(layer)) {
      advancedQueryCapabilities = new JSONObject(ADVANCED_VIEW_QUERY_CAPABILITIES)
      layer.put("supportsCalculate", false)
      layer.put("supportsStatistics", false)
    } else {
      if (hasGeometryField) {
        // A fresh parse per call lets the centroid flag be added to this layer's copy alone.
        advancedQueryCapabilities = new JSONObject(ADVANCED_FC_QUERY_CAPABILITIES)
        // The centroid flag is true for polygons and false for points, multipoints and polylines.
        // Any other geometry type leaves it out.
        val geometryType = AdminUtils.optString(layer, "geometryType")
        if (geometryType == null) {
          // Without a geometry type the centroid key stays absent.
        } else if (geometryType.equalsIgnoreCase("esriGeometryPoint") || geometryType.equalsIgnoreCase("esriGeometryMultipoint") || geometryType.equalsIgnoreCase("esriGeometryPolyline")) {
          advancedQueryCapabilities.put("supportsReturningGeometryCentroid", false)
        } else if (geometryType.equalsIgnoreCase("esriGeometryPolygon")) {
          advancedQueryCapabilities.put("supportsReturningGeometryCentroid", true)
        }
      }
      else {
        advancedQueryCapabilities = new JSONObject(ADVANCED_TABLE_QUERY_CAPABILITIES)
      }
      layer.put("supportsCalculate", true)
      layer.put("supportsStatistics", true)
      layer.put("supportsAppend", false)
    }
    layer.put("advancedQueryCapabilities", advancedQueryCapabilities)
    layer.put("isDataVersioned", false)
    layer.put("currentVersion", Config.CURRENT_VERSION)
    // common supports properties
    layer.put("supportsCoordinatesQuantization", true)
    layer.put("supportsQuantizationEditMode", true)
    layer.put("supportsAttachmentsByUploadId", true)
    layer.put("supportsValidateSQL", true)
    layer.put("useStandardizedQueries", true)
    layer.put("syncCanReturnChanges", true)
    layer.put("supportedQueryFormats", "JSON, geoJSON, PBF")
    layer.put("supportsAsyncDelete", true)
    layer.put("supportsFieldDescriptionProperty", true)
  }

  /**
   * Copies every data-source property into a new object except the listed keys; maxRecordCount,
   * for one, is published as maxResultWindow instead. An empty property set gives an empty object,
   * not null.
   */
  private def getTableMetadata(dataSource: com.esri.arcgis.bds.DataSource): JSONObject = {
    // populate common properties
    val bdsTableMetadata = new JSONObject()
    val dsProperties = dataSource.getProperties.entrySet
    import scala.collection.JavaConverters._
    for (entry <- dsProperties.asScala) {
      val entryKey = entry.getKey
      val entryValue = entry.getValue
      // Names are compared ignoring case, so a property called MAXRECORDCOUNT is also left out.
      if (!entryKey.equalsIgnoreCase("esriGeoHashes")
        && !entryKey.equalsIgnoreCase("maxRecordCount")
        && !entryKey.equalsIgnoreCase("zDefault")
        && !entryKey.equalsIgnoreCase("enableZDefaults")
        && !entryKey.equalsIgnoreCase("hasZ")
        && !entryKey.equalsIgnoreCase("geometryType")
        && !entryKey.equalsIgnoreCase("timeInterval")
        && !entryKey.equalsIgnoreCase("timeIntervalUnits")
        && !entryKey.equalsIgnoreCase("oidFieldName")
        && !entryKey.equalsIgnoreCase("globalIdFieldName")
        && !entryKey.equalsIgnoreCase("geometryFieldName")) {
        bdsTableMetadata.put(entryKey, entryValue)
      }
    }
    bdsTableMetadata
  }

  /**
   * Returns viewName when the layer is a view whose adminLayerInfo has syncEnabledOnSource true,
   * or when adminLayerInfo has syncEnabled true; otherwise tableName. A missing adminLayerInfo or
   * chosen name throws, and a null layer gives null.
   */
  @throws[Exception]
  private def getTableOrViewName(layer: JSONObject): String = {
    if (layer != null) {
      val adminLayerInfo = layer.getJSONObject("adminLayerInfo")
      if (layer.optBoolean("isView") == true && adminLayerInfo.optBoolean("syncEnabledOnSource") == true) {
        return adminLayerInfo.getString("viewName")
      }
      if (adminLayerInfo.optBoolean("syncEnabled") == true) {
        return adminLayerInfo.getString("viewName")
      }
      return adminLayerInfo.getString("tableName")
    }
    null
  }

  /**
   * True only when adminLayerInfo.viewLayerDefinition.isLastKnownLocationView is true. A missing
   * viewLayerDefinition or flag gives false, but a missing adminLayerInfo throws.
   */
  private def isLastKnownLocationView(layer: JSONObject): Boolean = {
    if (layer != null) {
      val adminLayerInfo = layer.getJSONObject("adminLayerInfo")
      val viewLayerDefinition = adminLayerInfo.optJSONObject("viewLayerDefinition")
      if (viewLayerDefinition != null) {
        return viewLayerDefinition.optBoolean("isLastKnownLocationView")
      }
      false
    } else {
      false
    }
  }

  /**
   * Starts from the layer's own definitionQuery. For a layer with isView true and a non-blank
   * viewDefinitionQuery, the two are joined with AND, or the view query is used alone when the
   * layer has none. Blank strings count as absent through optString, so a layer with neither gives
   * null.
   */
  @throws[Exception]
  private def getQueryDefinition(layer: JSONObject): String = {
    if (layer == null) {
      return null
    }
    val layerDefinitionQuery = getDefinitionQueryFromSource(layer)
    var definitionQuery = layerDefinitionQuery
    val isView = layer.optBoolean("isView", false)
    if (isView) {
      val viewDefinitionQuery = AdminUtils.optString(layer, "viewDefinitionQuery")
      if (viewDefinitionQuery != null) {
        definitionQuery = if (layerDefinitionQuery == null) {
          viewDefinitionQuery
        } else {
          layerDefinitionQuery + " AND " + viewDefinitionQuery
        }
        return definitionQuery
      }
    }
    definitionQuery
  }

  /**
   * Position lookup followed by getQueryDefinition on that layer.
   */
  @throws[Exception]
  private def getQueryDefinition(jsonProperties: JSONObject, layerId: Int): String = {
    val layer = getLayerFromArray(jsonProperties, layerId)
    getQueryDefinition(layer)
  }

  @throws[Exception]
  private def getDefinitionQueryFromSource(layer: JSONObject): String = {
    if (layer != null) {
      return AdminUtils.optString(layer, "definitionQuery")
    }
    null
  }

  /**
   * A service-level view counts as updatable unless isUpdatableView is present and false, and a
   * non-view is not updatable. getBoolean also accepts the strings "true" and "false" and throws
   * on other values.
   */
  private def isUpdatableView(jsonProperties: JSONObject): Boolean = {
    var isUpdatableView: Boolean = false
    if (jsonProperties.has("isView") && jsonProperties.getBoolean("isView") == true) {
      if (jsonProperties.has("isUpdatableView")) {
        isUpdatableView = jsonProperties.getBoolean("isUpdatableView")
      }
      else {
        isUpdatableView = true
      }
    }
    isUpdatableView
  }

  // Returns the service name
  @throws[Exception]
  private def getServiceName(jsonProperties: JSONObject): String = {
    // Throws if adminServiceInfo or its name is missing.
    jsonProperties.getJSONObject("adminServiceInfo").getString("name")
  }

  // Joins the array's values with commas
  private def convertJSONArrayToString(array: JSONArray): String = {
    // Example: ["a", 1, null] gives "a,1,null", because JSON null prints as null.
    if (array.length == 0) {
      return ""
    }
    val buffer = new StringBuffer
    var firstTime: Boolean = true
    var value: String = null
    for (i <- 0 until array.length) {
      if (firstTime) {
        firstTime = false
      } else {
        buffer.append(",")
      }
      value = String.valueOf(array.get(i))
      buffer.append(value)
    }
    buffer.toString
  }

  /**
   * Splits the capabilities string on commas and trims each part into a set, so "Query,
   * Update,Query" gives {Query, Update}. A layer without capabilities throws, and a null layer
   * gives an empty set.
   */
  @throws[Exception]
  private def getLayerCapabilities(layer: JSONObject): java.util.Set[String] = {
    val result = new java.util.HashSet[String]()
    if (layer != null) {
      val capabilities = layer.getString("capabilities").split(",")
      for (capability <- capabilities) {
        result.add(capability.trim())
      }
    }
    result
  }

  @throws[Exception]
  private def getLayerCapabilities(jsonProperties: JSONObject, layerId: Int): java.util.Set[String] = {
    val layer = getLayerFromArray(jsonProperties, layerId)
    getLayerCapabilities(layer)
  }

  // Returns GeometryField
  private def getGeometryField(layer: JSONObject): JSONObject = {
    // Only a layer whose type is "Feature Layer", ignoring case, can have a geometry field here,
    // taken from adminLayerInfo.geometryField. A missing type or adminLayerInfo throws.
    if (layer != null && layer.getString("type").equalsIgnoreCase("Feature Layer")) {
      layer.getJSONObject("adminLayerInfo").optJSONObject("geometryField")
    } else {
      null
    }
  }

  @throws[Exception]
  private def getGeometryField(jsonProperties: JSONObject, layerId: Int): JSONObject = {
    val layer = getLayerFromArray(jsonProperties, layerId)
    getGeometryField(layer)
  }

  // Returns the OBJECT ID field name
  @throws[Exception]
  private def getObjectIdFieldName(layer: JSONObject): String = {
    if (layer != null) {
      // objectIdField must be present as a string or getString throws.
      return layer.getString("objectIdField")
    }
    null
  }

  @throws[Exception]
  private def getObjectIdFieldName(jsonProperties: JSONObject, layerId: Int): String = {
    val layer = getLayerFromArray(jsonProperties, layerId)
    getObjectIdFieldName(layer)
  }

  // Returns the FEATURE GEOMETRY field name
  private def getGeometryFieldName(layer: JSONObject): String = {
    // Null when the layer is not a feature layer or has no geometryField; a geometryField without
    // a name throws.
    val geometryField = getGeometryField(layer)
    if (geometryField == null) {
      return null
    }
    geometryField.getString("name")
  }

  @throws[Exception]
  private def getGeometryFieldName(jsonProperties: JSONObject, layerId: Int): String = {
    val layer = getLayerFromArray(jsonProperties, layerId)
    getGeometryFieldName(layer)
  }

  // Returns the FEATURE GEOMETRY type
  @throws[Exception]
  private def getGeometryType(layer: JSONObject): String = {
    // Read from the layer's top-level geometryType, which a feature layer must have or getString
    // throws.
    if (layer != null && layer.getString("type").equalsIgnoreCase("Feature Layer")) {
      return layer.getString("geometryType")
    }
    null
  }

  // Returns maxRecordCount
  @throws[Exception]
  private def getMaxRecordCount(resultType: String, jsonProperties: JSONObject, layerId: Int, hasGeometry: Boolean, maxRecordCountFactor: Int): Int = {
    // Returns -1 only when there is no layers array; an out-of-range position throws from
    // getLayerFromArray instead.
    val layer = getLayerFromArray(jsonProperties, layerId)
    if (layer == null) {
      return -1
    }
    var maxRecordCountFactorNormalized: Int = maxRecordCountFactor
    var maxRecordCount: Int = -1
    // resultType null or "none" returns the service-level maxRecordCount unscaled; that key must
    // be present.
    if (resultType == null || resultType.equalsIgnoreCase("none")) {
      maxRecordCount = jsonProperties.getInt("maxRecordCount")
    } else {
      // A factor below 1, as the describe methods pass with 0, is replaced by the layer's
      // maxRecordCountFactor, or by 1 when the layer has none.
      maxRecordCountFactorNormalized = if (maxRecordCountFactor < 1) {
        layer.optInt("maxRecordCountFactor", 1)
      } else {
        maxRecordCountFactor
      }
      // The geometry type is null for anything not typed Feature Layer. For tile results
      // hasGeometry is ignored: a null type uses the table base 8000, points and multipoints 8000,
      // polylines and any other type 4000; a polygon with factor 5 gives 20000.
      val layerGeometryType = getGeometryType(layer)
      // Standard results: a null geometry type or hasGeometry false uses the table base 32000;
      // points and multipoints 32000, polylines 4000, and any other type the polygon base 4000.
      if (resultType.equalsIgnoreCase("standard")) {
        if (layerGeometryType == null || !hasGeometry) {
          maxRecordCount = DEFAULT_MAX_TABLE_STANDARD_RECORD_COUNT * maxRecordCountFactorNormalized
        } else if (layerGeometryType.equalsIgnoreCase("esriGeometryPoint") || layerGeometryType.equalsIgnoreCase("esriGeometryMultipoint")) {
          maxRecordCount = DEFAULT_MAX_POINT_STANDARD_RECORD_COUNT * maxRecordCountFactorNormalized
        } else if (layerGeometryType.equalsIgnoreCase("esriGeometryPolyline")) {
          maxRecordCount = DEFAULT_MAX_POLYLINE_STANDARD_RECORD_COUNT * maxRecordCountFactorNormalized
        } else {
          maxRecordCount = DEFAULT_MAX_POLYGON_STANDARD_RECORD_COUNT * maxRecordCountFactorNormalized
        }
      } else if (layerGeometryType == null) {
        maxRecordCount = DEFAULT_MAX_TABLE_TILE_RECORD_COUNT * maxRecordCountFactorNormalized
      } else if (layerGeometryType.equalsIgnoreCase("esriGeometryPoint") || layerGeometryType.equalsIgnoreCase("esriGeometryMultipoint")) {
        maxRecordCount = DEFAULT_MAX_POINT_TILE_RECORD_COUNT * maxRecordCountFactorNormalized
      } else if (layerGeometryType.equalsIgnoreCase("esriGeometryPolyline")) {
        maxRecordCount = DEFAULT_MAX_POLYLINE_TILE_RECORD_COUNT * maxRecordCountFactorNormalized
      } else {
        maxRecordCount = DEFAULT_MAX_POLYGON_TILE_RECORD_COUNT * maxRecordCountFactorNormalized
      }
    }
    maxRecordCount
  }

  /**
   * Mutates and returns the given adminLayerInfo. xssTrustedFields becomes a comma string:
   * ["notes","desc"] gives "notes,desc", a string value is kept, and a missing one becomes "". For
   * a view with a table and a topFilter, groupByFields ["a","b"] becomes "a,b" and orderByFields
   * [{"a":"DESC"},{"b":"ASC"}] becomes "a DESC,b ASC".
   */
  private def getOutputAdminLayerInfo(adminLayerInfo: JSONObject): JSONObject = {
    adminLayerInfo.remove("publishInfo")
    adminLayerInfo.remove("syncEnabled")
    val xssTrustedFieldsArray = adminLayerInfo.optJSONArray("xssTrustedFields")
    val xssTrustedFieldsStr = if (xssTrustedFieldsArray != null) convertJSONArrayToString(xssTrustedFieldsArray)
    else adminLayerInfo.optString("xssTrustedFields", "")
    adminLayerInfo.put("xssTrustedFields", xssTrustedFieldsStr)
    val viewLayerDefinition = adminLayerInfo.optJSONObject("viewLayerDefinition")
    if (viewLayerDefinition != null) {
      val table = viewLayerDefinition.optJSONObject("table")
      if (table != null) {
        // topFilter is rewritten only when a table is present, and only on a copy, which then
        // replaces the original. An empty array gives an empty string.
        val topFilter = viewLayerDefinition.optJSONObject("topFilter")
        if (topFilter != null) {
          val newTopFilter = new JSONObject(topFilter.toString)
          // Once topFilter exists, both groupByFields and orderByFields must be arrays or
          // getJSONArray throws.
          val groupByFields = newTopFilter.getJSONArray("groupByFields")
          val groupByFieldsBuilder = new StringBuilder
          for (j <- 0 until groupByFields.length) {
            groupByFieldsBuilder.append(groupByFields.get(j))
            groupByFieldsBuilder.append(",")
          }
          // Every element was followed by a comma, so only the last one is cut.
          if (groupByFieldsBuilder.nonEmpty && groupByFieldsBuilder.charAt(groupByFieldsBuilder.length - 1) == ',') {
            groupByFieldsBuilder.deleteCharAt(groupByFieldsBuilder.length - 1)
          }
          newTopFilter.put("groupByFields", groupByFieldsBuilder.toString)
          val orderByFields = newTopFilter.getJSONArray("orderByFields")
          val orderByFieldsBuilder = new StringBuilder
          for (j <- 0 until orderByFields.length) {
            val orderByField = orderByFields.getJSONObject(j)
            // Each order-by entry maps a field name to its direction; each key is written as name,
            // space, value.
            val fieldNames = JSONObject.getNames(orderByField)
            for (fldName <- fieldNames) {
              orderByFieldsBuilder.append(fldName)
              orderByFieldsBuilder.append(" ")
              orderByFieldsBuilder.append(orderByField.getString(fldName))
            }
            orderByFieldsBuilder.append(",")
          }
          if (orderByFieldsBuilder.nonEmpty && orderByFieldsBuilder.charAt(orderByFieldsBuilder.length - 1) == ',') {
            orderByFieldsBuilder.deleteCharAt(orderByFieldsBuilder.length - 1)
          }
          newTopFilter.put("orderByFields", orderByFieldsBuilder.toString)
          viewLayerDefinition.put("topFilter", newTopFilter)
        }
      }
    }
    adminLayerInfo
  }

  @throws[Exception]
  private def getOutputLayerDefinition(layerDefinition: JSONObject): JSONObject = {
    // Mutates and returns the layer itself. adminLayerInfo is flattened as above (a missing one
    // throws), and adminFieldInfo, typeName and sqlTypeCode are removed from each field; a layer
    // without fields throws.
    val adminLayerInfo = getOutputAdminLayerInfo(layerDefinition.getJSONObject("adminLayerInfo"))
    layerDefinition.put("adminLayerInfo", adminLayerInfo)
    val fields = layerDefinition.getJSONArray("fields")
    for (index <- 0 until fields.length) {
      val field = fields.getJSONObject(index)
      field.remove("adminFieldInfo")
      field.remove("typeName")
      field.remove("sqlTypeCode")
    }
    layerDefinition
  }

  //
  // Return operation response messages
  //

  def returnFailedJson: String = {
    """{
         | "error": {
         |  "code": 400,
         |  "message": "",
         |  "details": ["Unable to update feature service layer definition."]
         | }
         |}
         |""".stripMargin
  }

  /**
   * Fixed body returned by updateLayerDefinition on success and stored as the job result.
   * returnFailedJson above is the fixed counterpart with code 400 and an empty message.
   */
  def returnSuccessJson: String = {
    """
         |{
         |  "success": true
         |}
         |""".stripMargin
  }
}
