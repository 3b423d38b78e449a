package com.alvator.vivace

import java.io.File
import java.nio.file.Files

import akka.actor.{ActorRef, ActorSystem}
import akka.util.CompactByteString
import com.typesafe.config.ConfigFactory

import com.alvator.api.VivaceAPI._
import com.alvator.api.VivaceSettings._
import com.alvator.arch.{Domain, Elixir, Path}
import com.alvator.ask.Replyable

/** One store for all tests: a VivaceModule in an actor system registered with Elixir, as a host starts it. */
object Store {
  val root: File = Files.createTempDirectory("vivace").toFile
  new File(root, "found").mkdirs() // a domain folder that is there before the module starts

  def startSystem(name: String, root: File = root): ActorSystem = {
    val config = ConfigFactory.parseString(
      s"""elixir.vivace.root = "${root.getPath}"
         |akka.loggers = ["akka.testkit.TestEventListener"]""".stripMargin)
    val system = ActorSystem(name, config.withFallback(ConfigFactory.load()))
    Elixir.register(system)
    system.actorOf(VivaceModule.actorProps, VivaceModule.moduleName)
    system
  }

  val system: ActorSystem = startSystem("Test")
}

trait StoreTest {
  implicit val system: ActorSystem = Store.system

  def ask[T](ref: ActorRef, msg: Replyable[T]): T = waitFor(ref ? msg)

  def domain(name: String): ActorRef = ask(getVivaceRoot, CreateDomain(Domain(name)))

  def bytes(s: String): CompactByteString = CompactByteString(s)

  def text(ref: ActorRef, path: Path): Option[String] = ask(ref, GetData(path)).optData map toText
}
