/*
 * Turns the time, distance, geometry and geohash parts of a feature query into OpenSearch query
 * filters, then combines those filters into one. Each nested class is a Request step whose build
 * reads and changes a shared SearchRequest. Each filter step adds its QueryBuilders through
 * addFilter and sets a matching has…Filter flag. ParseDistanceFilter stores
 * request.distanceFilter, which ApplySpaceFilter reads, so it has to run first. ApplyAllFilters
 * reads request.filters, so it has to run after every step that adds filters.
 */
package com.esri.bds.dialect.opensearch.query

import com.esri.arcgis.bds.EsriGeometryType
import com.esri.arcgis.st.geometry._
import com.esri.bds.dialect.opensearch.{DistanceFilter, Messages}
import com.esri.bds.model.{Field, SpatialRel}
import com.esri.bds.util.{BdsUtils, GeoHashUtils}
import com.esri.core.geometry._
import com.esri.rf.HttpException
import org.locationtech.jts.geom.Coordinate
import org.opensearch.common.geo.builders.EnvelopeBuilder
import org.opensearch.common.geo.parsers.ShapeParser
import org.opensearch.common.unit.DistanceUnit
import org.opensearch.common.xcontent.json.JsonXContent
import org.opensearch.common.geo.GeoPoint
import org.opensearch.core.xcontent.{DeprecationHandler, NamedXContentRegistry}
import org.opensearch.index.query.QueryBuilders._
import org.opensearch.index.query._

import scala.collection.JavaConverters._

object Filter {

  /**
    * apply time filter as range, or as term for a single time instant
    */
  class ApplyTimeFilter extends Request {
    /**
     * Parses queryRequest.time into optional start and end strings. "1000,2000" yields both parts,
     * "1000" yields only a start, and ",2000" yields an empty start with an end of 2000. A blank
     * or missing value sets hasTime to false, so no filter is tried.
     */
    override def build(request: SearchRequest): Unit = {
      val queryRequest = request.queryRequest
      val (startTime: Option[String], endTime: Option[String], hasTime: Boolean) = queryRequest.time match {
        case Some(timeExtent) if !timeExtent.trim.isEmpty && timeExtent.contains(",") =>
          // The -1 limit keeps trailing empty strings, so "1000," splits into two parts rather
          // than one.
          timeExtent.split(",", -1) match {
            // Both parts are trimmed, so "1000 , 2000" works; an empty part, as in "1000,", leaves
            // that side open. More than two parts give no time filter.
            case Array(startTime, endTime) => (Option(startTime.trim), Option(endTime.trim), true)
            case _ => (None, None, false)
          }
        // A value with no comma is a single instant. getTimeFilter turns it into an exact term
        // match.
        case Some(timeExtent) if !timeExtent.trim.isEmpty => (Option(timeExtent.trim), None, true)
        case _ => (None, None, false)
      }
      if (hasTime) {
        // A missing start time field becomes null, which getTimeFilter checks for and answers with
        // None.
        val timeField: Field = request.fields.startTimeField.orNull
        // hasTimeFilter is set only when a filter was actually produced, not merely when a time
        // value was given.
        getTimeFilter(timeField, startTime, endTime) foreach { filter =>
          request.addFilter(filter)
          request.hasTimeFilter = true
        }
      }
    }

    /**
     * Builds the time query on the start time field. When both parts exist, only bounds that parse
     * as a long are set, and the upper bound is exclusive. For example, "1000,2000" matches 1000
     * <= t < 2000, and ",2000" sets only the upper bound.
     */
    private def getTimeFilter(timeField: Field, startTime: Option[String], endTime: Option[String]): Option[QueryBuilder] = {
      (timeField, startTime, endTime) match {
        case _ if timeField == null || timeField.name.isEmpty => None
        case (_, Some(st), Some(et)) =>
          val rangeFilter = rangeQuery(timeField.name)
          if (BdsUtils.toLongOption(st).isDefined) rangeFilter.from(st)
          if (BdsUtils.toLongOption(et).isDefined) rangeFilter.to(et)
          rangeFilter.includeUpper(false)
          Option(rangeFilter)
        // A lone numeric instant becomes a term query on its Long value. A lone non-numeric value
        // gives no filter.
        case (_, Some(st), None) if BdsUtils.toLongOption(st).isDefined =>
          Option(termQuery(timeField.name, st.toLong))
        case _ => None
      }
    }
  }

  /**
    * parse distance and units of a point query into a distance filter
    */
  class ParseDistanceFilter() extends Request {
    override def build(request: SearchRequest): Unit = {
      val queryRequest = request.queryRequest
      (queryRequest.geometry, queryRequest.distance) match {
        case (Some(point: Point), Some(dist: String)) if dist != null && !dist.trim.isEmpty =>
          // Unit codes are compared case-insensitively. Both nautical mile codes map to the same
          // unit, and a missing or unknown code falls back to miles.
          val unit: DistanceUnit = queryRequest.units match {
            case Some(u: String) if u.equalsIgnoreCase("esriSRUnit_Meter") => DistanceUnit.METERS
            case Some(u: String) if u.equalsIgnoreCase("esriSRUnit_StatuteMile") => DistanceUnit.MILES
            case Some(u: String) if u.equalsIgnoreCase("esriSRUnit_Foot") => DistanceUnit.FEET
            case Some(u: String) if u.equalsIgnoreCase("esriSRUnit_Kilometer") => DistanceUnit.KILOMETERS
            case Some(u: String) if u.equalsIgnoreCase("esriSRUnit_NauticalMile") => DistanceUnit.NAUTICALMILES
            case Some(u: String) if u.equalsIgnoreCase("esriSRUnit_USNauticalMile") => DistanceUnit.NAUTICALMILES
            case _ => DistanceUnit.MILES
          }
          // Stored on the request for ApplySpaceFilter, which turns it into a geo-distance query.
          request.distanceFilter = DistanceFilter(point, dist.toDouble, unit)
        case _ => // ignore
      }
    }
  }

  class ApplySpaceFilter extends Request {
    /**
     * Adds one filter for the query geometry and one for each view filter that has a geometry.
     * ApplyAllFilters later ANDs these separate filters together.
     */
    override def build(request: SearchRequest): Unit = {
      val geometryFieldName: String = request.fields.geometryFieldName
      val geometryType: EsriGeometryType = request.fields.getEsriGeometryType
      val spatialGeometry: Geometry = request.queryRequest.geometry.orNull
      // Option turns an unset (null) distance filter into None.
      val distanceFilter: Option[DistanceFilter] = Option(request.distanceFilter)
      val spatialRel: Option[String] = request.queryRequest.spatialRel
      val spaceFilter = getSpaceFilter(geometryFieldName, geometryType, spatialGeometry, distanceFilter, spatialRel)
      spaceFilter foreach { filter =>
        request.hasSpaceFilter = true
        request.addFilter(filter)
      }
      // == handle view filter ==
      val viewLayerDefinitionFilter = request.config.viewLayerDefinitionFilter
      // View filters always pass None as the distance filter, so a point view geometry produces no
      // filter.
      viewLayerDefinitionFilter.foreach(viewSpatialFilter => {
        if (viewSpatialFilter.geometry.isDefined) {
          val geometryFieldName = viewSpatialFilter.fieldName.getOrElse(request.fields.geometryFieldName)
          val spatialRel = viewSpatialFilter.operator
          // Convert viewSpatialFilter.geometry to WGS84
          val geometryWGS84 = viewSpatialFilter.getGeometryWGS84
          // A missing geometry type becomes esriGeometryUnknown, and getSpaceFilter then returns
          // None.
          val esriGeometryTypeStr = viewSpatialFilter.geometryType.getOrElse("esriGeometryTypeUnknown")
          val esriGeometryType = EsriGeometryType.fromString(esriGeometryTypeStr)
          val viewSpaceFilter = getSpaceFilter(geometryFieldName, esriGeometryType, geometryWGS84, None, spatialRel)
          viewSpaceFilter foreach { filter =>
            request.hasViewSpaceFilter = true
            request.addFilter(filter)
          }
        }
      })
    }

    /**
     * Chooses the query form from the field's geometry type, not the query geometry's type. Types
     * outside the list are queried with point-style queries: geo-distance, bounding box or
     * geo-polygon. Listed types are queried with shape queries that honour spatialRel. X is read
     * as longitude and Y as latitude. An unknown type or a null geometry gives None.
     */
    private def getSpaceFilter(geometryFieldName: String, geometryType: EsriGeometryType,
                               geometryWGS84: Geometry, distanceFilter: Option[DistanceFilter],
                               spatialRel: Option[String]): Option[QueryBuilder] = {
      val esriGeometryUnknown: EsriGeometryType = EsriGeometryType.esriGeometryUnknown
      (geometryType, geometryWGS84) match {
        case (geoType, _) if geoType != esriGeometryUnknown && geometryWGS84 != null =>
          val spatialOperator = SpatialRel.fromString(spatialRel.getOrElse(""))
          // Create filter for the given geometry
          val isPolygonal = List(EsriGeometryType.esriGeometryEnvelope, EsriGeometryType.esriGeometryLine,
            EsriGeometryType.esriGeometryMultipoint, EsriGeometryType.esriGeometryPolygon, EsriGeometryType.esriGeometryPolyline).contains(geometryType)
          // Check if it is polygonal
          (isPolygonal, geometryWGS84) match {
            // A point query on a point-style field works only through the distance filter; without
            // one it gives None. The circle's centre comes from distFilter.point.
            case (false, pt: Point) => // Not Polygonal
              distanceFilter match {
                case Some(distFilter: DistanceFilter) =>
                  Option(geoDistanceQuery(geometryFieldName)
                    .point(distFilter.point.getY, distFilter.point.getX)
                    .distance(distFilter.distance, distFilter.unit))
                case _ => None
              }
            case (false, env: Envelope) => // Not Polygonal
              // The corners go in top, left, bottom, right order. An envelope with x -10..10 and y
              // -5..5 gives top 5, left -10, bottom -5, right 10. spatialRel is ignored on this
              // path.
              Option(geoBoundingBoxQuery(geometryFieldName).setCorners(env.getYMax, env.getXMin, env.getYMin, env.getXMax))
            case (false, pgn: Polygon) => // Not Polygonal
              // The polygon is OGC-simplified, and each ring then becomes its own geo-polygon
              // query. A ring whose calculateRingArea2D value is positive goes in should; any
              // other ring goes in mustNot. A bool query with should clauses and no must or filter
              // clauses needs at least one should clause to match. A hit must therefore lie in
              // some positive-area ring and in no other ring.
              val simplifiedEsriPolygon = OperatorSimplifyOGC.local.execute(pgn, null, true, null).asInstanceOf[Polygon]
              val boolQuery = QueryBuilders.boolQuery()
              var i = 0
              while (i < simplifiedEsriPolygon.getPathCount) {
                val ring = new Polygon()
                // Copies path i alone into a new single-ring polygon, so its points can be read
                // with indexes starting at 0.
                ring.addPath(simplifiedEsriPolygon, i, true)
                val pointArray = {
                  var pArr = List[GeoPoint]()
                  // GeoPoint takes latitude first, so Y comes before X.
                  for (j <- 0 until ring.getPointCount) {
                    val point: Point = ring.getPoint(j)
                    pArr :+= new GeoPoint(point.getY, point.getX)
                  }
                  pArr
                }
                val polygonQuery = geoPolygonQuery(geometryFieldName, pointArray.asJava)
                // outer ring
                if (simplifiedEsriPolygon.calculateRingArea2D(i) > 0) boolQuery.should(polygonQuery)
                // inner ring, if any
                else boolQuery.mustNot(polygonQuery)

                i += 1
              }
              Option(boolQuery)
            // Builds an envelope shape from its top-left and bottom-right corners as (x, y).
            // EnvelopeIntersects is treated the same as Intersects. Any relation other than
            // Intersects, EnvelopeIntersects, Within or Disjoint ends the request with a 400.
            case (true, env: Envelope) => // Polygonal
              val shapeBuilder = new EnvelopeBuilder(
                new Coordinate(env.getXMin, env.getYMax), new Coordinate(env.getXMax, env.getYMin)
              )
              spatialOperator match {
                case SpatialRel.esriSpatialRelIntersects | SpatialRel.esriSpatialRelEnvelopeIntersects =>
                  Option(geoIntersectionQuery(geometryFieldName, shapeBuilder))
                case SpatialRel.esriSpatialRelWithin => Option(geoWithinQuery(geometryFieldName, shapeBuilder))
                case SpatialRel.esriSpatialRelDisjoint => Option(geoDisjointQuery(geometryFieldName, shapeBuilder))
                case _ =>
                  throw new HttpException(400, Messages.getString("BDS_SPATIAL_REL_NOT_SUPPORTED", spatialRel.getOrElse("")))
              }
            case (true, polyline: Polyline) =>
              // Converts the polyline to GeoJSON and hands it to the OpenSearch shape parser.
              // nextToken moves the parser onto the opening object, which ShapeParser.parse
              // expects.
              val geometryAsGeoJson: String = polyline.toGeoJson
              val parser = JsonXContent.jsonXContent.createParser(
                NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, geometryAsGeoJson
              )
              parser.nextToken()
              val shapeBuilder = ShapeParser.parse(parser)
              spatialOperator match {
                case SpatialRel.esriSpatialRelIntersects | SpatialRel.esriSpatialRelEnvelopeIntersects =>
                  Option(geoIntersectionQuery(geometryFieldName, shapeBuilder))
                case SpatialRel.esriSpatialRelWithin => Option(geoWithinQuery(geometryFieldName, shapeBuilder))
                case SpatialRel.esriSpatialRelDisjoint => Option(geoDisjointQuery(geometryFieldName, shapeBuilder))
                case _ =>
                  throw new HttpException(400, Messages.getString("BDS_SPATIAL_REL_NOT_SUPPORTED", spatialRel.getOrElse("")))
              }
            // Uses the same GeoJSON round trip and relation mapping as the polyline case,
            // including the 400 for unsupported relations.
            case (true, pgn: Polygon) =>
              val geometryAsGeoJson: String = pgn.toGeoJson
              val parser = JsonXContent.jsonXContent.createParser(
                NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, geometryAsGeoJson
              )
              parser.nextToken()
              val shapeBuilder = ShapeParser.parse(parser)
              spatialOperator match {
                case SpatialRel.esriSpatialRelIntersects | SpatialRel.esriSpatialRelEnvelopeIntersects =>
                  Option(geoIntersectionQuery(geometryFieldName, shapeBuilder))
                case SpatialRel.esriSpatialRelWithin => Option(geoWithinQuery(geometryFieldName, shapeBuilder))
                case SpatialRel.esriSpatialRelDisjoint => Option(geoDisjointQuery(geometryFieldName, shapeBuilder))
                case _ =>
                  throw new HttpException(400, Messages.getString("BDS_SPATIAL_REL_NOT_SUPPORTED", spatialRel.getOrElse("")))
              }
            // Any other pairing, such as a point on a shape field or a polyline on a point-style
            // field, adds no filter.
            case _ => None
          }
        case _ => None
      }
    }
  }

  class ApplyGeoHashFilter extends Request {
    /**
     * Decodes a non-blank geohash into its cell's bounding box and filters on it with the same
     * top, left, bottom, right corner order.
     */
    override def build(request: SearchRequest): Unit = {
      val queryRequest = request.queryRequest
      val geometryFieldName: String = request.fields.geometryFieldName
      queryRequest.geoHash foreach { geoHashStr =>
        if (!geoHashStr.trim.isEmpty) {
          val extent: Envelope2D = GeoHashUtils.decodeEnvelope2D(geoHashStr)
          val filter = geoBoundingBoxQuery(geometryFieldName)
            .setCorners(extent.ymax, extent.xmin, extent.ymin, extent.xmax)
          request.hasGeoHashFilter = true
          request.addFilter(filter)
        }
      }
    }
  }

  /**
    * combine all relevant filters
    */
  class ApplyAllFilters extends Request {
    /**
     * Installs the collected filters as the search's post filter. A single filter is used as it
     * is; several are ANDed as must clauses. appliedFilter records what was installed. With no
     * filters, nothing is set.
     */
    override def build(request: SearchRequest): Unit = {
      if (request.filters.nonEmpty) {
        if (request.filters.length == 1) {
          request.searchSource.postFilter(request.filters.head)
          request.appliedFilter = request.filters.head
        } else {
          val combo = boolQuery
          request.filters.foreach(qb => combo.must(qb))
          request.searchSource.postFilter(combo)
          request.appliedFilter = combo
        }
      }
    }
  }

}
