package com.esri.bds.dialect.opensearch.query

import com.esri.bds.model.{Field, FieldType, LayerDefs}
import com.esri.bds.util.OutFieldsUtils
import com.esri.bds.model.Json4sLike

class OutFields extends Request {

  /**
   * First check the outFields parameters for valid fields. If no fields in outFields, use the outFields from layerDefs parameter.
   * If any fields still do not match and displayField is specified, use displayField.
   * If there are no request fields in either parameter, return empty array.
   *
   * Also set fetchSource in the searchSource settings on the searchRequest.
   */
  override def build(context: SearchRequest): Unit = {
    val queryRequest = context.queryRequest
    val fields = context.fields
    // first, filter by outFields specified in outFields parameter
    val fieldsOption = OutFieldsUtils.getOutFields(queryRequest.outFields, fields.fields)
    val filteredFields = fieldsOption match {
      // An empty result from outFields counts as no match and falls through to the layerDefs
      // parameter.
      case Some(fieldsArr) if fieldsArr.length > 0 =>
        // fields resolved from outFields parameter
        fieldsArr
      case _ =>
        // check layer defs
        val outFieldStr = getOutFieldsStrFromLayerDefs(queryRequest.layerDefs)
        val layerDefsFieldsOption = OutFieldsUtils.getOutFields(outFieldStr, fields.fields)
        layerDefsFieldsOption match {
          // Some with no fields is kept as an empty selection, so displayField is used only when
          // layerDefs yields None.
          case Some(fieldsArr) =>
            // fields resolved from layerDefs parameter
            fieldsArr
          case _ =>
            // Return displayField
            if (fields.displayField.isDefined) {
              Array(fields.displayField.get)
            } else {
              Array.empty[Field]
            }
        }
    }

    // filter out any fields with esriFieldTypeUnknown
    var outFields = filteredFields.filter(f => f.`type` != FieldType.Unknown.name)

    val outFieldNames = if (context.returnUniqueIdsOnly) {
      Array.empty[String]
    } else if (context.returnIdsOnly && fields.hasOidField) {
      // output fieldNames does not include the geometry field when returnIdsOnly=true
      Array(fields.oidField.map(f => f.name).get)
    } else if (!context.returnGeometry && !context.returnCentroid) {

      // Don't want to return the geometry or the centroid

      context.searchAfterSettings match {
        case Some(settings) =>
          if (settings.isFinalRequest) {
            outFields.map(f => f.name)
          } else {
            // Non-final search-after pages fetch only the sort fields, and outFields is replaced
            // to match. Every sort field name must exist in fields (matched ignoring case), or get
            // throws.
            outFields = settings.sortFields.map(name => fields.fields.find(f => f.name.equalsIgnoreCase(name)).get)
            settings.sortFields
          }
        case _ =>
          outFields.map(f => f.name)
      }

    } else {

      // Either (1) returnGeometry=true and there is a geometry field
      // Or (2) Want to return the centroid, and we need to send back the geometry in order to calculate it

      val fieldNames = new scala.collection.mutable.ArrayBuffer[String]()

      if (context.returnCentroid && context.hasEsriGeohashField) {
        fieldNames += "---geo_hash---"
      }

      // geometry field included when returnGeometry=true or when centroid calculation is performed locally
      if ((context.returnGeometry && fields.hasGeometryField) ||
          (context.returnCentroid && !context.hasEsriGeohashField)) {
        fieldNames += fields.geometryFieldName
      }
      // Geohash and geometry names come before the requested field names.
      fieldNames.toArray ++ outFields.map(f => f.name)
    }

    // This receives outFields as reassigned on non-final search-after pages, not the filtered
    // list.
    context.setOutFields(outFields, outFieldNames)

    // Limit the fields returned from the OpenSearch index
    context.searchSource.fetchSource(outFieldNames, null)
  }

  private def getOutFieldsStrFromLayerDefs(layerDefs: Option[String]): Option[String] = {
    layerDefs match {
      case Some(defsStr) if defsStr.trim.nonEmpty =>
        try {
          val defs = Json4sLike.fromJson[Array[LayerDefs]](defsStr)
          // Only the first layer definition is read. Invalid JSON or an empty array ends in the
          // catch and yields None.
          defs(0).outFields
        } catch {
          case _: Throwable => None
        }
      case _ => None
    }
  }
}
