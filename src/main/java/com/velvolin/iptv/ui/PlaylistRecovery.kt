/*
 * What boot offers when the library sync fails: the playlists screen when it has more to offer
 * than a retry, and a host that the catalogue's repair verified. Written by issue 4.
 */
package com.velvolin.iptv.ui

import android.content.Context
import android.content.Intent

object PlaylistRecovery {
    /** True when more than one playlist is saved, so the playlists screen can offer another. */
    fun enabled(ctx: Context): Boolean = TODO("issue 4")

    /** PlaylistsActivity with the "playlist_load_failed" extra. */
    fun intent(ctx: Context): Intent = TODO("issue 4")

    /**
     * A host that the catalogue's repair verified and saved in place of the current one; null
     * when there is none.
     */
    suspend fun verifiedBetterHost(ctx: Context): String? = TODO("issue 4")
}
