/*
 * The canonical form of a provider host and the ordered, de-duplicated candidate hosts of a line,
 * used by host repair, line verification, the health cache and the pairing form.
 */
package com.velvolin.iptv.core

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Provider host rules. */
object ProviderHostPolicy {
    /** A candidate host with its resolved [address], null when not resolved. */
    data class Host(val host: String, val address: String?)

    /** The candidates in the order they are tried. */
    data class Selection(val hosts: List<String>)

    /**
     * One canonical form of [host]: "scheme://name[:port]" in lower case, http when no scheme is
     * given, the default port, any path, query and trailing slash dropped. Null when it cannot be
     * a host (blank, spaces, another scheme, no name).
     * Examples: " Provider.TV:8080/ " -> "http://provider.tv:8080";
     * "https://p.tv:443/player_api.php?x=1" -> "https://p.tv"; "ftp://p.tv" -> null.
     */
    fun normalize(host: String?): String? {
        val h = host?.trim()?.takeIf { it.isNotEmpty() && it.none(Char::isWhitespace) } ?: return null
        val withScheme = if ("://" in h) h else "http://$h"
        val url = withScheme.toHttpUrlOrNull() ?: return null
        if (url.host.isEmpty()) return null
        val defaultPort = if (url.scheme == "https") 443 else 80
        val name = if (':' in url.host) "[${url.host}]" else url.host
        return "${url.scheme}://$name" + if (url.port != defaultPort) ":${url.port}" else ""
    }

    /**
     * The ordered, de-duplicated candidates: the [saved] (or published) host first, then a
     * [domain], then the operator's hosts in their order; each normalized, those that cannot be a
     * host dropped. Example: saved "p.tv", operator ["http://p.tv/", "q.tv"] -> ["http://p.tv",
     * "http://q.tv"].
     */
    fun select(saved: String?, domain: String?, operatorHosts: List<Host>): Selection =
        Selection((listOf(saved, domain) + operatorHosts.map { it.host }).mapNotNull(::normalize).distinct())
}
