/*
 * NodeViewer.main, given a key name and a node folder, prints the control line second (version 2
 * after the create and one sequential child, sequence 1) and the decrypted data fourth.
 */
package com.alvator.vivace

import java.io.File

import org.junit.Assert._
import org.junit.Test

import com.alvator.api.VivaceAPI._
import com.alvator.arch.Path

class NodeViewerTest extends StoreTest {

  @Test def printsControlAndDecryptedData(): Unit = {
    val d = domain("viewer")
    d ! CreateIfNotExists(Path("/v"), Some(bytes("secret")), overwrite = false)
    d ! CreateSequential(Path("/v"), "s", "", None)
    sync(d)
    val lines = printed(NodeViewer.main(Array("vivace", new File(Store.root, "viewer/v").getPath))).split("\n")
    assertTrue(lines(1), lines(1).startsWith("Control: version: 2 sequence: 1 "))
    assertEquals("secret", lines(3))
  }
}
