package com.alvator.vivace

import akka.actor.{Actor, ActorRef}
import com.alvator.arch.Path
import com.alvator.api.VivaceAPI.{NodeData, WatchContents}

import java.util.concurrent.atomic.AtomicReference

// Watches the contents at path and keeps the latest data as a UTF-8 string
class LiveString(vivace: ActorRef, path: Path) extends Actor {

  /**
   * Atomic so value() can be read from outside the actor's thread; stays None until the first
   * response.
   */
  private val _value = new AtomicReference[Option[String]](None)

  vivace ! WatchContents(path, self)

  override def receive: Receive = { case data: NodeData =>
    // A deleted node, sent with version -1, resets the value to None.
    _value.set(Some(data).filter(_.version != -1).map(_.data.utf8String))
  }

  def value(): Option[String] = _value.get()
}
