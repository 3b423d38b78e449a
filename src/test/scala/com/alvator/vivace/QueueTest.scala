/*
 * Tests the queues of a domain: a keeper's queue, the in-memory and mailbox queues with waiting
 * listeners, and the QueueManager that makes queues under /queue, follows nodes there and routes
 * jobs through /queuemap.
 */
package com.alvator.vivace

import scala.concurrent.duration._

import akka.actor.{ActorRef, Props}
import akka.testkit.{EventFilter, TestProbe}
import org.junit.Assert._
import org.junit.Test

import com.alvator.api.VivaceAPI._
import com.alvator.api.VivaceSettings._
import com.alvator.arch.{Domain, Message, Path}

/**
 * A plain message to put on queues and compare by value.
 */
case class Note(text: String) extends Message

class QueueTest extends StoreTest {
  val probe = TestProbe()

  /** The domain's queue manager, once started and so watching /queue: a queue made after that stays. */
  def queueManager(domain: ActorRef): ActorRef = {
    // Ping is answered only after the domain has started, so the QueueManager child exists before
    // the selection resolves.
    ask(domain, Ping)
    waitFor(system.actorSelection(domain.path / "QueueManager").resolveOne())
  }

  val d = domain("queues")
  val manager = queueManager(d)

  @Test def vdkQueueGivesBackWhatIsPut(): Unit = {
    // get gives a Future of None once its wait runs out; blockingGet does the same without a
    // Future.
    val queue = new VivaceDomainKeeper(Domain("queues")).queue(Path("/queue/vdk"))
    assertEquals(None, waitFor(queue.get(100)))
    queue.put(Note("a"))
    assertEquals(Some(Note("a")), waitFor(queue.get(1000)))
    queue.put(Note("b"))
    assertEquals(Some(Note("b")), queue.blockingGet(1000))
    assertEquals(None, queue.blockingGet(100))
  }

  @Test def inMemoryQueueServesWaitingListenersAndStoresTheRest(): Unit = {
    val queue = ask(d, CreateQueue(Path("/queue/mem")))
    probe.send(queue, ReceiveMessage(200))
    // A second wait from the same listener does not add it twice, so Note 1 is delivered only
    // once.
    probe.send(queue, ReceiveMessage(200)) // already waiting: not queued twice
    queue ! SendMessage(Note("1"))
    probe.expectMsg(Note("1"))
    probe.send(queue, ReceiveMessage(1000)) // waits again before the first wait's timer fires
    // 400 ms outlasts the first 200 ms wait, yet no NoMessageAvailable comes, because the listener
    // waits again.
    probe.expectNoMsg(400.millis)
    queue ! SendMessage(Note("2"))
    queue ! SendMessage(Note("3"))
    probe.expectMsg(Note("2"))
    // Note 3 finds no listener and stays queued, counted under the queue's name mem.
    assertEquals(Map("mem" -> 1), ask(queue, GetMessageStatistics(Domain("queues"))).queued)
    probe.send(queue, ReceiveMessage(200))
    probe.expectMsg(Note("3"))
  }

  @Test def mailboxQueueHandsMessagesOnlyToWaitingListeners(): Unit = {
    val queue = system.actorOf(Props[VivaceInMailboxQueue])
    // The mailbox queue keeps nothing, so this message is dropped and the later wait gets m.
    queue ! SendMessage(Note("lost")) // nobody waits
    probe.send(queue, ReceiveMessage(200))
    queue ! SendMessage(Note("m"))
    probe.expectMsg(Note("m"))
    probe.send(queue, ReceiveMessage(1000)) // waits again before the first wait's timer fires
    probe.expectNoMsg(400.millis)
    queue ! SendMessage(Note("n"))
    probe.expectMsg(Note("n"))
    probe.send(queue, ReceiveMessage(100))
    probe.expectMsg(NoMessageAvailable)
  }

  @Test def queueManagerMakesOneQueueANameOnlyUnderQueue(): Unit = {
    assertEquals(ask(d, CreateQueue(Path("/queue/one"))), ask(d, CreateQueue(Path("/queue/one"))))
    EventFilter.warning(pattern = "is not a child of /queue", occurrences = 1) intercept {
      // A path outside /queue only logs a warning; the sender gets no reply.
      manager.tell(CreateQueue(Path("/other/x")), probe.ref)
    }
    probe.expectNoMsg(100.millis)
  }

  @Test def queueManagerStartsAndStopsAQueueANodeUnderQueue(): Unit = {
    val nodes = domain("queuenodes")
    val manager = queueManager(nodes)
    nodes ! Create(Path("/queue/n"))
    ask(nodes, Ping)
    // Creating /queue/n starts an empty queue named n; deleting the node stops that actor.
    assertEquals(Map("n" -> 0), ask(manager, GetMessageStatistics(Domain("queuenodes"))).queued)
    val queue = ask(nodes, CreateQueue(Path("/queue/n")))
    probe.watch(queue)
    nodes ! Delete(Path("/queue/n"))
    probe.expectTerminated(queue)
  }

  @Test def queueManagerRoutesJobsThroughTheQueueMap(): Unit = {
    val jobs = domain("jobs")
    val manager = queueManager(jobs)
    List("/queue/job", "/queue/fast") foreach (s => jobs ! Create(Path(s)))
    jobs ! CreateIfNotExists(Path("/queuemap/f"), Some(bytes("/queue/fast")), overwrite = false)
    jobs ! CreateIfNotExists(Path("/queuemap/gone"), Some(bytes("/queue/none")), overwrite = false)
    ask(jobs, Ping)
    // Job 1 goes by /queuemap/f to /queue/fast and job 2 to /queue/job, giving one message in
    // each; the /queuemap/gone mapping names a missing queue.
    manager ! AddToJobQueue("f", Job(probe.ref, 1))
    probe.expectMsg(JobQueued(1))
    manager ! AddToJobQueue("unmapped", Job(probe.ref, 2))
    probe.expectMsg(JobQueued(2))
    manager ! AddToJobQueue("gone", Job(probe.ref, 3))
    probe.expectMsg(QueueNotFound(3, Path("/queue/none")))
    assertEquals(Map("job" -> 1, "fast" -> 1), ask(manager, GetMessageStatistics(Domain("jobs"))).queued)
    assertEquals(Map(), ask(manager, GetMessageStatistics(Domain("queues"))).queued)
  }
}
