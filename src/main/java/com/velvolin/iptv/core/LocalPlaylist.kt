/*
 * One saved playlist of the playlists screen, with its local id and the expiry last known for it.
 */
package com.velvolin.iptv.core

/**
 * [type] is "xtream" or "m3u"; Xtream lines carry [host], [username] and [password], M3U
 * playlists [url]. [expiresAt] is the expiry as the panel or provider gave it, null when unknown.
 */
data class LocalPlaylist(
    val id: String,
    val name: String,
    val type: String,
    val host: String?,
    val username: String?,
    val password: String?,
    val url: String?,
    val expiresAt: String? = null,
)
