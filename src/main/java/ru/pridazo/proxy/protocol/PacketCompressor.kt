/*
 * Frames packets for a compressed stream: compress prefixes the uncompressed length as a VarInt
 * and Deflates the body, or writes 0 and the raw bytes when the packet is under threshold.
 * decompress reads that prefix and inflates into a buffer of exactly that size. A negative
 * threshold makes both return their input unchanged.
 */
package ru.pridazo.proxy.protocol

import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

class PacketCompressor(var threshold: Int) {

    fun compress(buffer: Buffer): Buffer {
        if (threshold < 0) return buffer

        // Packets below the threshold are sent uncompressed with a zero length prefix
        val output = Buffer().apply {
            if (buffer.readableBytes < threshold) {
                writeVarInt(0)
                // Inside the inline apply this return leaves compress itself, handing back the
                // output with its 0 prefix.
                return writeBuffer(buffer)
            } else
                writeVarInt(buffer.readableBytes)
        }


        Deflater().apply {
            setInput(buffer.buffer, buffer.readerIndex, buffer.readableBytes)
            finish()

            val chunk = ByteArray(8192)
            while (!finished()) {
                val bytes = deflate(chunk)
                output.writeBytes(chunk, length = bytes)
            }

            end()
        }

        return output
    }

    @Throws(DataFormatException::class)
    fun decompress(buffer: Buffer): Buffer {
        if (threshold < 0) return buffer

        val length = buffer.readVarInt()
        // A zero prefix returns the input itself, now positioned at the raw packet bytes.
        if (length == 0) return buffer

        val output = Buffer(length).apply { writerIndex = length }

        Inflater().apply {
            setInput(buffer.readBytes())
            inflate(output.buffer)
            end()
        }

        return output
    }

}
