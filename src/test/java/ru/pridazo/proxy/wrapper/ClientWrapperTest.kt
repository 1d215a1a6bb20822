/*
 * Builds a Client on two loopback socket pairs and wraps it. The test registers payload handlers,
 * a cancel and a replace, then drives the player and server ends with Peer. It checks that payload
 * handlers fire only in PLAY, that they can inject replies both ways, that packets can be
 * cancelled or rewritten, and that injected packets stay framed when several threads send at once.
 */
package ru.pridazo.proxy.wrapper

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import ru.pridazo.proxy.Client
import ru.pridazo.proxy.Peer
import ru.pridazo.proxy.protocol.Buffer
import ru.pridazo.proxy.protocol.type.NetworkBound
import ru.pridazo.proxy.protocol.type.NetworkState

class ClientWrapperTest {

    @Test
    fun `payload handlers, interception and injection in PLAY`() {
        val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val player = Peer(Socket(listener.inetAddress, listener.localPort))
        // The listener accepts both connections: toPlayer is the proxy's side of the player
        // socket, and server is the far end of toServer.
        val toPlayer = listener.accept()
        val toServer = Socket(listener.inetAddress, listener.localPort)
        val server = Peer(listener.accept())
        val client = Client("127.0.0.1" to listener.localPort, toPlayer, toServer)
        val wrapper = ClientWrapper(client)
        val seen = ConcurrentLinkedQueue<Pair<String, Int>>()
        val long = Random.nextBytes(300)

        // The null channel catches every server-bound payload, recording its channel and body
        // size.
        wrapper.onPayload(null, NetworkBound.SERVER) { seen.add(it to readBytes().size) }
        wrapper.onPayload("test:ping", NetworkBound.SERVER) {
            val body = readBytes()
            wrapper.sendPayload(NetworkBound.CLIENT, "test:pong") { writeBytes(body) }
        }
        wrapper.onPayload("minecraft:brand", NetworkBound.CLIENT) {
            val brand = readString()
            wrapper.sendPayload(NetworkBound.SERVER, "test:seen") { writeString(brand) }
        }
        wrapper.on(0x20, NetworkBound.SERVER, NetworkState.PLAY) { cancel() }
        // The replaced body is the original int plus one, read from the packet the player sent.
        wrapper.on(0x21, NetworkBound.SERVER, NetworkState.PLAY) { replace { writeInt(packet.readInt() + 1) } }

        // Next state 2 moves the client from HANDSHAKING into LOGIN.
        player.send(0x00) { writeVarInt(762); writeString("localhost"); writeShort(1); writeVarInt(2) }
        server.receive(0x00)
        // Still LOGIN: no payload handler fires, so no pong and nothing seen.
        player.send(13) { writeString("test:ping"); writeBytes(byteArrayOf(1)) }
        assertEquals("test:ping", server.receive(13).readString())
        server.login(player)
        assertEquals(NetworkState.PLAY, client.state)

        player.send(13) { writeString("test:ping"); writeBytes(long) }
        // The ping still reaches the server unchanged, and its handler also sends the body back to
        // the player as test:pong.
        assertContentEquals(long, server.receive(13).skipStringRead().readBytes())
        player.receive(23).run { assertEquals("test:pong", readString()); assertContentEquals(long, readBytes()) }
        player.send(13) { writeString("test:other"); writeByte(7) }
        server.receive(13)
        // The catch-all saw both payloads, with their body sizes of 300 and 1.
        assertEquals(listOf("test:ping" to 300, "test:other" to 1), seen.toList())

        server.send(23) { writeString("minecraft:brand"); writeString("stand-in") }
        assertEquals("minecraft:brand", player.receive(23).readString())
        // The brand reaches the player untouched, and the client-bound handler then injects
        // test:seen toward the server.
        server.receive(13).run { assertEquals("test:seen", readString()); assertEquals("stand-in", readString()) }

        // 0x20 is cancelled, so the server's next packet is the replaced 0x21.
        player.send(0x20) { writeInt(1) }
        player.send(0x21) { writeInt(41) }
        assertEquals(42, server.receive(0x21).readInt())

        // This send names LOGIN while the client is in PLAY, and it returns null.
        assertNull(wrapper.send(0x05, NetworkBound.CLIENT, NetworkState.LOGIN) { writeInt(5) })
        assertNotNull(client.send(0x06, Buffer().apply { writeInt(6) }, NetworkBound.CLIENT))
        assertEquals(6, player.receive(0x06).readInt())

        // Injections from several threads at once all arrive.
        (1..4).map { thread { repeat(2000) { client.send(0x06, Buffer().apply { writeInt(it) }, NetworkBound.CLIENT) } } }.forEach { it.join() }
        repeat(8000) { player.receive(0x06) }
    }

}
