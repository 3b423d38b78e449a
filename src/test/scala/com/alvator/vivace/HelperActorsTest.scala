/*
 * Tests the actors that follow store nodes (NodeBackedActor, NodeBackedRoot, LiveString,
 * VivaceUpdater) through a TestProbe, and checks how LogUtil logs each entry of a message list.
 */
package com.alvator.vivace

import scala.concurrent.Future

import akka.actor.{Actor, ActorRef, Props}
import akka.testkit.{TestActorRef, TestProbe}
import akka.util.ByteString
import org.junit.Assert._
import org.junit.Test

import com.alvator.api.AmbienceSettings.Shutdown
import com.alvator.api.ShutdownHandler
import com.alvator.api.VivaceAPI._
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.{ErrorCode, ErrorEx, Info, LogMessageList, Warn}
import com.alvator.arch.{LoggingHelper2, Path}

/**
 * Reports its own start and stop by actor name, so the probe sees which child NodeBackedRoot made
 * or stopped for a node.
 */
class Announcer(probe: ActorRef) extends Actor with ShutdownHandler {
  probe ! s"start ${self.path.name}"
  override def postStop(): Unit = probe ! s"stop ${self.path.name}"
  def receive = { case Shutdown => handleShutdown() }
}

class HelperActorsTest extends StoreTest {
  val d = domain("helpers")
  val probe = TestProbe()
  import system.dispatcher

  @Test def nodeBackedActorUpdatesOnEachChange(): Unit = {
    system.actorOf(Props(new NodeBackedActor(d, Path("/nba")) with LoggingHelper2 {
      def update(data: ByteString): Unit = probe.ref ! data.utf8String
    }))
    // The first update is the empty data of the node that watching creates.
    probe.expectMsg("")
    d ! SetData(Path("/nba"), bytes("1"), None)
    probe.expectMsg("1")
  }

  @Test def nodeBackedRootKeepsAChildPerNode(): Unit = {
    system.actorOf(Props(new NodeBackedRoot(d, Path("/nbr")) with LoggingHelper2 {
      def getChildProps(name: String): Props = Props(new Announcer(probe.ref))
    }))
    d ! Create(Path("/nbr/a"))
    probe.expectMsg("start a") // the root is watching
    // expectMsgAllOf ignores order, since the three changes arrive back to back.
    d ! Create(Path("/nbr/b")); d ! Create(Path("/nbr/c")); d ! Delete(Path("/nbr/b")) // back to back, as a load sends them
    probe.expectMsgAllOf("start b", "start c", "stop b")
    d ! Delete(Path("/nbr/a"))
    probe.expectMsg("stop a")
  }

  @Test def liveStringFollowsTheNode(): Unit = {
    val live = TestActorRef(new LiveString(d, Path("/live")))
    d ! SetData(Path("/live"), bytes("on"), None)
    probe.awaitCond(live.underlyingActor.value() == Some("on"))
    d ! Delete(Path("/live"))
    probe.awaitCond(live.underlyingActor.value() == None)
  }

  @Test def vivaceUpdaterRetriesAfterAConcurrentChangeThenStops(): Unit = {
    d ! CreateIfNotExists(Path("/upd"), Some(bytes("a")), overwrite = false)
    var calls = 0
    // The first call changes the node meanwhile, so the updater retries on the new data b, ends
    // with b! after two calls and then stops; a failing future also stops it.
    val updater = system.actorOf(Props(new VivaceUpdater(d, Path("/upd"), data => Future {
      calls += 1
      if (calls == 1) d ! SetData(Path("/upd"), bytes("b"), None) // changed meanwhile
      (data ++ bytes("!")).compact
    })))
    probe.watch(updater)
    probe.expectTerminated(updater)
    assertEquals((Some("b!"), 2), (text(d, Path("/upd")), calls))
    val failing = system.actorOf(Props(new VivaceUpdater(d, Path("/upd"), _ => Future.failed(new Exception("no")))))
    probe.watch(failing)
    probe.expectTerminated(failing)
  }

  @Test def logUtilLogsEachMessageOfAList(): Unit = {
    object logging extends LoggingHelper2
    val code = new ErrorCode { val msg = "code" }
    // LogMessage.None gives no record, and both ErrorEx and an ErrorCode log as SEVERE.
    val messages = LogMessageList(List(Info("i"), LogMessage.None, Warn("w"), ErrorEx("e", new Exception), code))
    assertEquals(List("INFO i", "WARNING w", "SEVERE e", "SEVERE code"),
      logged(logging.getClass.getName.stripSuffix("$"))(LogUtil.log(logging, messages)))
  }
}
