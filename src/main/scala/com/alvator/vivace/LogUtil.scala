/*
 * Sends a LogMessage to the matching level of a LoggingMixin's logger, logging nested lists
 * recursively in order.
 */
package com.alvator.vivace

import com.alvator.arch.{LogMessage, LoggingMixin}

object LogUtil {

  import LogMessage._

  def log(logging: LoggingMixin, msg: LogMessage): Unit = {
    msg match {
      // The None case is a deliberate no-op, so nothing is written.
      case None               =>
      case Debug(msg)         => logging.log.debug(msg)
      case Info(msg)          => logging.log.info(msg)
      case Warn(msg)          => logging.log.warn(msg)
      case Error(msg)         => logging.log.error(msg)
      case ErrorEx(msg, ex)   => logging.log.error(msg, ex)
      case LogMessageList(ls) => ls.foreach(log(logging, _))
      case code: ErrorCode    => logging.log.error(code.msg)
      // Any other subtype is still written, at error level, with its text.
      case _                  => logging.log.error(s"Unexpected msg type: $msg")
    }
  }

}
