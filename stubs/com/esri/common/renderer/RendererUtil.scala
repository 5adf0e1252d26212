// Stand-in for the host renderer library's renderer generator (com.esri.common.renderer), written from the project's callers.
// It reads a classification definition (JSON text), asks the provider for the numbers and answers a renderer JSON:
// class breaks by equal interval, standard deviation, quantile, natural breaks (Jenks) or geometrical interval,
// and unique values.
package com.esri.common.renderer

import java.math.MathContext

import com.esri.common.renderer.esriClassificationType._
import com.esri.common.renderer.esriNormalizationType._
import org.json.{JSONArray, JSONException, JSONObject}

import scala.collection.JavaConverters._

class RendererUtil {

  @throws(classOf[RendererException])
  def generateRenderer(provider: QueryResultProvider, classificationDef: String): JSONObject = {
    val definition = read(new JSONObject(classificationDef))
    definition.optString("type") match {
      case "classBreaksDef" => classBreaks(provider, definition)
      case "uniqueValueDef" => uniqueValues(provider, definition)
      case other => throw parsingError(s"unknown classification definition type '$other'")
    }
  }

  private def classBreaks(provider: QueryResultProvider, definition: JSONObject): JSONObject = {
    val field = read(definition.getString("classificationField"))
    val methodName = read(definition.getString("classificationMethod"))
    val method = esriClassificationType.values.find(_.toString == methodName)
      .getOrElse(throw parsingError(s"unknown classification method '$methodName'"))
    val normalizationName = definition.optString("normalizationType", esriNormalizeByNothing.toString)
    val normalization = esriNormalizationType.values.find(_.toString == normalizationName)
      .getOrElse(throw parsingError(s"unknown normalization type '$normalizationName'"))
    val normalizationField = definition.optString("normalizationField", null)

    // The distinct values (normalized where a normalization is given) with their counts, ascending, and the raw total.
    lazy val frequencies = {
      val records = provider.classificationFrequency(normalization, normalizationField, field).asScala
      (records.map(r => (if (r.normalizedValue.isNaN) r.value.doubleValue else r.normalizedValue, r.count))
        .sortBy(_._1).toArray, records.map(r => r.value.doubleValue * r.count).sum)
    }
    // The statistics and the class range: their own min and max are the raw field's, so under a normalization
    // the range is taken from the normalized values.
    def statistics() = {
      val stats = provider.classificationStatistics(method, normalization, normalizationField, field)
      if (normalization == esriNormalizeByNothing) (stats, stats.min, stats.max)
      else (stats, frequencies._1.head._1, frequencies._1.last._1)
    }

    // The class boundaries in ascending order (first is the minimum, last the maximum) and the raw field total.
    val (breaks, total): (Seq[Double], Double) = method match {
      case `esriClassifyEqualInterval` =>
        val count = read(definition.getInt("breakCount"))
        val (stats, min, max) = statistics()
        val step = (max - min) / count
        ((0 until count).map(min + _ * step) :+ max, stats.sum)
      case `esriClassifyStandardDeviation` =>
        val width = definition.optDouble("standardDeviationInterval", 1.0)
        val (stats, min, max) = statistics()
        val step = width * stats.stdev
        // Boundaries lie at the mean plus whole multiples of the interval, strictly inside min..max.
        val inner = if (step > 0) {
          val first = math.floor((min - stats.avg) / step).toInt + 1
          Iterator.from(first).map(stats.avg + _ * step).takeWhile(_ < max).toSeq
        } else Seq()
        ((min +: inner) :+ max, stats.sum)
      case `esriClassifyQuantile` =>
        val count = read(definition.getInt("breakCount"))
        val (values, total) = frequencies
        val n = values.map(_._2).sum
        var seen = 0L
        val cumulative = values.map { case (value, c) => seen += c; (value, seen) }
        // Break i ends at the first value where at least i/count of the documents are reached.
        val inner = (1 until count).flatMap(i => cumulative.find(_._2 * count >= i * n).map(_._1))
          .filter(_ < values.last._1).distinct
        ((values.head._1 +: inner) :+ values.last._1, total)
      case `esriClassifyNaturalBreaks` =>
        val count = read(definition.getInt("breakCount"))
        val (values, total) = frequencies
        val (m, k) = (values.length, math.max(1, math.min(count, values.length)))
        // Prefix sums of counts, weighted values and weighted squares (centred on the mean against cancellation);
        // ssd(i, j) is the count-weighted sum of squared deviations of values i..j from their mean.
        val mean = values.map { case (v, c) => v * c }.sum / values.map(_._2).sum
        val w = values.scanLeft(0.0)(_ + _._2)
        val s = values.scanLeft(0.0) { case (a, (v, c)) => a + (v - mean) * c }
        val q = values.scanLeft(0.0) { case (a, (v, c)) => a + (v - mean) * (v - mean) * c }
        def ssd(i: Int, j: Int) = q(j + 1) - q(i) - (s(j + 1) - s(i)) * (s(j + 1) - s(i)) / (w(j + 1) - w(i))
        // Jenks: least(c)(j) is the least sum over values 0..j in c + 1 classes, start(c)(j) where the last one starts.
        val least = Array.tabulate(k, m)((c, j) => if (c == 0) ssd(0, j) else Double.PositiveInfinity)
        val start = Array.ofDim[Int](k, m)
        for (c <- 1 until k; j <- c until m; i <- c to j) {
          val sum = least(c - 1)(i - 1) + ssd(i, j)
          if (sum < least(c)(j)) { least(c)(j) = sum; start(c)(j) = i }
        }
        // Back from the last value, each class ends just before the next one starts.
        val ends = (k - 1 to 1 by -1).scanLeft(m - 1)((end, c) => start(c)(end) - 1).tail.reverse
        ((values.head._1 +: ends.map(values(_)._1)) :+ values.last._1, total)
      case `esriClassifyGeometricalInterval` =>
        val count = read(definition.getInt("breakCount"))
        val (stats, min, max) = statistics()
        // Each boundary is the previous one times a constant ratio; a range not above zero is shifted to start at 1.
        val shift = if (min > 0) 0.0 else 1 - min
        val ratio = math.pow((max + shift) / (min + shift), 1.0 / count)
        ((0 until count).map(i => (min + shift) * math.pow(ratio, i) - shift) :+ max, stats.sum)
      case _ =>
        throw new RendererException(RendererErrorCode.UNSUPPORTED_CLASSIFICATION_METHOD,
          new UnsupportedOperationException(s"classification method '$methodName' is not supported"))
    }

    val infos = new JSONArray()
    breaks.zip(breaks.tail).foreach { case (low, high) =>
      infos.put(new JSONObject()
        .put("classMinValue", low)
        .put("classMaxValue", high)
        .put("label", s"${format(low)} - ${format(high)}")
        .put("description", ""))
    }
    val result = new JSONObject()
      .put("type", "classBreaks")
      .put("field", field)
      .put("classificationMethod", methodName)
      .put("minValue", breaks.head)
      .put("classBreakInfos", infos)
      .put("normalizationType", normalization.toString)
    if (normalization == esriNormalizeByField) result.put("normalizationField", normalizationField)
    if (normalization == esriNormalizeByPercentOfTotal) result.put("normalizationTotal", total)
    result
  }

  private def uniqueValues(provider: QueryResultProvider, definition: JSONObject): JSONObject = {
    val fields = read(definition.getJSONArray("uniqueValueFields"))
    val names = (0 until fields.length).map(fields.getString).toArray
    val delimiter = definition.optString("fieldDelimiter", ",")
    val result = new JSONObject().put("type", "uniqueValue")
    names.zipWithIndex.foreach { case (name, i) => result.put(s"field${i + 1}", name) }
    result.put("fieldDelimiter", delimiter)

    val infos = new JSONArray()
    provider.classificationUniqueValues(names).asScala.foreach { record =>
      val value = record.values.map(String.valueOf).mkString(delimiter)
      infos.put(new JSONObject().put("value", value).put("count", record.frequency).put("label", value))
    }
    result.put("uniqueValueInfos", infos)
  }

  private def read[T](value: => T): T =
    try value catch { case e: JSONException => throw new RendererException(RendererErrorCode.ERROR_PARSING_CLASS_DEF, e) }

  private def parsingError(message: String): RendererException =
    new RendererException(RendererErrorCode.ERROR_PARSING_CLASS_DEF, new IllegalArgumentException(message))

  private def format(value: Double): String =
    new java.math.BigDecimal(value).round(new MathContext(6)).stripTrailingZeros.toPlainString
}
