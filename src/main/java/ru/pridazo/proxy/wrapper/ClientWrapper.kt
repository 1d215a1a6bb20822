/*
 * Wraps a Client with shortcuts for registering handlers and sending packets, including payload
 * packets named by a channel string whose id depends on direction. Default state arguments read
 * client.state at each call, so a send or registration uses whatever state the client is in at
 * that moment.
 */
package ru.pridazo.proxy.wrapper

import ru.pridazo.proxy.Client
import ru.pridazo.proxy.PacketContext
import ru.pridazo.proxy.protocol.Buffer
import ru.pridazo.proxy.protocol.type.NetworkBound
import ru.pridazo.proxy.protocol.type.NetworkState
import ru.pridazo.proxy.util.payloadPacketId

class ClientWrapper(val client: Client) {

    fun onPayload(
        channel: String?,
        bound: NetworkBound,
        handler: Buffer.(channel: String) -> Unit,
    ) {
        // Payload handlers register only for PLAY. The channel string is read first, so the
        // handler sees the buffer after it, and a null channel matches every payload.
        on(bound.payloadPacketId, bound, NetworkState.PLAY) {
            val payloadChannel = packet.readString()
            if (channel == null || payloadChannel == channel) packet.handler(payloadChannel)
        }
    }

    fun sendPayload(
        bound: NetworkBound,
        channel: String,
        build: Buffer.() -> Unit,
    ) = send(bound.payloadPacketId, bound) {
        // The channel is written before the caller's content, in the order onPayload reads it.
        writeString(channel)
        build()
    }

    fun send(packetId: Int, packet: Buffer, bound: NetworkBound, state: NetworkState = client.state) =
        client.send(packetId, packet, bound, state)

    /**
     * Builds a new Buffer from the block, then passes it to the client.
     */
    fun send(
        packetId: Int, bound: NetworkBound, state: NetworkState = client.state,
        block: Buffer.() -> Unit,
    ) = client.send(packetId, Buffer().apply(block), bound, state)

    fun on(packetId: Int, bound: NetworkBound, state: NetworkState = client.state, block: PacketContext.() -> Unit) =
        client.on(packetId, bound, state, block)

}
