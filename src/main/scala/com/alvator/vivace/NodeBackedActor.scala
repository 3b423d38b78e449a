package com.alvator.vivace

import akka.actor.{Actor, ActorRef}
import akka.util.ByteString

import com.alvator.api.ShutdownHandler
import com.alvator.api.AmbienceSettings.Shutdown
import com.alvator.api.VivaceAPI.{NodeData, UnwatchContents, WatchContents}
import com.alvator.arch.{LoggingMixin, Path}

/**
  * Convenience that watches a node in Vivace and updates itself when the node is updated.  Override the [[update]]
  * method to specialize processing, remember it should not be lengthy.
  *
  * @param vivace ActorRef for the Vivace system actor
  * @param path Path to the node
  */
abstract class NodeBackedActor(val vivace: ActorRef, val path: Path) extends Actor with ShutdownHandler {
	// Subclasses must mix in LoggingMixin, or they will not compile.
	this: LoggingMixin =>

	/**
	  * On startup immediately registers to watch the node
	  */
	override def preStart(): Unit = vivace ! WatchContents(path, self)

	/**
	  * Handles reception of the [[NodeData]] message and [[update]]s itself.
	  */
	def receive: Receive = {
		// Every NodeData message for the watched node goes to update.
		case NodeData(_, data, _, _, _) =>
			update(data)
		// Shutdown is handled by the ShutdownHandler mix-in rather than by stopping the actor
		// here.
		case Shutdown =>
			handleShutdown()
	}

	/**
	  * On shutdown de-registers to watch the node
	  */
	override def postStop(): Unit = vivace ! UnwatchContents(path, self)

	/**
	  * Update method that is called when the node is updated.
	  *
	  * @param data contents to the node
	  */
	def update(data: ByteString): Unit
}
