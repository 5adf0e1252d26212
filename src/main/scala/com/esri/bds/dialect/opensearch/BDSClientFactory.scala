package com.esri.bds.dialect.opensearch

import com.esri.arcgis.bds.opensearch.HttpBDSClient
import com.esri.arcgis.bds.opensearch.HttpBDSClientFactory
import com.esri.bds.ConnectionInfoFactory

/**
  * Creates BDS clients from a data store path.
  */
object BDSClientFactory {

  /**
    * Gets BDS client.
    *
    * @param dataStorePath data store connection path.
    * @return BDS client.
    */
  def getClient(dataStorePath: String): HttpBDSClient = {
    // A null path becomes None rather than Some(null) before the lookup.
    val connectionInfo = ConnectionInfoFactory.getInfo(Option(dataStorePath))
    HttpBDSClientFactory.getClient(connectionInfo)
  }

}
