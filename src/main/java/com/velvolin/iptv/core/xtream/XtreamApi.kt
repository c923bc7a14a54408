/*
 * The client of one provider host's Xtream Codes style player_api.php: the calls the catalogue
 * and the host probes make for a line, each with the line's username and password. The section
 * probes (ProbeHost*.kt, SeriesCategoriesProbe.kt) extend it.
 */
package com.velvolin.iptv.core.xtream

import com.velvolin.iptv.core.Catalog

/** Xtream API at [host] (a base URL such as "http://provider.example:8080"). */
class XtreamApi(val host: String) {

    /** The line's live categories; empty when the provider lists none. */
    suspend fun liveCategories(user: String, pass: String): List<Catalog.Category> = TODO("issue 5")

    /** The line's movie categories; empty when the provider lists none. */
    suspend fun vodCategories(user: String, pass: String): List<Catalog.Category> = TODO("issue 5")

    /** The line's series categories; empty when the provider lists none. */
    suspend fun seriesCategories(user: String, pass: String): List<Catalog.Category> = TODO("issue 5")
}
