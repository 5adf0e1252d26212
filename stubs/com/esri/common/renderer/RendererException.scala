// Stand-in for the host renderer library's exception and error codes (com.esri.common.renderer), written from the project's callers.
package com.esri.common.renderer

sealed abstract class RendererErrorCode

object RendererErrorCode {
  case object ERROR_PARSING_CLASS_DEF extends RendererErrorCode
  case object UNSUPPORTED_CLASSIFICATION_METHOD extends RendererErrorCode
  case object CLASSIFICATION_QUERY_ERROR extends RendererErrorCode
  case object UNIQUE_VLAUE_QUERY_ERROR extends RendererErrorCode
}

class RendererException(val code: RendererErrorCode, cause: Throwable) extends Exception(code.toString, cause)
