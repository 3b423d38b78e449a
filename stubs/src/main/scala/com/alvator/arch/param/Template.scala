// Stand-in for the maker's platform library com.alvator.arch.param (not available here).
package com.alvator.arch.param

import scala.util.Try

import com.typesafe.config.ConfigFactory

/** Replaces each ${name} by lookup(name), else by the default; without either it stays as it is. */
case class Template(text: String) {
  def substitute(lookup: PartialFunction[String, String], default: Option[String]): String =
    Template.Placeholder.replaceAllIn(text, m => {
      val name = m.group(1)
      scala.util.matching.Regex.quoteReplacement(lookup.lift(name).orElse(default).getOrElse(m.matched))
    })
}

object Template {
  val Placeholder = """\$\{([^}]+)\}""".r
}

/** Values of the loaded configuration, by path. */
case class ConfigLookup() extends PartialFunction[String, String] {
  private val config = ConfigFactory.load()

  def isDefinedAt(path: String): Boolean = Try(config.getString(path)).isSuccess

  def apply(path: String): String = config.getString(path)
}
