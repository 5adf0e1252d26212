// Stand-in for the store client library's write model (com.esri.arcgis.bds), written from the project's callers.
package com.esri.arcgis.bds

import java.time.Instant
import java.util.concurrent.atomic.AtomicLong

import com.esri.core.geometry.Geometry

/** A record to write: its geometry (WGS84), attributes, time and document id (null for new records). */
class Record(val geometry: Geometry, val hasGeometry: Boolean, val attributes: java.util.HashMap[String, AnyRef],
             val time: Instant, val id: String) {

  def set(name: String, value: Any): Unit = attributes.put(name, value.asInstanceOf[AnyRef])

  def getAsLong(name: String, default: Long): Long = SafeCast.anyAsLong(attributes.get(name), default)

  def getAsString(name: String): String = Option(attributes.get(name)).map(_.toString).orNull
}

/** The outcome of one record. */
class SaveResult(val record: Record, val hasFailed: Boolean, val getFailureMessage: String)

/** The outcome of a write: hasFailed means the request as a whole failed. */
class SaveResponse(results: Array[SaveResult], val hasFailed: Boolean, val getFailureMessage: String,
                   val successCount: Int, val failureCount: Int) {
  def getResults: Array[SaveResult] = results
}

/** objectIdFieldName names the field that identifies the document an update replaces. */
class EditOptions(var objectIdFieldName: String = null, var allowGeometryUpdates: Boolean = true)

/** Hands out object ids, each one above the previous. */
class ObjectIdGenerator(lastId: Long) {
  private val last = new AtomicLong(lastId)

  def getObjectId: Long = last.incrementAndGet()
}
