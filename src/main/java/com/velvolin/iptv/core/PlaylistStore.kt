/*
 * The active playlist with its expiry and name, kept across restarts. Everything that plays,
 * syncs or repairs a host reads the line from here.
 */
package com.velvolin.iptv.core

import android.content.Context

/** The active playlist. */
object PlaylistStore {
    /** The active playlist, null when none is saved. */
    fun get(ctx: Context): PlaylistDto? = TODO("issue 3")

    /** Whether an active playlist is saved. */
    fun has(ctx: Context): Boolean = TODO("issue 3")

    /** Saves [dto] as the active playlist with its expiry (as given, null when unknown). */
    fun save(ctx: Context, dto: PlaylistDto, expiresAt: String?): Unit = TODO("issue 3")

    /** Forgets the active playlist. */
    fun clear(ctx: Context): Unit = TODO("issue 3")

    /** The saved expiry of the active playlist, null when unknown. */
    fun expiresAt(ctx: Context): String? = TODO("issue 3")

    /** The display name of the active playlist. */
    fun name(ctx: Context): String = TODO("issue 3")
}
