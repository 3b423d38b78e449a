/*
 * Keeps one in-memory queue actor per child of the root path, creating children on request and
 * syncing them with the child list that vivace reports after the constructor asks it to create and
 * watch the root. Jobs are routed by reading a queue-map entry, defaulting to the job queue when
 * none is stored, and the job's handler is told whether it was queued. Statistics requests fan out
 * to a short-lived collector that merges every queue's reply.
 */
package com.alvator.vivace

import scala.collection.mutable.HashMap

import akka.actor.{Actor, ActorRef, Props}

import com.alvator.api.{AmbienceSettings, ShutdownHandler, VivaceAPI, VivaceSettings}
import VivaceSettings._
import AmbienceSettings._
import com.alvator.arch.{Domain, LoggingHelper2, Path}

class VivaceQueueManager(vivace: ActorRef, domain: Domain, root: Path) extends Actor with ShutdownHandler with LoggingHelper2 {

  import VivaceAPI._

  /**
   * Keyed by the last path segment, so each name maps to exactly one child queue.
   */
  private val knownChildren: HashMap[String, ActorRef] = HashMap()

  implicit val exeCxt = context.dispatcher

  vivace ! Create(root)
  vivace ! WatchChildren(root, self)

  override def preStart(): Unit = {
    log.info("Starting " + self.path)
    super.preStart()
  }

  override def postStop(): Unit = {
    log.info("Stopped " + self.path)
    super.postStop()
  }

  def receive = {
    case CreateQueue(path) ⇒
      require(path.parent == root, s"$path is not a child of $root")
      // A repeated request for the same name reuses the existing queue rather than building a
      // second child.
      if (! knownChildren.contains(path.name)) knownChildren(path.name) = createQueue(path.name)
      sender() ! knownChildren(path.name)

    case AddToJobQueue(queueId, job) ⇒
      val queuePath = QueueMapPath / queueId
      // Look up the queue for this id, falling back to the default job queue
      val fPath = (for (o ← vivace ? GetData(queuePath)) yield o.optData.map(toText(_)).getOrElse("/queue/job")).map(Path(_))
      // The future runs off this actor's thread, so it looks the queue up in a copy of the map.
      val queues = knownChildren.toMap
      for (path ← fPath) yield {
        require(path.parent == root)
        queues.get(path.name) match {
          case Some(queue) ⇒
            queue ! SendMessage(job)
            job.handler ! JobQueued(job.retry)
          case None ⇒ job.handler ! QueueNotFound(job.retry, path)
        }
      }

    // For example, known {a, b} and reported [b, c] give removed {a} and added {c}.
    case NodeChildPaths(_, children) ⇒
      val names = knownChildren.keySet.toSet
      val removed = names -- children
      val added = children.toSet -- names
      knownChildren --= removed
      // Removed queues are selected by name relative to this actor and told to shut down.
      removed.foreach(s ⇒ context.actorSelection(s) ! Shutdown)
      added.foreach(s ⇒ knownChildren += (s → createQueue(s)))

    case GetMessageStatistics(requestedDomain) ⇒
      log.debug("Get message statistics")
      val replyTo = sender()
      // An empty map is sent directly because the collector asserts it has at least one queue.
      if (requestedDomain == domain && knownChildren.nonEmpty) {
        context.actorOf(Props(new StatisticsCollector(requestedDomain, knownChildren.values.toSeq, replyTo)))
      } else replyTo ! MessageStatistics(requestedDomain, Map())

    case Shutdown ⇒ handleShutdown()
  }

  def createQueue(name: String): ActorRef = buildChild(Props[VivaceInMemoryQueue], name)
}

class StatisticsCollector(domain: Domain, refs: Seq[ActorRef], replyTo: ActorRef) extends Actor with LoggingHelper2 {

  import VivaceAPI._
  assert(refs.nonEmpty)

  val collectedMap = HashMap[String, Int]()
  /**
   * Counts outstanding replies; the merged result is sent only when this reaches zero.
   */
  var count: Int = refs.size

  refs.foreach(ref ⇒ ref ! GetMessageStatistics(domain))
  log.debug(s"collecting stats from $count queues")

  def receive = {
    case statistics: MessageStatistics ⇒
      // When two queues report the same key, the later reply overwrites the earlier count.
      collectedMap ++= statistics.queued
      count -= 1
      log.debug(statistics + " count remaining " + count)
      if (count == 0) {
        replyTo ! MessageStatistics(domain, collectedMap.toMap)
        context.stop(self)
      }
  }
}
