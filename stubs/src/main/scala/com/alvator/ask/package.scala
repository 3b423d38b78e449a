// Stand-in for the maker's platform library com.alvator.ask (not available here): typed asks.
package com.alvator

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.control.NonFatal

import akka.actor.{Actor, ActorRef, Status}
import akka.util.Timeout

package object ask {
  implicit def toReplyActorRef(ref: ActorRef): ReplyActorRef = ReplyActorRef(ref)
}

package ask {

  /** A message whose answer is a T. */
  trait Replyable[T]

  case class ReplyActorRef(ref: ActorRef) {
    def ?[T](msg: Replyable[T]): Future[T] =
      akka.pattern.ask(ref, msg)(ReplyActorRef.AskTimeout).asInstanceOf[Future[T]]
  }

  object ReplyActorRef {
    val AskTimeout = Timeout(30.seconds)
  }

  /** Replies to a Replyable with what receiveReplyable returns, or with a failure where it throws. */
  trait ReplyingActor extends Actor {
    def receiveReplyable[T]: PartialFunction[Replyable[T], T]

    def receiveOther: PartialFunction[Any, Unit]

    def receive: Receive = {
      case msg: Replyable[Any] @unchecked if receiveReplyable[Any].isDefinedAt(msg) =>
        val replyTo = sender()
        try replyTo ! receiveReplyable[Any](msg)
        catch { case NonFatal(e) => replyTo ! Status.Failure(e) }
      case msg if receiveOther.isDefinedAt(msg) => receiveOther(msg)
    }
  }
}
