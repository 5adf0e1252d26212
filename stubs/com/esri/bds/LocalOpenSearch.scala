// Stand-in for the host's data store: one OpenSearch node running inside this JVM, with the plugins the project needs.
package com.esri.bds

import java.net.{InetAddress, ServerSocket}
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import com.esri.arcgis.bds.aggregation.metrics.convexhull.ConvexHullPlugin
import org.opensearch.common.settings.Settings
import org.opensearch.common.util.io.IOUtils
import org.opensearch.env.Environment
import org.opensearch.geo.GeoModulePlugin
import org.opensearch.node.{InternalSettingsPreparer, Node}
import org.opensearch.painless.PainlessPlugin
import org.opensearch.plugins.Plugin
import org.opensearch.transport.Netty4Plugin

import scala.collection.JavaConverters._

object LocalOpenSearch {

  private class LocalNode(environment: Environment, plugins: java.util.Collection[Class[_ <: Plugin]])
    extends Node(environment, plugins, true)

  private var url: String = _

  private def freePort(): Int = {
    val socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    try socket.getLocalPort finally socket.close()
  }

  /**
    * Starts the node once per JVM, waits until the cluster is at least yellow, sets bds.url and answers it. The node
    * and its temporary home folder go when the JVM ends.
    */
  def start(): String = synchronized {
    if (url == null) {
      val httpPort = freePort()
      val home = Files.createTempDirectory("local-opensearch")
      val settings = Settings.builder()
        .put("path.home", home.toString)
        .put("cluster.name", "local-bds")
        .put("node.name", "local-bds")
        .put("network.host", "127.0.0.1")
        .put("http.port", httpPort)
        .put("transport.port", freePort())
        .put("discovery.type", "single-node")
        .build()
      val plugins: Seq[Class[_ <: Plugin]] =
        Seq(classOf[Netty4Plugin], classOf[GeoModulePlugin], classOf[PainlessPlugin], classOf[ConvexHullPlugin])
      val environment = InternalSettingsPreparer.prepareEnvironment(settings, java.util.Collections.emptyMap(), null,
        () => "local-bds")
      val node = new LocalNode(environment, plugins.asJava)
      node.start()
      Runtime.getRuntime.addShutdownHook(new Thread(() => {
        node.close()
        node.awaitClose(30, TimeUnit.SECONDS)
        IOUtils.rm(home)
      }))
      node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get()
      url = s"http://127.0.0.1:$httpPort"
      System.setProperty("bds.url", url)
    }
    url
  }
}
