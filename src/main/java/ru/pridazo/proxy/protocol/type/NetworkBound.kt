/*
 * Marks which way a packet travels, with an arrow label for display.
 */
package ru.pridazo.proxy.protocol.type

enum class NetworkBound(
    val display: String,
) {

    CLIENT("S->C"),

    SERVER("C->S");

}
