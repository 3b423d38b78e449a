// Stand-in for the maker's platform library com.alvator.arch (not available here).
package com.alvator.arch

/** A node path; parts are kept leaf first, so "/a/b" is Path(List("b", "a")). */
case class Path(parts: List[String]) {
  def /(name: String): Path = Path(name :: parts)

  def name: String = parts.headOption.getOrElse("")

  def parent: Path = Path(parts.drop(1))

  override def toString: String = parts.reverse.mkString("/", "/", "")
}

object Path {
  def apply(path: String): Path = Path(path.split('/').filter(_.nonEmpty).toList.reverse)
}

case class Domain(name: String) {
  override def toString: String = name
}
