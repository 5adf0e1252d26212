// Stand-in for the host framework's store connection lookup (com.esri.bds.ConnectionInfoFactory), written from the
// project's callers. The store's URL is the system property bds.url; bds.aoss says whether it is serverless.
package com.esri.bds

case class ConnectionInfo(url: String)

object ConnectionInfoFactory {

  /** Every data store path leads to the one configured store. */
  def getInfo(dataStorePath: Option[String]): ConnectionInfo = ConnectionInfo(System.getProperty("bds.url", "http://127.0.0.1:9200"))

  def isAOSS: Boolean = System.getProperty("bds.aoss", "false").toBoolean
}
