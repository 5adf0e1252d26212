// Stand-in for the host framework's message bundles (com.esri.bds.i18n.Messages), written from the project's callers.
package com.esri.bds.i18n

import java.text.MessageFormat
import java.util.{Locale, ResourceBundle}

/** Messages of a properties resource bundle, formatted with MessageFormat ({0}, {1}, ...). */
class Messages(bundleBaseName: String, locale: Option[Locale]) {

  private lazy val bundle = ResourceBundle.getBundle(bundleBaseName, locale.getOrElse(Locale.getDefault),
    getClass.getClassLoader, ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES))

  def getString(key: String): String = bundle.getString(key)

  def getString(key: String, params: Seq[AnyRef]): String =
    new MessageFormat(bundle.getString(key), bundle.getLocale).format(params.toArray)
}
