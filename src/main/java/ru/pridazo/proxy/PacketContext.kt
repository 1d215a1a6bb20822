/*
 * Carries one packet for a client and direction; handlers read it, cancel it by nulling the
 * buffer, or swap in a rebuilt one.
 */
package ru.pridazo.proxy

import ru.pridazo.proxy.protocol.Buffer
import ru.pridazo.proxy.protocol.type.NetworkBound

data class PacketContext(
    val client: Client,
    val bound: NetworkBound,
    val packetId: Int,
    var buffer: Buffer?,
) {

    /**
     * Throws once cancel has set the buffer to null.
     */
    val packet get() = buffer!!

    fun cancel() {
        buffer = null
    }

    fun replace(block: Buffer.() -> Unit): Buffer = Buffer().also(block).also { buffer = it }

}
