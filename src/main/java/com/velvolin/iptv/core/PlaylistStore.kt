/*
 * The active playlist with its expiry and name, kept across restarts. Everything that plays,
 * syncs or repairs a host reads the line from here.
 */
package com.velvolin.iptv.core

import android.content.Context

/**
 * The active playlist, kept field by field in the "playlist_store" preferences; writes are
 * committed at once so a restart right after a save still finds it.
 */
object PlaylistStore {
    private val fields = listOf("type", "name", "host", "username", "password", "url")

    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences("playlist_store", Context.MODE_PRIVATE)

    /** The active playlist, null when none is saved. */
    fun get(ctx: Context): PlaylistDto? {
        val p = sp(ctx)
        val type = p.getString("type", null) ?: return null
        return PlaylistDto(type, p.getString("name", null), p.getString("host", null),
            p.getString("username", null), p.getString("password", null), p.getString("url", null))
    }

    /** Whether an active playlist is saved. */
    fun has(ctx: Context): Boolean = sp(ctx).contains("type")

    /** Saves [dto] as the active playlist with its expiry (as given, null when unknown). */
    fun save(ctx: Context, dto: PlaylistDto, expiresAt: String?) {
        val values = listOf(dto.type, dto.name, dto.host, dto.username, dto.password, dto.url)
        sp(ctx).edit().apply {
            fields.zip(values).forEach { (k, v) -> if (v == null) remove(k) else putString(k, v) }
            if (expiresAt == null) remove("expires_at") else putString("expires_at", expiresAt)
        }.commit()
    }

    /** Forgets the active playlist. */
    fun clear(ctx: Context) {
        sp(ctx).edit().clear().commit()
    }

    /** The saved expiry of the active playlist, null when unknown. */
    fun expiresAt(ctx: Context): String? = sp(ctx).getString("expires_at", null)

    /** The display name of the active playlist: its name, else its username, else "" when none is saved. */
    fun name(ctx: Context): String =
        get(ctx)?.let { d -> d.name?.takeIf { it.isNotBlank() } ?: d.username.orEmpty() }.orEmpty()
}
