/*
 * Reads the data at path from the vivace actor and passes it through the asynchronous fn. It then
 * writes the result back, tied to the version it read, or creates the path when nothing is stored.
 * After a failed versioned write it reads again and tries again, up to MaxRetries times. A failed
 * fn, a successful write or running out of retries stops the actor.
 */
package com.alvator.vivace

import akka.util.CompactByteString
import scala.concurrent.Future
import akka.actor.{Actor,ActorRef,Status}
import com.alvator.arch.Path
import com.alvator.api.VivaceAPI.{GetData,GetDataResponse,CreateIfNotExistsOk,SetDataOk,SetDataSuccess,SetDataFail}
import com.alvator.arch.LoggingHelper2

/**
 * Applies fn to the stored data at path, retrying after failed writes, and stops itself once a
 * write succeeds, fn fails or the retries run out.
 */
class VivaceUpdater(vivace: ActorRef, path: Path, fn: CompactByteString => Future[CompactByteString]) extends Actor with LoggingHelper2 {

   /**
    * Runs the map and failed callbacks on fn's future.
    */
   implicit val exeCxt = context.dispatcher

   val MaxRetries = 10
   /**
    * With MaxRetries at 10, up to eleven writes are tried before giving up.
    */
   var retryCount = 0

   // Runs in the constructor, so the first read starts when the actor is created.
   vivace ! GetData(path)

   def receive = {
      case GetDataResponse(path, optData) =>
         optData match {
            case Some(data) =>
               fn(data.data).map { result =>
                  // Passing the version read makes the write fail if the data changed in the
                  // meantime, which leads to SetDataFail and a fresh read.
                  vivace ! SetDataOk(path, result, Some(data.version))
               }.failed foreach (self ! Status.Failure(_))
            case None =>
               fn(CompactByteString()).map { result =>
                  vivace ! CreateIfNotExistsOk(path, Some(result), false)
               }.failed foreach (self ! Status.Failure(_))
         }

      case SetDataFail(_) =>
         if (retryCount < MaxRetries) {
            log warn (s"Update ${path} failed, retrying ${retryCount}")
            retryCount += 1
            vivace ! GetData(path)
         } else {
            log error (s"Can't update ${path} after ${retryCount} attempts. Giving up")
            context stop self
         }

      case Status.Failure(ex) =>
         log error (s"Can't update ${path}: $ex")
         context stop self

      case SetDataSuccess(_) =>
         context stop self
   }
}
