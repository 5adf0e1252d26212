// Stand-in for the host framework's outFields resolver (com.esri.bds.util.OutFieldsUtils), written from the project's callers.
package com.esri.bds.util

import com.esri.bds.model.Field

object OutFieldsUtils {

  /**
   * The fields an outFields parameter names: "*" is every field, otherwise the comma-separated names (matched
   * ignoring case, in the order given; unknown names are skipped). None when the parameter is absent.
   */
  def getOutFields(outFields: Option[String], fields: Array[Field]): Option[Array[Field]] = outFields.map { text =>
    val names = text.split(",").map(_.trim).filter(_.nonEmpty)
    if (names.contains("*")) fields
    else names.flatMap(name => fields.find(_.name.equalsIgnoreCase(name))).distinct
  }
}
