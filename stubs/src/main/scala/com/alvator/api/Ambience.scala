// Stand-in for the maker's host platform com.alvator.api (not available here): the module
// interface, the shutdown message and handling, and a plain host main that starts modules.
package com.alvator.api

import scala.concurrent.Await
import scala.concurrent.duration.Duration

import akka.actor.{Actor, ActorRef, ActorSystem, Props, Terminated}
import com.alvator.arch.Elixir

object AmbienceSettings {
  case object Shutdown
}

trait AmbienceModule {
  def moduleName: String
  def actorProps: Props
}

trait ShutdownHandler extends Actor {
  /** Creates a child and watches it. */
  def buildChild(props: Props, name: String): ActorRef = context.watch(context.actorOf(props, name))

  def handleShutdown(): Unit = context.stop(self)

  override def unhandled(message: Any): Unit = message match {
    case _: Terminated => // a watched child has stopped
    case _ => super.unhandled(message)
  }
}

/** Host stand-in: starts each AmbienceModule object named on the command line, until stopped. */
object AmbienceHost {
  def main(args: Array[String]): Unit = {
    val system = ActorSystem("Ambience")
    Elixir.register(system)
    args foreach { name =>
      val module = Class.forName(name + "$").getField("MODULE$").get(null).asInstanceOf[AmbienceModule]
      system.actorOf(module.actorProps, module.moduleName)
    }
    Await.result(system.whenTerminated, Duration.Inf)
  }
}
