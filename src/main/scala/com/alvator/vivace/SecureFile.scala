/*
 * Stores data as AES/CBC/PKCS5Padding ciphertext after a random 16-byte IV. output starts a fresh
 * file, append continues the CBC chain of an existing one, and input reads the IV back and wraps
 * the rest in a decrypting stream. Callers must close the returned output streams so that the
 * final padded block is written.
 */
package com.alvator.vivace

import java.io.{File, FileInputStream, FileOutputStream, RandomAccessFile, ByteArrayOutputStream}
import java.nio.file.Files
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}

import scala.util.Try

import com.alvator.arch.LoggingHelper2

object SecureFile extends LoggingHelper2 {

  /**
   * For data.bin this gives data.bin.new in the same directory; input copies it over a file too
   * short to hold an IV.
   */
  def backupFile(file: File): File = new File(file.getParentFile, s"${file.getName}.new")

  /**
   * Returns the IV followed by the ciphertext, the same layout output writes to a file.
   */
  def encryptBytes(bytes: Array[Byte], key: SecretKeySpec, sr: Option[SecureRandom]): Array[Byte] = {
    val baos = new ByteArrayOutputStream
    val iv = new Array[Byte](16)
    sr.getOrElse(new SecureRandom).nextBytes(iv)
    baos.write(iv)

    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv))
    baos.write(cipher.doFinal(bytes))
    baos.toByteArray
  }

  def output(file: File, key: SecretKeySpec, sr: Option[SecureRandom]): CipherOutputStream = {
    file.getParentFile.mkdirs
    val rfile = new RandomAccessFile(file, "rw")
    // Mode rw keeps existing bytes, so without this a shorter new ciphertext would leave old bytes
    // after it.
    rfile.setLength(0) // Truncate

    val iv = new Array[Byte](16)
    sr.getOrElse(new SecureRandom).nextBytes(iv)
    rfile.write(iv)

    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv))
    // The stream shares rfile's descriptor and position, so the ciphertext starts at offset 16,
    // right after the IV.
    new CipherOutputStream(new FileOutputStream(rfile.getFD), cipher)
  }

  def append(file: File, key: SecretKeySpec, sr: Option[SecureRandom]): CipherOutputStream = {
    val rfile = new RandomAccessFile(file, "rw")
    try {
      val iv = new Array[Byte](16)
      var lastBlock: Option[Array[Byte]] = None

      if (rfile.length % 16 != 0) throw new IllegalArgumentException("Invalid file length (not a multiple of block size)")
      else if (rfile.length == 16) throw new IllegalArgumentException("Invalid file length (need 2 blocks for iv and data)")
      else if (rfile.length == 0) {
        sr.getOrElse(new SecureRandom).nextBytes(iv)
        rfile.write(iv)
      } else {
        // In CBC the second-to-last ciphertext block is the IV of the last one. For a 48-byte file
        // this reads bytes 16 to 31 as the IV and 32 to 47 as the last block. Decrypting that
        // block strips its padding and keeps the leftover plaintext, and writing then resumes at
        // 32 over the old block.
        rfile.seek(rfile.length - 32)
        if (rfile.read(iv) != 16) throw new IllegalArgumentException("Unable to read 16 bytes of iv")
        val lastBlockEnc = new Array[Byte](16)
        if (rfile.read(lastBlockEnc) != 16) throw new IllegalArgumentException("Unable to read 16 bytes of lastBlockEnc")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv))
        lastBlock = Some(cipher.doFinal(lastBlockEnc))
        rfile.seek(rfile.length - 16)
      }

      val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv))
      // The leftover plaintext is re-encrypted ahead of any new data. update may return null while
      // fewer than 16 bytes are buffered, hence the Option.
      lastBlock.foreach(lb =>
        Option(cipher.update(lb)).foreach(out => rfile.write(out)
      ))
      new CipherOutputStream(new FileOutputStream(rfile.getFD), cipher)
    } catch { case ex: Exception =>
      Try(rfile.close)
      throw ex
    }
  }

  def input(file: File, key: SecretKeySpec): CipherInputStream = {
    val fin = new FileInputStream(file)
    try {
      val iv = new Array[Byte](16)
      if (fin.read(iv) < 16) {
        Try(fin.close)
        val bak = backupFile(file)
        if (!bak.exists || bak.length < 16) throw new IllegalArgumentException("Invalid file length (needs a full block for iv)")
        else {
          log.error(s"File ${file.getAbsolutePath} is corrupt, replacing with backup")
          try {
            Files.copy(bak.toPath, file.toPath, REPLACE_EXISTING)
          } catch { case ex: Exception =>
            log.error(s"Unable to replace with backup: $ex")
            throw new IllegalArgumentException("Invalid file length, unable to recover from backup")
          }
          // The copy replaced the file, so the retry reads the backup's IV.
          return input(file, key)
        }
      }
      val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv))
      new CipherInputStream(fin, cipher)
    } catch { case ex: Exception =>
      Try(fin.close)
      throw ex
    }
  }
}
