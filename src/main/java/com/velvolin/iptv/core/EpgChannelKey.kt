/*
 * The key under which guide channel names and playlist channel names meet: XMLTV display names
 * ("BBC One") and playlist names ("UK: BBC One FHD") are both reduced to the same plain key, and
 * the guide keeps only the keys that name a single guide channel.
 */
package com.velvolin.iptv.core

import java.text.Normalizer
import java.util.Locale

/** Guide channel name keys. */
object EpgChannelKey {
    /** A leading country or group tag: "UK:", "UK |", "|UK|", "[UK]", "(FR)". */
    private val PREFIX = Regex("^\\s*(?:[|\\[(]\\s*\\p{L}{2,4}\\s*[|\\])]|\\p{L}{2,4}\\s*[:|])\\s*")
    /** Parts in brackets or parentheses, such as "(backup)" or "[geo]". */
    private val BRACKETED = Regex("\\([^)]*\\)|\\[[^]]*]")
    /** Picture quality tags as whole words. */
    private val QUALITY = Regex("\\b(?:u?hd|fhd|sd|4k|8k|hevc|h26[45]|1080[pi]?|720p|2160p|50fps|60fps)\\b")
    private val ACCENTS = Regex("\\p{Mn}+")
    /** Everything that is not a letter, digit or '+' ("+1" channels stay apart from the main one). */
    private val OTHER = Regex("[^\\p{L}\\p{Nd}+]+")

    /**
     * [name] reduced to its matching key; empty when nothing is left. Case, accents, a leading
     * country tag, bracketed notes, quality tags, spaces and punctuation are dropped.
     * Example: "UK: BBC One FHD", "|UK| BBC ONE (backup)" and "BBC One" all give "bbcone";
     * "Canal+ Décalé" gives "canal+decale"; "HD" gives "".
     */
    fun normalize(name: String): String {
        val plain = Normalizer.normalize(name, Normalizer.Form.NFD).replace(ACCENTS, "").lowercase(Locale.ROOT)
        return plain.replace(PREFIX, "").replace(BRACKETED, " ").replace(QUALITY, " ").replace(OTHER, "")
    }

    /**
     * The names (keys) that point at exactly one channel id, mapped to that id. A key shared by
     * several guide channels is left out, since a name match could pick the wrong one.
     * Example: {"bbcone"=[bbc1.uk], "news"=[a, b]} gives {"bbcone"="bbc1.uk"}.
     */
    fun uniqueAliases(aliases: Map<String, Set<String>>): Map<String, String> =
        aliases.filterValues { it.size == 1 }.mapValues { it.value.first() }
}
