package ru.pridazo.proxy.protocol.data

import ru.pridazo.proxy.protocol.Buffer

/**
 * Block positions travel as one long, converted by BlockPosition.fromLong and asLong.
 */
fun Buffer.readBlockPosition() = BlockPosition.fromLong(readLong())

fun Buffer.writeBlockPosition(position: BlockPosition) = writeLong(position.asLong())
