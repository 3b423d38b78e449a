// Stand-in for the maker's platform library com.alvator.arch (not available here): the store
// client interfaces that this product implements, with the members that its files call.
package com.alvator.arch

import scala.concurrent.Future

/** What queues carry. */
trait Message extends Serializable

trait DomainKeeper extends AutoCloseable {
  def domain: Domain
}

trait DomainKeeperDefaults extends DomainKeeper

trait DKQueue {
  def put(msg: Message): Unit
  def get(timeout: Int): Future[Option[Message]]
  def blockingGet(timeout: Int): Option[Message]
}

trait DKWatcher {
  def stop(): Unit
}

case class DKStatInfo(version: Int, modified: Long)

case class DKNodeInfo(version: Long)
