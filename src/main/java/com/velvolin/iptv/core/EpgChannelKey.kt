/*
 * The key under which guide channel names and playlist channel names meet.
 */
package com.velvolin.iptv.core

/** Guide channel name keys. */
object EpgChannelKey {
    /** [name] reduced to its matching key; empty when nothing is left. */
    fun normalize(name: String): String = TODO("issue 8")

    /** The names (keys) that point at exactly one channel id, mapped to that id. */
    fun uniqueAliases(aliases: Map<String, Set<String>>): Map<String, String> = TODO("issue 8")
}
