/*
 * Actors that hand each message to a consumer that asked for one, or answer that consumer with
 * NoMessageAvailable once its timeout passes. A ReceiveMessage registers its sender together with
 * a one-shot timer that later sends ReplyNoneIfTimeout back to the same actor. A SendMessage goes
 * to the oldest waiter and cancels that waiter's timer. The stored variant keeps messages that
 * arrive while nobody waits in a MessageStore and serves them to later requests. The mailbox
 * variant has no store and switches between two behaviours depending on whether anyone is waiting.
 */
package com.alvator.vivace

import java.util.concurrent.TimeUnit

import scala.collection.mutable.Queue
import scala.concurrent.duration.Duration

import akka.actor.{ActorRef, Actor, Cancellable}

import com.alvator.api.{ShutdownHandler, AmbienceSettings, VivaceAPI}
import com.alvator.arch.statsd.StatsD
import com.alvator.arch.{LoggingHelper2, Message}

abstract class VivaceQueue extends Actor with ShutdownHandler {
  this: LoggingHelper2 =>

  import VivaceAPI._

  /**
   * The timeout is in milliseconds. The reply is sent to this actor, which checks whether the
   * sender is still waiting; the timer is cancelled when the sender is served.
   */
  protected def scheduleTimeoutReply(originalSender: ActorRef, timeout: Int): Cancellable = {
    context.system.scheduler.scheduleOnce(Duration(timeout, TimeUnit.MILLISECONDS),
      self,
      ReplyNoneIfTimeout(originalSender))(context.dispatcher, self)
  }
}

/**
 * getNextMessage removes the next message and gives None when empty; storeSize feeds the StatsD
 * gauge and the statistics reply.
 */
trait MessageStore {
  def storeMessage(msg: Message): Unit

  def getNextMessage(): Option[Message]

  def storeSize(): Int
}

class InMemoryMessageStore extends MessageStore {
  private val messages = Queue[Message]()

  override def storeMessage(msg: Message): Unit = messages enqueue msg

  /**
   * dequeueFirst on the head returns None on an empty queue instead of throwing; storing a then b
   * yields a, then b, then None.
   */
  override def getNextMessage(): Option[Message] = messages.dequeueFirst(_ => true)

  override def storeSize(): Int = messages.size
}

abstract class VivaceStoredMessageQueue extends VivaceQueue with LoggingHelper2 {

  import VivaceAPI._

  /**
   * Waiting senders paired with their timeout timers, in arrival order, so the oldest waiter is
   * served first.
   */
  lazy private val awaitingReply = Queue[(ActorRef, Cancellable)]()
  protected def messages: MessageStore

  val selfName = self.path.name
  /**
   * For an actor named jobs this gives ambience.queue.jobs.
   */
  val StatsDName = s"ambience.queue.$selfName"

  def hostInfo(ref: ActorRef) = ref.path.toString

  override def preStart(): Unit = {
    log info s"Starting ${self.path}"
    StatsD.gauge(StatsDName, messages.storeSize.toString)
    super.preStart()
  }

  override def postStop(): Unit = {
    log info s"Stopped ${self.path}"
    super.postStop()
  }

  def receive = {
    case ReceiveMessage(timeout) =>
      log debug s"ReceiveMessage, awaitingReply: ${awaitingReply.size}"
      // A stored message is served at once, so the sender is never queued while the store holds
      // anything.
      messages.getNextMessage() match {
        case Some(msg)  =>
          StatsD.gauge(StatsDName, messages.storeSize.toString)
          log debug s"$selfName: ReceiveMessage sending directly to ${hostInfo(sender())}"
          sender() ! msg

        case None       =>
          // Keeps at most one entry and one timer per sender; a repeated request gets no separate
          // reply.
          if (awaitingReply exists (_._1 == sender())) {
            log info s"Ignoring ReceiveMessage request. ${hostInfo(sender())} is already waiting"

          } else {
            log debug s"$selfName: Queueing jobengine ${hostInfo(sender())} (timeout=$timeout})"
            awaitingReply += sender() -> scheduleTimeoutReply(sender(), timeout)
          }
      }

    case SendMessage(msg) =>
      // With a waiter present the message bypasses the store entirely.
      awaitingReply.dequeueFirst(_ => true) match {
        case Some((waiting, timer))  =>
          timer.cancel()
          log debug s"$selfName: Sending message to ${hostInfo(waiting)}"
          waiting ! msg

        case None           =>
          log debug s"$selfName: Queueing message"
          messages storeMessage msg

          StatsD.gauge(StatsDName, messages.storeSize.toString)
      }

    case ReplyNoneIfTimeout(originalSender) =>
      // A timer that fired just before its waiter was served finds nothing here and sends no reply.
      awaitingReply.dequeueFirst(_._1 == originalSender) match {
        case Some((os, _)) =>
          log debug s"$selfName: Awaiting messages: timed out. Unqueueing ${hostInfo(os)}"
          os ! NoMessageAvailable

        case None     =>
          log debug s"$selfName: Message handled: No need to unqueue ${hostInfo(originalSender)}"
      }

    // Reports only the stored count, keyed by this actor's name; waiters are not counted.
    case GetMessageStatistics(domain) =>
      sender ! MessageStatistics(domain, Map(selfName -> messages.storeSize))

    case AmbienceSettings.Shutdown =>
      handleShutdown()
  }
}

class VivaceInMemoryQueue extends VivaceStoredMessageQueue with LoggingHelper2 {
  /**
   * Messages live only in this actor instance, so a new instance starts with an empty store.
   */
  override lazy protected val messages = new InMemoryMessageStore
}

/*
* Queue without a message store: a message is only handled while a listener is waiting for it.
* */
class VivaceInMailboxQueue extends VivaceQueue with LoggingHelper2 {

  import VivaceAPI._

  lazy private val awaitingReply = Queue[(ActorRef, Cancellable)]()

  val selfName = self.path.name

  def receive = waitingForListeners

  /**
   * No one is waiting here, so only ReceiveMessage and Shutdown are handled.
   */
  def waitingForListeners: Receive = {
    case ReceiveMessage(timeout) =>
      awaitingReply += sender -> scheduleTimeoutReply(sender, timeout)
      context become waitingForMessages

    case AmbienceSettings.Shutdown =>
      handleShutdown()
  }

  def waitingForMessages: Receive = {
    case SendMessage(msg) =>
      // The queue is non-empty in this state because every path that empties it switches back to
      // waitingForListeners.
      val (waiting, timer) = awaitingReply.dequeue()
      timer.cancel()
      waiting ! msg
      if (awaitingReply.isEmpty)
        context become waitingForListeners

    case ReceiveMessage(timeout) =>
      // There is no duplicate check here, so one sender can hold several entries and timers.
      awaitingReply += sender -> scheduleTimeoutReply(sender, timeout)

    case ReplyNoneIfTimeout(originalSender) =>
      awaitingReply.dequeueFirst(_._1 == originalSender) match {
        case Some((os, _)) =>
          log debug s"$selfName: Awaiting messages: timed out. Replying with no message"
          // When the last waiter times out, the actor returns to the state that accepts no
          // SendMessage.
          if (awaitingReply.isEmpty)
            context become waitingForListeners
          os ! NoMessageAvailable

        case None     =>
      }

    case AmbienceSettings.Shutdown =>
      handleShutdown()
  }
}
