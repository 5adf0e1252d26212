// Stand-in for the host framework's dialect types and their registry (com.esri.bds.dialect), written from the project's callers.
package com.esri.bds.dialect

import java.util.ServiceLoader

import com.esri.arcgis.bds.{ServiceDefinition, ServiceType}
import com.esri.bds.Config
import com.esri.bds.model._

import scala.collection.JavaConverters._

/** A plug-in dialect, known to the host by its name. */
trait Dialect {
  def dialectName: String
}

object Dialect {

  val DEFAULT_DIALECT_NAME = "OpenSearch"

  val DEFAULT_RETURN_DELETE_RESULTS = true

  /** The dialects of a kind that META-INF/services registers, by name. */
  private[dialect] def load[T <: Dialect](kind: Class[T]): Map[String, T] =
    ServiceLoader.load(kind, kind.getClassLoader).asScala.map(d => d.dialectName -> d).toMap
}

trait QueryDialect extends Dialect {
  def isConnected(dataStorePath: String): Boolean
  def isHealthy(dataStorePath: String): Boolean
  def getServiceDefinition(dataStorePath: String, portalItemId: String): Option[ServiceDefinition]
  def getServiceDefinition(dataStorePath: String, serviceName: String, serviceType: ServiceType): Option[ServiceDefinition]
  def getServiceDefinitions(dataStorePath: String, dataSourceName: Option[String] = None): Array[ServiceDefinition]
  def getServices(dataStorePath: String, dataSourceName: Option[String] = None): Array[Service]
  def getLayerInfos(config: Config, dataSourceName: String): Array[FeatureLayerInfo]
  def getLayerName(config: Config, dataSourceName: String, layerId: Int): String
  def getLayerMetadata(config: Config, dataSourceName: String, layerId: Int): LayerMetadata
  def getLayerDynamicMetadata(config: Config, dataSourceName: String, layerId: Int, returnUpdates: Boolean): LayerDynamicMetadata
  def query(config: Config, queryRequest: QueryRequest): Option[ResultSet]
  def queryTopFeatures(config: Config, queryRequest: QueryRequest): Option[ResultSet]
  def queryDateBins(config: Config, queryRequest: QueryRequest): Option[ResultSet]
  def getFields(config: Config, dataSourceName: String): Fields
  def validateSQL(config: Config, request: ValidateSQLRequest): ValidateSQLResponse
  def generateRenderer(config: Config, request: GenerateRendererRequest): Option[String]
}

/** The host's registry of query dialects, and the names the dialects and the host share. */
object QueryDialect {

  val DEFAULT_SEARCH_SIZE = 10000
  val COUNT_FIELD_NAME = "count"
  val GEOHASH_FIELD_NAME = "geohash"
  /** The space-time date histogram; the readers find its buckets under the child named "aggregations". */
  val TIME_AGGREGATION_NAME = "aggregations"
  val FILTER_AGGREGATION_NAME = "filter_aggs"
  val DISTINCT_VALUES_AGGREGATION_NAME = "distinct_values_aggs"
  val GEOHASH_AGGREGATION_NAME = "geohash_aggs"

  private lazy val dialects = Dialect.load(classOf[QueryDialect])

  /** The registered query dialect of that name, or null. */
  def queryDialect(name: String): QueryDialect = dialects.getOrElse(name, null)

  private def dialectOf(config: Config): QueryDialect =
    dialects(config.dialectName.getOrElse(Dialect.DEFAULT_DIALECT_NAME))

  def getFields(config: Config, dataSourceName: String): Fields = dialectOf(config).getFields(config, dataSourceName)

  def query(config: Config, queryRequest: QueryRequest): Option[ResultSet] = dialectOf(config).query(config, queryRequest)
}

trait EditorDialect extends Dialect {
  def addFeatures(config: Config, addFeaturesRequest: AddFeaturesRequest, gdbVersion: Option[String],
                  rollbackOnFailure: Option[Boolean]): Option[AddResults]
  def updateFeatures(config: Config, updateFeaturesRequest: UpdateFeaturesRequest, gdbVersion: Option[String],
                     rollbackOnFailure: Option[Boolean]): Option[UpdateResults]
  def deleteFeatures(config: Config, queryRequest: QueryRequest, gdbVersion: Option[String],
                     returnDeleteResults: Option[Boolean], rollbackOnFailure: Option[Boolean]): Option[DeleteResults]
  def applyEdits(config: Config, applyEditsRequest: ApplyEditsRequest, gdbVersion: Option[String],
                 rollbackOnFailure: Option[Boolean], jobIdOpt: Option[String] = None): Option[ApplyEditResults]
  def calculateUpdates(config: Config, request: CalculateRequest): CalculateResponse
}

object EditorDialect {
  private lazy val dialects = Dialect.load(classOf[EditorDialect])

  /** The registered editor dialect of that name, or null. */
  def editorDialect(name: String): EditorDialect = dialects.getOrElse(name, null)
}

trait AdminDialect extends Dialect {
  def describeService(config: Config): String
  def describeLayer(config: Config, layerId: Int): String
  def updateLayerDefinition(config: Config, layerId: Int, definition: String, jobIdOpt: Option[String] = None): String
}

object AdminDialect {
  private lazy val dialects = Dialect.load(classOf[AdminDialect])

  /** The registered admin dialect of that name, or null. */
  def adminDialect(name: String): AdminDialect = dialects.getOrElse(name, null)
}

/** A dialect that serves map (export) requests; the host's defaults do the work. */
trait MapDialectBase extends Dialect

object MapDialectBase {
  private lazy val dialects = Dialect.load(classOf[MapDialectBase])

  /** The registered map dialect of that name, or null. */
  def mapDialect(name: String): MapDialectBase = dialects.getOrElse(name, null)
}
