// Stand-in for the store client library's value conversions (com.esri.arcgis.bds.SafeCast), written from the
// project's callers. A value that is absent or cannot be converted gives None or the default.
package com.esri.arcgis.bds

import scala.util.Try

object SafeCast {

  private def value(v: Any): Option[Any] = v match {
    case Some(x) => value(x)
    case None | null => None
    case x => Some(x)
  }

  private def number(v: Any): Option[Double] = value(v).flatMap {
    case n: java.lang.Number => Some(n.doubleValue)
    case s: String => Try(s.trim.toDouble).toOption
    case _ => None
  }

  private def long(v: Any): Option[Long] = value(v).flatMap {
    case n: java.lang.Number => Some(n.longValue)
    case s: String => Try(s.trim.toLong).toOption.orElse(number(s).map(_.toLong))
    case _ => None
  }

  def asStringOpt(m: java.util.Map[String, Any], key: String): Option[String] = value(m.get(key)).map(_.toString)

  def asDoubleOpt(m: java.util.Map[String, Any], key: String): Option[Double] = number(m.get(key))

  def asFloatOpt(m: java.util.Map[String, Any], key: String): Option[Float] = number(m.get(key)).map(_.toFloat)

  def asLongOpt(m: java.util.Map[String, Any], key: String): Option[Long] = long(m.get(key))

  def asIntOpt(m: java.util.Map[String, Any], key: String): Option[Int] = long(m.get(key)).map(_.toInt)

  def asShortOpt(m: java.util.Map[String, Any], key: String): Option[Short] = long(m.get(key)).map(_.toShort)

  def asLong(m: java.util.Map[String, Any], key: String, default: Long): Long = long(m.get(key)).getOrElse(default)

  /** An absent value is the empty string. */
  def anyAsString(v: Any): String = value(v).map(_.toString).getOrElse("")

  def anyAsDouble(v: Any, default: Double): Double = number(v).getOrElse(default)

  def anyAsFloat(v: Any, default: Float): Float = number(v).map(_.toFloat).getOrElse(default)

  def anyAsLong(v: Any, default: Long): Long = long(v).getOrElse(default)

  def anyAsInt(v: Any, default: Int): Int = long(v).map(_.toInt).getOrElse(default)

  def anyAsShort(v: Any, default: Short): Short = long(v).map(_.toShort).getOrElse(default)
}
