/*
 * The host log: short lines about host selection, repair, sync and guide loads, which the catalog
 * writes and problem reports read.
 */
package com.velvolin.iptv.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/** Recent host lines, the last [MAX] in memory, each also sent to logcat under the tag "HostLog". */
object HostLog {
    private const val MAX = 200
    private val recent = ArrayDeque<String>()

    /** Adds one line, prefixed with the time, e.g. "14:02:31 sync live OK (120ms)". */
    fun note(message: String) {
        Log.i("HostLog", message)
        val line = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + " " + message
        synchronized(recent) {
            recent.addLast(line)
            while (recent.size > MAX) recent.removeFirst()
        }
    }

    /** A short one-line description of [e] for a log line, e.g. "SocketTimeoutException: timeout". */
    fun err(e: Throwable): String =
        e.javaClass.simpleName + (e.message?.lineSequence()?.firstOrNull()?.take(160)?.let { ": $it" } ?: "")

    /** Logs the candidate hosts of a selection [stage] ("fix", "verify", ...), in order. */
    fun candidates(stage: String, hosts: Collection<String>) =
        note("$stage candidates (${hosts.size}): ${hosts.joinToString(", ")}")

    /** The logged lines, oldest first (what a problem report attaches). */
    fun lines(): List<String> = synchronized(recent) { recent.toList() }
}
