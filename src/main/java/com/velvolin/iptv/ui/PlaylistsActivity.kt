/*
 * Lists the saved playlists and lets the user connect to one, edit it or delete it, with a
 * recovery mode that retries loading the active playlist after a failed load. onResume and
 * onNewIntent call refresh, which reads Playlists and pushes the rows and the active id into the
 * adapter; tapping a row opens showActions, which routes to switchTo, retryPlaylist, editPlaylist
 * or confirmDelete. The shared busy flag stops a second retry or delete from starting while
 * one coroutine is still running. Deletion first asks the panel whether the playlist is assigned
 * to this device, and then detaches it remotely before removing it locally.
 */
package com.velvolin.iptv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.LocalPlaylist
import com.velvolin.iptv.core.Net
import com.velvolin.iptv.core.PanelAssignment
import com.velvolin.iptv.core.PlaylistDto
import com.velvolin.iptv.core.PlaylistExpiry
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.core.ResetReq
import com.velvolin.iptv.databinding.ActivityPlaylistsBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Saved IPTV playlists with actions to connect, edit and delete them. */
class PlaylistsActivity : AppCompatActivity() {
    private lateinit var b: ActivityPlaylistsBinding
    private val adapter = Adapter()
    /**
     * Busy flag shared by retryPlaylist and deletePlaylist; it is set before their coroutine
     * starts and cleared in its finally block, and showActions ignores taps while it is true.
     */
    private var busy = false
    /**
     * True only when recovery is enabled and the launching intent carries the load-failed extra;
     * onNewIntent replaces the intent, so this follows the latest launch.
     */
    private val recovering: Boolean
        get() = PlaylistRecovery.enabled(this) &&
            intent.getBooleanExtra("playlist_load_failed", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPlaylistsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }
        b.btnHome.setOnClickListener {
            // Home leads to HomeActivity only if a playlist is stored, otherwise to
            // SplashActivity, in a fresh task so the back stack is dropped.
            val next = if (PlaylistStore.has(this)) HomeActivity::class.java
            else SplashActivity::class.java
            startActivity(Intent(this, next).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
        b.btnPair.setOnClickListener { startActivity(Intent(this, DeviceActivity::class.java)) }
        b.rv.layoutManager = LinearLayoutManager(this)
        b.rv.adapter = adapter
    }

    override fun onResume() { super.onResume(); refresh() }

    private fun refresh() {
        val ctx = this
        val all = Playlists.all(ctx)
        b.empty.visibility = if (all.isEmpty()) View.VISIBLE else View.GONE
        // An empty id means no playlist is active, so the adapter marks no row.
        val active = all.firstOrNull { Playlists.isActive(ctx, it) }?.id ?: ""
        adapter.submit(all, active)
    }

    private fun showActions(p: LocalPlaylist) {
        if (busy) return
        val active = Playlists.isActive(this, p)
        // In recovery mode the active playlist offers a retry instead of the plain connected
        // label.
        val first = when {
            active && recovering -> getString(R.string.catalog_retry)
            active -> "${getString(R.string.connected)} ✓"
            else -> getString(R.string.connect)
        }
        AlertDialog.Builder(this).setTitle(p.name)
            .setItems(arrayOf(first, getString(R.string.edit), getString(R.string.delete))) { _, i ->
                when (i) {
                    // Index 0 retries whenever recovery is on, even for a playlist that is not
                    // active, since retryPlaylist activates it first; outside recovery, tapping
                    // the already active playlist does nothing.
                    0 -> if (recovering) retryPlaylist(p) else if (!active) switchTo(p)
                    1 -> editPlaylist(p)
                    2 -> confirmDelete(p)
                }
            }.show()
    }

    private fun editPlaylist(p: LocalPlaylist) {
        // Converts 18dp to pixels; at density 2.0 that is 36 px of side padding and 18 px at the
        // top.
        val dp = (18 * resources.displayMetrics.density).toInt()
        val ctx = this
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp, dp / 2, dp, 0)
        }
        fun input(hint: String, value: String?, password: Boolean = false) =
            EditText(ctx).apply {
                setHint(hint)
                setText(value.orEmpty())
                inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                else InputType.TYPE_CLASS_TEXT
                layout.addView(this)
            }
        val name = input(getString(R.string.playlist_name), p.name)
        // M3U playlists get no credential fields, so username and password stay null and keep
        // their old values on save.
        val username = if (p.type != "m3u") input(getString(R.string.username), p.username) else null
        val password = if (p.type != "m3u") input(getString(R.string.password), p.password, true) else null
        AlertDialog.Builder(ctx).setTitle(getString(R.string.edit_playlist)).setView(layout)
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.save)) { _, _ ->
                fun value(field: EditText?, fallback: String?) =
                    field?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: fallback
                // Blank fields fall back to the old values, so saving can't clear a name, username
                // or password; trimming "  " yields empty, which keeps the previous value.
                val changed = p.copy(
                    name = name.text?.toString()?.trim().orEmpty().ifEmpty { p.name },
                    username = value(username, p.username),
                    password = value(password, p.password))
                Playlists.update(ctx, changed)
                // The active check uses the unedited playlist; if it was active, the edited copy
                // is activated and catalog caches are dropped so later loads use the new
                // credentials.
                if (Playlists.isActive(ctx, p)) {
                    Playlists.activate(ctx, changed)
                    Catalog.clearCaches()
                }
                refresh()
                // In recovery mode, saving also retries loading with the edited credentials.
                if (recovering) retryPlaylist(changed)
            }.show()
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent must come before refresh so recovering reads the new intent's extra.
        super.onNewIntent(intent); setIntent(intent); refresh()
    }

    private fun retryPlaylist(p: LocalPlaylist) {
        if (busy) return
        busy = true
        // Pairing is disabled until the reload finishes, and the finally block re-enables it.
        b.btnPair.isEnabled = false
        Playlists.activate(this, p)
        Catalog.clearCaches()
        lifecycleScope.launch {
            try {
                // On success the task is restarted at HomeActivity; on failure the activity stays,
                // and the finally block clears the busy flag and redraws the list.
                if (PlaylistReload.run(this@PlaylistsActivity)) {
                    startActivity(Intent(this@PlaylistsActivity, HomeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                    finish()
                }
            } finally {
                busy = false
                b.btnPair.isEnabled = true
                refresh()
            }
        }
    }

    private fun switchTo(p: LocalPlaylist) {
        val ctx = this
        // Activation and cache clearing happen before HomeActivity starts, so Home loads the
        // chosen playlist.
        Playlists.activate(ctx, p)
        Catalog.clearCaches()
        startActivity(Intent(ctx, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    private fun deletePlaylist(p: LocalPlaylist) {
        if (busy) return
        busy = true
        lifecycleScope.launch {
            try {
                // The panel lookup runs on the IO dispatcher; any error() below throws with a
                // user-facing message that the catch shows as a toast.
                val resp = withContext(Dispatchers.IO) {
                    Net.device.playlist(Device.id(this@PlaylistsActivity), Device.activationKey(this@PlaylistsActivity))
                }
                if (!resp.isSuccessful) error("Could not check the playlist. Please try again.")
                val payload = resp.body() ?: error("Could not check the playlist. Please try again.")
                // A restricted device status stops the delete before anything is removed locally
                // or remotely.
                if (payload.status in listOf("blocked", "disabled", "suspended", "deleted", "unauthorized", "unofficial"))
                    error("This device is restricted by the operator. Please contact support.")
                val local = PlaylistDto(p.type, p.name, p.host, p.username, p.password, p.url)
                val panel = payload.playlist
                // The panel's playlist counts as this one if it is the same account, or if
                // this device owns it and the panel has not changed it since.
                val assigned = panel != null && (
                    PanelAssignment.sameAccount(local, panel) ||
                        (PanelAssignment.owns(this@PlaylistsActivity, p.id) &&
                            !PanelAssignment.changed(
                                this@PlaylistsActivity, panel,
                                payload.expires_at, payload.assignment_revision))
                    )
                if (assigned) {
                    // The revision is sent with the reset request, so the panel can refuse it if
                    // the assignment has changed since the lookup.
                    val revision = payload.assignment_revision ?: error("Please update the panel before deleting this playlist.")
                    // The detach request is saved before the network reset; if it can't be saved,
                    // nothing is sent and nothing is removed.
                    if (!PanelAssignment.requestDetach(this@PlaylistsActivity, p.id, revision))
                        error("Could not save the deletion request. Free some device storage and try again.")
                    val reset = withContext(Dispatchers.IO) {
                        Net.device.reset(ResetReq(Device.id(this@PlaylistsActivity), Device.activationKey(this@PlaylistsActivity), revision))
                    }
                    if (!reset.isSuccessful) {
                        // After a failed reset, the saved detach request is cleared with null, and
                        // a 409 reply gets its own message.
                        PanelAssignment.requestDetach(this@PlaylistsActivity, null)
                        error(
                            if (reset.code() == 409) "The panel changed this playlist. Refresh and try again."
                            else "Playlist was not removed. Please try again."
                        )
                    }
                    PanelAssignment.clear(this@PlaylistsActivity)
                }
                // Whether the playlist was active is read before removal, since isActive can't be
                // checked on a removed entry.
                val wasActive = Playlists.isActive(this@PlaylistsActivity, p)
                Playlists.remove(this@PlaylistsActivity, p.id)
                // A panel-assigned playlist also clears the stored playlist and invalidates the
                // catalog, so no data from it remains.
                if (assigned) {
                    PlaylistStore.clear(this@PlaylistsActivity)
                    Catalog.invalidate(this@PlaylistsActivity)
                }
                // If the active or assigned playlist is gone, the task restarts at SplashActivity;
                // otherwise the finally block refreshes the list.
                if (wasActive || assigned) {
                    startActivity(Intent(this@PlaylistsActivity, SplashActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                    finish()
                }
            } catch (e: CancellationException) {
            } catch (e: Exception) {
                Toast.makeText(
                    this@PlaylistsActivity,
                    e.message ?: "Playlist was not removed. Please try again.",
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                busy = false
                refresh()
            }
        }
    }

    private fun confirmDelete(p: LocalPlaylist) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_playlist))
            .setMessage(getString(R.string.remove_playlist_fmt, p.name))
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.delete)) { _, _ -> deletePlaylist(p) }
            .show()
    }

    /**
     * Holds a copy of the playlists and the active id given by submit; each row's taps call back
     * into the activity.
     */
    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        private val items = ArrayList<LocalPlaylist>()
        private var activeId = ""
        fun submit(list: List<LocalPlaylist>, active: String) {
            items.clear(); items += list; activeId = active
            // Every submit replaces the whole list, so all rows are redrawn.
            notifyDataSetChanged()
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.name)
            val subtitle: TextView = v.findViewById(R.id.subtitle)
            val expiry: TextView = v.findViewById(R.id.playlist_expiry)
            val dot: View = v.findViewById(R.id.active_dot)
            val delete: View = v.findViewById(R.id.btn_delete)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val p = items[position]
            val isActive = p.id == activeId
            holder.name.text = p.name
            // Xtream rows add the username after a bullet only when it is not blank.
            val kind = if (p.type == "m3u") "M3U playlist"
                       else "Xtream" + (p.username?.takeIf { it.isNotBlank() }?.let { " • $it" } ?: "")
            holder.subtitle.text = (if (isActive) getString(R.string.connected) else
                getString(R.string.tap_to_connect)) + " • " + kind
            // The playlist's own expiry is used unless it is blank or the text "null" in any case;
            // only the active row then falls back to the stored expiry.
            val expires = p.expiresAt?.takeIf { it.isNotBlank() && !it.equals("null", true) }
                ?: if (isActive) PlaylistStore.expiresAt(this@PlaylistsActivity) else null
            holder.expiry.text = PlaylistExpiry.label(this@PlaylistsActivity, expires)
            val epoch = PlaylistExpiry.timestamp(expires)
            // The first color is used when the expiry time is at or before now; an expiry that
            // can't be parsed gives a null epoch and the second color.
            holder.expiry.setTextColor(if (epoch != null && epoch <= System.currentTimeMillis()) 0xFFF87171.toInt() else 0xFFB7D5FF.toInt())
            // INVISIBLE rather than GONE keeps inactive rows laid out like the active one.
            holder.dot.visibility = if (isActive) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener { showActions(p) }
            // The delete button skips showActions but still reaches deletePlaylist, whose busy
            // check blocks it during a running retry or delete.
            holder.delete.setOnClickListener { confirmDelete(p) }
        }
    }
}
