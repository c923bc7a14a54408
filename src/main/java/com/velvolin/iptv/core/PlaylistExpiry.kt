/*
 * Reads a playlist's expiry in the forms the panel and the provider give it and labels it for the
 * playlists screen.
 */
package com.velvolin.iptv.core

import android.content.Context

/** Expiry parsing and labels. */
object PlaylistExpiry {
    /** The expiry as epoch ms, null when missing or unreadable. */
    fun timestamp(expiresAt: String?): Long? = TODO("issue 3")

    /** The expiry label of a playlist row (date, expired, or unknown). */
    fun label(ctx: Context, expiresAt: String?): CharSequence = TODO("issue 3")
}
