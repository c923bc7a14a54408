/*
 * The host log: short lines about host selection, repair, sync and guide loads, which the catalog
 * writes and problem reports read.
 */
package com.velvolin.iptv.core

/** Recent host lines. */
object HostLog {
    /** Adds one line. */
    fun note(message: String): Unit = TODO("issue 3")

    /** A short one-line description of [e] for a log line. */
    fun err(e: Throwable): String = TODO("issue 3")

    /** Logs the candidate hosts of a selection [stage] ("fix", "verify", ...). */
    fun candidates(stage: String, hosts: Collection<String>): Unit = TODO("issue 3")
}
