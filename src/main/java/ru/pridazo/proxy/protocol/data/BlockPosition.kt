package ru.pridazo.proxy.protocol.data

import ru.pridazo.proxy.protocol.Buffer

/**
 * Block positions travel as one long, converted by BlockPosition.fromLong and asLong.
 */
fun Buffer.readBlockPosition() = BlockPosition.fromLong(readLong())

fun Buffer.writeBlockPosition(position: BlockPosition) = writeLong(position.asLong())

/**
 * Packs x into the top 26 bits, z into the next 26 and y into the low 12, each two's complement.
 */
data class BlockPosition(val x: Int, val y: Int, val z: Int) {

    fun asLong() = ((x.toLong() and 0x3FFFFFF) shl 38) or ((z.toLong() and 0x3FFFFFF) shl 12) or (y.toLong() and 0xFFF)

    companion object {

        fun fromLong(value: Long) = BlockPosition((value shr 38).toInt(), (value shl 52 shr 52).toInt(), (value shl 26 shr 38).toInt())

    }

}
