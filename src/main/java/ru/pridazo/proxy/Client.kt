/*
 * Bridges one client socket and one server socket, with one reader thread for each direction and a
 * daemon writer thread shared by both. Each reader decodes a length-prefixed frame, decompresses
 * it, runs the handlers registered for its id, state and direction, and writes the result straight
 * to the other socket. Packets injected with send wait in per-direction queues that the writer
 * thread flushes. The same per-direction lock guards queue access and direct writes, so frames are
 * never interleaved. The handlers registered in init move the state from HANDSHAKING to LOGIN to
 * PLAY, and send ignores packets whose state differs from the current one.
 */
package ru.pridazo.proxy

import java.net.Socket
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import ru.pridazo.proxy.protocol.Buffer
import ru.pridazo.proxy.protocol.PacketCompressor
import ru.pridazo.proxy.protocol.type.NetworkBound
import ru.pridazo.proxy.protocol.type.NetworkState
import ru.pridazo.proxy.util.forEachPoll
import ru.pridazo.proxy.util.readVarInt
import ru.pridazo.proxy.util.writePacket

class Client(
    val address: Pair<String, Int>,
    val client: Socket,
    val server: Socket
) {

    val pair: SocketPair = SocketPair(client, server)

    /**
     * Shared by both directions; a negative threshold is the starting value until the
     * set-compression packet changes it.
     */
    val compressor = PacketCompressor(-1)

    var state = NetworkState.HANDSHAKING

    val packetHandlers = mutableMapOf<Int, MutableSet<PacketContext.() -> Unit>>()

    val pendingPackets = NetworkBound.entries.associateWith<NetworkBound, Queue<Buffer>> { LinkedList() }

    val packetsLocks = NetworkBound.entries.associateWith { ReentrantLock() }

    /**
     * Tasks for a direction run on that direction's reader thread just before it reads its next
     * frame.
     */
    val tasks = NetworkBound.entries.associateWith<NetworkBound, Queue<() -> Unit>> { LinkedList() }

    init {
        thread(isDaemon = true, start = true) {
            while (pair.isConnected) {
                pendingPackets.forEach { (bound, queue) ->
                    val lock = packetsLocks[bound]!!
                    lock.lock()
                    try {
                        val out = pair.getOutputStream(bound)
                        queue.forEachPoll { out.writePacket(it) }
                    } finally {
                        lock.unlock()
                    }
                }
                // Sleeps 100 µs (100000 ns) between flush passes. The loop exits once either
                // socket closes or a reader fails.
                Thread.sleep(0, 100000)
            }
            println("Bridge ${client.inetAddress} <=> ${server.inetAddress} ommited")
            pair.close()
        }

        // Rewrite the handshake to point at the target address and request login
        on(0x00, NetworkBound.SERVER, NetworkState.HANDSHAKING) {
            replace {
                // Copies the protocol version, then replaces the address and port with the
                // target's.
                writeVarInt(packet.readVarInt())
                writeString(address.first)
                writeShort(address.second.toShort())
                writeVarInt(2)
            }
            state = NetworkState.LOGIN
        }

        on(0x03, NetworkBound.CLIENT, NetworkState.LOGIN) {
            val threshold = packet.readVarInt()
            // Deferred to the CLIENT reader, so this packet is still forwarded with the old
            // threshold and the next server frame is decoded with the new one.
            bound.enqueue { compressor.threshold = threshold }
        }

        on(0x02, NetworkBound.CLIENT, NetworkState.LOGIN) { state = NetworkState.PLAY }

        // Readers start once the handlers above are registered, so a handshake that is already
        // waiting is rewritten too.
        pair.interceptIO(NetworkBound.CLIENT)
        pair.interceptIO(NetworkBound.SERVER)
    }

    fun enqueueAt(bound: NetworkBound, block: () -> Unit) = tasks[bound]!!.add(block)

    fun NetworkBound.enqueue(block: () -> Unit) = enqueueAt(this, block)

    fun send(packetId: Int, packet: Buffer, bound: NetworkBound, state: NetworkState = this.state, origin: Boolean = false): Buffer? {
        // Returns null for a state mismatch, so the reader forwards nothing.
        if (state != this.state) return null
        val id = packetIdentify(packetId, state, bound)
        val ctx = PacketContext(this, bound, packetId, packet)

        // Handlers run only for packets read from a socket, not for injected ones.
        if (origin) {
            packetHandlers[id]?.forEach {
                packet.mark()
                ctx.it()
                packet.unmark()
            }
        }

        // If the context has no buffer, or compression yields null, nothing is written and null is
        // returned. Otherwise the body is reframed as the varint id followed by the body.
        return ctx.buffer?.let {
            Buffer().apply {
                writeVarInt(packetId)
                writeBuffer(it)
            }.let(compressor::compress)?.also {
                // Injected packets wait in the queue until the writer thread flushes them; the add
                // holds the lock that the flush polls under.
                if (!origin) packetsLocks[bound]!!.withLock { pendingPackets[bound]?.add(it) }
            }
        }
    }

    /**
     * Builds the body with a lambda; origin stays false, so the packet is queued rather than
     * handled.
     */
    inline fun send(packetId: Int, bound: NetworkBound, state: NetworkState = this.state, block: Buffer.() -> Unit) =
        send(packetId, Buffer().apply(block), bound, state)

    fun on(packetId: Int, bound: NetworkBound, state: NetworkState, block: PacketContext.() -> Unit) =
        packetHandlers
            .getOrPut(packetIdentify(packetId, state, bound)) { mutableSetOf() }
            .add(block)

    inner class SocketPair(
        val client: Socket,
        val server: Socket,
    ) {
        // Once set to false it stays false, and it also reads false as soon as either socket is
        // closed.
        var isConnected = true
            get() = field && !client.isClosed && !server.isClosed

        // The bound names the destination: SERVER reads from the client and writes to the server.
        fun interceptIO(bound: NetworkBound) = thread(start = true, isDaemon = true) {
            val input = if (bound == NetworkBound.SERVER) client.getInputStream() else server.getInputStream()
            runCatching {
                while (isConnected) {
                    tasks[bound]!!.forEachPoll { it() }
                    val packetLen = input.readVarInt()
                    // The protocol caps a frame length at a 3-byte varint (2^21 - 1)
                    if (packetLen !in 0..0x1FFFFF) error("Invalid packet length $packetLen")
                    val packet = Buffer(packetLen).apply { isResizable = false }.apply { read(input) }
                    // Empty frames are skipped. A frame not fully filled by the read is logged and
                    // dropped.
                    if (packet.capacity == 0) continue
                    if (packet.isEmpty || packet.isWritable) {
                        println("Broken packet ${packet.writableBytes} of ${packet.capacity}")
                        continue
                    }
                    val decompressed = compressor.decompress(packet)
                    val id = decompressed.readVarInt()
                    val response = send(id, decompressed, bound, state, true) ?: continue
                    packetsLocks[bound]!!.withLock { write(bound, response) }
                }
            }.onFailure { isConnected = false }
        }

        fun close() {
            runCatching(client::close)
            runCatching(server::close)
        }

        fun write(bound: NetworkBound, packet: Buffer) = getOutputStream(bound).writePacket(packet)

        fun getOutputStream(bound: NetworkBound) = if (bound == NetworkBound.SERVER) server.getOutputStream() else client.getOutputStream()

    }

}

/**
 * Packs the id above bit 16, the state ordinal in bits 8–15 and the bound ordinal below. For
 * example, id 0x03 with state ordinal 2 and bound ordinal 1 gives 0x30201.
 */
fun packetIdentify(id: Int, state: NetworkState, bound: NetworkBound) = (id shl 16) + (state.ordinal shl 8) + bound.ordinal
