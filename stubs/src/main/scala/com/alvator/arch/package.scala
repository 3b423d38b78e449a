// Stand-in for the maker's platform library com.alvator.arch (not available here): the helpers
// that this product's files call, written from their callers.
package com.alvator

import java.io.{ByteArrayOutputStream, DataInputStream, File, FileInputStream, FileOutputStream, InputStream, OutputStream}

import scala.xml.Node

package object arch {

  implicit class enrichFile(file: File) {
    def input: FileInputStream = new FileInputStream(file)
    def output: FileOutputStream = new FileOutputStream(file)
  }

  implicit class enrichInputStream(is: InputStream) {
    def data: DataInputStream = new DataInputStream(is)

    def contents: Array[Byte] = {
      val out = new ByteArrayOutputStream
      copyTo(out)
      out.toByteArray
    }

    def copyTo(out: OutputStream): Unit = {
      val buffer = new Array[Byte](8192)
      var n = is.read(buffer)
      while (n >= 0) {
        out.write(buffer, 0, n)
        n = is.read(buffer)
      }
    }
  }

  implicit class enrichBoolean(b: Boolean) {
    def optTrue[T](f: => T): Option[T] = if (b) Some(f) else scala.None
  }

  implicit class enrichString(s: String) {
    def toOptLong: Option[Long] = scala.util.Try(s.trim.toLong).toOption
  }

  implicit class enrichNode(node: Node) {
    /** Text of the given path below the node, e.g. node ^ "@version". */
    def ^(path: String): String = (node \ path).text
  }
}
