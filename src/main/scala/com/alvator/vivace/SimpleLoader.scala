package com.alvator.vivace

import scala.xml.{Elem, Node}

import com.alvator.arch._

/**
 * Loads the domain XML that ImportExport.exportNodes writes: each dom:node becomes the node
 * parent / name (an empty name stands for the parent itself), parents before children.
 */
object SimpleLoader {
  /** The path of a dom:node under its parent's path; an empty name stands for the parent itself. */
  def nodePath(parent: Path, node: Node): Path = {
    val name = node ^ "@name"
    if (name.isEmpty) parent else parent / name
  }
}

class SimpleLoader(dk: VivaceDomainKeeper, xml: Elem) {
  import ImportExport._

  var nodeCount = 0

  def process(parent: Path): Unit = (xml \ "node") foreach (load(parent, _))

  private def load(parent: Path, node: Node): Unit = {
    val path = SimpleLoader.nodePath(parent, node)
    val data = node.child collectFirst { case e: Elem if e.label != "node" => dataType(e) }
    dk.create(path, data map bytesOf, overwrite = true)
    nodeCount += 1
    (node \ "node") foreach (load(path, _))
  }

  private def dataType(e: Elem): DataType = {
    val flag = (e ^ "@substitute") == "true"
    e.label match {
      case "text"   => new Text(e.text, flag)
      case "json"   => new Json(e.text, flag)
      case "markup" => Markup(e.child.collectFirst { case m: Elem => stripNamespace(m).asInstanceOf[Elem] }.get, flag)
      case "binary" => new Binary(e.text.trim)
    }
  }

  private def bytesOf(data: DataType): Array[Byte] = data match {
    case Text(b, flag)      => text(new String(b, "UTF-8"), flag)
    case Json(b, flag)      => text(new String(b, "UTF-8"), flag)
    case Markup(node, flag) => text(node.toString, flag)
    case Binary(b)          => b
  }

  private def text(s: String, flag: Boolean): Array[Byte] = bytes(if (flag) substitute(dk, s) else s)
}
