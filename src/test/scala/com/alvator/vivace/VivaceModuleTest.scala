/*
 * Checks the module actor: its Ping reply, one actor per domain name (including folders found at
 * start), refusal of names outside the root, and CloseMe.
 */
package com.alvator.vivace

import akka.testkit.TestProbe
import org.junit.Assert._
import org.junit.Test

import com.alvator.api.VivaceAPI._
import com.alvator.api.VivaceSettings._
import com.alvator.arch.Domain

class VivaceModuleTest extends StoreTest {
  val probe = TestProbe()

  @Test def answersPing(): Unit = {
    probe.send(getVivaceRoot, Ping)
    // The module answers Ping with a bare String, not a Pong.
    probe.expectMsg("Vivace version 1")
  }

  @Test def createsEachDomainOnceAndOnlyUnderTheRoot(): Unit = {
    assertEquals(domain("module"), domain("module"))
    assertEquals(getVivaceClient(Domain("found")), domain("found")) // found under the root at start
    assertEquals("Vivace version 1 domain found", ask(domain("found"), Ping).msg)
    // Neither ../outside nor the empty name is a folder under the root, so the ask fails with
    // IllegalArgumentException.
    for (outside <- List("../outside", "")) assertThrows(classOf[IllegalArgumentException], () => domain(outside))
  }

  @Test def stopsWhoeverSendsCloseMe(): Unit = {
    val closing = TestProbe()
    probe.watch(closing.ref)
    closing.send(getVivaceRoot, CloseMe)
    probe.expectTerminated(closing.ref)
  }
}
