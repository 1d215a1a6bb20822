package ru.pridazo.proxy

import ru.pridazo.proxy.protocol.type.NetworkBound
import ru.pridazo.proxy.protocol.type.NetworkState

/**
 * Packs id above bit 16, state in bits 8-15 and bound in bits 0-7; id 2, state 1, bound 0 gives
 * 0x20100.
 */
fun packetIdentify(id: Int, state: NetworkState, bound: NetworkBound) = (id shl 16) + (state.ordinal shl 8) + bound.ordinal
