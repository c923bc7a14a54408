/*
 * The canonical form of a provider host and the ordered, de-duplicated candidate hosts of a line,
 * used by host repair, line verification, the health cache and the pairing form.
 */
package com.velvolin.iptv.core

/** Provider host rules. */
object ProviderHostPolicy {
    /** A candidate host with its resolved [address], null when not resolved. */
    data class Host(val host: String, val address: String?)

    /** The candidates in the order they are tried. */
    data class Selection(val hosts: List<String>)

    /** One canonical form of [host], null when it cannot be a host. */
    fun normalize(host: String?): String? = TODO("issue 5")

    /**
     * The ordered, de-duplicated candidates from the [saved] (or published) host, a [domain] and
     * the operator's hosts.
     */
    fun select(saved: String?, domain: String?, operatorHosts: List<Host>): Selection = TODO("issue 5")
}
