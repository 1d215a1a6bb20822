/*
 * Writes length-prefixed packets and reads, writes and sizes VarInts: seven bits per byte, lowest
 * group first, high bit set when another byte follows.
 */
package ru.pridazo.proxy.util

import java.io.InputStream
import java.io.OutputStream

import ru.pridazo.proxy.protocol.Buffer

fun OutputStream.writePacket(buffer: Buffer) {
    // The prefix is the readable byte count, so the payload bytes must follow it directly.
    writeVarInt(buffer.readableBytes)
    buffer.write(this)
}

fun OutputStream.writeVarInt(value: Int) {
    var value = value
    // -0x80 keeps every bit above the low seven, and ushr shifts in zeros, so negatives end after
    // five bytes.
    while ((value and -0x80) != 0) {
        write(value and 0x7F or 0x80)
        value = value ushr 7
    }
    write(value)
}

fun InputStream.readVarInt(): Int {
    var value = 0
    var position = 0
    var currentByte: Byte
    while (true) {
        currentByte = read().toByte()
        value = value or ((currentByte.toInt() and 0x7F) shl position)
        if ((currentByte.toInt() and 0x80) == 0) break
        position += 7
        // The check trips after the fifth byte, so a fifth byte with its high bit set throws.
        if (position >= 32) throw RuntimeException("VarInt is too big")
    }
    return value
}

val Int.varIntLength: Int
    get() {
        for (i in 1..4)
            // Example: 300 needs 9 bits, so i=2 is the first mask it clears; negatives give 5.
            if ((this and (-1 shl (i * 7))) == 0) return i
        return 5
    }
