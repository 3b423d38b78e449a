/*
 * Prints, for each node directory named on the command line, its control record and then its
 * decrypted data. The first argument is a password that buildKey turns into an AES key; each
 * further argument is a directory holding the control and data files. control checks two header
 * values before reading the version and sequence, and contents decrypts the data file through
 * SecureFile and decodes it as UTF-8.
 */
package com.alvator.vivace

import java.io.File
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.{PBEKeySpec, SecretKeySpec}

import com.alvator.arch.{ARM, System, enrichFile, enrichInputStream}

object NodeViewer {
	def main(args: Array[String]) = {
		import System.exit

		// A key and at least one path are required, so fewer than two arguments exit with -1.
		if (args.length < 2) {
			println("Usage: NodeViewer <key> <path> [<path>...]")
			exit(-1)
		}

		val vivaceKey = buildKey(args(0))

		args.drop(1).foreach { path =>
			val file = new File(path)
			println(path)
			println(control(file))
			println(contents(vivaceKey, file))
			println
		}
	}

	def buildKey(password: String): SecretKeySpec = {
		val salt = Array[Byte](0, 0, 0, 0, 0, 0, 0, 0)
		val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
		// The key is derived with 65536 PBKDF2 iterations and a 128-bit length, and its raw bytes
		// become the AES key.
		val spec = new PBEKeySpec(password.toCharArray, salt, 65536, 128)
		new SecretKeySpec(factory.generateSecret(spec).getEncoded, "AES")
	}

	def contents(vivaceKey: SecretKeySpec, file: File): String = ARM.run { arm =>
		import arm.manage

		val dataFile = new File(file, "elx.data.bin")
		val text = new String(manage(SecureFile.input(dataFile, vivaceKey)).contents, "UTF-8")
		val modified = new java.util.Date(dataFile.lastModified())

		s"Data: modified: $modified\n$text"
	}

	def control(file: File): String = ARM.run { arm =>
		import arm.manage

		val controlFile = new File(file, "elx.control.bin")
		// The fields are read in a fixed order: int Vivace version, int node type, long version,
		// long sequence; either header mismatch throws before the rest is read.
		val dis = manage(controlFile.input.data)
		val vVersion = dis.readInt()
		if (vVersion != Vivace.Version)
			throw new IllegalStateException(s"Wrong Vivace Version: $vVersion")
		val nType = dis.readInt()
		if (nType != VivaceNode.StandardType)
			throw new IllegalStateException(s"Wrong Node Type: $nType")
		val version = dis.readLong()
		val sequence = dis.readLong()
		val modified = new java.util.Date(controlFile.lastModified())

		s"Control: version: $version sequence: $sequence $modified"
	}
}
