/*
 * Reads the command-line arguments as a small script of verbs, each taking a fixed number of
 * following tokens, and applies each verb to a named domain through a VivaceDomainKeeper. main
 * builds an actor system from the "elx-vivace-configurator" config section, registers it with
 * Elixir, then passes the arguments to process. Each domain operation opens its keeper inside run
 * and hands it to arm.manage, so the keeper's lifetime is tied to that block.
 */
package com.alvator.vivace

import scala.xml.XML

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory

import com.alvator.arch._

import ARM._

object Configurator extends LoggingHelper2 {

  def main(args: Array[String]) {
    val system = ActorSystem("Configurator", ConfigFactory.load().getConfig("elx-vivace-configurator"))
    Elixir.register(system)
    val cfg = new Configurator(system)
    cfg.process(args.toList)
  }

}

class Configurator(system: ActorSystem) {

  import Configurator.log

  def getDK(domain: Domain): VivaceDomainKeeper = new VivaceDomainKeeper(domain)

  /**
   * Consumes tokens left to right and recurses on what remains. A verb without enough arguments
   * falls through to the last case. For example, ["define","a=1","ping"] warns "Unknown option:
   * ping" and stops. Both that case and "exit" drop any later tokens without logging "Finished".
   */
  def process(list: List[String]) {
    list match {
      case Nil =>
        log.info("Finished")
      case "define" :: keyvalue :: tail =>
        define(keyvalue)
        process(tail)
      case "backup" :: domain :: tail =>
        backup(new Domain(domain))
        process(tail)
      case "load" :: domain :: file :: tail =>
        load(new Domain(domain), file)
        process(tail)
      case "reinstall" :: domain :: file :: tail =>
        reinstall(new Domain(domain), file)
        process(tail)
      case "install" :: domain :: file :: tail =>
        install(new Domain(domain), file)
        process(tail)
      case "display" :: domain :: tail =>
        display(new Domain(domain))
        process(tail)
      case "ping" :: domain :: tail =>
        ping(new Domain(domain))
        process(tail)
      case "sleep" :: duration :: tail =>
        sleep(duration)
        process(tail)
      case "exit" :: _ =>
        exit()
      case h :: _ =>
        log.warn(s"Unknown option: $h")
    }
  }

  /**
   * Splits at the first '=', so "a=b=c" sets key "a" to "b=c". A token with no '=' sets the
   * trimmed key with an empty value.
   */
  def define(keyvalue: String) {
    val idx = keyvalue.indexOf("=")
    val (key, value) =
      if (idx >= 0) 
        (keyvalue.substring(0, idx).trim, keyvalue.substring(idx + 1).trim)
      else
        (keyvalue.trim, "")
    System.setProperty(key, value)
  }

  def backup(domain: Domain) {
    run { arm =>
      val dk = arm.manage(getDK(domain))
      // The file name joins the helper's timestamp and the domain's string form, and is relative
      // to the working directory.
      val file = new java.io.File(s"backup-${DomainHelper.timeStamp}.${domain}.domain")
      new DomainHelper(dk).backup(file)      
    }
  }

  def load(domain: Domain, filename: String) {
    log.debug(s"load ${filename}")
    // Any failure here, from XML parsing or from work inside run, is rethrown as an
    // IllegalArgumentException that names the file.
    try {
      val file = new java.io.File(filename)
      val root = XML.loadFile(file)
      run { arm =>
        val dk = arm.manage(getDK(domain))
        dk.createDomain()
        new DomainHelper(dk).load(file, root)
      }
    } catch {
      case e: Exception =>
        throw new IllegalArgumentException(s"Unable to load ${filename}", e)
    }

  }

  def ping(domain: Domain) {
    run { arm => 
      val dk = arm.manage(getDK(domain))
      log.info(dk.ping())
    }
  }

  def sleep(duration: String) {
    // The duration is in milliseconds. When toOptLong yields nothing, the wait is 0 ms.
    Thread.sleep(duration.toOptLong getOrElse 0L)  
  }

  def install(domain: Domain, filename: String) {
    log.debug(s"install ${filename} into ${domain.name}")
    val file = new java.io.File(filename)
    val root = XML.loadFile(file)
    // The module name comes from the root element's module attribute.
    val module = XMLUtil.textOrFail(root, "@module")
    run { arm =>
      val dk = arm.manage(getDK(domain))
      dk.createDomain() match {
        case true => log.info(s"Domain ${domain} created")
        case _ =>
      }
      // A module counts as installed when version/<module> exists in the domain. In that case the
      // load is skipped.
      if (dk.exists(new Path(List("version")) / module)) {
        log.debug(s"Module ${module} already installed. Skipping install.")
      } else {
        log.info(s"Installing ${module}")
        new DomainHelper(dk).load(file, root)
      }
    }
  }

  def reinstall(domain: Domain, filename: String) {
    val file = new java.io.File(filename)
    val root = XML.loadFile(file)
    val module = XMLUtil.textOrFail(root, "@module")
    run { arm =>
      val dk = arm.manage(getDK(domain))
      dk.createDomain() match {
        case true => log.info(s"Domain ${domain} created")
        case _ =>
      }
      log.info(s"Reinstalling ${module}")
      val dh = new DomainHelper(dk)
      // Unlike install, this skips the version check and always removes the file's contents before
      // loading them again.
      dh.remove(file, root)
      dh.load(file, root)
    }
  }

  def display(domain: Domain): Unit = run { arm =>
    val dk = arm.manage(getDK(domain))
    println(dk.displayTree(new Path(Nil)))
  }

  def exit() {
    // Waits five seconds, then shuts down the actor system.
    Thread.sleep(5000)
    system.shutdown()
  }
}
