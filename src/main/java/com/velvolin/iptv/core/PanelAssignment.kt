/*
 * What the panel assigned to this device: the playlist, its expiry, its revision and the local
 * entry it was saved as, plus a pending detach request. Boot, the sync monitor, pairing and the
 * playlists screen compare panel answers with it.
 */
package com.velvolin.iptv.core

import android.content.Context
import java.security.MessageDigest

/** The panel's assignment as last seen, kept in the "panel_assignment" preferences. */
object PanelAssignment {
    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences("panel_assignment", Context.MODE_PRIVATE)

    /** Remembers the panel's [playlist], saved locally as [localId], with its expiry and revision. */
    fun remember(ctx: Context, playlist: PlaylistDto, expiresAt: String?, localId: String, revision: String?) {
        sp(ctx).edit()
            .putString("fingerprint", fingerprint(playlist, expiresAt))
            .putString("local_id", localId)
            .putString("revision", revision)
            .commit()
    }

    /**
     * A fingerprint of an assignment (playlist and expiry), equal for equal assignments: the
     * SHA-256 hex of type, host, username, password, url and expiry. The name is left out, so a
     * renamed line is the same assignment.
     */
    fun fingerprint(playlist: PlaylistDto, expiresAt: String?): String? {
        val text = listOf(playlist.type, playlist.host, playlist.username, playlist.password, playlist.url, expiresAt)
            .joinToString("\u0000") { it.orEmpty() }
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Whether the panel's answer differs from the remembered assignment: true when nothing is
     * remembered, when the playlist or expiry differ, or when the revision differs (a panel
     * re-assignment of the same line).
     */
    fun changed(ctx: Context, playlist: PlaylistDto, expiresAt: String?, revision: String?): Boolean {
        val p = sp(ctx)
        val saved = p.getString("fingerprint", null) ?: return true
        return saved != fingerprint(playlist, expiresAt) || p.getString("revision", null) != revision
    }

    /**
     * Whether [a] and [b] are the same account: same type, then the same url for M3U, or the same
     * username and password for an Xtream line. The host is not compared, since host repair and
     * the panel's host list move one line between hosts.
     */
    fun sameAccount(a: PlaylistDto, b: PlaylistDto): Boolean {
        if (!a.type.equals(b.type, ignoreCase = true)) return false
        return if (a.type.equals("m3u", ignoreCase = true)) !a.url.isNullOrBlank() && a.url?.trim() == b.url?.trim()
        else !a.username.isNullOrBlank() && a.username == b.username && a.password == b.password
    }

    /** Whether the local entry [localId] is the panel-assigned one. */
    fun owns(ctx: Context, localId: String): Boolean = sp(ctx).getString("local_id", null) == localId

    /**
     * Saves a detach request for the local entry [playlistId] at [revision]; null clears it.
     * Returns false when it could not be saved.
     */
    fun requestDetach(ctx: Context, playlistId: String?, revision: String? = null): Boolean {
        val e = sp(ctx).edit()
        if (playlistId == null) e.remove("detach_id").remove("detach_revision")
        else e.putString("detach_id", playlistId).putString("detach_revision", revision)
        return e.commit()
    }

    /** The local id of a pending detach request, null when none. */
    fun detachTarget(ctx: Context): String? = sp(ctx).getString("detach_id", null)

    /** Forgets the assignment (playlist, local entry and revision); a detach request stays. */
    fun clear(ctx: Context) {
        sp(ctx).edit().remove("fingerprint").remove("local_id").remove("revision").commit()
    }
}
