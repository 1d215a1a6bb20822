package ru.pridazo.proxy

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

import ru.pridazo.proxy.wrapper.ClientWrapper

val Port = 25555

val Target = System.getProperty("proxy.target", "mc.diamondworld.pro:25565").split(":").let { it[0] to it[1].toInt() }

val Address = InetSocketAddress(Target.first, Target.second)

/**
 * Binds on all interfaces when this file's properties initialise, before main runs.
 */
val ServerSocket = ServerSocket().also {
    it.bind(InetSocketAddress("0.0.0.0", Port))
    println("Server bound on $Port")
}

fun main() {
    // Any failure here is printed and the loop keeps accepting.
    while (true) runCatching {

        val socket = ServerSocket.accept().also { it.tcpNoDelay = true }
        // The upstream connect blocks this loop until it succeeds or fails; on failure the player
        // is closed.
        val server = runCatching { Socket().also { it.connect(Address) } }.onFailure { socket.close() }.getOrThrow().also { it.tcpNoDelay = true }

        println("Bridge ${socket.inetAddress} <=> ${server.inetAddress} raised")

        val client = Client(Target, socket, server)
        val wrapper = ClientWrapper(client)

        wrapper.configure()

    }.onFailure { it.printStackTrace() }
}

fun ClientWrapper.configure() {
    // No handlers are registered by default
}
