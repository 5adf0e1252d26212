// Stand-in for the host framework's query request model (com.esri.bds.model), written from the project's callers.
package com.esri.bds.model

import com.esri.arcgis.st.time.TimeUnit
import com.esri.bds.util.GeometryUtils
import com.esri.bds.util.ValidatorUtils.StringOptionValidation
import com.esri.core.geometry.{Geometry, SpatialReference}

/**
 * A query as the host hands it to a dialect. The geometry is in WGS84; `outSR` is the spatial reference of the
 * answer. Every member but the data source name has a default meaning "not given".
 */
case class QueryRequest(f: Option[String] = None,
                        dataSourceName: String,
                        id: Option[Int] = None,
                        where: Option[String] = None,
                        objectIds: Array[String] = Array.empty,
                        uniqueIds: Array[String] = Array.empty,
                        text: Option[String] = None,
                        searchTextFields: Option[String] = None,
                        searchTextFuzzyMatch: Boolean = false,
                        time: Option[String] = None,
                        geometry: Option[Geometry] = None,
                        spatialRel: Option[String] = None,
                        distance: Option[String] = None,
                        units: Option[String] = None,
                        geoHash: Option[String] = None,
                        layerDefs: Option[String] = None,
                        outFields: Option[String] = None,
                        returnGeometry: Option[Boolean] = None,
                        returnZ: Option[Boolean] = None,
                        returnCentroid: Option[Boolean] = None,
                        returnIdsOnly: Option[Boolean] = None,
                        returnUniqueIdsOnly: Option[Boolean] = None,
                        returnCountOnly: Option[Boolean] = None,
                        returnExtentOnly: Option[Boolean] = None,
                        returnDistinctValues: Option[Boolean] = None,
                        outSR: SpatialReference = GeometryUtils.SR_WGS84,
                        maxAllowableOffset: Option[String] = None,
                        geometryPrecision: Option[String] = None,
                        orderByFields: Option[String] = None,
                        groupByFieldsForStatistics: Option[String] = None,
                        outStatistics: Option[Array[OutStatistics]] = None,
                        havingClause: Option[String] = None,
                        resultOffset: Option[String] = None,
                        resultRecordCount: Option[Int] = None,
                        resultType: ResultType = null,
                        topFilter: Option[TopFilter] = None,
                        bin: Option[DateBin] = None,
                        binField: Option[String] = None,
                        binOrder: Option[String] = None,
                        binBoundaryAlias: Option[String] = None,
                        lodType: Option[LodType] = None,
                        lod: Option[String] = None,
                        lodSR: SpatialReference = null,
                        returnClusters: Option[Boolean] = None,
                        returnFullLodGrid: Option[Boolean] = None,
                        timeInterval: Option[Int] = None,
                        timeUnit: Option[TimeUnit] = None,
                        userInfo: Option[UserInfo] = None) {

  /**
   * This request with its own clause ANDed with another one: its where, or where that is absent or blank, the
   * layerDefs entry of its layer (id, else "0"). A blank or absent other clause adds nothing.
   */
  def andWhere(other: Option[String]): QueryRequest = {
    def given(clause: Option[String]) = clause.filter(c => c != null && c.trim.nonEmpty)
    def matchesAll(clause: String) = clause.replaceAll("\\s", "") == "1=1"
    val own = given(where).orElse(given(StringOptionValidation(layerDefs).parseLayerDefs.get(id.getOrElse(0).toString)))
    (own, given(other)) match {
      case (_, None) => this
      case (None, Some(b)) => copy(where = Some(b))
      case (Some(a), Some(b)) if matchesAll(a) => copy(where = Some(b))
      case (Some(a), Some(b)) if matchesAll(b) => copy(where = Some(a))
      case (Some(a), Some(b)) => copy(where = Some(s"($a) AND ($b)"))
    }
  }

  def andWhere(other: String): QueryRequest = andWhere(Option(other))

  def withResultRecordCount(count: Option[Int]): QueryRequest = copy(resultRecordCount = count)

  def withResultOffset(offset: Option[String]): QueryRequest = copy(resultOffset = offset)

  def withOrderByFields(fields: Option[String]): QueryRequest = copy(orderByFields = fields)
}

/** The user a request is made for. */
case class UserInfo(userName: String)

/** One entry of a layerDefs parameter in its JSON array form. */
case class LayerDefs(layerId: Option[Int] = None, where: Option[String] = None, outFields: Option[String] = None)

/** The topFilter of a top-features query: fields are comma lists, as the request gives them. */
case class TopFilter(groupByFields: String, topCount: Int, orderByFields: String) extends Json4sLike

/** A date bin of a date-bins query. */
sealed trait DateBin extends Json4sLike

case class DateFixedBin(fixedBin: FixedBin) extends DateBin

case class DateCalendarBin(calendarBin: CalendarBin) extends DateBin

case class FixedBin(number: Int, unit: String, offset: Option[BinOffset] = None)

case class CalendarBin(unit: String, timezone: Option[String] = None, offset: Option[BinOffset] = None)

case class BinOffset(number: Int, unit: String)

sealed abstract class ResultType(val name: String) {
  override def toString: String = name
}

object ResultType {
  case object standard extends ResultType("standard")
  case object tile extends ResultType("tile")
}

sealed abstract class SpatialRel(val name: String) {
  override def toString: String = name
}

object SpatialRel {
  case object esriSpatialRelIntersects extends SpatialRel("esriSpatialRelIntersects")
  case object esriSpatialRelEnvelopeIntersects extends SpatialRel("esriSpatialRelEnvelopeIntersects")
  case object esriSpatialRelIndexIntersects extends SpatialRel("esriSpatialRelIndexIntersects")
  case object esriSpatialRelContains extends SpatialRel("esriSpatialRelContains")
  case object esriSpatialRelCrosses extends SpatialRel("esriSpatialRelCrosses")
  case object esriSpatialRelOverlaps extends SpatialRel("esriSpatialRelOverlaps")
  case object esriSpatialRelTouches extends SpatialRel("esriSpatialRelTouches")
  case object esriSpatialRelWithin extends SpatialRel("esriSpatialRelWithin")
  case object esriSpatialRelDisjoint extends SpatialRel("esriSpatialRelDisjoint")
  case object esriSpatialRelRelation extends SpatialRel("esriSpatialRelRelation")

  private val all = Seq(esriSpatialRelIntersects, esriSpatialRelEnvelopeIntersects, esriSpatialRelIndexIntersects,
    esriSpatialRelContains, esriSpatialRelCrosses, esriSpatialRelOverlaps, esriSpatialRelTouches, esriSpatialRelWithin,
    esriSpatialRelDisjoint, esriSpatialRelRelation)

  /** An absent (empty) relation means intersects; a name that is no relation answers null. */
  def fromString(name: String): SpatialRel =
    if (name == null || name.trim.isEmpty) esriSpatialRelIntersects
    else all.find(_.name.equalsIgnoreCase(name.trim)).orNull
}

/** The cell style of a level-of-detail (LOD) aggregation; `toString` is its name. */
sealed abstract class LodType(val name: String) {
  override def toString: String = name
}

object LodType {
  case object geohash extends LodType("geohash")
  case object square extends LodType("square")
  case object flatTriangle extends LodType("flatTriangle")
  case object pointyTriangle extends LodType("pointyTriangle")
  case object flatHexagon extends LodType("flatHexagon")
  case object pointyHexagon extends LodType("pointyHexagon")
  case object unknown extends LodType("unknown")

  private val all = Seq(geohash, square, flatTriangle, pointyTriangle, flatHexagon, pointyHexagon)

  def fromString(name: String): LodType = all.find(_.name.equalsIgnoreCase(name)).getOrElse(unknown)
}

sealed abstract class StatisticType(val name: String) {
  override def toString: String = name
}

object StatisticType {
  case object Count extends StatisticType("count")
  case object CountDistinct extends StatisticType("countDistinct")
  case object Sum extends StatisticType("sum")
  case object Min extends StatisticType("min")
  case object Max extends StatisticType("max")
  case object Avg extends StatisticType("avg")
  case object Stddev extends StatisticType("stddev")
  case object Var extends StatisticType("var")
  case object EnvelopeAggregate extends StatisticType("envelopeAggregate")
  case object CentroidAggregate extends StatisticType("centroidAggregate")
  case object ConvexHullAggregate extends StatisticType("convexHullAggregate")
}

/** One requested statistic: its type, the field it is taken on and the name of the answer's field. */
case class OutStatistics(statisticType: StatisticType, onStatisticField: String, outStatisticFieldName: String) {
  def toJson(): String = {
    import org.json4s.JsonDSL._
    org.json4s.jackson.JsonMethods.compact(org.json4s.jackson.JsonMethods.render(
      ("statisticType" -> statisticType.name) ~ ("onStatisticField" -> onStatisticField) ~
        ("outStatisticFieldName" -> outStatisticFieldName)))
  }
}
