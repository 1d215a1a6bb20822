/*
 * Checks the Buffer codec and its stream helpers: VarInt bytes match between buffers and streams,
 * every primitive and string round trips, block positions pack into one long, and mark, compact
 * and wrap keep the reader and writer indexes. It also checks packet framing, forEachPoll, and the
 * errors thrown on underflow, overflow and overlong VarInts.
 */
package ru.pridazo.proxy.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.BufferOverflowException
import java.nio.BufferUnderflowException
import java.util.LinkedList
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import ru.pridazo.proxy.protocol.data.BlockPosition
import ru.pridazo.proxy.protocol.data.readBlockPosition
import ru.pridazo.proxy.protocol.data.writeBlockPosition
import ru.pridazo.proxy.util.forEachPoll
import ru.pridazo.proxy.util.readVarInt
import ru.pridazo.proxy.util.varIntLength
import ru.pridazo.proxy.util.writePacket
import ru.pridazo.proxy.util.writeVarInt

class BufferTest {

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun `VarInts have the same bytes in buffers and streams`() {
        // 300 is written low seven bits first: 0x2C with the continuation bit gives 0xAC, then 300
        // shr 7 gives 2. -1 needs all five bytes because its 32 bits are read as unsigned.
        for ((value, encoded) in listOf(300 to bytes(0xAC, 0x02), -1 to bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x0F))) {
            val buffer = Buffer().apply { writeVarInt(value) }
            val stream = ByteArrayOutputStream().apply { writeVarInt(value) }
            // The backing array can be larger than the written data, so only the bytes up to
            // writerIndex are compared.
            assertContentEquals(encoded, buffer.buffer.copyOf(buffer.writerIndex))
            assertContentEquals(encoded, stream.toByteArray())
            assertEquals(encoded.size, value.varIntLength)
            assertEquals(value, buffer.readVarInt())
            assertEquals(value, ByteArrayInputStream(encoded).readVarInt())
        }
    }

    @Test
    fun `every type round trips and its skip matches its write`() {
        // A capacity of 4 is far below what is written, so the writes must grow the array.
        val buffer = Buffer(4).apply {
            writeByte(-5); writeBoolean(true); writeShort(-2); writeChar('\uAC00'); writeInt(Int.MIN_VALUE)
            writeLong(Long.MAX_VALUE); writeFloat(1.5f); writeDouble(-2.25); writeByteArray(bytes(1, 2, 3))
            writeString("héllo")
        }
        buffer.run {
            assertEquals(-5, readByte()); assertEquals(true, readBoolean()); assertEquals(-2, readShort())
            assertEquals('\uAC00', readChar()); assertEquals(Int.MIN_VALUE, readInt()); assertEquals(Long.MAX_VALUE, readLong())
            assertEquals(1.5f, readFloat()); assertEquals(-2.25, readDouble()); assertContentEquals(bytes(1, 2, 3), readByteArray())
            assertEquals("héllo", readString())
        }
        // skipStringWrite must move writerIndex by exactly as much as writeString does, including
        // the non-ASCII character.
        assertEquals(Buffer().writeString("héllo").writerIndex, Buffer().skipStringWrite("héllo").writerIndex)
    }

    @Test
    fun `block positions travel as one packed long`() {
        val buffer = Buffer().apply { writeBlockPosition(BlockPosition(18357644, 831, -20882616)) }
        // The expected eight bytes are the packed long exactly as it appears in the array.
        assertContentEquals(bytes(0x46, 0x07, 0x63, 0x2C, 0x15, 0xB4, 0x83, 0x3F), buffer.buffer.copyOf(8))
        assertEquals(BlockPosition(18357644, 831, -20882616), buffer.readBlockPosition())
        // Negative coordinates must survive asLong and fromLong with their signs intact.
        assertEquals(BlockPosition(-33554432, -2048, -1), BlockPosition.fromLong(BlockPosition(-33554432, -2048, -1).asLong()))
    }

    @Test
    fun `mark, compact, wrap and streams keep the indexes`() {
        val buffer = Buffer.wrap(bytes(1, 2, 3, 4))
        buffer.readByte()
        buffer.mark()
        buffer.readByte(); buffer.writeByte(5)
        // unmark restores both indexes to where mark was called, undoing the read and the write of
        // 5.
        buffer.unmark()
        assertEquals(1 to 4, buffer.readerIndex to buffer.writerIndex)
        buffer.compact()
        // compact drops the bytes already read and trims the array to the readable ones.
        assertContentEquals(bytes(2, 3, 4), buffer.buffer)
        assertEquals(0 to 3, buffer.readerIndex to buffer.writerIndex)

        val out = ByteArrayOutputStream().apply { writePacket(buffer) }
        // writePacket prefixes the three readable bytes with their length as a VarInt.
        assertContentEquals(bytes(3, 2, 3, 4), out.toByteArray())
        val input = ByteArrayInputStream(out.toByteArray())
        // A non-resizable buffer sized to the frame length makes read fill exactly one frame.
        val frame = Buffer(input.readVarInt()).apply { isResizable = false; read(input) }
        assertContentEquals(bytes(2, 3, 4), frame.readBytes())

        val queue = LinkedList(listOf(1))
        val polled = mutableListOf<Int>()
        // forEachPoll keeps polling items added during the loop, so 1 leads to 2 and then 3.
        queue.forEachPoll { polled += it; if (it < 3) queue.add(it + 1) }
        assertEquals(listOf(1, 2, 3), polled)
    }

    @Test
    fun `underflow, overflow and long VarInts throw`() {
        assertFailsWith<BufferUnderflowException> { Buffer.wrap(bytes(1, 2)).readInt() }
        assertFailsWith<BufferOverflowException> { Buffer(2).apply { isResizable = false }.writeInt(1) }
        // The fifth byte still has its continuation bit set, so decoding would run past five bytes
        // and must throw.
        val tooLong = bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x01)
        assertFailsWith<RuntimeException> { Buffer.wrap(tooLong).readVarInt() }
        assertFailsWith<RuntimeException> { ByteArrayInputStream(tooLong).readVarInt() }
    }

}
