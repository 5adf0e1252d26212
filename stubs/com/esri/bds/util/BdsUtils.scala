// Stand-in for the host framework's small helpers (com.esri.bds.util.BdsUtils), written from the project's callers.
package com.esri.bds.util

import scala.util.Try

object BdsUtils {

  /** The text as a Long, or None when it is null or no integer. */
  def toLongOption(s: String): Option[Long] = Option(s).flatMap(v => Try(v.trim.toLong).toOption)
}
