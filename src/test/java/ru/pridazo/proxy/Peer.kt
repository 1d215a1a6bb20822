package ru.pridazo.proxy

import java.net.Socket
import ru.pridazo.proxy.protocol.Buffer
import ru.pridazo.proxy.protocol.PacketCompressor
import ru.pridazo.proxy.util.readVarInt
import ru.pridazo.proxy.util.writePacket
import kotlin.test.assertEquals

/**
 * One end of a test connection, framing packets with the project's own codec.
 */
class Peer(val socket: Socket) {

    val compressor = PacketCompressor(-1)

    init {
        socket.soTimeout = 5000
    }

    fun send(packetId: Int, block: Buffer.() -> Unit) =
        socket.getOutputStream().writePacket(compressor.compress(Buffer().apply { writeVarInt(packetId); block() }))

    /**
     * Reads the next packet, checks its id and returns the buffer positioned after it.
     */
    fun receive(packetId: Int): Buffer {
        val input = socket.getInputStream()
        val frame = Buffer(input.readVarInt()).apply { isResizable = false; read(input) }
        return compressor.decompress(frame).also { assertEquals(packetId, it.readVarInt()) }
    }

    /**
     * As the server: sends Set Compression (threshold 64) and Login Success, and reads both as the
     * player, Set Compression still uncompressed.
     */
    fun login(player: Peer) {
        send(0x03) { writeVarInt(64) }
        compressor.threshold = 64
        assertEquals(64, player.receive(0x03).readVarInt())
        player.compressor.threshold = 64
        send(0x02) { writeBytes(ByteArray(16)); writeString("player"); writeVarInt(0) }
        assertEquals("player", player.receive(0x02).skipRead(16).readString())
    }

}
