package com.alvator.vivace

import akka.actor.{Actor, ActorIdentity, ActorRef, Identify, Props, Terminated}

import scala.collection.mutable

import com.alvator.api.ShutdownHandler
import com.alvator.api.AmbienceSettings.Shutdown
import com.alvator.api.VivaceAPI.{NodeChildPaths, UnwatchChildren, WatchChildren}
import com.alvator.arch.{LoggingMixin, Path}

abstract class NodeBackedRoot(val vivace: ActorRef, val root: Path) extends Actor with ShutdownHandler {
	this: LoggingMixin =>

	val currentChildren: mutable.HashMap[String, ActorRef] = new mutable.HashMap[String, ActorRef]

	override def preStart(): Unit = {
		// Calls the inherited preStart so startup logic from mixed-in traits still runs.
		super.preStart
		log.info(s"Watching $root")
		vivace ! WatchChildren(root, self)
	}

	def receive: Receive = {
		case NodeChildPaths(_, children) =>
			update(children)
		case ActorIdentity(correlationId, ref) =>
			// The correlation id is the child name sent by add, so the reply keys the map by name;
			// add has already recorded the child, so the reply only confirms it.
			ref foreach { ref => currentChildren.put(String.valueOf(correlationId), ref) }
		case Terminated(actor) =>
			currentChildren.remove(actor.path.name)
		case Shutdown =>
			handleShutdown()
	}

	/**
	  * Shuts down children that are no longer present and creates those that are new.
	  */
	def update(children: Set[String]): Unit = {
		val currentChildNames = currentChildren.keySet
		// Both sets are set differences against the map's keys, so a name is only in one of them.
		val newChildren = children -- currentChildNames
		val oldChildren = currentChildNames -- children

		log.info(s"Old children: $oldChildren, new children: $newChildren")
		// This only sends Shutdown; the map entry stays until Terminated arrives for that actor.
		oldChildren foreach remove
		newChildren foreach add
	}

	def add(name: String): Unit = {
		val ref = buildChild(getChildProps(name), name)
		currentChildren.put(name, ref)
		ref ! Identify(name)
	}

	def getChildProps(name: String): Props

	def remove(name: String): Unit =
		currentChildren.get(name) foreach { _ ! Shutdown }

	override def postStop(): Unit = vivace ! UnwatchChildren(root, self)
}
