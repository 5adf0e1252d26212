// Stand-in for the host framework's request validators (com.esri.bds.util.ValidatorUtils), written from the project's callers.
package com.esri.bds.util

import com.esri.rf.HttpException
import org.json.{JSONArray, JSONObject, JSONTokener}

import scala.collection.JavaConverters._
import scala.util.Try

object ValidatorUtils {

  implicit class StringOptionValidation(val option: Option[String]) {

    /**
     * The where clause of each layer in a layerDefs parameter, keyed by layer id: {"0": "where", ...} or
     * [{"layerId": 0, "where": "..."}, ...]. Absent or blank gives an empty map; other text is a 400.
     */
    def parseLayerDefs: Map[String, String] = option.map(_.trim).filter(_.nonEmpty) match {
      case None => Map.empty
      case Some(text) =>
        Try(new JSONTokener(text).nextValue()).toOption match {
          case Some(defs: JSONObject) =>
            defs.keySet.asScala.map(key => key -> defs.get(key).toString).toMap
          case Some(defs: JSONArray) =>
            (0 until defs.length).map(defs.getJSONObject)
              .filter(d => d.has("layerId") && d.has("where"))
              .map(d => d.get("layerId").toString -> d.get("where").toString).toMap
          case _ => throw new HttpException(400, s"Invalid layerDefs: $text")
        }
    }
  }
}
