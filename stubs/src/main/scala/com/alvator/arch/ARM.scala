// Stand-in for the maker's platform library com.alvator.arch (not available here).
package com.alvator.arch

import scala.util.control.NonFatal

/** Closes what it manages when its block ends, last managed first; exceptions pass through. */
class ARM {
  private var resources: List[AutoCloseable] = Nil

  def manage[R <: AutoCloseable](resource: R): R = {
    resources = resource :: resources
    resource
  }

  private def closeAll(failure: Option[Throwable]): Unit = resources foreach { r =>
    try r.close() catch { case NonFatal(e) => failure.fold(throw e)(_.addSuppressed(e)) }
  }
}

object ARM {
  def run[T](f: ARM => T): T = {
    val arm = new ARM
    val result = try f(arm) catch { case e: Throwable => arm.closeAll(Some(e)); throw e }
    arm.closeAll(scala.None)
    result
  }

  def run(): Runner.type = Runner

  object Runner {
    def apply[T](f: ARM => T): T = run(f)
  }
}
