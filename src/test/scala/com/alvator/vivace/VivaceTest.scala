package com.alvator.vivace

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile

import scala.concurrent.duration._
import scala.xml.{Utility, XML}

import akka.actor.Props
import akka.testkit.TestProbe
import akka.util.CompactByteString
import org.junit.Assert._
import org.junit.Test

import com.alvator.api.VivaceAPI._
import com.alvator.api.VivaceSettings.toText
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.Path
import com.alvator.ask.Replyable
import com.alvator.vivace.FileUpdaterAPI.{SnapshotRelease, SnapshotSync, SnapshotSyncOk, Timestamp, TouchData, WriteBytes}

class VivaceTest extends StoreTest {
  val d = domain("vivace")
  val probe = TestProbe()

  def p(s: String) = Path(s)
  def ok(msg: Replyable[SetDataStatus]): Boolean = ask(d, msg).isSuccess
  def children(s: String): Set[String] = ask(d, GetChildPaths(p(s))).children

  @Test def storesAndGivesBackData(): Unit = {
    d ! CreateIfNotExists(p("/a"), Some(bytes("one")), overwrite = false)
    d ! SetData(p("/b"), bytes("lost"), None) // no node /b: nothing written
    d ! CreateIfNotExists(p("/b"), None, overwrite = false)
    d ! SetData(p("/b"), bytes("two"), None)
    assertEquals(Some("one"), text(d, p("/a")))
    assertEquals(Some("two"), text(d, p("/b")))
    assertEquals(None, text(d, p("/none")))
  }

  @Test def createsNodesWithOrWithoutOverwrite(): Unit = {
    d ! Create(p("/c/a"))
    assertTrue(ask(d, Exists(p("/c/a"))).exists)
    assertFalse(ask(d, Exists(p("/c/none"))).exists)
    assertFalse(ok(CreateOk(p("/c/a"), Some(bytes("x")))))
    assertTrue(ok(CreateOk(p("/c/b"), Some(bytes("b")))))
    assertFalse(ok(CreateIfNotExistsOk(p("/c/b"), Some(bytes("no")), overwrite = false)))
    assertTrue(ok(CreateIfNotExistsOk(p("/c/b"), Some(bytes("yes")), overwrite = true)))
    d ! CreateIfNotExists(p("/c/b"), Some(bytes("no")), overwrite = false)
    d ! CreateIfNotExists(p("/c/n"), Some(bytes("new")), overwrite = false)
    assertEquals(List(Some("yes"), Some("new")), List("/c/b", "/c/n").map(s => text(d, p(s))))
  }

  @Test def setsDataOnlyOnTheCurrentVersionAndAppends(): Unit = {
    d ! Create(p("/s"))
    val version = ask(d, GetData(p("/s"))).optData.get.version
    assertFalse(ok(SetDataOk(p("/s"), bytes("stale"), Some(version - 1))))
    assertFalse(ok(SetDataOk(p("/s/none"), bytes("x"), None)))
    assertTrue(ok(SetDataOk(p("/s"), bytes("ab"), Some(version))))
    d ! AppendData(p("/s"), bytes("cd"))
    val data = ask(d, GetData(p("/s"))).optData.get
    assertEquals(("abcd", version + 1), (toText(data), data.version))
  }

  @Test def tellsWatchersOfChangesUntilUnwatched(): Unit = {
    d ! WatchChildren(p("/w"), probe.ref)
    probe.expectMsg(NodeChildPaths(p("/w"), Set()))
    d ! WatchContents(p("/w/x"), probe.ref)
    probe.expectMsg(NodeChildPaths(p("/w"), Set("x")))
    assertEquals(p("/w/x"), probe.expectMsgType[NodeData].path)
    d ! SetData(p("/w/x"), bytes("1"), None)
    assertEquals("1", toText(probe.expectMsgType[NodeData]))
    d ! Touch(p("/w/x"))
    assertEquals("1", toText(probe.expectMsgType[NodeData]))
    d ! UnwatchContents(p("/w/x"), probe.ref)
    d ! SetData(p("/w/x"), bytes("2"), None)
    d ! Delete(p("/w/x"))
    probe.expectMsg(NodeChildPaths(p("/w"), Set()))
    d ! UnwatchChildren(p("/w"), probe.ref)
    d ! Create(p("/w/y"))
    probe.expectNoMsg(300.millis)
  }

  @Test def listsChildrenAndDescendents(): Unit = {
    d ! CreateIfNotExists(p("/l/a/x"), Some(bytes("x")), overwrite = false)
    d ! Create(p("/l/b"))
    assertEquals(Set("a", "b"), children("/l"))
    assertEquals(List("/l/a", "/l/b"), ask(d, GetChildren(p("/l"))).children.map(_.path.toString).sorted)
    assertEquals(List("/l", "/l/a", "/l/a/x", "/l/b"), ask(d, GetDescendents(p("/l"))).children.map(_.path.toString))
    assertEquals(Set(), children("/none"))
    assertTrue(ask(d, GetDescendents(p("/none"))).children.isEmpty)
  }

  @Test def takesSequentialNodesLowestFirst(): Unit = {
    d ! CreateSequential(p("/q"), "job-", "", Some(bytes("first")))
    assertEquals(p("/q/job-0000000002"), ask(d, CreateSequentialOk(p("/q"), "job-", "", Some(bytes("second")))).path)
    def take() = ask(d, GetSequential(p("/q"), "job-")).optData.map(toText)
    assertEquals(List(Some("first"), Some("second"), None), List(take(), take(), take()))
  }

  @Test def renamesUnlessTheNameIsTaken(): Unit = {
    d ! CreateIfNotExists(p("/r/a"), Some(bytes("a")), overwrite = false)
    d ! Create(p("/r/b"))
    assertEquals(RenameFail(Error("Rename target exists")), ask(d, RenameOk(p("/r/a"), "b")))
    assertEquals(RenameFail(Error("Source not found")), ask(d, RenameOk(p("/r/none"), "c")))
    assertEquals(RenameSuccess, ask(d, RenameOk(p("/r/a"), "c")))
    d ! Rename(p("/r/c"), "d")
    assertEquals(Set("b", "d"), children("/r"))
    assertEquals(Some("a"), text(d, p("/r/d")))
  }

  @Test def clonesAndDeletesSubtrees(): Unit = {
    d ! CreateIfNotExists(p("/t/a/b"), Some(bytes("b")), overwrite = false)
    d ! Clone(p("/t/a"), p("/u"))
    assertEquals(Some("b"), text(d, p("/u/a/b")))
    d ! Delete(p("/t/a"))
    assertEquals((Set(), false), (children("/t"), ask(d, Exists(p("/t/a/b"))).exists))
  }

  @Test def setsAWholeSubtree(): Unit = {
    d ! CreateIfNotExists(p("/n/old"), Some(bytes("old")), overwrite = false)
    val nodes = NodeChildren(p("/n"), Vector(NodeData(p("/n"), bytes("top"), 5, 1000, 0), NodeData(p("/n/new"), bytes("new"), 7, 2000, 3)))
    assertEquals(nodes, ask(d, SetNodesOk(nodes)))
    assertEquals(Set("new"), children("/n"))
    val data = ask(d, GetData(p("/n/new"))).optData.get
    assertEquals(("new", 7L, 3L), (toText(data), data.version, data.sequence))
  }

  @Test def writesASnapshotBesideTheDomain(): Unit = {
    d ! CreateIfNotExists(p("/z"), Some(bytes("z")), overwrite = false)
    d ! Snapshot("s1")
    ask(d, Ping) // answered once the snapshot is written
    val zip = new ZipFile(new File(Store.root, "snapshot-vivace-s1.zip"))
    assertNotNull(zip.getEntry("/vivace/z/elx.data.bin"))
    zip.close()
  }

  @Test def fileUpdaterHandlesWhatASnapshotHeldFirstAndAnswersItsSenders(): Unit = {
    val (folder, key) = (Files.createTempDirectory("updater").toFile, NodeViewer.buildKey("k"))
    val (updater, data) = (system.actorOf(Props(new FileUpdater(key, folder))), new File(folder, "elx.data.bin"))
    def write(s: String) = updater ! WriteBytes(data, bytes(s), None)
    write("x" * (1 << 22)) // keeps the updater busy while the rest queues up behind it
    probe.send(updater, SnapshotSync); write("old"); probe.send(updater, TouchData(data))
    updater ! SnapshotRelease; write("new")
    probe.expectMsg(SnapshotSyncOk(true))
    probe.expectMsgType[Timestamp]
    probe.send(updater, TouchData(data)); probe.expectMsgType[Timestamp]
    assertTrue(NodeViewer.contents(key, folder).endsWith("\nnew"))
  }

  @Test def exportsAndImportsTextMarkupAndBinary(): Unit = {
    val binary = CompactByteString(Array[Byte](0, -1, 7))
    d ! CreateIfNotExists(p("/x/t"), Some(bytes("a=1&b=2 <x> &lt;")), overwrite = false)
    d ! CreateIfNotExists(p("/x/m"), Some(bytes("""<a b="1"><c/></a>""")), overwrite = false)
    d ! CreateIfNotExists(p("/x/[bin]"), Some(binary), overwrite = false)
    assertEquals(4, ask(d, Import(p("/y"), ask(d, Export(p("/x"))))).nodeCount)
    assertEquals(Some("a=1&b=2 <x> &lt;"), text(d, p("/y/x/t")))
    assertEquals(<a b="1"><c/></a>, Utility.trim(XML.loadString(text(d, p("/y/x/m")).get)))
    assertEquals(binary, ask(d, GetData(p("/y/x/[bin]"))).optData.get.data)
  }
}
