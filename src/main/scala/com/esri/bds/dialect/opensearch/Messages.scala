package com.esri.bds.dialect.opensearch

/**
  * Message list base implementation.
  */
object Messages {
  /**
   * Must match the base name of the resource bundle that holds the message keys.
   */
  private val BUNDLE_NAME = "com.esri.bds.dialect.opensearch.Messages"
  private val messages = new com.esri.bds.i18n.Messages(BUNDLE_NAME, None)

  /**
    * Returns the requested message.
    *
    * @param key the base key for message.
    * @return the requested message.
    */
  def getString(key: String): String = messages.getString(key)

  /**
    * Returns the requested message, formatted.
    *
    * @param key    the base key for message.
    * @param params arguments to substitute.
    * @return the formatted message string.
    */
  def getString(key: String, params: AnyRef*): String = messages.getString(key, params)
}
