/*
 * An actor that logs each dead letter it receives at error level and passes shutdown requests to
 * the inherited shutdown handling.
 */
package com.alvator.vivace

import akka.actor.{Actor, DeadLetter}
import com.alvator.arch.LoggingHelper2
import com.alvator.api.AmbienceSettings.Shutdown
import com.alvator.api.ShutdownHandler

class Monitor extends Actor with ShutdownHandler with LoggingHelper2 {

  override def receive = {
    // Undelivered messages are logged at error level.
    case d : DeadLetter => log.error(d.toString())
    // Messages matching neither case fall through to Akka's unhandled path.
    case Shutdown => handleShutdown()
  }
}
