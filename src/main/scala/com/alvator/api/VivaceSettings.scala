package com.alvator.api

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

import akka.actor.{ActorRef, ActorSystem, ExtendedActorSystem}
import akka.util.Timeout

import com.alvator.api.VivaceAPI.NodeData
import com.alvator.arch.{Domain, Elixir, Path}
import com.alvator.ask.ReplyActorRef
import com.alvator.vivace.VivaceModule

/** Client settings of the Vivace store. */
object VivaceSettings {

  implicit val DefaultTimeout: Timeout = Timeout(30.seconds)

  implicit def toReplyActorRef(ref: ActorRef): ReplyActorRef = ReplyActorRef(ref)

  val QueueMapPath = Path("/queuemap")

  def waitFor[T](future: Future[T]): T = Await.result(future, DefaultTimeout.duration)

  def toText(nodeData: NodeData): String = nodeData.data.utf8String

  /** The module actor in the registered actor system, looked up without messaging. */
  def getVivaceRoot: ActorRef = resolve(Nil)

  /** The domain actor in the registered actor system, looked up without messaging. */
  def getVivaceClient(domain: Domain): ActorRef = resolve(List(domain.name))

  private def resolve(names: List[String]): ActorRef = {
    val system = Elixir.get[ActorSystem]
    val path = names.foldLeft(system / VivaceModule.moduleName)(_ / _)
    system.asInstanceOf[ExtendedActorSystem].provider.resolveActorRef(path)
  }
}
