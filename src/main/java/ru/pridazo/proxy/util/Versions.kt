package ru.pridazo.proxy.util

import ru.pridazo.proxy.protocol.type.NetworkBound

/**
 * Gives the payload packet id per direction: 13 toward server, 23 toward client.
 */
val NetworkBound.payloadPacketId
    get() = if (this == NetworkBound.SERVER) 13 else 23
