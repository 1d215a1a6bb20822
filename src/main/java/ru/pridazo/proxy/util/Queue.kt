/*
 * Drains a queue, running the block on each element until poll returns null.
 */
package ru.pridazo.proxy.util

import java.util.Queue

fun <T> Queue<T>.forEachPoll(block: (T) -> Unit) {
    var task = poll()
    while (task != null) {
        block(task)
        task = poll()
    }
}
