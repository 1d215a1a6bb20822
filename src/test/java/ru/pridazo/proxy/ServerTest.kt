/*
 * Runs the proxy's main on a daemon thread against a loopback upstream socket, then drives both
 * ends with Peer. It checks that the handshake is rewritten toward the target, that login and
 * compression are followed, that large plugin messages pass both ways, and that closing the player
 * closes the upstream side.
 */
package ru.pridazo.proxy

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class ServerTest {

    @Test
    fun `main bridges a player to the target and follows login and compression`() {
        // Port 0 lets the system pick a free port, which proxy.target then points at.
        val upstream = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        System.setProperty("proxy.target", "127.0.0.1:${upstream.localPort}")
        thread(isDaemon = true) { main() }
        // Port is read after proxy.target is set, so Server.kt binds before the player connects.
        val player = Peer(Socket("127.0.0.1", Port))
        val server = Peer(upstream.accept())
        // 300 bytes exceed the threshold of 64 that login sets, so these packets take the
        // compressed path.
        val long = Random.nextBytes(300)

        // The player asks for next state 1 at another host and port; the server must see the
        // target's address, its port and next state 2.
        player.send(0x00) { writeVarInt(762); writeString("elsewhere"); writeShort(1234); writeVarInt(1) }
        player.send(0x00) { writeString("player") }
        server.receive(0x00).run {
            assertEquals(762, readVarInt())
            assertEquals("127.0.0.1", readString())
            // readShort is signed, so masking with 0xFFFF compares ports above 32767 correctly.
            assertEquals(upstream.localPort, readShort() and 0xFFFF)
            assertEquals(2, readVarInt())
        }
        assertEquals("player", server.receive(0x00).readString())

        server.login(player)
        server.send(23) { writeString("test:long"); writeBytes(long) }
        player.receive(23).run { assertEquals("test:long", readString()); assertContentEquals(long, readBytes()) }

        player.send(13) { writeString("test:long"); writeBytes(long) }
        server.receive(13).run { assertEquals("test:long", readString()); assertContentEquals(long, readBytes()) }

        player.socket.close()
        // A read of -1 means the upstream side reached end of stream after the player
        // disconnected.
        assertEquals(-1, server.socket.getInputStream().read())
    }

}
