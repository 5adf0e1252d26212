package com.esri.bds.dialect.opensearch

import com.esri.arcgis.bds.DataSource
import com.esri.arcgis.bds.opensearch.HttpBDSClient

/**
  * Factory to get data sources by name.
  */
object DataSourceFactory {

  /**
   * One cache shared by every caller in this JVM, created on first use.
   */
  private lazy val cache = new DataSourceCache

  /**
    * Gets data source directly from server.
    *
    * @param dataSourceName data source name.
    * @param bdsClient      BDS client.
    * @return an instance of DataSource.
    */
  def getThrough(dataSourceName: String,
                 bdsClient: HttpBDSClient): DataSource = {
    // Bypasses the cache and leaves it unchanged, so a later getFromCache can still return an
    // older entry.
    bdsClient.getDataSource(dataSourceName)
  }

  /**
    * Gets data source from cache, if possible.
    *
    * @param dataSourceName data source name.
    * @param bdsClient      BDS client.
    * @param maxAgeMS       entry max age, milliseconds.
    * @return an instance of DataSource.
    */
  def getFromCache(dataSourceName: String,
                   bdsClient: HttpBDSClient,
                   maxAgeMS: Long = DataSourceCache.DEFAULT_MAX_AGE_IN_MS): DataSource = {
    // maxAgeMS applies only to this lookup; stored entries keep no age limit of their own.
    cache.get(dataSourceName, bdsClient, maxAgeMS)
  }

  /**
    * Removes data source from cache.
    *
    * @param dataSourceName data source name.
    * @return the removed DataSource, or null if it wasn't found in cache.
    */
  def removeFromCache(dataSourceName: String): DataSource = {
    cache.remove(dataSourceName)
  }

  /**
    * Tells if data source exists in cache.
    *
    * @param dataSourceName data source name.
    * @return true if data source is in the cache, false otherwise.
    */
  def hasInCache(dataSourceName: String): Boolean = cache.has(dataSourceName)

  /**
    * Clears data source cache.
    */
  def clearCache(): Unit = cache.clear()

}
