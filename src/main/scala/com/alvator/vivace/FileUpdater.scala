package com.alvator.vivace

import java.io.File
import java.nio.ByteOrder
import java.nio.file.Files._
import java.nio.file.StandardCopyOption._
import java.nio.file.attribute.FileTime

import akka.actor._
import akka.util._
import com.alvator.api.AmbienceSettings._
import com.alvator.api.ShutdownHandler
import com.alvator.arch.ARM._
import com.alvator.arch._
import com.alvator.arch.statsd.StatsD
import com.alvator.vivace.FileUpdaterAPI._
import javax.crypto.spec.SecretKeySpec
import org.apache.commons.io.FileUtils
import java.nio.file._

/**
  * Worker actor which handles file system operations within a store root.
  * 
  * @param key encryption key used to encrypt written data
  * @param root root folder of the store 
  */
class FileUpdater(key: SecretKeySpec, root: File) extends Actor with ShutdownHandler with LoggingHelper2 with Stash {
  
  implicit val byteOrder: ByteOrder = Vivace.ByteOrder
  
  override def preStart(): Unit = {
    log.info(s"Starting ${self.path}")
    super.preStart()
  }
  
  override def postStop(): Unit = {
    log.info(s"Stopped ${self.path}")
    super.postStop()
  }
  
  def receive = updateMode
  
  def updateMode: Receive = {
    
    case WriteBytes(file, bytes, ts) => writeSecureBytes(safe(file), bytes, ts)
    
    case AppendBytes(file, bytes) => appendSecureBytes(safe(file), bytes) 
        
    case RenameFolder(folder, newName) => rename(safe(folder), newName)
    
    case Delete(folder) => delete(safe(folder))

    case DeleteOk(folder) => 
      delete(safe(folder))
      sender ! true
      
    case WriteControl(file, nodeType, version, sequence) =>
      // The control record is 24 bytes: two Ints then two Longs, in Vivace.ByteOrder.
      val bsb = new ByteStringBuilder
      bsb.putInt(Vivace.Version)
      bsb.putInt(nodeType)
      bsb.putLong(version)
      bsb.putLong(sequence)
      run { arm =>
        val b = bsb.result
        safe(file).getParentFile().mkdirs()
        arm.manage(file.output).write(b.toArray)
      }
      
    case TouchData(file) => 
      val now = System.currentTimeMillis
      safe(file).setLastModified(now)
      sender ! Timestamp(now)   
      
    case SnapshotSync => 
      log.info("SnapshotSync - switching to sync mode")
      context.become(inSnapshot)
      sender ! SnapshotSyncOk(true)
      
    case Shutdown => 
      handleShutdown
  }
  
  def inSnapshot: Receive = {
      
    case SnapshotRelease => 
      log.info("SnapshotRelease - switching to update mode")
      // Switch back, then put the held messages back at the head of the mailbox, in their order and
      // with their senders, ahead of anything sent after the release.
      context.become(updateMode)
      unstashAll()
      
    // During a snapshot every other message, including writes and Shutdown, is queued unprocessed;
    // nothing touches the store until SnapshotRelease.
    case _ => stash()
  }

  /** Ensure that the supplied file belongs to this store */
  private def safe(file: File): File = {
    belongsToStore(file) match {
      case true => file;
      case false => throw new IllegalArgumentException(s"File must belong to $root")
    }
  }

  private def belongsToStore(file: File): Boolean = {
    // Normalizing first collapses "..", so root/../x is rejected; Path.startsWith compares whole
    // name elements, so a sibling like root2 does not match root.
    val rootPath = root.toPath.toAbsolutePath.normalize
    file.toPath.toAbsolutePath.normalize.startsWith(rootPath)
  }

  def delete(folder: File) {
    log.info(s"Deleting folder ${folder.getPath}")
    FileUtils.deleteDirectory(folder)
  }

  /**
    * Write secure bytes
    */
  def writeSecureBytes(file: File, bytes: ByteString, ts: Option[Long]): Unit = {

    StatsD.increment("ambience.vivace.write", 1)

    require(file != null, "File is null")
    require(bytes != null, "Bytes is null")

    val encBytes = SecureFile.encryptBytes(bytes.toArray, key, None)

    val bak = SecureFile.backupFile(file).toPath

    // A missing parent folder is only logged, not thrown, and nothing is written.
    if (file.getParentFile.exists()) {
      // Write to backup file first, then to the file itself
      write(bak, encBytes)
      write(file.toPath, encBytes)
      // The backup is deleted only after both writes succeed; if writing the file itself throws,
      // the backup still holds the complete encrypted data.
      Files.delete(bak)

      for (lm <- ts) {
        setLastModifiedTime(file.toPath, FileTime.fromMillis(lm))
      }
    } else {
      log.error(s"Unable to write file because folder does not exist: ${file.getPath}")
      log.error(s"bytes[${bytes.length}]")
    }
  }

  def appendSecureBytes(file: File, bytes: ByteString): Unit = {
    StatsD.increment("ambience.vivace.append", 1)

    val bak = SecureFile.backupFile(file)
    val bakPath = bak.toPath

    // Append to a backup copy, then copy it back over the original
    copy(file.toPath, bakPath, REPLACE_EXISTING)

    run { arm =>
      arm.manage(SecureFile.append(bak, key, None)).write(bytes.toArray)
    }

    // The original is replaced only after the append to the copy has succeeded; the backup is left
    // holding the new content.
    copy(bakPath, file.toPath, REPLACE_EXISTING)
  }

  def rename(folder: File, newName: String) = {
    val newFolder = new File(folder.getParentFile(), newName)
    // Checking the target first stops a newName such as "../x" from moving the folder out of the
    // store.
    if (belongsToStore(newFolder) && folder.renameTo(newFolder)) {
      sender ! RenameSuccess(newFolder)
    }
    else {
      sender ! RenameFail
    }
  }
  
}
