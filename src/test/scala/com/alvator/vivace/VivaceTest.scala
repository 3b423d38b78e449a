package com.alvator.vivace

import org.junit.Assert._
import org.junit.Test

import com.alvator.api.VivaceAPI._
import com.alvator.arch.Path

class VivaceTest extends StoreTest {
  val d = domain("vivace")

  @Test def storesAndGivesBackData(): Unit = {
    d ! CreateIfNotExists(Path("/a"), Some(bytes("one")), overwrite = false)
    d ! SetData(Path("/b"), bytes("lost"), None) // no node /b: nothing written
    d ! CreateIfNotExists(Path("/b"), None, overwrite = false)
    d ! SetData(Path("/b"), bytes("two"), None)
    assertEquals(Some("one"), text(d, Path("/a")))
    assertEquals(Some("two"), text(d, Path("/b")))
    assertEquals(None, text(d, Path("/c")))
  }
}
