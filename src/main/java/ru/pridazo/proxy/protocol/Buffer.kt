/*
 * Growable byte buffer that keeps separate read and write positions over one array. Writes append
 * at writerIndex and grow the array when allowed, and reads consume from readerIndex and fail once
 * they would pass writerIndex. Multi-byte numbers are big-endian, VarInts use seven-bit groups
 * with a continuation bit, and byte arrays and strings carry a VarInt length prefix. Each skip
 * method moves an index by the size its matching write would use, so space can be reserved and
 * filled later.
 */
package ru.pridazo.proxy.protocol

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.BufferOverflowException
import java.nio.BufferUnderflowException
import kotlin.experimental.and
import kotlin.math.max
import kotlin.math.min
import ru.pridazo.proxy.util.varIntLength

class Buffer(var buffer: ByteArray) {

    /**
     * Accepts only 0..capacity, so ensureCapacity has to grow the array before writerIndex is
     * moved past the old end.
     */
    var writerIndex = 0
        set(value) {
            if (value < 0) throw BufferUnderflowException()
            if (value > capacity) throw BufferOverflowException()
            field = value
        }

    var readerIndex = 0
        set(value) {
            if (value < 0) throw BufferUnderflowException()
            if (value > capacity) throw BufferOverflowException()
            field = value
        }

    var isResizable = true

    /**
     * Saved pair of indices: unmark restores them and clears the mark, and does nothing if mark
     * was never called.
     */
    var mark: Mark? = null

    fun mark() {
        mark = Mark(writerIndex, readerIndex)
    }

    fun unmark() {
        mark?.apply()
        mark = null
    }

    constructor(size: Int) : this(ByteArray(size))

    constructor() : this(512)

    companion object {

        // The given array is used directly, not copied, and putting writerIndex at its end makes
        // all of it readable.
        fun wrap(array: ByteArray): Buffer = Buffer(array).apply {
            writerIndex = array.size
        }

    }


    /**
     * When space runs short the array grows to at least double: capacity 512, writerIndex 500 and
     * length 20 give 12 writable bytes, so the new size is max(1024, 532) = 1024. A fixed-size
     * buffer throws instead.
     */
    fun ensureCapacity(length: Int) {
        if (writableBytes < length)
            if (!isResizable) {
                println("$writableBytes $length $capacity")
                throw BufferOverflowException()
            } else {
                val newCapacity = max(capacity * 2, capacity + length)
                buffer = buffer.copyOf(newCapacity)
            }
    }

    /**
     * Guards every read: asking for more than writerIndex - readerIndex bytes throws before any
     * index moves.
     */
    fun checkCapacity(length: Int) {
        if (readableBytes < length) {
            println("$length on ${readableBytes} $writerIndex")
            throw BufferUnderflowException()
        }
    }

    val capacity get() = buffer.size

    val writableBytes get() = capacity - writerIndex

    val readableBytes get() = writerIndex - readerIndex

    /**
     * Tests the array size, not the unread count, which isReadable covers.
     */
    val isEmpty get() = capacity == 0

    /**
     * A resizable buffer always counts as writable, even when writableBytes is 0.
     */
    val isWritable get() = isResizable || writableBytes > 0

    val isReadable get() = readableBytes > 0

    fun reset() {
        writerIndex = 0
        readerIndex = 0
    }

    fun clear() {
        reset()
        buffer.fill(0)
    }

    /**
     * Shrinks the array to just the unread bytes: readerIndex 3 and writerIndex 10 give a 7-byte
     * array with writerIndex 7 and readerIndex 0. writerIndex is reduced first because it
     * subtracts the old readerIndex.
     */
    fun compact(): Buffer = apply {
        buffer = buffer.copyOfRange(readerIndex, writerIndex)
        writerIndex -= readerIndex
        readerIndex = 0
    }

    fun writeBytes(array: ByteArray, index: Int = 0, length: Int = array.size - index) = apply {
        ensureCapacity(length)
        array.copyInto(buffer, writerIndex, index, index + length)
        writerIndex += length
    }

    /**
     * By default copies the other buffer's unread bytes without moving its readerIndex.
     */
    fun writeBuffer(buffer: Buffer, index: Int = buffer.readerIndex, length: Int = buffer.readableBytes) =
        writeBytes(buffer.buffer, index, length)

    fun readBytes(array: ByteArray, index: Int = 0, length: Int = array.size - index): ByteArray {
        checkCapacity(length)

        buffer.copyInto(array, index, readerIndex, readerIndex + length)
        readerIndex += length
        return array
    }

    fun readBytes(length: Int = readableBytes) = readBytes(ByteArray(length))

    fun skipWrite(skip: Int) = apply { writerIndex = writerIndex + skip }

    fun skipRead(skip: Int) = apply { readerIndex = readerIndex + skip }

    fun readByte(): Int {
        checkCapacity(1)
        // Returns the byte sign-extended, in -128..127, so callers mask with 0xFF when they need
        // it unsigned.
        return buffer[readerIndex++].toInt()
    }


    fun writeByte(i: Int) = apply {
        ensureCapacity(1)
        buffer[writerIndex++] = i.toByte()
    }

    fun skipByteWrite() = skipWrite(1)
    fun skipByteRead() = skipRead(1)


    fun writeBoolean(value: Boolean) = writeByte(if (value) 1 else 0)

    fun readBoolean() = readByte() == 1

    fun skipBooleanWrite() = skipByteWrite()
    fun skipBooleanRead() = skipByteRead()


    fun writeShort(value: Short) = apply {
        writeByte(value.toInt() ushr 8)
        writeByte(value.toInt())
    }

    /**
     * The high byte keeps its sign and the low byte is masked, so bytes 0xFF 0xFE give -256 + 254
     * = -2, returned as an Int.
     */
    fun readShort() = (readByte() shl 8).toShort() + (readByte() and 0xFF)

    fun skipShortWrite() = skipWrite(2)
    fun skipShortRead() = skipRead(2)


    fun writeChar(c: Char) = writeShort(c.toShort())

    fun readChar(): Char {
        // Masking removes the sign, so the same bytes give 65534.
        val code = readShort() and 0xFFFF
        return if (code in (0..65535)) code.toChar()
        else throw IllegalArgumentException("Invalid Char code: $code")
    }


    fun skipCharWrite() = skipShortWrite()
    fun skipCharRead() = skipShortRead()



    fun writeInt(value: Int) = apply {
        writeByte(value ushr 24)
        writeByte(value ushr 16)
        writeByte(value ushr 8)
        writeByte(value ushr 0)
    }

    fun readInt() = ((readByte() and 0xFF) shl 24) or ((readByte() and 0xFF) shl 16) or
            ((readByte() and 0xFF) shl 8) or (readByte() and 0xFF)

    fun skipIntWrite() = skipWrite(4)
    fun skipIntRead() = skipRead(4)


    fun writeLong(value: Long) = apply {
        writeByte((value ushr 56).toInt())
        writeByte((value ushr 48).toInt())
        writeByte((value ushr 40).toInt())
        writeByte((value ushr 32).toInt())
        writeByte((value ushr 24).toInt())
        writeByte((value ushr 16).toInt())
        writeByte((value ushr 8).toInt())
        writeByte((value ushr 0).toInt())
    }

    fun readLong(): Long {
        val byte1 = readByte().toLong() and 0xFF
        val byte2 = readByte().toLong() and 0xFF
        val byte3 = readByte().toLong() and 0xFF
        val byte4 = readByte().toLong() and 0xFF
        val byte5 = readByte().toLong() and 0xFF
        val byte6 = readByte().toLong() and 0xFF
        val byte7 = readByte().toLong() and 0xFF
        val byte8 = readByte().toLong() and 0xFF

        return (byte1 shl 56) or (byte2 shl 48) or (byte3 shl 40) or (byte4 shl 32) or
                (byte5 shl 24) or (byte6 shl 16) or (byte7 shl 8) or byte8
    }

    fun skipLongWrite() = skipWrite(8)
    fun skipLongRead() = skipRead(8)


    fun writeFloat(value: Float) = writeInt(value.toBits())

    fun readFloat() = Float.fromBits(readInt())

    fun skipFloatWrite() = skipIntWrite()
    fun skipFloatRead() = skipIntRead()


    fun writeDouble(value: Double) = writeLong(value.toBits())

    fun readDouble() = Double.fromBits(readLong())

    fun skipDoubleWrite() = skipLongWrite()
    fun skipDoubleRead() = skipLongRead()



    /**
     * Emits the low seven bits first, with 0x80 set on every byte but the last: 300 becomes 0xAC
     * 0x02. Because of ushr, a negative value always takes five bytes.
     */
    fun writeVarInt(value: Int) {
        var value = value

        while (true) {
            if ((value and 0x7F.inv()) == 0) {
                writeByte(value)
                break
            }
            writeByte((value and 0x7F) or 0x80)
            value = value ushr 7
        }
    }

    /**
     * ORs each seven-bit group in at shift 0, 7, 14, 21 and 28; a fifth byte that still has 0x80
     * set pushes position to 35 and throws.
     */
    fun readVarInt(): Int {
        var value = 0
        var position = 0
        var currentByte: Byte

        while (true) {
            currentByte = readByte().toByte()
            value = value or ((currentByte.toInt() and 0x7F) shl position)

            if ((currentByte and 0x80.toByte()) == 0.toByte()) {
                return value
            }

            position += 7

            if (position >= 32) {
                throw RuntimeException("VarInt is too big")
            }
        }
    }

    fun skipVarIntWrite(value: Int) = skipWrite(value.varIntLength)
    /**
     * Unlike the fixed-size skips, this has to decode the VarInt to learn how many bytes to pass.
     */
    fun skipVarIntRead() = apply { readVarInt() }



    fun writeByteArray(array: ByteArray, index: Int = 0, length: Int = array.size - index) = apply {
        writeVarInt(length)
        writeBytes(array, index, length)
    }
    
    fun readByteArray() = readBytes(readVarInt())

    fun skipByteArrayWrite(length: Int) = skipWrite(length.varIntLength + length)
    /**
     * Reads the length prefix, then moves past that many bytes.
     */
    fun skipByteArrayRead() = skipRead(readVarInt())


    /**
     * Kotlin's toByteArray and String(ByteArray) both use UTF-8, so the prefix counts encoded
     * bytes, not characters.
     */
    fun writeString(value: String) = writeByteArray(value.toByteArray())

    fun readString() = String(readByteArray())

    fun skipStringWrite(value: String) = skipByteArrayWrite(value.toByteArray().size)
    fun skipStringRead() = skipByteArrayRead()


    /**
     * Pulls at most writableBytes per call, in chunks of up to 4096; a resizable buffer keeps
     * going until the stream returns -1, and a fixed one also stops when full.
     */
    @Throws(IOException::class)
    fun read(inputStream: InputStream) {
        val buffer = ByteArray(4096)
        var read = 0
        while (isWritable) {
            read = inputStream.read(buffer, 0, min(buffer.size, writableBytes))
            if (read < 0) break
            writeBytes(buffer, length = read)
        }
    }

    /**
     * Sends the unread bytes but leaves readerIndex where it was.
     */
    fun write(outputStream: OutputStream) {
        outputStream.write(buffer, readerIndex, readableBytes)
    }


    /**
     * Restoring goes through the outer setters, so saved indices beyond the current capacity, for
     * example after compact, throw.
     */
    inner class Mark(val writerIndex: Int, val readerIndex: Int) {
        fun apply() {
            this@Buffer.writerIndex = writerIndex
            this@Buffer.readerIndex = readerIndex
        }
    }

}
