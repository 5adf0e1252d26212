package com.esri.bds.dialect.opensearch

import com.esri.bds.dialect.MapDialectBase

/**
  * OpenSearch dialect for arcgis map.
  */
class OpenSearchMapDialect extends MapDialectBase with OpenSearchDialect
