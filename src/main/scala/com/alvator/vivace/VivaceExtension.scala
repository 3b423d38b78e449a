package com.alvator.vivace

import akka.actor.{ ActorRef, ActorSystem, ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider, Props }

import com.alvator.api.AmbienceSettings.Shutdown
import com.alvator.api.{VivaceAPI, VivaceSettings}
import com.alvator.arch.LoggingHelper2

object VivaceExtension extends ExtensionId[VivaceExtension] with ExtensionIdProvider {

  override def get(system: ActorSystem): VivaceExtension = super.get(system)

  override def lookup() = VivaceExtension

  override def createExtension(system: ExtendedActorSystem) =
    new VivaceExtension(system)
}

class VivaceExtension(system: ExtendedActorSystem)
  extends Extension with LoggingHelper2 {

  /**
   * There is one module actor per actor system, under a fixed name, created when the extension is
   * first loaded.
   */
  val module: ActorRef = system.actorOf(
    Props[VivaceModule],
    name = VivaceModule.moduleName
  )
  log.info("Module path: " + module.path)
  // Answered once the module has started the actors of the domains under its root, so that the
  // clients that follow find them.
  VivaceSettings.waitFor(akka.pattern.ask(module, VivaceAPI.Ping)(VivaceSettings.DefaultTimeout))

  // Runs once the actor system terminates and tells the module to shut down.
  system.registerOnTermination {
    log.info("Shutting down ...")
    module ! Shutdown
  }
}
