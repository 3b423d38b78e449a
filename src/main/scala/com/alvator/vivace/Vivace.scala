package com.alvator.vivace

import java.io.File
import java.util.zip.{ZipEntry, ZipOutputStream}
import javax.crypto.spec.SecretKeySpec

import akka.actor.SupervisorStrategy.Resume
import akka.actor._
import com.alvator.api.AmbienceSettings.Shutdown
import com.alvator.api.VivaceAPI._
import com.alvator.api.{ShutdownHandler, VivaceSettings}
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.{ARM, Domain, LogMessage, LoggingHelper2, Path, enrichFile, enrichInputStream}
import com.alvator.ask.{Replyable, ReplyingActor}
import com.alvator.vivace.FileUpdaterAPI.{SnapshotRelease, SnapshotSync}

import scala.xml._

object Vivace {
  val Version = 1
  val ByteOrder = java.nio.ByteOrder.BIG_ENDIAN
}

class Vivace(val file: File, val key: SecretKeySpec) 
  extends ReplyingActor with ShutdownHandler with LoggingHelper2 {

  if (!file.exists) {
    file.mkdirs
  }
  require(file.exists, s"${file.getAbsolutePath} doesn't exist and cannot be created")
  require(file.isDirectory, s"${file.getAbsolutePath} must be a directory")

  import Vivace._
  import VivaceNode._
  import VivaceSettings._

  val domain = Domain(file.getName)

  val fileUpdater: ActorRef = buildChild(Props(new FileUpdater(key, file)), "FileUpdater")

  val queueManager = buildChild(Props(new VivaceQueueManager(self, domain, Path(List("queue")))), "QueueManager")

  val root: VivaceNode = buildNodes(None, "", file)

  log.info(s"Managing domain $domain")

  override val supervisorStrategy =
    OneForOneStrategy(-1) {
      case ex: Exception =>
        log.error(ex, ex)
        Resume
    }

  def buildNodes(parent: Option[VivaceNode], name: String, file: File): VivaceNode = {
    new VivaceNode(this, parent, name, file)
  }

  def getNode(path: Path): Option[VivaceNode] = {
    root.getNode(path.parts.reverse)
  }

  def ensureNodeExists(path: Path): VivaceNode = {
    root.ensureNodeExists(path.parts.reverse)
  }

  override def preStart {
    log.info(s"Starting $domain ${self.path}")
    super.preStart
  }

  override def postStop {
    log.info(s"$domain Stopped ${self.path}")
    super.postStop
  }

  def receiveReplyable[T]: PartialFunction[Replyable[T], T] = {
    case Ping => 
      val msg = s"Vivace version $Version domain $domain"
      log.info(s"Ping $msg")
      Pong(msg)

    case CreateOk(path, initialData) =>
      getNode(path) match {
        case Some(_) => SetDataFail(path)
        case None => {
          val n = ensureNodeExists(path)
          initialData foreach (d => n.setData(d, None))
          SetDataSuccess(path)
        }
      }

    case CreateIfNotExistsOk(path, initialData, overwrite) =>
      val n = ensureNodeExists(path)
      initialData match {
        case Some(initData) => 
          if (overwrite) n.setData(initData, None)
          else n.setData(initData, Some(1))
        case None if overwrite => n.setData(EmptyBytes, None)
        case None => SetDataSuccess(path)
      }

    case q: CreateQueue =>
      waitFor(queueManager ? q)

    case Exists(path) => ExistsResponse(path, getNode(path).isDefined)

    case CreateSequentialOk(path, prefix, suffix, initialData) => 
      ensureNodeExists(path).createSequential(prefix, suffix, initialData)

    case GetData(path) =>
      GetDataResponse(path, getNode(path).map(_.nodeData(path)))
    case GetSequential(path, prefix) =>
      GetDataResponse(path, getNode(path).flatMap(_.getSequential(prefix)))

    case SetDataOk(path, data, version) =>
      getNode(path) match {
        case Some(n) => n.setData(data, version)
        case None => 
          log.warn(s"SetDataOk Node not found: $path")
          SetDataFail(path)
      }

    case GetChildPaths(path) => 
      val result = getNode(path).map(_.childNames).getOrElse(Nil)
      NodeChildPaths(path, result.toSet)

    case GetChildren(path) =>
      getNode(path) match {
        case Some(n) =>
          val result = n.childNames.flatMap(s => {
            n.getNode(s :: Nil).map(_.nodeData(path / s))
          })
          NodeChildren(path, result.toVector)
        case None => NodeChildren(path, Vector.empty)
      }

    case GetDescendents(path) =>
      getNode(path) match {
        case Some(n) => NodeChildren(path, recurseNodes(path, n).toVector)
        case None => NodeChildren(path, Vector.empty)
      }

    case RenameOk(path, newName) =>
      getNode(path) match {
        case Some(n) =>
          n.rename(newName) match {
            case LogMessage.None  => RenameSuccess
            case msg              => RenameFail(msg)
          }
        case None => RenameFail(Error("Source not found"))
      }

    case e : Export =>
      log.infoElapsedTime(s"Export(${e.path})", {
        val nodes = getNode(e.path) map (ImportExport.exportNodes(domain, _))
        nodes match {
          case Some(xml) =>
            val pp = new PrettyPrinter(4096, 2)
            val sb = new StringBuilder("""<?xml version="1.0"?>""")
            sb.append("\n\n")
            pp.format(xml, sb)
            sb.append("\n\n")
            XMLData(sb.toString)
          case None =>
            log.warn(s"Can't export path: ${e.path}")
            val xml = <error path={e.path.toString}/>
            XMLData(xml.toString)
        }
      })

    case i : Import =>
      log.infoElapsedTime(s"Import(${i.path})", {
        // Reject DOCTYPE declarations so that no external entities are resolved
        val parserFactory = javax.xml.parsers.SAXParserFactory.newInstance()
        parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        val nodeCount = ImportExport.importNodes(domain, XML.withSAXParser(parserFactory.newSAXParser()).loadString(i.data.xml), i.path)
        log.info(s"Imported $nodeCount nodes")
        ImportStatistics(nodeCount)
      })

  }

  def receiveOther: PartialFunction[Any, Unit] = {
    case Create(path) =>
      ensureNodeExists(path)

    case CreateIfNotExists(path, initialData, overwrite) =>
      val n = ensureNodeExists(path)
      initialData match {
        case Some(initData) => 
          if (overwrite) n.setData(initData, None)
          else n.setData(initData, Some(1))
        case None if overwrite => n.setData(EmptyBytes, None)
        case None => // Do nothing
      }

    case CreateSequential(path, prefix, suffix, initialData) => 
      ensureNodeExists(path).createSequential(prefix, suffix, initialData)

    case SetData(path, data, version) =>
      getNode(path) match {
        case Some(n) => 
          n.setData(data, version)
        case None => log.warn(s"SetData Node not found: $path")
      }

    case AppendData(path, data) =>
      ensureNodeExists(path).appendData(data)

    case Touch(path) =>
      touch(path)

    case Rename(path, newName) =>
      getNode(path) foreach (_.rename(newName))

    case Delete(path) =>
      getNode(path) foreach (_.delete)

    case Clone(fromNode, toParent) =>
      getNode(fromNode) foreach (_.cloneTo(toParent))

    case WatchContents(path, actor) =>
      ensureNodeExists(path).addWatchContents(actor)

    case UnwatchContents(path, actor) =>
      getNode(path) foreach (_.removeWatchContents(actor))

    case WatchChildren(path, actor) =>
      ensureNodeExists(path).addWatchChildren(actor)

    case UnwatchChildren(path, actor) =>
      getNode(path) foreach (_.removeWatchChildren(actor))

    case Snapshot(name) => snapshot(name)

    case SetNodesOk(nc: NodeChildren) =>
      log.debug(s"SetNodes ${nc.path} ${nc.children.size}")
      val replyTo = sender
      getNode(nc.path) match {
        case Some(n) =>
          // Waits for the deletion, so its callback and setNodes change the tree while this actor waits.
          waitFor(n.deleteOk)
          setNodes(nc)
          replyTo ! nc
        case None => // Node doesn't exist
          setNodes(nc)
          replyTo ! nc
      }

    case Terminated(ref) =>
      log.error(s"$domain ${ref.path} has terminated")

    case Shutdown => handleShutdown
  }

  def touch(path: Path) {
    try {
      ensureNodeExists(path).touch
    } catch {
      case e: Exception => log.warn(s"touch failed: $e")
    }
  }

  def recurseNodes(path: Path, n: VivaceNode): List[NodeData] = {
    val children = (n.childNames.flatMap(s => n.getNode(s :: Nil).map(s -> _))).toMap
    val childList = children.toList.sortBy(_._1) flatMap {
        case (childName, childNode) => recurseNodes(path / childName, childNode)
      }
    n.nodeData(path) :: childList
  }

  def snapshot(name: String) {
    log.info(s"Snapshot($name)")
    waitFor(fileUpdater ? SnapshotSync)
    try {
      log.info(s"$domain FileUpdater synchronized")
      val zipFile = new File(file.getParentFile, s"snapshot-${domain}-$name.zip")
      ARM.run { arm =>
        val zipos = arm.manage(new ZipOutputStream(zipFile.output))
        buildZip(zipos, Path(List(domain.name)), file)
      }
      log.info(s"$domain Snapshot written to ${zipFile.getAbsolutePath}")
    } finally {
      fileUpdater ! SnapshotRelease
      log.info(s"$domain FileUpdater updates restored")
    }
  }

  def buildZip(zipos: ZipOutputStream, path: Path, file: File) {
    val files = file.listFiles
    if (files != null) {
      files foreach (f => {
        if (f.isDirectory)
          buildZip(zipos, path / f.getName, f)
        else {
          zipos.putNextEntry(new ZipEntry((path / f.getName).toString))
          ARM.run { arm =>
            val is = arm.manage(f.input)
            is.copyTo(zipos)
          }
          zipos.closeEntry
        }
      })
    }
  }

  def setNodes(nc: NodeChildren) {
    log.debug(s"setNodesOk: $nc")
    nc.children foreach (c => {
      val n = ensureNodeExists(c.path)
      n.setNode(c)
    })
  }

}
