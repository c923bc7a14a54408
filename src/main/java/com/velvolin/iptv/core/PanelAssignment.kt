/*
 * What the panel assigned to this device: the playlist, its expiry, its revision and the local
 * entry it was saved as, plus a pending detach request. Boot, the sync monitor, pairing and the
 * playlists screen compare panel answers with it.
 */
package com.velvolin.iptv.core

import android.content.Context

/** The panel's assignment as last seen. */
object PanelAssignment {
    /** Remembers the panel's [playlist], saved locally as [localId], with its expiry and revision. */
    fun remember(ctx: Context, playlist: PlaylistDto, expiresAt: String?, localId: String, revision: String?): Unit =
        TODO("issue 3")

    /** A fingerprint of an assignment (playlist and expiry), equal for equal assignments. */
    fun fingerprint(playlist: PlaylistDto, expiresAt: String?): String? = TODO("issue 3")

    /** Whether the panel's answer differs from the remembered assignment. */
    fun changed(ctx: Context, playlist: PlaylistDto, expiresAt: String?, revision: String?): Boolean = TODO("issue 3")

    /** Whether [a] and [b] are the same account (type, host, username / url). */
    fun sameAccount(a: PlaylistDto, b: PlaylistDto): Boolean = TODO("issue 3")

    /** Whether the local entry [localId] is the panel-assigned one. */
    fun owns(ctx: Context, localId: String): Boolean = TODO("issue 3")

    /**
     * Saves a detach request for the local entry [playlistId] at [revision]; null clears it.
     * Returns false when it could not be saved.
     */
    fun requestDetach(ctx: Context, playlistId: String?, revision: String? = null): Boolean = TODO("issue 3")

    /** The local id of a pending detach request, null when none. */
    fun detachTarget(ctx: Context): String? = TODO("issue 3")

    /** Forgets the assignment. */
    fun clear(ctx: Context): Unit = TODO("issue 3")
}
