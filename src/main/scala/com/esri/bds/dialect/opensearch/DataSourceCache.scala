package com.esri.bds.dialect.opensearch

import java.time.Duration
import java.util

import com.esri.arcgis.bds.DataSource
import com.esri.arcgis.bds.opensearch.HttpBDSClient

/**
  * Cache entry with data source and time when it was cached.
  *
  * @param dataSource  data source.
  * @param addedTimeMS time when data source was added to cache, milliseconds.
  */
case class DataSourceCacheEntry(dataSource: DataSource, addedTimeMS: Long)

/**
  * Defaults for the data source cache.
  */
object DataSourceCache {
  /**
   * Entries older than this, 15000 ms, are fetched again on the next get.
   */
  val DEFAULT_MAX_AGE_IN_MS: Long = Duration.ofSeconds(15).toMillis
}

/**
  * Cache for data sources.
  */
class DataSourceCache {

  import DataSourceCache._

  /**
   * Plain HashMap with no locking of its own, so every access below locks on this map.
   */
  private lazy val cache = new util.HashMap[String, DataSourceCacheEntry]()

  /**
    * Clears cache.
    */
  def clear(): Unit = {
    cache.synchronized {
      cache.clear()
    }
  }

  /**
    * Invalidates specific cache entry.
    *
    * @param dataSourceName data source name.
    * @return an instance of DataSource associated to dataSourceName, or null if it wasn't found in cache.
    */
  def remove(dataSourceName: String): DataSource = {
    cache.synchronized {
      val entry = cache.remove(dataSourceName)
      if (entry == null) null else entry.dataSource
    }
  }

  /**
    * Tells if cache has an item.
    *
    * @param dataSourceName data source name.
    * @return true if data source is in the cache, false otherwise.
    */
  def has(dataSourceName: String): Boolean = {
    cache.synchronized {
      cache.containsKey(dataSourceName)
    }
  }

  /**
    * Gets cached data source or adds it if it doesn't exist or too old.
    *
    * @param dataSourceName data source name.
    * @param bdsClient      BDS client.
    * @param maxAgeMS       entry max age, milliseconds.
    * @return an instance of DataSource.
    */
  def get(dataSourceName: String, bdsClient: HttpBDSClient, maxAgeMS: Long = DEFAULT_MAX_AGE_IN_MS): DataSource = {
    // The lock is held through the server fetch, so concurrent gets for any name wait on that
    // call.
    cache.synchronized {
      val nowMS = System.currentTimeMillis()
      if (cache.containsKey(dataSourceName)) {
        val entry = cache.get(dataSourceName)
        val age = nowMS - entry.addedTimeMS
        // Example: an entry added at 1000 and read at 16000 has age 15000, which is not below
        // 15000, so it is fetched again.
        if (age < maxAgeMS) {
          return entry.dataSource
        }
      }
      val dataSource = bdsClient.getDataSource(dataSourceName)
      // A null result is not cached; any stale entry stays in the map, has() still reports it, and
      // null is returned.
      if (dataSource != null) {
        val entry = DataSourceCacheEntry(dataSource, nowMS)
        cache.put(dataSourceName, entry)
      }
      dataSource
    }
  }

}
