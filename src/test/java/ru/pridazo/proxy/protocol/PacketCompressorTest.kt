/*
 * Checks that PacketCompressor leaves packets unframed when disabled, sends them raw when below
 * the threshold, and deflates them at or above it, working on readable bytes only.
 */
package ru.pridazo.proxy.protocol

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class PacketCompressorTest {

    @Test
    fun `compression follows the threshold`() {
        val packet = Buffer.wrap(ByteArray(100) { (it % 7).toByte() })
        // With threshold -1 the same instance comes back, with no data-length prefix.
        assertSame(packet, PacketCompressor(-1).compress(packet))

        // 100 bytes are below 101, so the body is a data length of 0 followed by the raw bytes.
        PacketCompressor(101).compress(packet).run {
            assertEquals(0, readVarInt())
            assertContentEquals(packet.buffer, readBytes())
        }

        val compressor = PacketCompressor(100)
        val compressed = compressor.compress(packet)
        // The repeating pattern of seven byte values deflates to well under half its size.
        assertTrue(compressed.readableBytes < 50)
        assertContentEquals(packet.buffer, compressor.decompress(compressed).readBytes())

        // Only the readable bytes are counted and compressed.
        packet.readByte()
        // After one byte is read, 99 readable bytes remain, and only they must come back.
        PacketCompressor(99).run { assertContentEquals(packet.buffer.copyOfRange(1, 100), decompress(compress(packet)).readBytes()) }
    }

}
