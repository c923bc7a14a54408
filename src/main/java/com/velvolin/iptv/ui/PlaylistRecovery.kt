/*
 * What boot offers when the library sync fails: the playlists screen when it has more to offer
 * than a retry, and a host that the catalogue's repair verified.
 */
package com.velvolin.iptv.ui

import android.content.Context
import android.content.Intent
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.core.ProviderHostPolicy
import com.velvolin.iptv.core.fixHost

object PlaylistRecovery {
    /** True when more than one playlist is saved, so the playlists screen can offer another. */
    fun enabled(ctx: Context): Boolean = Playlists.all(ctx).size > 1

    /** PlaylistsActivity told that the active playlist failed to load. */
    fun intent(ctx: Context): Intent =
        Intent(ctx, PlaylistsActivity::class.java).putExtra("playlist_load_failed", true)

    /**
     * The host that Catalog.fixHost verified and saved in place of the current one; null when the
     * repair found none or kept the same host (e.g. saved "a.tv", repair picks "b.tv" -> "b.tv").
     */
    suspend fun verifiedBetterHost(ctx: Context): String? {
        val before = ProviderHostPolicy.normalize(PlaylistStore.get(ctx)?.host)
        val host = Catalog.fixHost(ctx) ?: return null
        return host.takeIf { ProviderHostPolicy.normalize(it) != before }
    }
}
