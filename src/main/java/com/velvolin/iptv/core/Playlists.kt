/*
 * The saved playlist list of the playlists screen, with one active entry.
 */
package com.velvolin.iptv.core

import android.content.Context

/** The saved playlists. */
object Playlists {
    /** Every saved playlist in the order they were added. */
    fun all(ctx: Context): List<LocalPlaylist> = TODO("issue 3")

    /** Whether any playlist is saved. */
    fun has(ctx: Context): Boolean = TODO("issue 3")

    /** Whether [p] is the active entry. */
    fun isActive(ctx: Context, p: LocalPlaylist): Boolean = TODO("issue 3")

    /** Replaces the saved entry with [p]'s id by [p]. */
    fun update(ctx: Context, p: LocalPlaylist): Unit = TODO("issue 3")

    /**
     * Saves [dto]: updates the entry of the same account instead of adding a twin, or adds a new
     * one; returns the saved entry.
     */
    fun addFromDto(ctx: Context, dto: PlaylistDto, expiresAt: String?): LocalPlaylist = TODO("issue 3")

    /** Marks the entry [id] as the active one. */
    fun markActive(ctx: Context, id: String): Unit = TODO("issue 3")

    /** Makes [p] the active entry and the active playlist of PlaylistStore. */
    fun activate(ctx: Context, p: LocalPlaylist): Unit = TODO("issue 3")

    /** Removes the entry [id]. */
    fun remove(ctx: Context, id: String): Unit = TODO("issue 3")

    /** Removes every entry. */
    fun clear(ctx: Context): Unit = TODO("issue 3")
}
