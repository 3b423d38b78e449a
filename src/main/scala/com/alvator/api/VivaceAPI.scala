/*
 * Declares the messages of the Vivace store: to the module actor to create domains, to a domain
 * actor to read, write, watch, copy, snapshot and export nodes, and to queue actors. A message
 * that extends Replyable[T] is sent with ask and answered with a T. The others go by tell and get
 * no answer, so many commands come as a pair: a plain one, and an Ok one that reports the outcome.
 */
package com.alvator.api

import akka.actor.ActorRef
import akka.util.CompactByteString

import com.alvator.arch.{Domain, LogMessage, Message, Path}
import com.alvator.ask.Replyable

/** The messages of the Vivace store: its module, its domains and their queues. */
object VivaceAPI {

  // Module
  case class CreateDomain(domain: Domain) extends Replyable[ActorRef]
  case object CloseMe

  // Domain
  case object Ping extends Replyable[Pong]
  case class Pong(msg: String)

  /**
   * version is what the optional version of SetDataOk must match; sequence is the counter that
   * sequential children draw from, so it reads 1 after one such child.
   */
  case class NodeData(path: Path, data: CompactByteString, version: Long, modified: Long, sequence: Long)
  case class NodeChildPaths(path: Path, children: Set[String])
  case class NodeChildren(path: Path, children: Vector[NodeData])

  sealed trait SetDataStatus {
    def path: Path
    def isSuccess: Boolean
  }
  case class SetDataSuccess(path: Path) extends SetDataStatus { def isSuccess = true }
  case class SetDataFail(path: Path) extends SetDataStatus { def isSuccess = false }

  case class Create(path: Path)
  case class CreateOk(path: Path, initialData: Option[CompactByteString]) extends Replyable[SetDataStatus]
  case class CreateIfNotExists(path: Path, initialData: Option[CompactByteString], overwrite: Boolean)
  case class CreateIfNotExistsOk(path: Path, initialData: Option[CompactByteString], overwrite: Boolean)
    extends Replyable[SetDataStatus]
  /**
   * The new child is named prefix, then a ten-digit counter, then suffix: the second job- child of
   * /q is /q/job-0000000002.
   */
  case class CreateSequential(path: Path, prefix: String, suffix: String, initialData: Option[CompactByteString])
  case class CreateSequentialOk(path: Path, prefix: String, suffix: String, initialData: Option[CompactByteString])
    extends Replyable[SetDataStatus]

  case class Exists(path: Path) extends Replyable[ExistsResponse]
  case class ExistsResponse(path: Path, exists: Boolean)

  case class GetData(path: Path) extends Replyable[GetDataResponse]
  /**
   * Takes the lowest-numbered child with that prefix, so repeated asks give first, second and then
   * None.
   */
  case class GetSequential(path: Path, prefix: String) extends Replyable[GetDataResponse]
  case class GetDataResponse(path: Path, optData: Option[NodeData])

  case class SetData(path: Path, data: CompactByteString, version: Option[Long])
  case class SetDataOk(path: Path, data: CompactByteString, version: Option[Long]) extends Replyable[SetDataStatus]
  case class AppendData(path: Path, data: CompactByteString)
  case class Touch(path: Path)

  case class GetChildPaths(path: Path) extends Replyable[NodeChildPaths]
  case class GetChildren(path: Path) extends Replyable[NodeChildren]
  case class GetDescendents(path: Path) extends Replyable[NodeChildren]
  /**
   * Replaces the subtree at nodes.path with the given nodes, keeping their own version and
   * sequence, and echoes them back; an empty vector deletes the node.
   */
  case class SetNodesOk(nodes: NodeChildren) extends Replyable[NodeChildren]

  case class Rename(path: Path, newName: String)
  case class RenameOk(path: Path, newName: String) extends Replyable[RenameStatus]
  sealed trait RenameStatus
  case object RenameSuccess extends RenameStatus
  case class RenameFail(msg: LogMessage) extends RenameStatus

  case class Delete(path: Path)
  case class Clone(fromNode: Path, toParent: Path)

  /**
   * The watcher gets the node's data at once and again after each change or Touch; watching a
   * missing node creates it.
   */
  case class WatchContents(path: Path, actor: ActorRef)
  case class UnwatchContents(path: Path, actor: ActorRef)
  case class WatchChildren(path: Path, actor: ActorRef)
  case class UnwatchChildren(path: Path, actor: ActorRef)

  case class Snapshot(name: String)
  case class Export(path: Path) extends Replyable[XMLData]
  case class Import(path: Path, data: XMLData) extends Replyable[ImportStatistics]
  case class XMLData(xml: String)
  case class ImportStatistics(nodeCount: Int)

  // Queues
  case class CreateQueue(path: Path) extends Replyable[ActorRef]
  case class SendMessage(msg: Message)
  case class ReceiveMessage(timeout: Int)
  case class ReplyNoneIfTimeout(originalSender: ActorRef)
  case object NoMessageAvailable
  case class GetMessageStatistics(domain: Domain) extends Replyable[MessageStatistics]
  case class MessageStatistics(domain: Domain, queued: Map[String, Int])

  case class Job(handler: ActorRef, retry: Int) extends Message
  /**
   * queueId names a node under /queuemap whose text is a queue path; an unmapped id goes to
   * /queue/job, and a mapping to no queue gets QueueNotFound with that path.
   */
  case class AddToJobQueue(queueId: String, job: Job)
  case class JobQueued(retry: Int)
  case class QueueNotFound(retry: Int, path: Path)
}
