/*
 * Restarts the store on the same root to check that a node's data, version and sequence come back
 * from its encrypted files.
 */
package com.alvator.vivace

import java.io.File
import java.nio.file.Files

import akka.testkit.TestKit
import org.junit.Assert._
import org.junit.Test

import com.alvator.api.VivaceAPI._
import com.alvator.arch.{Elixir, Path}

class PersistenceTest extends StoreTest {

  @Test def restartGivesBackWhatTheEncryptedFilesHold(): Unit = {
    val root = Files.createTempDirectory("persist").toFile
    val first = Store.startSystem("First", root)
    try {
      val d = domain("p")
      d ! CreateIfNotExists(Path("/k"), Some(bytes("ab")), overwrite = false)
      d ! AppendData(Path("/k"), bytes("cd")) // leaves elx.data.bin.new beside the data file
      d ! CreateSequential(Path("/k"), "s", "", None)
      val before = ask(d, GetData(Path("/k"))).optData.get
      sync(d)
      TestKit.shutdownActorSystem(first)
      // Even with elx.data.bin emptied, the restart gives back abcd, so what AppendData left in
      // the .new file is read.
      Files.write(new File(root, "p/k/elx.data.bin").toPath, Array[Byte]()) // truncated

      val again = Store.startSystem("Again", root)
      val after = ask(domain("p"), GetData(Path("/k"))).optData.get
      TestKit.shutdownActorSystem(again)
      assertEquals(("abcd", before.version, 1L), (after.data.utf8String, after.version, after.sequence))
    } finally Elixir.register(Store.system)
  }
}
