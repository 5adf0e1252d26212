// Stand-in for the host framework's geometry helpers (com.esri.bds.util.GeometryUtils), written from the project's
// callers: proj4j projects (wkid 102100/102113 are EPSG:3857), JTS generalizes (Douglas-Peucker), GeoJSON and geo_point
// values as OpenSearch returns them are read back, and JSON geometries of the service format are parsed.
package com.esri.bds.util

import com.esri.arcgis.bds.EsriGeometryType
import com.esri.bds.Config
import com.esri.core.geometry._
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier
import org.locationtech.proj4j.util.CRSCache
import org.locationtech.proj4j.{CoordinateReferenceSystem, CoordinateTransformFactory, ProjCoordinate}
import org.opensearch.common.geo.{GeoPoint, GeoUtils}

import scala.collection.JavaConverters._
import scala.util.Try

object GeometryUtils {
  val SR_WGS84: SpatialReference = SpatialReference.create(4326)
  val SR_WEB_MERCATOR: SpatialReference = SpatialReference.create(3857)

  /** The WGS84 world extent (a new instance each time, as callers may change it). */
  def DEFAULT_MAP_GEOMETRY_EXTENT: MapGeometry = new MapGeometry(new Envelope(-180, -90, 180, 90), SR_WGS84)

  /** Projects from inSR to outSR; the result is a new geometry of the same class (a point stays a point). */
  def project[T <: Geometry](geometry: T, outSR: SpatialReference, inSR: SpatialReference): T =
    if (geometry == null || outSR == null || inSR == null || geometry.isEmpty ||
      Projection.epsg(outSR) == Projection.epsg(inSR)) geometry
    else CoreGeometryOps.mapXY(geometry, Projection.transform(inSR, outSR)).asInstanceOf[T]

  /** A geometry without a spatial reference is taken as already in outSR. */
  def project(mapGeometry: MapGeometry, outSR: SpatialReference): MapGeometry =
    if (mapGeometry == null || outSR == null || mapGeometry.getSpatialReference == null) mapGeometry
    else new MapGeometry(project(mapGeometry.getGeometry, outSR, mapGeometry.getSpatialReference), outSR)

  /** Douglas-Peucker with maxAllowableOffset (in the geometry's units) for polylines and polygons. */
  def generalize(geometry: Geometry, maxAllowableOffset: Option[String]): Geometry = {
    val offset = maxAllowableOffset.flatMap(s => Try(s.trim.toDouble).toOption).filter(_ > 0)
    (geometry, offset) match {
      case (p: Polygon, Some(d)) =>
        CoreGeometryOps.polygonFromJts(DouglasPeuckerSimplifier.simplify(CoreGeometryOps.polygonToJts(p), d))
      case (p: Polyline, Some(d)) =>
        val simplified = DouglasPeuckerSimplifier.simplify(CoreGeometryOps.toJts(p), d)
        CoreGeometryOps.polylineFromPaths((0 until simplified.getNumGeometries).map { k =>
          simplified.getGeometryN(k).getCoordinates.toSeq.map(c => new Point(c.x, c.y))
        })
      case _ => geometry
    }
  }

  /** [lon, lat] or [lon, lat, z]. */
  def fromGeoPoint(coordinates: Array[Double], returnZ: Boolean): Point =
    pointFromValues(coordinates.toSeq.map(Double.box), returnZ)

  def fromGeoPoint(coordinates: java.util.ArrayList[Double], returnZ: Boolean): Point =
    pointFromValues(coordinates.asInstanceOf[java.util.List[AnyRef]].asScala, returnZ)

  private def pointFromValues(coordinates: Seq[AnyRef], returnZ: Boolean): Point = {
    val values = coordinates.map { case n: java.lang.Number => n.doubleValue; case s => s.toString.toDouble }
    val point = new Point(values.head, values(1))
    if (returnZ && values.size > 2) point.z = values(2)
    point
  }

  /** A geo_point string: "lat,lon", a geohash or WKT POINT. */
  def fromGeoPoint(latLon: String): Point = {
    val gp = new GeoPoint().resetFromString(latLon, true, GeoUtils.EffectivePoint.BOTTOM_LEFT)
    new Point(gp.lon, gp.lat)
  }

  /** Reads the GeoJSON (or "envelope") map of a geo_shape field; a two-point line is read as a Line where asked. */
  def fromGeoShape(geoJson: java.util.Map[String, AnyRef], geometryType: EsriGeometryType): Geometry =
    (CoreGeometryOps.fromGeoJson(geoJson), geometryType) match {
      case (p: Polyline, EsriGeometryType.esriGeometryLine) if p.getPointCount >= 2 =>
        val (s, e) = (p.getPoint(0), p.getPoint(p.getPointCount - 1))
        new Line(s.getX, s.getY, e.getX, e.getY)
      case (g, _) => g
    }

  def normalizeGeometryForUpdate(geometry: Geometry, config: Config): Geometry = geometry

  private lazy val mapper = new ObjectMapper()

  /** A JSON geometry of the service format (x/y, points, paths, rings or xmin..) with its spatialReference (wkid, else latestWkid). */
  def fromEsriJson(json: String): MapGeometry = {
    val node = mapper.readTree(json)
    def point(n: JsonNode): Point =
      if (n == null || !n.get(0).isNumber) new Point()
      else {
        val p = new Point(n.get(0).asDouble, n.get(1).asDouble)
        if (n.size > 2 && n.get(2).isNumber) p.z = n.get(2).asDouble
        p
      }
    def paths(n: JsonNode): Seq[Seq[Point]] = n.elements.asScala.map(_.elements.asScala.map(point).toList).toList
    def num(field: String): Double = Option(node.get(field)).filter(_.isNumber).map(_.asDouble).getOrElse(Double.NaN)
    val geometry: Geometry =
      if (node.has("x")) {
        val p = new Point(num("x"), num("y"))
        if (node.has("z")) p.z = num("z")
        p
      } else if (node.has("points")) {
        val mp = new MultiPoint()
        node.get("points").elements.asScala.foreach(n => mp.add(point(n)))
        mp
      } else if (node.has("paths")) CoreGeometryOps.polylineFromPaths(paths(node.get("paths")))
      else if (node.has("rings")) CoreGeometryOps.polygonFromPaths(paths(node.get("rings")))
      else if (node.has("xmin")) new Envelope(num("xmin"), num("ymin"), num("xmax"), num("ymax"))
      else throw new IllegalArgumentException(s"Not a JSON geometry: $json")
    val sr = Option(node.get("spatialReference"))
      .flatMap(s => Seq("wkid", "latestWkid").map(s.get).find(n => n != null && n.canConvertToInt))
      .map(n => SpatialReference.create(n.asInt)).orNull
    new MapGeometry(geometry, sr)
  }
}

/** proj4j coordinate reference systems by wkid; Web Mercator wkids map to EPSG:3857. */
private[util] object Projection {
  private val cache = new CRSCache()

  def epsg(sr: SpatialReference): Int = sr.getID match {
    case 102100 | 102113 | 900913 => 3857
    case wkid => wkid
  }

  private def crs(sr: SpatialReference): CoordinateReferenceSystem =
    Try(cache.createFromName(s"EPSG:${epsg(sr)}")).toOption.flatMap(Option(_))
      .getOrElse(cache.createFromName(s"ESRI:${sr.getID}"))

  /** Latitudes are held inside Web Mercator's range when going from geographic coordinates to it. */
  def transform(inSR: SpatialReference, outSR: SpatialReference): (Double, Double) => (Double, Double) = {
    val (source, target) = (crs(inSR), crs(outSR))
    val transform = new CoordinateTransformFactory().createTransform(source, target)
    val clampLatitude = source.isGeographic && epsg(outSR) == 3857
    (x, y) => {
      val out = new ProjCoordinate()
      transform.transform(new ProjCoordinate(x, if (clampLatitude) math.max(-85.0511287798, math.min(85.0511287798, y)) else y), out)
      (out.x, out.y)
    }
  }
}
