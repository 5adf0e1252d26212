// Stand-in for the host's time unit enumeration (com.esri.arcgis.st.time.TimeUnit), written from the project's callers.
package com.esri.arcgis.st.time

sealed abstract class TimeUnit(val name: String) {
  override def toString: String = name
}

object TimeUnit {
  case object Seconds extends TimeUnit("second")
  case object Minutes extends TimeUnit("minute")
  case object Hours extends TimeUnit("hour")
  case object Days extends TimeUnit("day")

  /** The unit's name for a count of it: "minute" for 1, "minutes" otherwise. */
  def formatNameForScalar(unit: TimeUnit, count: Long): String = if (count == 1) unit.name else unit.name + "s"
}
