// Stand-in for the host renderer library's classification records (com.esri.common.renderer.data), written from the project's callers.
package com.esri.common.renderer.data

/** One distinct value of the classification field, its document count and its normalized value (NaN if none). */
class ClassFreqRecord(val value: Number, val count: Long, val normalizedValue: Double)

/** One unique value (one slot per unique value field) and its document count. */
class ClassUniqueValRecord(val frequency: Long, val values: Array[Object])

class ClassificationStatistics(val min: Double, val max: Double, val sum: Double, val avg: Double, val stdev: Double)
