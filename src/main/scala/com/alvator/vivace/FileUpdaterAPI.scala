package com.alvator.vivace

import akka.util.CompactByteString
import com.alvator.ask.Replyable

import java.io.File

object FileUpdaterAPI {

  /**
   * Logs only the length, e.g. "bytes[3]", so payload contents never appear in toString.
   */
  def bs2s(bs: CompactByteString) = s"bytes[${bs.length}]"
  
  /** Encrypt & write bytes to destination file */
  case class WriteBytes(file: File, bytes: CompactByteString, ts: Option[Long]) {
    override def toString = s"WriteBytes(${file.getAbsolutePath},${bs2s(bytes)}"
  }

  /** Append encrypted bytes to a file */
  case class AppendBytes(file: File, bytes: CompactByteString) {
    override def toString = s"AppendBytes(${file.getAbsolutePath},${bs2s(bytes)}"
  }
  
  /** Write version, node type & sequence no to the given file */
  case class WriteControl(file: File, nodeType: Int, version: Long, sequence: Long)
  
  /** Rename folder */
  case class RenameFolder(folder: File, newName: String) extends Replyable[RenameResult]
  /**
   * Reply to RenameFolder: the new folder on success, RenameFail otherwise.
   */
  sealed trait RenameResult
  case class RenameSuccess(newFolder: File) extends RenameResult
  case object RenameFail extends RenameResult
  
  /** Delete folder from disk */
  case class Delete(folder: File)
  
  /**
   * Unlike Delete, the sender gets true once the deletion has run.
   */
  case class DeleteOk(folder: File) extends Replyable[Boolean]
  
  /** Set the lastModified timestamp of a data file to now, replying with it */
  case class TouchData(file: File) extends Replyable[Timestamp]
  case class Timestamp(value: Long)

  case class SnapshotSyncOk(ok: Boolean)

  // Switch control
  case object SnapshotSync extends Replyable[SnapshotSyncOk]
  case object SnapshotRelease
  
}
