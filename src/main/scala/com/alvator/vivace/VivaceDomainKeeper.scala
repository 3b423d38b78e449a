/*
 * Adapts the domain-keeper interface onto a remote domain actor reached through `vivace`, with
 * `vivaceRoot` used only to create the domain. Most calls either send with `!` and return at once,
 * or ask with `?` and block in `VivaceSettings.waitFor` until the reply arrives. XML updates read
 * the data together with its version, transform it, and write it back conditioned on that version,
 * so a concurrent writer makes the write fail. Watches are small actors that register themselves
 * with the domain and pass change messages to a callback. Queues chain every operation on one
 * creation request.
 */
package com.alvator.vivace

import java.util.concurrent.TimeUnit.MILLISECONDS

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.util.CompactByteString
import com.alvator.api.VivaceAPI._
import com.alvator.api._
import com.alvator.arch._
import com.alvator.ask._

import javax.xml.parsers.SAXParserFactory

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.xml.{Node, XML}

class VivaceDomainKeeper(val domain: Domain)
    extends DomainKeeper with DomainKeeperDefaults with LoggingHelper2 {

  /**
   * A strict val reading the lazy `system`, so constructing the keeper already looks up the actor
   * system.
   */
  implicit val executionContext = system.dispatcher

  //----------------------------------------------------------------------------
  // Public Members
  //----------------------------------------------------------------------------

  val root = new Path(domain.name :: Nil)

  //----------------------------------------------------------------------------
  // Public Instance Methods
  //----------------------------------------------------------------------------

  def createDomain(): Boolean = {
    // The reply is awaited but never inspected, so this returns true whatever the root answered.
    VivaceSettings.waitFor(vivaceRoot ? CreateDomain(domain))
    true
  }

  def close(): Unit = {
  }

  def ping(): String =
    VivaceSettings.waitFor(vivace ? Ping).msg

  def create(path: Path, data: Option[Array[Byte]], overwrite:Boolean): Unit =
    // Sent without waiting, so the caller gets no sign of success or of an existing node.
    vivace ! CreateIfNotExists(path, data.map(CompactByteString(_)), overwrite)

  def createOk(path: Path, data: Option[Array[Byte]]): Boolean =
    // True only when the reply equals `SetDataSuccess` for this same path; any other reply gives
    // false.
    VivaceSettings.waitFor(vivace ? CreateOk(path, data.map(CompactByteString(_)))) == SetDataSuccess(path)

  def createSequential(path: Path, prefix: String, data: Option[Array[Byte]]): Unit =
    // The generated name is not returned; `createSequentialOk` waits for the reply and gives the
    // created path.
    vivace ! CreateSequential(path, prefix, "", data.map(CompactByteString(_)))

  def createSequentialOk(path: Path, prefix: String, data: Option[Array[Byte]]): Path =
    VivaceSettings.waitFor(vivace ? CreateSequentialOk(path, prefix, "", data.map(CompactByteString(_)))).path

  def exists(path: Path): Boolean =
    VivaceSettings.waitFor(vivace ? Exists(path)).exists

  def touch(path: Path): Unit =
    vivace ! Touch(path)

  def stat(path: Path): Option[DKStatInfo] = {

    // Served by a full `GetData`, with the version converted from Long to Int.
    VivaceSettings.waitFor(vivace ? GetData(path)).optData.map(d => DKStatInfo(d.version.toInt, d.modified))
  }

  def getChildren(path: Path): List[String] =
    VivaceSettings.waitFor(vivace ? GetChildPaths(path)).children.toList

  def getChildCount(path: Path): Int =
    // Fetches the whole child list and counts it, costing as much as `getChildren`.
    VivaceSettings.waitFor(vivace ? GetChildPaths(path)).children.size

  def getData(path: Path): Option[Array[Byte]] =
    VivaceSettings.waitFor(vivace ? GetData(path)).optData map { _.data.toArray }

  def getDataInfo(path: Path): Option[(Array[Byte], DKNodeInfo)] = {
    VivaceSettings.waitFor(vivace ? GetData(path)).optData map { reply =>
      // The version returned here is what `setDataOk` expects for a conditional write.
      reply.data.toArray -> DKNodeInfo(reply.version)
    }
  }

  def setData(path: Path, data: Array[Byte]): Unit =
    vivace ! SetData(path, CompactByteString(data), None)

  def setDataOk(path: Path, data: Array[Byte], version: Long): Boolean = {
    // The domain applies the write only if the stored version still equals `version`.
    VivaceSettings.waitFor(vivace ? SetDataOk(path, CompactByteString(data), Some(version))).isSuccess
  }

  /**
   * Makes a single attempt: a missing node fails the future, and a version clash raises the
   * exception below.
   */
  def updateXML(path: Path)(fn: Node => Node): Unit = {
    val f = for {
      response <- vivace ? GetData(path)
      reply <- response.optData match {
        case Some(data) =>
          val data2 = liftXml(fn)(data.data)
          vivace ? SetDataOk(path, data2, Some(data.version))
        case None =>
          throw new IllegalStateException("Original data not found")
      }
    } yield reply

    if (!VivaceSettings.waitFor(f).isSuccess)
      throw new IllegalStateException("Original data already changed")
  }

  /**
   * Each retry rereads the data and reapplies `fn` to the fresh copy, with no delay between tries;
   * the default of 10 allows up to 11 attempts before giving up.
   */
  def ensureUpdateXML(path: Path, retry: Int = 10)(fn: Node => Node): Unit = {
    val f = for {
      response <- vivace ? GetData(path)
      reply <- response.optData match {
        case Some(data) =>
          val data2 = liftXml(fn)(data.data)
          vivace ? SetDataOk(path, data2, Some(data.version))
        case None =>
          throw new IllegalStateException("Original data not found")
      }
    } yield reply

    val success = VivaceSettings.waitFor(f).isSuccess
    if (!success) {
      if (retry > 0) ensureUpdateXML(path, retry - 1)(fn)
      else throw new IllegalStateException("Original data already changed")
    }
  }

  def clone(fromPath: Path, toPath: Path): Unit =
    vivace ! Clone(fromPath, toPath)

  /**
   * Pre-order walk, one blocking round-trip per node; for `a` with children `b` and `c` the result
   * is `a`, `a/b` and its subtree, then `a/c` and its subtree. A missing path, or a child deleted
   * mid-walk, contributes nothing.
   */
  def descendentsAndSelf(path: Path): List[Path] =
    if (exists(path)) {
      val childs = for {
        child <- getChildren(path)
        desc <- descendentsAndSelf(path / child)
      } yield desc
      path :: childs
    } else
      Nil

  def delete(path: Path): Unit =
    vivace ! Delete(path)

  def deleteAsync(path: Path): Unit =
    // Same fire-and-forget send as `delete`.
    delete(path)

  def alive(path: Path): Unit = {
    // `CreateOk` fails when `alive` already exists, which is how a second claim on the path is
    // detected.
    if (!VivaceSettings.waitFor(vivace ? CreateOk(path / "alive", None)).isSuccess)
      throw new IllegalStateException(s"Path is already marked alive: $path")
  }

  /**
   * With the default of 6, the sixth failed attempt throws after five 10-second sleeps, about 50
   * seconds of waiting.
   */
  def aliveWithRetry(path: Path, retryLimit: Int = 6): Unit = {
    var retryCount = 0

    def setAlive(): Boolean =
      VivaceSettings.waitFor(vivace ? CreateOk(path / "alive", None)).isSuccess

    while (!setAlive()) {
      log.info(s"$path/alive already exists (retry $retryCount)")
      retryCount += 1
      if (retryCount == retryLimit)
        throw new RuntimeException(s"Can't set alive on $path")
      Thread.sleep(10000)
    }
  }

  /**
   * Calls fn with the node's data now and after each change; None once the node is deleted (the
   * domain sends version -1), which ends the watch when stopOnDelete is set.
   */
  def watchContent(path: Path, stopOnDelete: Boolean)(fn: (DKWatcher, Option[Array[Byte]]) => Unit): DKWatcher =
    new Watcher(WatchContents(path, _), UnwatchContents(path, _), {
      case (watcher, NodeData(_, data, version, _, _)) =>
        fn(watcher, (version != -1).optTrue(data.toArray))
        // Runs after `fn`, so the callback still sees the final None before the watch ends.
        if (version == -1 && stopOnDelete) watcher.stop()
    })

  /** Calls fn with the node's child names now and after each change. */
  def watchChildren(path: Path)(fn: (DKWatcher, List[String]) => Unit): DKWatcher =
    new Watcher(WatchChildren(path, _), UnwatchChildren(path, _), {
      case (watcher, NodeChildPaths(_, children)) => fn(watcher, children.toList)
    })

  /**
   * Every call builds a new `VDKQueue` and sends a fresh `CreateQueue`.
   */
  def queue(path: Path): DKQueue = new VDKQueue(this, path)

  def displayTree(path: Path): String = {
    val sb = new StringBuilder

    display(sb, path)
    sb.toString
  }

  def isPersistent(name: Path): Boolean = true

  def isEphemeral(name: Path): Boolean = false

  //----------------------------------------------------------------------------
  // Lazy Instance Fields
  //----------------------------------------------------------------------------

  lazy val system = Elixir.get[ActorSystem]

  lazy val vivaceRoot = VivaceSettings.getVivaceRoot

  lazy val vivace = VivaceSettings.getVivaceClient(domain)

  //----------------------------------------------------------------------------
  // Private Instance Methods
  //----------------------------------------------------------------------------

  /** An actor in the keeper's system that watches with the domain's own messages until stopped. */
  private class Watcher(watch: ActorRef => Any, unwatch: ActorRef => Any,
                        handle: PartialFunction[(DKWatcher, Any), Unit]) extends DKWatcher {
    /**
     * The actor registers with its own `self`, so the domain sends notifications to it; messages
     * that `handle` does not match are dropped through `lift`.
     */
    val ref: ActorRef = system.actorOf(Props(new Actor {
      vivace ! watch(self)
      def receive = { case msg => handle.lift((Watcher.this, msg)) }
    }))

    def stop(): Unit = {
      // Unwatches before stopping so the domain stops sending to a dead actor.
      vivace ! unwatch(ref)
      system.stop(ref)
    }
  }

  /**
   * Builds a new parser on each call and writes the result back through `toString` as UTF-8 bytes.
   */
  private def liftXml(fn: Node => Node): CompactByteString => CompactByteString =
    data => {
      // Parser without external entity and external DTD resolution
      val factory = SAXParserFactory.newInstance()
      factory.setNamespaceAware(false)
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)

      val xml = XML.withSAXParser(factory.newSAXParser()).load(data.iterator.asInputStream)

      val xml2 = fn(xml)

      CompactByteString(xml2.toString().getBytes("UTF-8"))
    }

  /**
   * Appends one path per line in pre-order, making one blocking `getChildren` call per node.
   */
  private def display(sb: StringBuilder, path: Path): Unit = {
    sb.append(path)
    sb.append("\n")
    getChildren(path) foreach {
      c => display(sb, path / c)
    }
  }
}

/**
 * Asks for the queue once at construction; `put` and `get` chain on that future and wait until it
 * completes.
 */
class VDKQueue(dk: VivaceDomainKeeper, path: Path) extends DKQueue {
  implicit val exeCxt: ExecutionContext = dk.system.dispatcher

  val queue = dk.vivace ? CreateQueue(path)

  def put(msg: Message): Unit = {

    // Sent without confirmation; if queue creation failed, the mapped future fails too and the
    // message is never sent.
    queue.map (_ ! SendMessage(msg))
  }

  def get(timeout: Int): Future[Option[Message]] = {
    // The ask is bounded by DefaultTimeout, not by the timeout argument. The queue replies with the
    // message itself, or NoMessageAvailable when its timeout passes.
    queue.flatMap(ref => akka.pattern.ask(ref, ReceiveMessage(timeout))(VivaceSettings.DefaultTimeout)).map {
      case NoMessageAvailable => None
      case msg: Message => Some(msg)
    }
  }

  def blockingGet(timeout: Int): Option[Message] = {
    // Waits past the queue-side timeout, so an empty queue gives None rather than a TimeoutException.
    Await.result(get(timeout), Duration(timeout, MILLISECONDS) + VivaceSettings.DefaultTimeout.duration)
  }
}
