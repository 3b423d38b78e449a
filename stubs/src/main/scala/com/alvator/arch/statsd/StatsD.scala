// Stand-in for the maker's platform library com.alvator.arch.statsd (not available here): sends
// StatsD lines over UDP to localhost:8125; nothing need listen.
package com.alvator.arch.statsd

import java.net.{DatagramPacket, DatagramSocket, InetAddress}

import scala.util.Try

object StatsD {
  private lazy val socket = new DatagramSocket

  def increment(name: String, count: Int): Unit = send(s"$name:$count|c")

  def gauge(name: String, value: String): Unit = send(s"$name:$value|g")

  private def send(line: String): Unit = Try {
    val bytes = line.getBytes("UTF-8")
    socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress, 8125))
  }
}
