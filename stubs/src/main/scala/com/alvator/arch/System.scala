// Stand-in for the maker's platform library com.alvator.arch (not available here): files that
// import com.alvator.arch._ get this object in place of java.lang.System, so it forwards to it.
package com.alvator.arch

object System {
  def exit(status: Int): Unit = java.lang.System.exit(status)
  def currentTimeMillis: Long = java.lang.System.currentTimeMillis
  def getProperties: java.util.Properties = java.lang.System.getProperties
  def setProperty(key: String, value: String): String = java.lang.System.setProperty(key, value)
}

object XMLUtil {
  def textOrFail(node: scala.xml.Node, path: String): String = {
    val text = node ^ path
    if (text.isEmpty) throw new IllegalArgumentException(s"Missing $path in <${node.label}>")
    text
  }
}
