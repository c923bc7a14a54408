/*
 * A playlist as the panel sends it and as the app keeps the active one: an Xtream line (host,
 * username, password) or an M3U playlist (url). Also the playlist of PlaylistResp.
 */
package com.velvolin.iptv.core

import com.squareup.moshi.JsonClass

/** [type] is "xtream" or "m3u"; [host] is the provider base URL of an Xtream line. */
@JsonClass(generateAdapter = true)
data class PlaylistDto(
    val type: String = "xtream",
    val name: String? = null,
    val host: String? = null,
    val username: String? = null,
    val password: String? = null,
    val url: String? = null,
)
