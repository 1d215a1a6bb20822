/*
 * Checks that packet keys pack a packet id, a network state and a direction into one Int, pinning
 * the exact values for PLAY, CLIENT and HANDSHAKING.
 */
package ru.pridazo.proxy

import kotlin.test.Test
import kotlin.test.assertEquals
import ru.pridazo.proxy.protocol.type.NetworkBound
import ru.pridazo.proxy.protocol.type.NetworkState

class PacketKeysTest {

    @Test
    fun `keys pack id, state and direction`() {
        assertEquals(0x20100, packetIdentify(2, NetworkState.PLAY, NetworkBound.CLIENT))
        assertEquals(13 shl 24, NetworkState.PLAY.composeWithPacketId(13))
        // HANDSHAKING composes to one less than PLAY does for the same id, so the two states give
        // different keys.
        assertEquals((13 shl 24) - 1, NetworkState.HANDSHAKING.composeWithPacketId(13))
    }

}
