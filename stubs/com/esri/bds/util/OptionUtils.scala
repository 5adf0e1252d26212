// Stand-in for the host framework's Option helpers (com.esri.bds.util.OptionUtils), written from the project's callers.
package com.esri.bds.util

import scala.util.Try

object OptionUtils {

  implicit class OptionUtilsString(val option: Option[String]) {

    /** The trimmed text, or None when absent, null or blank. */
    def clean: Option[String] = option.flatMap(Option(_)).map(_.trim).filter(_.nonEmpty)

    /** The value as an Int, or the default when absent or not an integer. */
    def getInt(default: Int = 0): Int = clean.flatMap(s => Try(s.toInt).toOption).getOrElse(default)
  }

  implicit class OptionUtilsAny(val option: Option[Any]) {

    /** The value as a Long (a number, or text holding one), or the default otherwise. */
    def getLong(default: Long = 0L): Long = option match {
      case Some(n: java.lang.Number) => n.longValue
      case Some(s: String) => Try(s.trim.toLong).getOrElse(default)
      case _ => default
    }
  }
}
