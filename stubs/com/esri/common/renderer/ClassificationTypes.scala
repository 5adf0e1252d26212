// Stand-in for the host renderer library's normalization and classification enums (com.esri.common.renderer),
// written from the project's callers. The names are the ones the classification JSON uses.
package com.esri.common.renderer

sealed abstract class esriNormalizationType

object esriNormalizationType {
  case object esriNormalizeByNothing extends esriNormalizationType
  case object esriNormalizeByLog extends esriNormalizationType
  case object esriNormalizeByField extends esriNormalizationType
  case object esriNormalizeByPercentOfTotal extends esriNormalizationType

  val values: Seq[esriNormalizationType] =
    Seq(esriNormalizeByNothing, esriNormalizeByLog, esriNormalizeByField, esriNormalizeByPercentOfTotal)
}

sealed abstract class esriClassificationType

object esriClassificationType {
  case object esriClassifyEqualInterval extends esriClassificationType
  case object esriClassifyDefinedInterval extends esriClassificationType
  case object esriClassifyGeometricalInterval extends esriClassificationType
  case object esriClassifyNaturalBreaks extends esriClassificationType
  case object esriClassifyEqualAreas extends esriClassificationType
  case object esriClassifyStandardDeviation extends esriClassificationType
  case object esriClassifyQuantile extends esriClassificationType

  val values: Seq[esriClassificationType] = Seq(esriClassifyEqualInterval, esriClassifyDefinedInterval,
    esriClassifyGeometricalInterval, esriClassifyNaturalBreaks, esriClassifyEqualAreas,
    esriClassifyStandardDeviation, esriClassifyQuantile)
}
