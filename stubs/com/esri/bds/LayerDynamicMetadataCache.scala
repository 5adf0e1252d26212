// Stand-in for the host framework's layer dynamic metadata cache (com.esri.bds.LayerDynamicMetadataCache), written from the project's callers.
package com.esri.bds

import java.util.concurrent.ConcurrentHashMap

import com.esri.bds.model.LayerDynamicMetadata

/** Dynamic metadata per data source name, each entry with the time it was put. */
class LayerDynamicMetadataCache {

  private val entries = new ConcurrentHashMap[String, (Long, LayerDynamicMetadata)]()

  def contains(name: String): Boolean = entries.containsKey(name)

  /** Whether an entry exists that is at most maxAgeMS milliseconds old. */
  def contains(name: String, maxAgeMS: Long): Boolean =
    Option(entries.get(name)).exists { case (time, _) => System.currentTimeMillis - time <= maxAgeMS }

  def get(name: String): LayerDynamicMetadata = Option(entries.get(name)).map(_._2).orNull

  def put(name: String, metadata: LayerDynamicMetadata): Unit = entries.put(name, (System.currentTimeMillis, metadata))
}
