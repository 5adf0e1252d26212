// Stand-in for the store client library's LOD cell helpers (com.esri.arcgis.bds.aggregation.util), written from the
// project's callers. A plain stand-in: square cells stand in for triangles and hexagons. Every non-geohash style uses
// one lattice: the LOD spatial reference's world (WGS84 -180..180/-90..90, or Web Mercator +-20037508.34) split in
// four at each level; a cell at level L is a quadkey of L digits 0-3 (digit = column bit + 2 * row bit, rows counted
// from the top), so the first k digits of a key are its ancestor at level k.
package com.esri.arcgis.bds.aggregation.util

import com.esri.arcgis.bds.aggregation.esrigeohash.{GeoHashBin, TriangleHashInfo}
import com.esri.arcgis.st.geometry.{ImplicitEnvelopeOperations, ImplicitGeometryOps}
import com.esri.bds.model.LodType
import com.esri.bds.util.{GeoHashUtils, GeometryUtils => BdsGeometryUtils}
import com.esri.core.geometry.{Envelope, MapGeometry, Point2D, Polygon, SpatialReference}
import org.opensearch.geometry.utils.Geohash
import org.opensearch.script.{Script, ScriptType}
import org.opensearch.search.aggregations.AggregationBuilders
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder

import scala.collection.JavaConverters._

object GeometryUtils {
  private val webMercatorIds = Set(3857, 102100, 102113, 900913)

  /** The wkid as a string; with normalize, every Web Mercator wkid becomes "3857". */
  def getSrId(sr: SpatialReference, normalize: Boolean): String =
    if (normalize && webMercatorIds.contains(sr.getID)) "3857" else sr.getID.toString

  private[util] def isWebMercator(srId: String): Boolean = webMercatorIds.exists(_.toString == srId.trim)
}

object EsriGeoHashUtils {
  private[util] val MERCATOR_MAX = 20037508.342789244
  private[util] val MERCATOR_MAX_LAT = 85.0511287798

  /** The styles served by the quadkey lattice; any other style (geohash, unknown) is a geohash. */
  private[util] val latticeStyles =
    Seq(LodType.square, LodType.flatTriangle, LodType.pointyTriangle, LodType.flatHexagon, LodType.pointyHexagon)
      .map(_.toString)

  private def bounds(wm: Boolean): (Double, Double, Double, Double) =
    if (wm) (-MERCATOR_MAX, -MERCATOR_MAX, MERCATOR_MAX, MERCATOR_MAX) else (-180.0, -90.0, 180.0, 90.0)

  /** A WGS84 lon/lat in the lattice's units. */
  private[util] def toLattice(lon: Double, lat: Double, wm: Boolean): (Double, Double) =
    if (!wm) (lon, lat)
    else {
      val la = math.max(-MERCATOR_MAX_LAT, math.min(MERCATOR_MAX_LAT, lat))
      (lon * MERCATOR_MAX / 180, math.log(math.tan(math.Pi / 4 + la * math.Pi / 360)) * MERCATOR_MAX / math.Pi)
    }

  private[util] def index(fraction: Double, n: Long): Long = math.max(0L, math.min(n - 1, math.floor(fraction * n).toLong))

  /** Column and row (from the top) of the level-lod cell holding x/y. */
  private[util] def cell(x: Double, y: Double, wm: Boolean, lod: Int): (Long, Long) = {
    val (x0, y0, x1, y1) = bounds(wm)
    (index((x - x0) / (x1 - x0), 1L << lod), index((y1 - y) / (y1 - y0), 1L << lod))
  }

  private[util] def key(col: Long, row: Long, lod: Int): String =
    (lod - 1 to 0 by -1).map(i => ((col >> i) & 1) + 2 * ((row >> i) & 1)).mkString

  private[util] def encodeXY(x: Double, y: Double, wm: Boolean, lod: Int): String = {
    val (col, row) = cell(x, y, wm, lod)
    key(col, row, lod)
  }

  /** The extent of a key's cell in the lattice's units; the key's length is its level. */
  private[util] def cellEnvelope(encoding: String, wm: Boolean): Envelope = {
    val (col, row) = encoding.foldLeft((0L, 0L)) { case ((c, r), ch) => (c * 2 + ((ch - '0') & 1), r * 2 + ((ch - '0') >> 1)) }
    val (x0, y0, x1, y1) = bounds(wm)
    val n = 1L << encoding.length
    val (w, h) = ((x1 - x0) / n, (y1 - y0) / n)
    new Envelope(x0 + col * w, y1 - (row + 1) * h, x0 + (col + 1) * w, y1 - row * h)
  }

  private[util] def isWebMercator(sr: SpatialReference): Boolean = GeometryUtils.isWebMercator(GeometryUtils.getSrId(sr, true))

  /** The key of a WGS84 point at level lod in the lattice of srId. */
  def encode(lon: Double, lat: Double, srId: String, lod: Int): String = {
    val wm = GeometryUtils.isWebMercator(srId)
    val (x, y) = toLattice(lon, lat, wm)
    encodeXY(x, y, wm, lod)
  }

  /** The square of a key, in lodSR. */
  def calculatePolygon(encoding: String, lodSR: SpatialReference, lod: Int, lodType: String): Polygon =
    cellEnvelope(encoding, isWebMercator(lodSR)).toPolygon
}

object EsriGeoHashLodUtils {
  import EsriGeoHashUtils._

  /** The cells at level lod covering the filter's extent (the whole world when null), row by row from the top. */
  def queryFullLodGrid(lodSR: SpatialReference, lod: Int, lodType: String, filter: MapGeometry): java.util.List[GeoHashBin] = {
    val e = Option(filter).map(f => BdsGeometryUtils.project(f, BdsGeometryUtils.SR_WGS84).getGeometry.envelope)
      .getOrElse(new Envelope(-180, -90, 180, 90))
    val bins = if (latticeStyles.contains(lodType)) {
      val wm = isWebMercator(lodSR)
      val (xa, ya) = toLattice(e.getXMin, e.getYMax, wm)
      val (xb, yb) = toLattice(e.getXMax, e.getYMin, wm)
      val ((c0, r0), (c1, r1)) = (cell(xa, ya, wm, lod), cell(xb, yb, wm, lod))
      for (r <- r0 to r1; c <- c0 to c1) yield {
        val k = key(c, r, lod)
        new GeoHashBin(cellEnvelope(k, wm).toPolygon, k)
      }
    } else {
      val (w, h) = (Geohash.lonWidthInDegrees(lod), Geohash.latHeightInDegrees(lod))
      val (cols, rows) = (math.round(360 / w), math.round(180 / h))
      val (c0, c1) = (index((e.getXMin + 180) / 360, cols), index((e.getXMax + 180) / 360, cols))
      val (r0, r1) = (index((e.getYMin + 90) / 180, rows), index((e.getYMax + 90) / 180, rows))
      for (r <- r1 to r0 by -1; c <- c0 to c1) yield {
        val k = Geohash.stringEncode(-180 + (c + 0.5) * w, -90 + (r + 0.5) * h, lod)
        new GeoHashBin(GeoHashUtils.decodeEnvelope(k).toPolygon, k)
      }
    }
    bins.asJava
  }
}

object TriangleHashUtils {
  /** The center of a key's cell, in the lattice of info.srId. */
  def decode(encoding: String, info: TriangleHashInfo): Point2D = {
    val e = EsriGeoHashUtils.cellEnvelope(encoding, GeometryUtils.isWebMercator(info.srId))
    new Point2D((e.getXMin + e.getXMax) / 2, (e.getYMin + e.getYMax) / 2)
  }
}

object HexagonHashUtils {
  /** The key at level lod of a point given in the lattice's units (the cell that the point folds into). */
  def encode2StringWithLod(srId: String, p: Point2D, lod: Int, orientation: String, flag: Boolean): String =
    EsriGeoHashUtils.encodeXY(p.x, p.y, GeometryUtils.isWebMercator(srId), lod)
}

object EsriAggregationBuilders {
  /** Painless: the geometry is the first value of the document's source that is GeoJSON (its extent's middle
    * counts), a [lon, lat] array or a {lat, lon} object (geo_shape fields offer scripts no doc values). */
  private val script =
    """void walk(def c, double[] b) {
      |  if (c instanceof List && c.size() > 1 && c[0] instanceof Number) {
      |    double x = ((Number) c[0]).doubleValue(); double y = ((Number) c[1]).doubleValue();
      |    b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.max(b[2], x); b[3] = Math.max(b[3], y);
      |  } else if (c instanceof List) { for (def e : c) { walk(e, b); } }
      |}
      |String geohash(double lon, double lat, int p) {
      |  String chars = '0123456789bcdefghjkmnpqrstuvwxyz'; String s = '';
      |  double[] x = new double[] {-180.0, 180.0}; double[] y = new double[] {-90.0, 90.0};
      |  int bits = 0; int ch = 0; boolean even = true;
      |  while (s.length() < p) {
      |    double[] r = even ? x : y; double v = even ? lon : lat; double mid = (r[0] + r[1]) / 2;
      |    if (v >= mid) { ch = ch * 2 + 1; r[0] = mid; } else { ch = ch * 2; r[1] = mid; }
      |    even = !even; bits++;
      |    if (bits == 5) { s += chars.charAt(ch); bits = 0; ch = 0; }
      |  }
      |  return s;
      |}
      |double[] b = new double[] {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
      |for (def v : params['_source'].values()) {
      |  if (v instanceof Map && v.containsKey('coordinates')) { walk(v.get('coordinates'), b); }
      |  else if (v instanceof Map && v.containsKey('lat') && v.containsKey('lon')) { walk([v.get('lon'), v.get('lat')], b); }
      |  else if (v instanceof List && v.size() == 2 && v[0] instanceof Number && v[1] instanceof Number) { walk(v, b); }
      |  if (b[0] <= b[2]) { break; }
      |}
      |if (b[0] > b[2]) { return null; }
      |double lon = (b[0] + b[2]) / 2; double lat = (b[1] + b[3]) / 2; int lod = (int) params.lod;
      |if (params.geohash) { return geohash(lon, lat, lod); }
      |double u = (lon + 180.0) / 360.0; double w;
      |if (params.wm) {
      |  double la = Math.max(-params.maxLat, Math.min(params.maxLat, lat));
      |  w = (1.0 - Math.log(Math.tan(Math.PI / 4 + la * Math.PI / 360.0)) / Math.PI) / 2.0;
      |} else { w = (90.0 - lat) / 180.0; }
      |long n = 1L << lod;
      |long col = (long) Math.max(0.0, Math.min(n - 1, Math.floor(u * n)));
      |long row = (long) Math.max(0.0, Math.min(n - 1, Math.floor(w * n)));
      |String k = '';
      |for (int i = lod - 1; i >= 0; i--) { k += ((col >> i) & 1) + 2 * ((row >> i) & 1); }
      |return k;
      |""".stripMargin

  /** A terms aggregation on each document's cell key: a geohash for the geohash style, else the lattice key of sr. */
  def esriGeoHash(name: String, style: String, lod: Int, sr: SpatialReference, size: Int): TermsAggregationBuilder = {
    val params = Map[String, AnyRef]("lod" -> Int.box(lod),
      "geohash" -> Boolean.box(!EsriGeoHashUtils.latticeStyles.contains(style)),
      "wm" -> Boolean.box(EsriGeoHashUtils.isWebMercator(sr)),
      "maxLat" -> Double.box(EsriGeoHashUtils.MERCATOR_MAX_LAT))
    AggregationBuilders.terms(name).script(new Script(ScriptType.INLINE, "painless", script, params.asJava)).size(size)
  }
}
