// Stand-in for the host's REST framework exception (com.esri.rf.HttpException), written from the project's callers.
package com.esri.rf

/** An error answered to the client with an HTTP status (500 when none is given). */
class HttpException(status: Int, message: String, cause: Throwable) extends RuntimeException(message, cause) {

  def this(status: Int, message: String) = this(status, message, null)

  def this(message: String) = this(500, message, null)

  def getStatus: Int = status
}
