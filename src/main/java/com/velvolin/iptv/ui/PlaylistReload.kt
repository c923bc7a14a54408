/*
 * "Update playlist": re-reads the active playlist from the panel and resyncs the catalogue, with
 * its toasts.
 */
package com.velvolin.iptv.ui

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Net
import com.velvolin.iptv.core.PanelAssignment
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PlaylistReload {
    /**
     * Shows "Updating playlist…", asks the panel for this device's playlist and, when it answers
     * "active" with one, saves it as the active playlist (keeping the host already chosen for the
     * same account while the panel's host is unchanged); then syncs the whole catalogue again from
     * the provider. An unreachable panel keeps the saved playlist. Ends with "Playlist updated" and
     * true, or with the failure toast and false when there is no playlist or the sync fails.
     */
    suspend fun run(activity: AppCompatActivity): Boolean {
        Toast.makeText(activity, R.string.playlist_updating, Toast.LENGTH_SHORT).show()
        val ok = withContext(Dispatchers.IO) {
            try {
                runCatching { Net.device.playlist(Device.id(activity), Device.activationKey(activity)).body() }
                    .getOrNull()?.takeIf { it.status == "active" }?.let { r ->
                        val pl = r.playlist ?: return@let
                        // As at boot: the host chosen for the same account stays while the panel's host is unchanged.
                        val hosts = activity.getSharedPreferences("trex_hosts", AppCompatActivity.MODE_PRIVATE)
                        val unchanged = hosts.getString("panel_host", null) == pl.host.orEmpty()
                        hosts.edit().putString("panel_host", pl.host.orEmpty()).apply()
                        val cached = PlaylistStore.get(activity)
                        val keep = cached?.host?.takeIf { it.isNotBlank() && cached.username == pl.username && unchanged }
                        val playback = if (keep != null) pl.copy(host = keep) else pl
                        PlaylistStore.save(activity, playback, r.expires_at)
                        val e = Playlists.addFromDto(activity, playback, r.expires_at)
                        Playlists.markActive(activity, e.id)
                        PanelAssignment.remember(activity, pl, r.expires_at, e.id, r.assignment_revision)
                    }
                PlaylistStore.has(activity) && Catalog.syncAll(activity, forceFull = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
        }
        Toast.makeText(activity, if (ok) R.string.playlist_updated else R.string.catalog_refresh_failed,
            Toast.LENGTH_SHORT).show()
        return ok
    }
}
