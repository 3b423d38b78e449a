/*
 * Runs the Configurator on word lists, as a command line would give them, and checks define, load,
 * install, reinstall, backup, display, sleep, ping and exit through the store's nodes, its
 * encrypted files and what is printed or logged.
 */
package com.alvator.vivace

import java.io.File
import java.nio.file.Files

import scala.concurrent.Await
import scala.concurrent.duration._

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.Test

import com.alvator.api.VivaceAPI._
import com.alvator.arch.{Elixir, Path}

class ConfiguratorTest extends StoreTest {
  val d = domain("cfg")
  val configurator = new Configurator(system)
  val dir: File = Files.createTempDirectory("cfg").toFile

  /**
   * The outer dom:node has an empty name, so the nodes land directly under the root: name="i"
   * becomes /i.
   */
  def file(module: String, nodes: String): String = {
    val f = File.createTempFile(module, ".domain", dir)
    FileUtils.writeStringToFile(f, s"""<dom:domain xmlns:dom="${ImportExport.Namespace}" version="2" module="$module">
      <dom:node name="">$nodes</dom:node></dom:domain>""", "UTF-8")
    f.getPath
  }
  def run(words: String*): Unit = configurator.process(words.toList)
  def get(s: String): Option[String] = text(d, Path(s))
  def exists(s: String): Boolean = ask(d, Exists(Path(s))).exists
  def onDisk(node: File): String = NodeViewer.contents(NodeViewer.buildKey("vivace"), node)

  @Test def defineFeedsASubstitutedLoad(): Unit = {
    // The padded definition gives key cfg.value and value a=b, split at the first equals sign;
    // ${domain} in substituted text becomes the domain name cfg.
    run("define", " cfg.value = a=b ", "load", "cfg",
      file("def", """<dom:node name="def"><dom:text substitute="true">${cfg.value} in ${domain}</dom:text></dom:node>"""))
    assertEquals(Some("a=b in cfg"), get("/def"))
  }

  @Test def loadOfABadFileFails(): Unit = {
    val bad = new File(dir, "bad.domain")
    FileUtils.writeStringToFile(bad, "not xml", "UTF-8")
    val e = assertThrows(classOf[IllegalArgumentException], () => run("load", "cfg", bad.getPath))
    assertEquals(s"Unable to load ${bad.getPath}", e.getMessage)
  }

  @Test def installsOnceThenSkips(): Unit = {
    // The file also defines /version/shop; the second install leaves /i as changed, so it did not
    // load the file again.
    val f = file("shop", """<dom:node name="version"><dom:node name="shop"/></dom:node><dom:node name="i"><dom:text>1</dom:text></dom:node>""")
    run("install", "cfg", f)
    assertEquals(Some("1"), get("/i"))
    d ! SetData(Path("/i"), bytes("changed"), None)
    run("install", "cfg", f)
    assertEquals(Some("changed"), get("/i"))
  }

  @Test def reinstallReplacesTheFilesNodesOnly(): Unit = {
    val f = file("reinstall", """<dom:node name="r"><dom:node name="a"><dom:text>1</dom:text></dom:node></dom:node>""")
    run("load", "cfg", f)
    d ! SetData(Path("/r/a"), bytes("changed"), None)
    d ! Create(Path("/r/a/stale"))
    d ! Create(Path("/r/other"))
    // Reinstall deletes the file's leaf nodes, here /r/a and the stale child beneath it, and then
    // loads again: /r/a is back to 1, while /r/other, which the file never names, stays.
    run("reinstall", "cfg", f)
    assertEquals((Some("1"), false, true), (get("/r/a"), exists("/r/a/stale"), exists("/r/other")))
    sync(d)
    assertTrue(onDisk(new File(Store.root, "cfg/r/a")).endsWith("\n1"))
  }

  @Test def backupWritesAFileThatLoadsBack(): Unit = {
    d ! CreateIfNotExists(Path("/bk"), Some(bytes("saved")), overwrite = false)
    run("backup", "cfg")
    // Backup writes backup-yyyyMMdd-HHmmss.domain-name.domain in the working directory; loading it
    // into a second domain shows it round trips.
    val backup = new File(".").listFiles.find(_.getName.matches("""backup-\d{8}-\d{6}\.cfg\.domain""")).get
    try run("load", "cfgcopy", backup.getPath) finally backup.delete()
    assertEquals(Some("saved"), text(domain("cfgcopy"), Path("/bk")))
  }

  @Test def displaysAndPingsUntilAnUnknownWord(): Unit = {
    // The unknown word ends the run, so only the first display prints, and the root line / appears
    // once.
    val out = printed(run("sleep", "10", "display", "cfg", "nonsense", "display", "cfg"))
    assertEquals(1, out.split("\n").count(_ == "/"))
    assertTrue(out.contains("\n/queue\n"))
    assertTrue(logged("com.alvator.vivace.Configurator")(run("ping", "cfg")).contains("INFO Vivace version 1 domain cfg"))
  }

  @Test def mainRunsOnItsOwnSystemUntilExit(): Unit = {
    val root = Files.createTempDirectory("main").toFile
    new File(root, "main").mkdirs() // a domain that the store finds when it starts
    System.setProperty("elixir.vivace.root", root.getPath)
    ConfigFactory.invalidateCaches()
    try {
      Configurator.main(Array("ping", "main", "load", "main", file("main", """<dom:node name="m"><dom:text>m</dom:text></dom:node>"""), "exit"))
      Await.ready(Elixir.get[ActorSystem].whenTerminated, 10.seconds)
      assertTrue(onDisk(new File(root, "main/m")).endsWith("\nm"))
    } finally {
      System.clearProperty("elixir.vivace.root")
      ConfigFactory.invalidateCaches()
      // main registers its own system with Elixir, so the shared test system is registered again
      // for the other tests.
      Elixir.register(Store.system)
    }
  }
}
