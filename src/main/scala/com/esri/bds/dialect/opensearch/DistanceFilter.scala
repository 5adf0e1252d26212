package com.esri.bds.dialect.opensearch

import com.esri.arcgis.st.geometry.Point
import com.esri.bds.model.Json4sLike
import org.opensearch.common.unit.DistanceUnit

/**
  * Represents a distance filter.
  *
  * @param point    center point of search area.
  * @param distance search distance.
  * @param unit     unit of distance.
  */
case class DistanceFilter(point: Point,
                          distance: Double,
                          unit: DistanceUnit) extends Json4sLike
