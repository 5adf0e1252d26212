/*
 * Checks the dialect's connection and health checks, first against the local node and then against
 * a port where nothing listens. The second check points the bds.url system property at a free port
 * and restores it afterwards.
 */
package com.esri.bds.dialect.opensearch

import java.net.ServerSocket

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** J1: the store connection check. */
class ConnectionTest {

  private val dialect = new OpenSearchQueryDialect

  @Test
  def connectedAndHealthyOnTheLocalNode(): Unit = {
    // Evaluated only for its effect before the checks; the value is discarded.
    TestStore.url
    assertTrue(dialect.isConnected(null))
    assertTrue(dialect.isHealthy(null))
  }

  @Test
  def notConnectedWhereNothingListens(): Unit = {
    val url = TestStore.url
    // Binding to port 0 takes a free port. Closing the socket right away leaves that port with no
    // listener.
    val socket = new ServerSocket(0)
    val port = socket.getLocalPort
    socket.close()
    System.setProperty("bds.url", s"http://127.0.0.1:$port")
    // The finally block restores the node URL so later tests still reach the store.
    try assertFalse(dialect.isConnected(null))
    finally System.setProperty("bds.url", url)
  }
}
