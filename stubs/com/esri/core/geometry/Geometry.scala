// Stand-in for the host's geometry library (com.esri.core.geometry): small classes of our own holding coordinates,
// written from the project's callers. Polygon rings follow one rule: an outer ring runs clockwise and has a positive
// calculateRingArea2D, a hole runs counter-clockwise. JTS does the topology work (see CoreGeometryOps).
package com.esri.core.geometry

import com.esri.arcgis.st.geometry.GeometryType

import scala.collection.mutable.ArrayBuffer

/**
 * Geometry gathers the stub's vertex classes, and its default dropAttribute ignores its argument
 * and does nothing. Any geometry here that does not override it keeps its attributes, unlike the
 * library, where dropping semantics 1 (Z) removes Z from any geometry.
 */
abstract class Geometry {
  def isEmpty: Boolean

  def getType: GeometryType

  /** Drops a vertex attribute; 1 is Z. */
  def dropAttribute(semantics: Int): Unit = ()
}

class Point2D(var x: Double, var y: Double) {
  def this() = this(0, 0)

  def setCoords(x: Double, y: Double): Unit = {
    this.x = x
    this.y = y
  }
}

class Point(var x: Double, var y: Double) extends Geometry {
  private[esri] var z: Double = Double.NaN

  def this() = this(Double.NaN, Double.NaN)

  def this(p: Point2D) = this(p.x, p.y)

  def getX: Double = x

  def getY: Double = y

  def setX(x: Double): Unit = this.x = x

  def setY(y: Double): Unit = this.y = y

  override def isEmpty: Boolean = x.isNaN || y.isNaN

  override def getType: GeometryType = GeometryType.Point

  override def dropAttribute(semantics: Int): Unit = if (semantics == 1) z = Double.NaN

  private[esri] def duplicate: Point = {
    val p = new Point(x, y)
    p.z = z
    p
  }
}

class Envelope(private var xmin: Double, private var ymin: Double, private var xmax: Double, private var ymax: Double)
  extends Geometry {

  def this() = this(Double.NaN, Double.NaN, Double.NaN, Double.NaN)

  def getXMin: Double = xmin

  def getYMin: Double = ymin

  def getXMax: Double = xmax

  def getYMax: Double = ymax

  def setXMin(v: Double): Unit = xmin = v

  def setYMin(v: Double): Unit = ymin = v

  def setXMax(v: Double): Unit = xmax = v

  def setYMax(v: Double): Unit = ymax = v

  override def isEmpty: Boolean = xmin.isNaN || ymin.isNaN || xmax.isNaN || ymax.isNaN

  override def getType: GeometryType = GeometryType.Envelope
}

class Envelope2D(var xmin: Double, var ymin: Double, var xmax: Double, var ymax: Double) {
  def this() = this(0, 0, 0, 0)
}

class Line(private var start: Point2D, private var end: Point2D) extends Geometry {
  def this() = this(new Point2D(Double.NaN, Double.NaN), new Point2D(Double.NaN, Double.NaN))

  def this(x1: Double, y1: Double, x2: Double, y2: Double) = this(new Point2D(x1, y1), new Point2D(x2, y2))

  def getStartXY: Point2D = new Point2D(start.x, start.y)

  def setStartXY(p: Point2D): Unit = start = new Point2D(p.x, p.y)

  def getEndXY: Point2D = new Point2D(end.x, end.y)

  def setEndXY(p: Point2D): Unit = end = new Point2D(p.x, p.y)

  override def isEmpty: Boolean = start.x.isNaN || start.y.isNaN || end.x.isNaN || end.y.isNaN

  override def getType: GeometryType = GeometryType.Line
}

class MultiPoint extends Geometry {
  private[esri] val points = ArrayBuffer[Point]()

  def add(x: Double, y: Double): Unit = points += new Point(x, y)

  def add(p: Point): Unit = points += p.duplicate

  def getPointCount: Int = points.size

  def getPoint(i: Int): Point = points(i).duplicate

  override def isEmpty: Boolean = points.isEmpty

  override def getType: GeometryType = GeometryType.MultiPoint

  override def dropAttribute(semantics: Int): Unit = points.foreach(_.dropAttribute(semantics))
}

/** Paths of vertices; a polygon's rings are closed implicitly (the first vertex is not repeated at the end). */
abstract class MultiPath extends Geometry {
  private[esri] val points = ArrayBuffer[Point]()
  private val starts = ArrayBuffer[Int]()

  def startPath(x: Double, y: Double): Unit = startPath(new Point(x, y))

  def startPath(p: Point): Unit = {
    starts += points.size
    points += p.duplicate
  }

  def lineTo(x: Double, y: Double): Unit = lineTo(new Point(x, y))

  def lineTo(p: Point): Unit = if (starts.isEmpty) startPath(p) else points += p.duplicate

  def getPathCount: Int = starts.size

  def getPathStart(i: Int): Int = starts(i)

  def getPathEnd(i: Int): Int = if (i + 1 < starts.size) starts(i + 1) else points.size

  def getPointCount: Int = points.size

  def getPoint(i: Int): Point = points(i).duplicate

  def setPoint(i: Int, p: Point): Unit = points(i) = p.duplicate

  def addPath(src: MultiPath, pathIndex: Int, forward: Boolean): Unit = {
    val path = src.path(pathIndex)
    val ordered = if (forward) path else path.reverse
    if (ordered.nonEmpty) {
      startPath(ordered.head)
      ordered.tail.foreach(lineTo)
    }
  }

  override def isEmpty: Boolean = points.isEmpty

  override def dropAttribute(semantics: Int): Unit = points.foreach(_.dropAttribute(semantics))

  private[esri] def path(i: Int): IndexedSeq[Point] = (getPathStart(i) until getPathEnd(i)).map(points)
}

class Polygon extends MultiPath {
  /** Signed area of ring i: positive when the ring runs clockwise (an outer ring), negative for a hole. */
  def calculateRingArea2D(i: Int): Double = {
    val ring = path(i)
    var sum = 0.0
    for (k <- ring.indices) {
      val a = ring(k)
      val b = ring((k + 1) % ring.size)
      sum += (b.x - a.x) * (b.y + a.y)
    }
    sum / 2
  }

  override def getType: GeometryType = GeometryType.Polygon
}

class Polyline extends MultiPath {
  override def getType: GeometryType = GeometryType.Polyline
}

class SpatialReference private(wkid: Int) {
  def getID: Int = wkid

  override def equals(other: Any): Boolean = other match {
    case sr: SpatialReference => sr.getID == wkid
    case _ => false
  }

  override def hashCode: Int = wkid

  override def toString: String = s"SpatialReference($wkid)"
}

object SpatialReference {
  def create(wkid: Int): SpatialReference = new SpatialReference(wkid)
}

class MapGeometry(geometry: Geometry, private var sr: SpatialReference) {
  def getGeometry: Geometry = geometry

  def getSpatialReference: SpatialReference = sr

  def setSpatialReference(s: SpatialReference): Unit = sr = s
}

class ProgressTracker

/** Makes a polygon OGC-simple: its rings become valid, non-overlapping and oriented (outer clockwise). The callers
  * simplify polygons only; other geometries are returned as they are. */
class OperatorSimplifyOGC {
  /**
   * The spatial reference, the force flag and the tracker are ignored, and anything but a polygon
   * is returned unchanged. The library's OGC simplify also simplifies multipoints and polylines,
   * and it takes its tolerance from the spatial reference.
   */
  def execute(geometry: Geometry, sr: SpatialReference, force: Boolean, progress: ProgressTracker): Geometry =
    geometry match {
      case p: Polygon => CoreGeometryOps.polygonFromJts(CoreGeometryOps.polygonToJts(p))
      case other => other
    }
}

object OperatorSimplifyOGC {
  def local(): OperatorSimplifyOGC = new OperatorSimplifyOGC
}
