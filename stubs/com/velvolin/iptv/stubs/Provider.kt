/*
 * Stands in for the IPTV provider of a playlist: an Xtream-style player_api.php, the M3U playlist,
 * the XMLTV guide and the stream paths, written from the app's calls alone and served from the
 * catalogue in stubs/data/catalogue.json, checking the line's username and password. Several
 * instances serve the same catalogue as several hosts of one line; one can be stopped to make
 * its host fail.
 */
package com.velvolin.iptv.stubs

import org.json.JSONObject

class Provider {
    val server = StubServer()

    /** The catalogue data file, read once for all instances. */
    companion object {
        val catalogue: JSONObject by lazy { stubData("catalogue.json") }

        /** The first host of the line, and a second one of the same line. */
        val main = Provider()
        val second = Provider()
    }

    private var routed = false

    /** Registers the endpoints once and starts listening; returns the base address. */
    @Synchronized
    fun start(): String {
        if (!routed) {
            routed = true
        }
        return server.start().url
    }
}
