// Stand-in for the host geometry library's engine work (com.esri.core.geometry), written from the project's callers:
// the bridge to JTS, GeoJSON in and out (the forms OpenSearch's geo_shape reads and returns), centers, envelopes and
// coordinate mapping. Shared by the st.geometry package object and the GeometryUtils objects.
package com.esri.core.geometry

import org.locationtech.jts.algorithm.Orientation
import org.locationtech.jts.geom.util.{GeometryFixer, PolygonExtracter}
import org.locationtech.jts.geom.{Coordinate, GeometryFactory, Envelope => JEnvelope, Geometry => JGeometry, Polygon => JPolygon}
import org.locationtech.jts.operation.overlayng.{OverlayNG, OverlayNGRobust}

import scala.collection.JavaConverters._

private[esri] object CoreGeometryOps {
  val factory = new GeometryFactory()

  private def coord(p: Point): Coordinate = new Coordinate(p.x, p.y, p.z)

  private def point(c: Coordinate): Point = {
    val p = new Point(c.x, c.y)
    p.z = c.getZ
    p
  }

  /** Rings combine by the even-odd rule: each ring is made valid, then the rings' areas are XOR-ed. */
  def polygonToJts(p: Polygon): JGeometry = {
    val rings = (0 until p.getPathCount).flatMap { i =>
      val cs = p.path(i).map(coord).foldLeft(Vector.empty[Coordinate]) { (acc, c) =>
        if (acc.nonEmpty && acc.last.equals2D(c)) acc else acc :+ c
      }
      val closed = if (cs.nonEmpty && !cs.head.equals2D(cs.last)) cs :+ cs.head.copy() else cs
      if (closed.size < 4) None else Some(GeometryFixer.fix(factory.createPolygon(closed.toArray)))
    }
    rings.reduceOption((a, b) => OverlayNGRobust.overlay(a, b, OverlayNG.SYMDIFFERENCE)).getOrElse(factory.createPolygon())
  }

  private def polygons(g: JGeometry): Seq[JPolygon] =
    PolygonExtracter.getPolygons(g).asScala.collect { case jp: JPolygon if !jp.isEmpty => jp }

  /** Closed ring coordinates turned the wanted way round. */
  private def oriented(closed: Array[Coordinate], clockwise: Boolean): Array[Coordinate] =
    if (closed.length >= 4 && Orientation.isCCW(closed) == clockwise) closed.reverse else closed

  private def addRing(out: MultiPath, closed: Array[Coordinate], clockwise: Boolean): Unit = {
    val cs = oriented(closed, clockwise)
    val open = if (cs.length > 1 && cs.head.equals2D(cs.last)) cs.init else cs
    if (open.nonEmpty) {
      out.startPath(point(open.head))
      open.tail.foreach(c => out.lineTo(point(c)))
    }
  }

  def polygonFromJts(g: JGeometry): Polygon = {
    val out = new Polygon()
    polygons(g).foreach { jp =>
      addRing(out, jp.getExteriorRing.getCoordinates, clockwise = true)
      for (h <- 0 until jp.getNumInteriorRing) addRing(out, jp.getInteriorRingN(h).getCoordinates, clockwise = false)
    }
    out
  }

  /** Paths as given; a polygon's ring drops a repeated closing vertex. */
  private def fill[T <: MultiPath](out: T, paths: Seq[Seq[Point]]): T = {
    paths.filter(_.nonEmpty).foreach { path =>
      val closing = out.isInstanceOf[Polygon] && path.size > 1 && path.head.x == path.last.x && path.head.y == path.last.y
      val ps = if (closing) path.init else path
      out.startPath(ps.head)
      ps.tail.foreach(out.lineTo)
    }
    out
  }

  def polylineFromPaths(paths: Seq[Seq[Point]]): Polyline = fill(new Polyline(), paths)

  /** Rings kept as given (a repeated closing vertex is dropped). */
  def polygonFromPaths(rings: Seq[Seq[Point]]): Polygon = fill(new Polygon(), rings)

  /** A polygon from rings in any orientation, made simple and oriented. */
  def polygonFromRings(rings: Seq[Seq[Point]]): Polygon = polygonFromJts(polygonToJts(fill(new Polygon(), rings)))

  def toJts(g: Geometry): JGeometry = g match {
    case p: Point => if (p.isEmpty) factory.createPoint() else factory.createPoint(coord(p))
    case m: MultiPoint => factory.createMultiPointFromCoords(m.points.map(coord).toArray)
    case p: Polygon => polygonToJts(p)
    case p: Polyline =>
      factory.createMultiLineString((0 until p.getPathCount).map(p.path).filter(_.size >= 2)
        .map(ps => factory.createLineString(ps.map(coord).toArray)).toArray)
    case e: Envelope =>
      if (e.isEmpty) factory.createPolygon()
      else factory.toGeometry(new JEnvelope(e.getXMin, e.getXMax, e.getYMin, e.getYMax))
    case l: Line =>
      val (s, e) = (l.getStartXY, l.getEndXY)
      factory.createLineString(Array(new Coordinate(s.x, s.y), new Coordinate(e.x, e.y)))
  }

  /** Point: itself; envelope: its middle; otherwise the JTS centroid (area, length or point weighted). */
  def center(g: Geometry): Point2D = g match {
    case p: Point => new Point2D(p.x, p.y)
    case e: Envelope => new Point2D((e.getXMin + e.getXMax) / 2, (e.getYMin + e.getYMax) / 2)
    case _ =>
      val c = toJts(g).getCentroid
      if (c.isEmpty) new Point2D(Double.NaN, Double.NaN) else new Point2D(c.getX, c.getY)
  }

  private def vertices(g: Geometry): Seq[(Double, Double)] = g match {
    case p: Point => if (p.isEmpty) Nil else Seq((p.x, p.y))
    case m: MultiPoint => m.points.map(p => (p.x, p.y))
    case m: MultiPath => m.points.map(p => (p.x, p.y))
    case l: Line => Seq((l.getStartXY.x, l.getStartXY.y), (l.getEndXY.x, l.getEndXY.y))
    case e: Envelope => if (e.isEmpty) Nil else Seq((e.getXMin, e.getYMin), (e.getXMax, e.getYMax))
  }

  def envelopeOf(g: Geometry): Envelope = {
    val vs = vertices(g)
    if (vs.isEmpty) new Envelope()
    else new Envelope(vs.map(_._1).min, vs.map(_._2).min, vs.map(_._1).max, vs.map(_._2).max)
  }

  /** A new geometry of the same kind with every vertex mapped; an envelope maps its densified boundary. */
  def mapXY(g: Geometry, f: (Double, Double) => (Double, Double)): Geometry = g match {
    case p: Point =>
      if (p.isEmpty) p.duplicate
      else {
        val (x, y) = f(p.x, p.y)
        val out = new Point(x, y)
        out.z = p.z
        out
      }
    case m: MultiPoint =>
      val out = new MultiPoint()
      m.points.foreach(p => out.add(mapXY(p, f).asInstanceOf[Point]))
      out
    case m: MultiPath =>
      val out = if (m.isInstanceOf[Polygon]) new Polygon() else new Polyline()
      for (i <- 0 until m.getPathCount) {
        val ps = m.path(i).map(p => mapXY(p, f).asInstanceOf[Point])
        out.startPath(ps.head)
        ps.tail.foreach(out.lineTo)
      }
      out
    case l: Line =>
      val ((x1, y1), (x2, y2)) = (f(l.getStartXY.x, l.getStartXY.y), f(l.getEndXY.x, l.getEndXY.y))
      new Line(x1, y1, x2, y2)
    case e: Envelope =>
      if (e.isEmpty) new Envelope()
      else {
        val n = 16
        val boundary = (0 to n).flatMap { k =>
          val x = e.getXMin + (e.getXMax - e.getXMin) * k / n
          val y = e.getYMin + (e.getYMax - e.getYMin) * k / n
          Seq((x, e.getYMin), (x, e.getYMax), (e.getXMin, y), (e.getXMax, y))
        }.map { case (x, y) => f(x, y) }
        new Envelope(boundary.map(_._1).min, boundary.map(_._2).min, boundary.map(_._1).max, boundary.map(_._2).max)
      }
  }

  // ---- GeoJSON (lon/lat order) ----

  private def pos(x: Double, y: Double, z: Double = Double.NaN): String =
    if (z.isNaN) s"[$x,$y]" else s"[$x,$y,$z]"

  private def pos(p: Point): String = pos(p.x, p.y, p.z)

  private def arr(items: Seq[String]): String = items.mkString("[", ",", "]")

  private def obj(tpe: String, coordinates: String): String = s"""{"type":"$tpe","coordinates":$coordinates}"""

  /** Outer rings are written counter-clockwise and holes clockwise, as RFC 7946 asks; each hole sits with its shell. */
  def toGeoJson(g: Geometry): String = g match {
    case p: Point => obj("Point", if (p.isEmpty) "[]" else pos(p))
    case m: MultiPoint => obj("MultiPoint", arr(m.points.map(pos)))
    case l: Line => obj("LineString", arr(Seq(pos(l.getStartXY.x, l.getStartXY.y), pos(l.getEndXY.x, l.getEndXY.y))))
    case e: Envelope => obj("envelope", arr(Seq(pos(e.getXMin, e.getYMax), pos(e.getXMax, e.getYMin))))
    case p: Polyline =>
      val paths = (0 until p.getPathCount).map(p.path).filter(_.size >= 2).map(ps => arr(ps.map(pos)))
      if (paths.size == 1) obj("LineString", paths.head) else obj("MultiLineString", arr(paths))
    case p: Polygon =>
      def ring(cs: Array[Coordinate], ccw: Boolean): String = arr(oriented(cs, !ccw).map(c => pos(c.x, c.y, c.getZ)))
      val polys = polygons(polygonToJts(p)).map { jp =>
        arr(ring(jp.getExteriorRing.getCoordinates, ccw = true) +:
          (0 until jp.getNumInteriorRing).map(h => ring(jp.getInteriorRingN(h).getCoordinates, ccw = false)))
      }
      if (polys.size == 1) obj("Polygon", polys.head) else obj("MultiPolygon", arr(polys))
  }

  private def seq(v: Any): Seq[Any] = v match {
    case l: java.util.List[_] => l.asScala
    case s: Seq[_] => s
    case a: Array[_] => a.toSeq
    case null => Nil
  }

  private def num(v: Any): Double = v match {
    case n: java.lang.Number => n.doubleValue
    case s: String => s.trim.toDouble
  }

  private def geoJsonPoint(v: Any): Point = {
    val s = seq(v)
    if (s.size < 2) new Point()
    else {
      val p = new Point(num(s.head), num(s(1)))
      if (s.size > 2) p.z = num(s(2))
      p
    }
  }

  private def geoJsonRings(out: Polygon, rings: Any): Unit =
    seq(rings).zipWithIndex.foreach { case (ring, k) =>
      val cs = seq(ring).map(v => coord(geoJsonPoint(v))).toArray
      val closed = if (cs.nonEmpty && !cs.head.equals2D(cs.last)) cs :+ cs.head.copy() else cs
      addRing(out, closed, clockwise = k == 0)
    }

  /** Reads a GeoJSON geometry map (as OpenSearch returns it in _source); shells come back clockwise. */
  def fromGeoJson(m: java.util.Map[String, AnyRef]): Geometry = {
    val c = m.get("coordinates")
    String.valueOf(m.get("type")).toLowerCase match {
      case "point" => geoJsonPoint(c)
      case "multipoint" =>
        val out = new MultiPoint()
        seq(c).foreach(v => out.add(geoJsonPoint(v)))
        out
      case "linestring" => polylineFromPaths(Seq(seq(c).map(geoJsonPoint)))
      case "multilinestring" => polylineFromPaths(seq(c).map(path => seq(path).map(geoJsonPoint)))
      case "polygon" =>
        val out = new Polygon()
        geoJsonRings(out, c)
        out
      case "multipolygon" =>
        val out = new Polygon()
        seq(c).foreach(rings => geoJsonRings(out, rings))
        out
      case "envelope" =>
        val corners = seq(c).map(geoJsonPoint)
        new Envelope(corners.map(_.x).min, corners.map(_.y).min, corners.map(_.x).max, corners.map(_.y).max)
      case other => throw new IllegalArgumentException(s"Unsupported GeoJSON geometry type: $other")
    }
  }
}
