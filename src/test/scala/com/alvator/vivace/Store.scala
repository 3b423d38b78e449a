package com.alvator.vivace

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.Files
import java.util.logging.{Handler, LogRecord, Logger}

import scala.collection.mutable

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

  /** Waits until the domain's file updater has written everything sent before. */
  def sync(ref: ActorRef): Unit = {
    ref ! Snapshot("sync")
    ask(ref, Ping)
  }

  def printed(block: => Unit): String = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(block)
    out.toString("UTF-8")
  }

  /** The records that block logs to the named logger, as "LEVEL message". */
  def logged(name: String)(block: => Unit): Seq[String] = {
    val records = mutable.Buffer[String]()
    val logger = Logger.getLogger(name)
    val handler = new Handler {
      def publish(r: LogRecord): Unit = records += s"${r.getLevel} ${r.getMessage}"
      def flush(): Unit = ()
      def close(): Unit = ()
    }
    logger.addHandler(handler)
    try block finally logger.removeHandler(handler)
    records
  }
}
