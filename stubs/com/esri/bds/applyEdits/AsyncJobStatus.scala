// Stand-in for the host framework's asynchronous job registry (com.esri.bds.applyEdits.AsyncJobStatus), written from the project's callers.
package com.esri.bds.applyEdits

import java.util.concurrent.ConcurrentHashMap

/** The status, result and last update time of asynchronous jobs, kept in memory by job id. */
object AsyncJobStatus {

  sealed trait JobStatus
  case object Completed extends JobStatus
  case object Failed extends JobStatus

  case class Job(status: Option[JobStatus] = None, result: Option[Any] = None, lastUpdatedTime: Long = 0L)

  private val jobs = new ConcurrentHashMap[String, Job]()

  private def update(jobId: String)(change: Job => Job): Unit =
    jobs.compute(jobId, (_, job) => change(Option(job).getOrElse(Job())))

  def updateJobStatus(jobId: String, status: JobStatus): Unit = update(jobId)(_.copy(status = Some(status)))

  def setJobResult(jobId: String, result: Any): Unit = update(jobId)(_.copy(result = Some(result)))

  def updateJobLastUpdatedTime(jobId: String, time: Long): Unit = update(jobId)(_.copy(lastUpdatedTime = time))

  /** The job as recorded so far, if any. */
  def getJob(jobId: String): Option[Job] = Option(jobs.get(jobId))
}
