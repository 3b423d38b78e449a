/*
 * Runs one child Vivace actor per domain folder under a configured root directory, with every
 * child given the same secret key built from config. Existing subfolders get children in preStart;
 * a CreateDomain request validates the name, creates the folder if needed, and either starts a new
 * child or replies with a client for a known domain. The domains set records which names already
 * have a child.
 */
package com.alvator.vivace

import java.io._

import javax.crypto.spec.SecretKeySpec

import akka.actor._

import com.typesafe.config.Config

import com.alvator.api.VivaceAPI._
import com.alvator.api._
import com.alvator.arch._

import scala.collection.mutable

class VivaceModule extends Actor with ShutdownHandler with LoggingHelper2 {
  /**
   * Names that already have a Vivace child, filled by preStart and CreateDomain so the same name
   * is not started twice.
   */
  private val domains = new mutable.HashSet[String]

  val config: Config           = context.system.settings.config
  val root: File               = new File(config.getString("elixir.vivace.root"))
  log.info(s"elixir.vivace.root=$root")
  root.mkdirs()

  val key: SecretKeySpec = NodeViewer.buildKey(config.getString("elixir.vivace.key"))
  val monitor: ActorRef = buildChild(Props[Monitor], "monitor")
  // the monitor receives all dead letters of the actor system
  context.system.eventStream.subscribe(monitor, classOf[DeadLetter])

  // start a Vivace actor for every existing domain folder under root
  override def preStart(): Unit =
    // listFiles returns null when root cannot be listed, and Option turns that into starting no
    // children.
    Option(root.listFiles()) foreach { files =>
      files.filter(_.isDirectory) foreach { folder =>
        buildChild(Props(new Vivace(folder, key)),folder.getName)
        domains += folder.getName
      }
    }

  def receive: Receive = {
    case Ping =>
      val msg = s"Vivace version ${Vivace.Version}"
      log.info(s"Ping $msg")
      sender ! msg

    case CloseMe => context.system.stop(sender)

    case CreateDomain(domain) =>
      log.info(s"Create domain ${domain.name}")
      val folder = new File(root, domain.name)
      // A name such as ".." resolves to root's parent, so it fails here before any folder is made.
      if (!isDomainFolder(folder)) {
        sender ! Status.Failure(new IllegalArgumentException(s"Invalid domain name ${domain.name}"))
      }
      else {
      if (!folder.exists) folder.mkdirs
      // A repeated CreateDomain("x") finds "x" here and gets a client rather than a second child
      // named "x", which Akka would reject as a duplicate name.
      if (domains.contains(domain.name)) {
        sender ! VivaceSettings.getVivaceClient(domain)
      }
      else {
        val ref = buildChild(Props(new Vivace(folder, key)), folder.getName)
        domains += folder.getName
        sender ! ref
      }
      }

    case AmbienceSettings.Shutdown => handleShutdown
  }

  private def isDomainFolder(folder: File): Boolean = {
    // Canonical paths resolve ".." and symbolic links, so the prefix test compares real locations.
    val base = root.getCanonicalFile.toPath
    val path = folder.getCanonicalFile.toPath
    path.startsWith(base) && path != base
  }

  override def postStop(): Unit = log.debug("Stopped")
}

object VivaceModule extends AmbienceModule with LoggingHelper2 {
  val moduleName = "elx-vivace"
  val actorProps: Props = Props[VivaceModule]
}
