// Stand-in for the store's convex hull aggregation (com.esri.arcgis.bds.aggregation.metrics.convexhull), written from
// the project's callers: a real OpenSearch metric aggregation, registered on the node by ConvexHullPlugin. Per bucket it
// collects the field's geo_point values and answers {"convexhull_left": {"type": <GeoJSON>}, "convexhull_right": ...}
// (left: lon < 0, right: lon >= 0; {} for a side without points); JTS computes the hulls.
package com.esri.arcgis.bds.aggregation.metrics.convexhull

import org.apache.lucene.index.LeafReaderContext
import org.locationtech.jts.algorithm.{ConvexHull, Orientation}
import org.locationtech.jts.geom.{Coordinate, GeometryFactory, LineString, Point, Polygon}
import org.opensearch.core.common.io.stream.{StreamInput, StreamOutput, Writeable}
import org.opensearch.core.xcontent.{ObjectParser, ToXContent, XContentBuilder}
import org.opensearch.index.query.QueryShardContext
import org.opensearch.plugins.{Plugin, SearchPlugin}
import org.opensearch.search.aggregations._
import org.opensearch.search.aggregations.metrics.{GeoCentroidAggregationBuilder, MetricsAggregator}
import org.opensearch.search.aggregations.support._
import org.opensearch.search.internal.SearchContext

import scala.collection.JavaConverters._
import scala.collection.mutable

class ConvexHullAggregationBuilder(aggName: String)
  extends ValuesSourceAggregationBuilder.LeafOnly[ValuesSource.GeoPoint, ConvexHullAggregationBuilder](aggName) {

  override protected def shallowCopy(factoriesBuilder: AggregatorFactories.Builder,
                                     metadata: java.util.Map[String, AnyRef]): AggregationBuilder =
    ConvexHullAggregationBuilder.copy(this, metadata)

  override protected def innerWriteTo(out: StreamOutput): Unit = ()

  override protected def defaultValueSourceType(): ValuesSourceType = CoreValuesSourceType.GEOPOINT

  override protected def getRegistryKey: ValuesSourceRegistry.RegistryKey[_] = ConvexHullAggregationBuilder.REGISTRY_KEY

  override protected def innerBuild(context: QueryShardContext, config: ValuesSourceConfig, parent: AggregatorFactory,
                                    subFactoriesBuilder: AggregatorFactories.Builder): ValuesSourceAggregatorFactory =
    new ConvexHullAggregatorFactory(getName, config, context, parent, subFactoriesBuilder, metadata)

  override def doXContentBody(builder: XContentBuilder, params: ToXContent.Params): XContentBuilder = builder

  override def getType: String = ConvexHullAggregationBuilder.NAME
}

object ConvexHullAggregationBuilder {
  val NAME = "convex_hull"
  /** Never registered: the builder makes its aggregator itself. */
  val REGISTRY_KEY = new ValuesSourceRegistry.RegistryKey(NAME, classOf[AnyRef])

  val PARSER: ObjectParser[ConvexHullAggregationBuilder, String] =
    ObjectParser.fromBuilder(NAME, (n: String) => new ConvexHullAggregationBuilder(n))
  ValuesSourceAggregationBuilder.declareFields(PARSER, true, false, false)

  private def copy(b: ValuesSourceAggregationBuilder[_], metadata: java.util.Map[String, AnyRef]): ConvexHullAggregationBuilder = {
    val c = new ConvexHullAggregationBuilder(b.getName)
    Option(b.field).foreach(c.field)
    Option(b.script).foreach(c.script)
    Option(b.missing).foreach(c.missing)
    Option(b.format).foreach(c.format)
    c.setMetadata(metadata)
    c
  }

  /** The wire form is the plain values source one, which the server's geo_centroid builder reads. */
  def read(in: StreamInput): ConvexHullAggregationBuilder = {
    val b = new GeoCentroidAggregationBuilder(in)
    copy(b, b.getMetadata)
  }
}

class ConvexHullAggregatorFactory(aggName: String, vsConfig: ValuesSourceConfig, shardContext: QueryShardContext,
                                  parentFactory: AggregatorFactory, subFactoriesBuilder: AggregatorFactories.Builder,
                                  aggMetadata: java.util.Map[String, AnyRef])
  extends ValuesSourceAggregatorFactory(aggName, vsConfig, shardContext, parentFactory, subFactoriesBuilder, aggMetadata) {

  override protected def createUnmapped(searchContext: SearchContext, parent: Aggregator,
                                        metadata: java.util.Map[String, AnyRef]): Aggregator =
    new ConvexHullAggregator(aggName, null, searchContext, parent, metadata)

  override protected def doCreateInternal(searchContext: SearchContext, parent: Aggregator,
                                          cardinality: CardinalityUpperBound,
                                          metadata: java.util.Map[String, AnyRef]): Aggregator =
    new ConvexHullAggregator(aggName, vsConfig.getValuesSource.asInstanceOf[ValuesSource.GeoPoint], searchContext, parent, metadata)
}

class ConvexHullAggregator(aggName: String, geoPoints: ValuesSource.GeoPoint, searchContext: SearchContext,
                           parentAggregator: Aggregator, aggMetadata: java.util.Map[String, AnyRef])
  extends MetricsAggregator(aggName, searchContext, parentAggregator, aggMetadata) {

  /** lon, lat pairs per owning bucket. */
  private val points = mutable.HashMap.empty[Long, mutable.ArrayBuffer[Double]]

  override protected def getLeafCollector(ctx: LeafReaderContext, sub: LeafBucketCollector): LeafBucketCollector =
    if (geoPoints == null) LeafBucketCollector.NO_OP_COLLECTOR
    else {
      val values = geoPoints.geoPointValues(ctx)
      new LeafBucketCollectorBase(sub, values) {
        override def collect(doc: Int, bucket: Long): Unit = if (values.advanceExact(doc)) {
          val buffer = points.getOrElseUpdate(bucket, mutable.ArrayBuffer.empty[Double])
          for (_ <- 0 until values.docValueCount) {
            val p = values.nextValue
            buffer += p.lon
            buffer += p.lat
          }
        }
      }
    }

  override def buildAggregation(bucket: Long): InternalAggregation =
    InternalConvexHull(aggName, points.get(bucket).map(_.toArray).getOrElse(Array.empty), aggMetadata)

  override def buildEmptyAggregation(): InternalAggregation = InternalConvexHull(aggName, Array.empty, aggMetadata)
}

/** The hull vertices (lon, lat pairs) of each side. */
class InternalConvexHull(aggName: String, aggMetadata: java.util.Map[String, AnyRef], val left: Array[Double],
                         val right: Array[Double]) extends InternalAggregation(aggName, aggMetadata) {

  override protected def doWriteTo(out: StreamOutput): Unit = {
    out.writeDoubleArray(left)
    out.writeDoubleArray(right)
  }

  override def getWriteableName: String = ConvexHullAggregationBuilder.NAME

  override def reduce(aggregations: java.util.List[InternalAggregation],
                      reduceContext: InternalAggregation.ReduceContext): InternalAggregation = {
    val all = aggregations.asScala.collect { case h: InternalConvexHull => h }
    InternalConvexHull(getName, all.flatMap(_.left).toArray ++ all.flatMap(_.right), getMetadata)
  }

  override protected def mustReduceOnSingleInternalAgg(): Boolean = false

  override def getProperty(path: java.util.List[String]): AnyRef =
    if (path.isEmpty) this else throw new IllegalArgumentException(s"path not supported for [$getName]: $path")

  override def doXContentBody(builder: XContentBuilder, params: ToXContent.Params): XContentBuilder = {
    for ((side, coordinates) <- Seq("convexhull_left" -> left, "convexhull_right" -> right)) {
      builder.startObject(side)
      if (coordinates.nonEmpty) {
        builder.startObject("type")
        InternalConvexHull.hull(coordinates) match {
          case p: Polygon =>
            val ring = p.getExteriorRing.getCoordinates
            // Outer rings run clockwise, as the host's polygons have them.
            val cw = if (Orientation.isCCW(ring)) ring.reverse else ring
            builder.field("type", "Polygon").startArray("coordinates")
            InternalConvexHull.positions(builder.startArray(), cw).endArray()
          case l: LineString =>
            builder.field("type", "LineString")
            InternalConvexHull.positions(builder.startArray("coordinates"), l.getCoordinates)
          case p: Point =>
            builder.field("type", "Point").startArray("coordinates").value(p.getX).value(p.getY).endArray()
        }
        builder.endObject()
      }
      builder.endObject()
    }
    builder
  }
}

object InternalConvexHull {
  private val factory = new GeometryFactory()

  def hull(lonLats: Array[Double]): org.locationtech.jts.geom.Geometry =
    new ConvexHull(lonLats.grouped(2).map(p => new Coordinate(p(0), p(1))).toArray, factory).getConvexHull

  private def vertices(lonLats: Array[Double]): Array[Double] =
    if (lonLats.isEmpty) lonLats else hull(lonLats).getCoordinates.flatMap(c => Array(c.x, c.y))

  private def positions(builder: XContentBuilder, cs: Array[Coordinate]): XContentBuilder = {
    cs.foreach(c => builder.startArray().value(c.x).value(c.y).endArray())
    builder.endArray()
  }

  /** Splits points by side and keeps each side's hull vertices. */
  def apply(name: String, lonLats: Array[Double], metadata: java.util.Map[String, AnyRef]): InternalConvexHull = {
    val (l, r) = lonLats.grouped(2).partition(_(0) < 0)
    new InternalConvexHull(name, metadata, vertices(l.flatten.toArray), vertices(r.flatten.toArray))
  }

  /** The wire form: the base class's name and metadata, then both sides. */
  def read(in: StreamInput): InternalConvexHull =
    new InternalConvexHull(in.readString(), in.readMap(), in.readDoubleArray(), in.readDoubleArray())
}

/** Registers the convex hull aggregation on a node. */
class ConvexHullPlugin extends Plugin with SearchPlugin {
  override def getAggregations: java.util.List[SearchPlugin.AggregationSpec] = {
    val reader: Writeable.Reader[ConvexHullAggregationBuilder] = in => ConvexHullAggregationBuilder.read(in)
    val resultReader: Writeable.Reader[InternalConvexHull] = in => InternalConvexHull.read(in)
    java.util.Collections.singletonList(
      new SearchPlugin.AggregationSpec(ConvexHullAggregationBuilder.NAME, reader, ConvexHullAggregationBuilder.PARSER)
        .addResultReader(resultReader)
        // the usage service counts this aggregation by its geo_point values source
        .setAggregatorRegistrar((b: ValuesSourceRegistry.Builder) => b.registerUsage(ConvexHullAggregationBuilder.NAME,
          CoreValuesSourceType.GEOPOINT)))
  }
}
