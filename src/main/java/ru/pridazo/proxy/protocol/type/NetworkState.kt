/*
 * Lists connection states, each with a byte id used in packet keys.
 */
package ru.pridazo.proxy.protocol.type

enum class NetworkState(val id: Byte) {

    HANDSHAKING(-1),

    PLAY(0),

    STATUS(1),

    LOGIN(2);

    fun composeWithPacketId(packetId: Int): Int {
        // Packs both into one key, e.g. packetId 5 in PLAY gives 5 shl 24 = 83886080.
        return (packetId shl 24) + id
    }

}
