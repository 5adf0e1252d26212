package com.esri.bds.dialect.opensearch

/**
  * OpenSearch dialect mixin.
  */
trait OpenSearchDialect {
  /**
   * Mixers report the shared constant, so names compare equal to OpenSearchDialect.NAME.
   */
  def dialectName: String = OpenSearchDialect.NAME
}

object OpenSearchDialect {
  /**
    * The name of this dialect.
    */
  val NAME: String = "OpenSearch"
}
