// Stand-in for the maker's platform library com.alvator.arch (not available here): logging hands
// on to java.util.logging.
package com.alvator.arch

import java.util.logging.{Level, Logger}

/**
 * Forwards each level to a java.util.logging Logger, debug as FINE and error as SEVERE; the mixins
 * give each class a lazy Log named after its class, minus any trailing $.
 */
class Log(name: String) {
  private val logger = Logger.getLogger(name)

  def debug(msg: => Any): Unit = logger.log(Level.FINE, String.valueOf(msg))
  def info(msg: => Any): Unit = logger.log(Level.INFO, String.valueOf(msg))
  def warn(msg: => Any): Unit = logger.log(Level.WARNING, String.valueOf(msg))
  def error(msg: => Any): Unit = logger.log(Level.SEVERE, String.valueOf(msg))
  def error(msg: Any, ex: Throwable): Unit = logger.log(Level.SEVERE, String.valueOf(msg), ex)

  def infoElapsedTime[T](label: String, block: => T): T = {
    val start = System.currentTimeMillis
    try block finally info(s"$label took ${System.currentTimeMillis - start} ms")
  }
}

trait LoggingMixin {
  def log: Log
}

trait LoggingHelper2 extends LoggingMixin {
  @transient lazy val log: Log = new Log(getClass.getName.stripSuffix("$"))
}

trait LoggingHelper extends LoggingHelper2 {
  def error(msg: Any, ex: Throwable): Unit = log.error(msg, ex)
}

sealed trait LogMessage

object LogMessage {
  case object None extends LogMessage
  case class Debug(msg: String) extends LogMessage
  case class Info(msg: String) extends LogMessage
  case class Warn(msg: String) extends LogMessage
  case class Error(msg: String) extends LogMessage
  case class ErrorEx(msg: String, ex: Throwable) extends LogMessage
  case class LogMessageList(messages: List[LogMessage]) extends LogMessage
  trait ErrorCode extends LogMessage {
    def msg: String
  }
}
