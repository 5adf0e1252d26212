// Stand-in for the host renderer library's result-provider interface (com.esri.common.renderer), written from the project's callers.
package com.esri.common.renderer

import java.util

import com.esri.common.renderer.data.{ClassFreqRecord, ClassUniqueValRecord, ClassificationStatistics}
import org.json.{JSONArray, JSONObject}

trait QueryResultProvider {

  @throws(classOf[RendererException])
  def classificationFrequency(normalizationType: esriNormalizationType,
                              normalizationField: String,
                              classificationField: String): util.List[ClassFreqRecord]

  @throws(classOf[RendererException])
  def classificationStatistics(classificationType: esriClassificationType,
                               normalizationType: esriNormalizationType,
                               normalizationField: String,
                               classificationField: String): ClassificationStatistics

  @throws(classOf[RendererException])
  def classificationUniqueValues(uniqueValueFields: Array[String]): util.List[ClassUniqueValRecord]

  @throws(classOf[RendererException])
  def classificationUnclassedLODValues(lodInfoStatParams: JSONObject): JSONArray
}
