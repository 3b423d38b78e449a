package com.alvator.vivace

import java.io.ByteArrayInputStream

import scala.collection.JavaConversions.propertiesAsScalaMap
import scala.util.control.Exception.allCatch
import scala.xml._

import org.apache.commons.codec.binary.Base64

import com.alvator.arch._
import com.alvator.arch.param._

object ImportExport extends LoggingHelper2 {

  val Namespace = "http://www.vendor.example/Domain"

  val Version = "2"

  def exportNodes(domain: Domain, n: VivaceNode): Elem = {
    <dom:domain xmlns:dom={Namespace} version={Version} source={domain.name}>
    {node(n)}
    </dom:domain>
  }

  def importNodes(domain: Domain, xml: Elem, parent: Path): Int = {
    require(xml.label == "domain")
    val version = xml ^ "@version"
    require(version == Version, "Version " + Version + " expected, got " + version)

    log.info("Importing(ver=" + version + ") to " + domain + " " + parent)

    implicit val dk = new VivaceDomainKeeper(domain)

    val loader = new SimpleLoader(dk, xml)
    loader.process(parent)
    loader.nodeCount
  }

  sealed abstract class DataType {
    def xml(): Option[Node] = None
  }

  def bytes(s: String): Array[Byte] = s.getBytes("UTF-8")

  case class Text(data: Array[Byte], substituteFlag: Boolean) extends DataType {
    def this(s: String, substituteFlag: Boolean) = this(bytes(s), substituteFlag)

    override def xml(): Option[Node] = (data.length > 0).optTrue {
      val unparsed = Unparsed(new String(data, "UTF-8").replace("&", "&amp;").replace("<", "&lt;"))
      <dom:text xml:space="preserve">{unparsed}</dom:text>
    }
  }

  case class Json(data: Array[Byte], substituteFlag: Boolean) extends DataType {
    def this(s: String, substituteFlag: Boolean) = this(bytes(s), substituteFlag)

    override def xml(): Option[Node] = (data.length > 0).optTrue {
      val text = new String(data, "UTF-8")
      <dom:json xml:space="preserve">{text}</dom:json>
    }
  }

  case class Markup(node: Elem, substituteFlag: Boolean) extends DataType {
    override def xml(): Option[Node] = Some(<dom:markup>{node}</dom:markup>)
  }

  case class Binary(data: Array[Byte]) extends DataType {
    def this(s: String) = this(Base64.decodeBase64(s))

    override def xml(): Option[Node] = (data.length > 0).optTrue {
      <dom:binary>{Base64.encodeBase64String(data)}</dom:binary>
    }
  }

  def substitute(dk: DomainKeeper, s: String): String = {
    Template(s).substitute(lookupMap(dk), None)
  }

  def lookupMap(dk: DomainKeeper): PartialFunction[String, String] = {
    val predefined: PartialFunction[String, String] = {
      case "domain" => dk.domain.name
    }

    predefined orElse ConfigLookup() orElse propertiesAsScalaMap(System.getProperties)
  }

  def isBinary(name: String): Boolean = name.startsWith("[") && name.endsWith("]")

  // XML loader that does not resolve external entities
  private def safeLoader = {
    val factory = javax.xml.parsers.SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    XML.withSAXParser(factory.newSAXParser())
  }

  def dataType(name: String, data: Array[Byte]): DataType =
    if (isBinary(name)) Binary(data)
    // data starting with '<' is tried as markup first
    else if (data.startsWith(Array('<'.toByte)))
      allCatch opt safeLoader.load(new ByteArrayInputStream(data)) map (Markup(_, false)) getOrElse Text(data, false)
    else Text(data, false)

  def stripNamespace(node: Node): Node = node match {
    case e: Elem => e.copy(scope = TopScope, child = e.child.map(stripNamespace(_)))
    case _ => node
  }

  def node(n: VivaceNode): Elem = {
    val data = dataNode(n)
    val children = for (childName <- n.childNames.toList.sorted; cn <- n.getNode(List(childName))) yield node(cn)
    <dom:node name={n.path.name}>
      {data.toList ::: children}
    </dom:node>
  }

  def dataNode(n: VivaceNode): Option[Node] = data(n).flatMap(dataType(n.name, _).xml)

  def data(n: VivaceNode): Option[Array[Byte]] = {
    val nodeData = n.nodeData(n.path)
    if (nodeData.data.length > 0)
      Some(nodeData.data.iterator.toArray)
    else
      None
  }
}
