// Stand-in for the host framework's query answers (com.esri.bds.model result sets), written from the project's callers.
package com.esri.bds.model

import com.esri.arcgis.bds.json.EsriGeometryTypeWrapper
import com.esri.core.geometry.{Geometry, MapGeometry, SpatialReference}

/** What a query answers. */
trait ResultSet

case class ErrorResultSet(status: Int, message: String) extends ResultSet

case class Feature(attributes: Map[String, Any],
                   geometry: Option[Geometry] = None,
                   centroid: Option[Geometry] = None,
                   geometryFields: Option[Array[Field]] = None,
                   aggregateGeometries: Option[Map[String, Geometry]] = None)

case class FeatureSet(features: Array[Feature],
                      fields: Array[Field],
                      displayFieldName: String,
                      objectIdFieldName: Option[String] = None,
                      globalIdFieldName: Option[String] = None,
                      spatialReference: SpatialReference = null,
                      esriGeometryType: Option[EsriGeometryTypeWrapper] = None,
                      fieldAliases: Map[String, String] = Map.empty,
                      exceededTransferLimit: Option[Boolean] = None) extends ResultSet

case class FeatureSetCountOnly(count: Long) extends ResultSet

case class FeatureSetUniqueIdsOnly(uniqueIdFieldName: String, uniqueIds: Array[String],
                                   exceededTransferLimit: Option[Boolean] = None) extends ResultSet

case class FeatureSetObjectIdsOnly(objectIdFieldName: String, objectIds: Array[Long],
                                   exceededTransferLimit: Option[Boolean] = None) extends ResultSet

case class FeatureSetExtentOnly(extent: MapGeometry) extends ResultSet

case class FeatureSetCountAndExtentOnly(count: Long, extent: MapGeometry) extends ResultSet

/** The answer of a map (multi-layer) query: one result per layer. */
case class MapFeatureSet(results: Array[ResultSet]) extends ResultSet

/** Space-time bins: the features of each time bin, keyed by the bin's start time. */
case class SpaceTimeFeatureSet(spaceTimeFeatures: Map[Long, Array[Feature]], metadata: Metadata) extends ResultSet

case class Metadata(fields: Array[Field],
                    startTime: Long,
                    endTime: Long,
                    interval: Int,
                    unitName: String,
                    timeExtent: String,
                    displayFieldName: String,
                    objectIdFieldName: Option[String] = None,
                    spatialReference: SpatialReference = null,
                    esriGeometryType: Option[EsriGeometryTypeWrapper] = None,
                    countMax: Long = 0L,
                    fieldAliases: Map[String, String] = Map.empty,
                    exceededTransferLimit: Option[Boolean] = None)

object Metadata {
  val empty: Metadata = Metadata(Array.empty, 0L, 0L, 0, "", "", "")
}

/** The time range of the bins and the largest count of a cell. */
case class SpaceTimeStatistics(startTimeValue: Long, endTimeValue: Long, countMax: Long)

/** Gathers space-time statistics while the bins are read. */
class SpaceTimeStatisticsAccumulator {
  private var minTime = Long.MaxValue
  private var maxTime = Long.MinValue
  private var maxCount = 0L

  def time(t: Long): Unit = {
    minTime = math.min(minTime, t)
    maxTime = math.max(maxTime, t)
  }

  def count(n: Long): Unit = maxCount = math.max(maxCount, n)

  def getStatistics: SpaceTimeStatistics =
    if (minTime > maxTime) SpaceTimeStatistics(0L, 0L, maxCount) else SpaceTimeStatistics(minTime, maxTime, maxCount)
}
