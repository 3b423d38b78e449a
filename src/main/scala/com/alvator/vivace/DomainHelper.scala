package com.alvator.vivace

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import scala.xml.{Elem, Node}

import org.apache.commons.io.FileUtils

import com.alvator.api.VivaceAPI.{Export, NodeChildren, SetNodesOk}
import com.alvator.api.VivaceSettings._
import com.alvator.arch._

object DomainHelper {
  /** Date and time for a file name, e.g. 20261214-172101. */
  def timeStamp: String = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date)
}

/** The Configurator's work on one domain. */
class DomainHelper(dk: VivaceDomainKeeper) extends LoggingHelper2 {

  def backup(file: File): Unit = {
    FileUtils.writeStringToFile(file, waitFor(dk.vivace ? Export(Path(Nil))).xml, "UTF-8")
    log.info(s"Domain ${dk.domain} written to $file")
  }

  def load(file: File, root: Elem): Unit = {
    val count = ImportExport.importNodes(dk.domain, root, Path(Nil))
    log.info(s"Loaded $count nodes from $file")
  }

  /** Deletes the nodes that the file defines and that have no child node in it. */
  def remove(file: File, root: Elem): Unit = {
    def leaves(parent: Path, node: Node): Seq[Path] = {
      val path = SimpleLoader.nodePath(parent, node)
      val children = node \ "node"
      if (children.isEmpty) Seq(path) else children flatMap (leaves(path, _))
    }
    val paths = (root \ "node") flatMap (leaves(Path(Nil), _))
    // SetNodesOk with no nodes deletes a node and answers once its folder is gone, so the load that
    // follows cannot race the deletion on disk.
    paths foreach (path => waitFor(dk.vivace ? SetNodesOk(NodeChildren(path, Vector.empty))))
    log.info(s"Removed ${paths.size} nodes of $file")
  }
}
