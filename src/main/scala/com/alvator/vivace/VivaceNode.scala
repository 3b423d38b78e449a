/*
 * Keeps one node of a tree mirrored on disk: each node owns a folder holding a control file
 * (format version, node type, data version, sequence counter) and a data file read through
 * SecureFile with vivace.key. Creating a node registers it with its parent and then loads both
 * files. Writes are sent as messages to vivace.fileUpdater, while touch and rename block on its
 * reply. Children are found lazily from subfolders on first access. Actors registered as content
 * or children watchers are sent NodeData or NodeChildPaths after each change.
 */
package com.alvator.vivace

import java.io._

import akka.actor._
import akka.util.{ByteString, CompactByteString}
import com.alvator.api.VivaceAPI._
import com.alvator.api._
import com.alvator.arch._

import scala.collection.mutable
import scala.concurrent._

object VivaceNode extends LoggingHelper {
  /**
   * Starting data for a new node, and the payload of the deletion notice sent by delete and
   * deleteOk.
   */
  val EmptyBytes: CompactByteString = CompactByteString(new Array[Byte](0))
  /**
   * The only node type written to the control file, and the only one loadControl accepts.
   */
  val StandardType = 1
}

class VivaceNode(val vivace: Vivace, val parent:Option[VivaceNode], val name:String, val folder:File) {
  import VivaceNode._
  import VivaceSettings._

  /**
   * Callbacks of asked futures, such as the one in deleteOk, run on this dispatcher and not on the
   * caller's thread.
   */
  implicit val exeCxt: ExecutionContextExecutor = vivace.context.dispatcher

  folder.mkdirs()
  private val controlFile = new File(folder, "elx.control.bin")
  private val dataFile = new File(folder, "elx.data.bin")

  override def toString(): String = {
    name + "data: " + _data.size + " bytes, children: " + (if (_childrenLoaded) _children.size.toString else " not loaded")
  }

  private val _children = new mutable.HashMap[String, VivaceNode]
  private var _childrenLoaded = false
  def children: mutable.HashMap[String, VivaceNode] = {
    ensureChildrenLoaded()
    _children
  }

  def ensureChildrenLoaded() : Unit = if (!_childrenLoaded) loadChildren()

  private var _version: Long = 0
  private var _sequence: Long = 0
  private var _data: CompactByteString = EmptyBytes

  /**
   * A missing control file is created from the current in-memory counters, which are zero for a
   * new node. A wrong format version or node type throws and is not caught here.
   */
  def loadControl() : Unit = {
    try {
      ARM.run() {
        arm =>
          val dis = arm.manage(controlFile.input.data)

          val vVersion = dis.readInt()
          if (vVersion != Vivace.Version)
            throw new IllegalStateException(s"Wrong Vivace Version: $vVersion")

          val nType = dis.readInt()
          if (nType != StandardType)
            throw new IllegalStateException(s"Wrong Node Type: $nType")

          _version = dis.readLong()
          _sequence = dis.readLong()
      }
    } catch {
      case _: FileNotFoundException =>
        saveControl()

      // An empty file gives EOF on the first read, so it is logged and rewritten rather than
      // failing.
      case _: EOFException =>
        log.error(s"Control file empty, ${controlFile.getAbsolutePath}")
        saveControl()
    }
  }

  def saveControl() : Unit =
    vivace.fileUpdater ! FileUpdaterAPI.WriteControl(controlFile, StandardType, _version, _sequence)

  def loadData(): Unit =
    try {
      ARM.run() {
        arm => _data = ByteString(arm.manage(SecureFile.input(dataFile, vivace.key)).contents).compact
      }
    } catch {
      case _: FileNotFoundException =>
        saveData()

      // Any other read error is logged and rethrown, so the node constructor fails.
      case ex:Exception =>
        error(s"Error reading ${dataFile.getAbsolutePath}: $ex", ex)
        throw ex
    }

  /**
   * Each save bumps _version, which setData compares against: at version 3, setData with Some(3)
   * succeeds and leaves version 4, so a second Some(3) gets SetDataFail.
   */
  def saveData() : Unit = {
      require(_data != null, "_data is null")
      vivace.fileUpdater ! FileUpdaterAPI.WriteBytes(dataFile, _data, None)

      _version += 1

      saveControl()
    }

  /**
   * Children are not inserted here: each new VivaceNode calls addChild on this node from its own
   * constructor.
   */
  private def loadChildren(): Unit = {
    val files = folder.listFiles()
    if (null != files) {
      files
        .filter(_.isDirectory)
        .foreach(
          dir =>
            new VivaceNode(vivace, Some(this), dir.getName, dir)
        )
    }

    // addWatchChildren loads children before adding a watcher, so during loading addChild finds no
    // watchers and does not call childNames, which would re-enter loading.
    _childrenLoaded = true
  }

  /**
   * Takes version, sequence and modified time as given instead of bumping them, and does not
   * notify content watchers.
   */
  def setNode(nd:NodeData) : Unit = {
    _data = nd.data
    _version = nd.version
    _sequence = nd.sequence

    vivace.fileUpdater ! FileUpdaterAPI.WriteBytes(dataFile, _data, Some(nd.modified))

    saveControl()
  }

  def addChild(child:VivaceNode) : Unit = {
    _children += child.name -> child
    if (childrenWatchers.nonEmpty) {
      val msg = NodeChildPaths(path, childNames)
      childrenWatchers.foreach(_ ! msg)
    }
  }

  def removeChild(child:VivaceNode) : Unit = {
    _children -= child.name
    if (childrenWatchers.nonEmpty) {
      val msg = NodeChildPaths(path, childNames)
      childrenWatchers.foreach(_ ! msg)
    }
  }

  /**
   * A missing step is created: the new node makes its folder, registers with this node and is
   * descended into, so the whole chain of names exists on return.
   */
  def ensureNodeExists(names: List[String]): VivaceNode = {
    names match {
      case Nil => this
      case name :: tail =>
        children.get(name) match {
          case Some(node) => node.ensureNodeExists(tail)
          case None =>
            val nd = new VivaceNode(vivace, Some(this), name, new File(folder, name))
            nd.ensureNodeExists(tail)
        }
    }
  }

  /**
   * Copies this subtree to target/name. Data goes through setData, so each copied node gets a
   * fresh version.
   */
  def cloneTo(target: Path) : Unit = {
    ensureChildrenLoaded()

    val clonePath = target / name

    val targetNode = vivace.ensureNodeExists(clonePath)

    targetNode.setData(_data, None)

    children.values.foreach(_.cloneTo(clonePath))
  }

  /**
   * For example, prefix "job-" and a sequence of 41 give the child "job-0000000042" followed by
   * the suffix.
   */
  def createSequential(prefix: String, suffix: String, optData: Option[CompactByteString]): SetDataStatus = {
    ensureChildrenLoaded()

    val name = sequentialId(prefix, suffix)

    val nf = new File(folder, name)
    val child = new VivaceNode(vivace, Some(this), name, nf)

    optData.foreach(data => child.setData(data, None))

    SetDataSuccess(child.path)
  }

  def getSequential(prefix: String): Option[NodeData] = {
    val chs = children

    // Names are compared as strings; because createSequential pads numbers to 10 digits, among its
    // names with this prefix the lowest number sorts first.
    chs.keys.filter(_.startsWith(prefix)).toArray.sorted.headOption match {
      case Some(first) =>
        val firstNode = chs(first)

        val ret = Some(firstNode.nodeData(firstNode.path))

        // The first node is read before it is deleted, so this behaves as a pop from a queue.
        firstNode.delete()

        ret

      case None => None
    }
  }

  def childNames(): Set[String] = children.keys.toSet

  def nodeData(path: Path) : NodeData = NodeData(path, _data, _version, dataFile.lastModified(), _sequence)

  def getNode(names: List[String]): Option[VivaceNode] = {
    names match {
      case Nil => Some(this)
      case name :: tail =>
        children.get(name) match {
          case None => None
          case Some(child) => child.getNode(tail)
        }
    }
  }

  def setData(data: CompactByteString, version: Option[Long]): SetDataStatus = {
    if (data == null)
      throw new IllegalArgumentException("data is null")

    version match {
      case Some(v) if v != _version => return SetDataFail(path)
      case _ =>
    }

    _data = data

    saveData()

    if (contentWatchers.nonEmpty) {
      val msg = NodeData(path, _data, _version, dataFile.lastModified(), _sequence)
      contentWatchers.foreach(_ ! msg)
    }

    SetDataSuccess(path)
  }

  /**
   * The version is left unchanged, and only the new bytes are sent to the file, while the
   * in-memory copy holds the whole result.
   */
  def appendData(data: CompactByteString): Unit = {
    _data = ByteString.newBuilder.append(_data).append(data).result().compact

    vivace.fileUpdater ! FileUpdaterAPI.AppendBytes(dataFile, data)

    if (contentWatchers.nonEmpty) {
      val msg = NodeData(path, _data, _version, dataFile.lastModified(), _sequence)
      contentWatchers.foreach(_ ! msg)
    }
  }

  def touch(): Unit = {
    // Blocks until the file updater replies, so the watchers are told on the actor's thread.
    waitFor(vivace.fileUpdater ? FileUpdaterAPI.TouchData(dataFile)) match {
        case FileUpdaterAPI.Timestamp(timestamp) =>
          if (contentWatchers.nonEmpty) {
            val msg = NodeData(path, _data, _version, timestamp, _sequence)
            contentWatchers.foreach(_ ! msg)
          }
      }
  }

  private def sequentialId(prefix: String, suffix: String) : String = {
    _sequence += 1
    // Wrapping after ten nines keeps the number within the 10 digits that the padding below
    // expects.
    if (_sequence > 9999999999L) _sequence = 0

    saveControl()

    prefix + _sequence.toString.reverse.padTo(10, '0').reverse + suffix
  }

  // Actions ========================================================
  def rename(newName: String): LogMessage = {
    import LogMessage._

    // Returns None both when there is nothing to do and on success; failures come back as Error.
    if (name == newName)
      return None

    ensureChildrenLoaded()

    if (parent.map(_.childNames.contains(newName)).getOrElse(false))
      return Error("Rename target exists")

    waitFor(vivace.fileUpdater ? FileUpdaterAPI.RenameFolder(folder, newName)) match {
      case FileUpdaterAPI.RenameSuccess(newFolder) =>
        // The node is rebuilt from the renamed folder; the new object registers itself with the
        // parent and reloads its files from disk.
        parent.foreach { p =>
          p.removeChild(this)
          new VivaceNode(vivace, parent, newName, newFolder)
        }
        None

      case FileUpdaterAPI.RenameFail =>
        Error("OS Rename failed")
    }
  }

  /**
   * Sends the delete without waiting for a reply. Watchers get an empty NodeData with -1 for
   * version, timestamp and sequence.
   */
  def delete(): Unit = {
    vivace.fileUpdater ! FileUpdaterAPI.Delete(folder)
    parent.foreach(_.removeChild(this))

    if (contentWatchers.nonEmpty) {
      val msg = NodeData(path, EmptyBytes, -1, -1, -1)
      contentWatchers.foreach(_ ! msg)
    }
  }

  /**
   * Detaches from the parent and notifies only once the file updater replies. The reply's content
   * is ignored, and if the ask fails the future fails with the node still attached.
   */
  def deleteOk(): Future[Boolean] =
    (vivace.fileUpdater ? FileUpdaterAPI.DeleteOk(folder))
      .map { _ =>
        parent.foreach(_.removeChild(this))

        if (contentWatchers.nonEmpty) {
          val msg = NodeData(path, EmptyBytes, -1, -1, -1)
          contentWatchers.foreach(_ ! msg)
        }

        true
      }

  // Watchers ========================================================
  private val contentWatchers: mutable.HashSet[ActorRef] = new mutable.HashSet[ActorRef]
  private val childrenWatchers: mutable.HashSet[ActorRef] = new mutable.HashSet[ActorRef]

  def addWatchContents(actor: ActorRef): Unit = {
    contentWatchers += actor
    // A new watcher is sent the current state at once, so it need not wait for a change.
    actor ! nodeData(path)
  }

  def removeWatchContents(actor: ActorRef): Unit = contentWatchers -= actor

  def addWatchChildren(actor: ActorRef): Unit = {
    ensureChildrenLoaded()
    childrenWatchers += actor
    actor ! NodeChildPaths(path, childNames)
  }

  def removeWatchChildren(actor: ActorRef): Unit = childrenWatchers -= actor

  // These calls run after every field above is initialized; earlier, the field initializers would
  // reset _version and _sequence after loadControl had read them.
  parent.foreach(_.addChild(this))
  loadControl()
  loadData()

  /**
   * Lazy because it follows the parent chain on first use; the root's path is empty.
   */
  lazy val path : Path = parent match {
    case Some(p) => p.path / name
    case None => new Path(Nil)
  }
}
