package com.velvolin.iptv.core

import com.squareup.moshi.JsonClass

/** Panel response for the playlist request. */
@JsonClass(generateAdapter = true)
data class PlaylistResp(
    val status: String,
    val expires_at: String? = null,
    val playlist: PlaylistDto? = null,
    val message: String? = null,
    val assignment_revision: String? = null,
)
