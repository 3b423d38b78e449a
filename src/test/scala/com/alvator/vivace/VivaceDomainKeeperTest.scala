package com.alvator.vivace

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.{MILLISECONDS, SECONDS}

import org.junit.Assert._
import org.junit.Test

import com.alvator.arch.{Domain, Path}

class VivaceDomainKeeperTest extends StoreTest {
  val dk = new VivaceDomainKeeper(Domain("keeper"))
  assertTrue(dk.createDomain())

  def p(s: String) = Path(s)
  def b(s: String): Array[Byte] = s.getBytes("UTF-8")
  def str(data: Option[Array[Byte]]): Option[String] = data.map(new String(_, "UTF-8"))
  def get(s: String): Option[String] = str(dk.getData(p(s)))

  @Test def pingsTheDomain(): Unit = assertEquals("Vivace version 1 domain keeper", dk.ping())

  @Test def createsNodes(): Unit = {
    dk.create(p("/c/a"), Some(b("1")), overwrite = false)
    dk.create(p("/c/a"), Some(b("2")), overwrite = false)
    dk.create(p("/c/b"), Some(b("1")), overwrite = false)
    dk.create(p("/c/b"), Some(b("2")), overwrite = true)
    assertEquals(List(Some("1"), Some("2")), List(get("/c/a"), get("/c/b")))
    assertFalse(dk.createOk(p("/c/a"), None))
    assertTrue(dk.createOk(p("/c/d"), Some(b("d"))))
    dk.createSequential(p("/c/s"), "n", Some(b("x")))
    assertEquals(p("/c/s/n0000000002"), dk.createSequentialOk(p("/c/s"), "n", None))
    assertEquals((true, false), (dk.exists(p("/c/d")), dk.exists(p("/c/none"))))
    assertEquals((List("a", "b", "d", "s"), 4), (dk.getChildren(p("/c")).sorted, dk.getChildCount(p("/c"))))
  }

  @Test def setsDataOnlyOnTheCurrentVersion(): Unit = {
    dk.create(p("/d"), None, overwrite = false)
    dk.setData(p("/d"), b("x"))
    val (data, info) = dk.getDataInfo(p("/d")).get
    assertEquals("x", new String(data, "UTF-8"))
    assertFalse(dk.setDataOk(p("/d"), b("stale"), info.version - 1))
    assertTrue(dk.setDataOk(p("/d"), b("y"), info.version))
    assertEquals((Some("y"), info.version + 1), (get("/d"), dk.stat(p("/d")).get.version))
    assertEquals((None, None), (dk.stat(p("/none")), dk.getDataInfo(p("/none"))))
  }

  @Test def updatesXmlOnlyWhereNobodyChangedItMeanwhile(): Unit = {
    dk.create(p("/x"), Some(b("""<a n="0"/>""")), overwrite = false)
    dk.updateXML(p("/x"))(_ => <a n="1"/>)
    assertEquals(Some("""<a n="1"/>"""), get("/x"))
    assertThrows(classOf[IllegalStateException], () => dk.updateXML(p("/x")) { x => dk.setData(p("/x"), b("<b/>")); x })
    assertThrows(classOf[IllegalStateException], () => dk.updateXML(p("/none"))(x => x))
    var calls = 0
    dk.ensureUpdateXML(p("/x")) { _ => calls += 1; if (calls == 1) dk.setData(p("/x"), b("<c/>")); <d/> }
    assertEquals((Some("<d/>"), 2), (get("/x"), calls))
  }

  @Test def clonesListsAndDeletesSubtrees(): Unit = {
    dk.create(p("/t/a/b"), Some(b("b")), overwrite = false)
    assertEquals(List(p("/t"), p("/t/a"), p("/t/a/b")), dk.descendentsAndSelf(p("/t")))
    dk.clone(p("/t/a"), p("/u"))
    assertEquals("/u\n/u/a\n/u/a/b\n", dk.displayTree(p("/u")))
    assertEquals(Some("b"), get("/u/a/b"))
    dk.delete(p("/t"))
    assertEquals(Nil, dk.descendentsAndSelf(p("/t")))
  }

  @Test def marksAPathAliveOnce(): Unit = {
    dk.alive(p("/al"))
    assertThrows(classOf[IllegalStateException], () => dk.alive(p("/al")))
    dk.aliveWithRetry(p("/al2"))
    assertThrows(classOf[RuntimeException], () => dk.aliveWithRetry(p("/al2"), 1))
  }

  @Test def watchesContentUntilTheNodeIsDeleted(): Unit = {
    val seen = new LinkedBlockingQueue[Option[String]]
    dk.watchContent(p("/wc"), stopOnDelete = true)((_, data) => seen.put(str(data)))
    assertEquals(Some(""), seen.poll(3, SECONDS))
    dk.setData(p("/wc"), b("1"))
    assertEquals(Some("1"), seen.poll(3, SECONDS))
    dk.touch(p("/wc"))
    assertEquals(Some("1"), seen.poll(3, SECONDS))
    dk.delete(p("/wc"))
    assertEquals(None, seen.poll(3, SECONDS))
  }

  @Test def watchesChildrenUntilStopped(): Unit = {
    val seen = new LinkedBlockingQueue[List[String]]
    val watcher = dk.watchChildren(p("/wch"))((_, names) => seen.put(names))
    assertEquals(Nil, seen.poll(3, SECONDS))
    dk.create(p("/wch/a"), None, overwrite = false)
    assertEquals(List("a"), seen.poll(3, SECONDS))
    watcher.stop()
    dk.create(p("/wch/b"), None, overwrite = false)
    assertNull(seen.poll(300, MILLISECONDS))
  }
}
