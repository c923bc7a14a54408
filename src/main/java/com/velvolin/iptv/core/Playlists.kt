/*
 * The saved playlist list of the playlists screen, with one active entry.
 */
package com.velvolin.iptv.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The saved playlists, kept as a JSON array in the "playlists" preferences with the id of the
 * active entry beside it. Writes are committed at once.
 */
object Playlists {
    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences("playlists", Context.MODE_PRIVATE)

    /** Every saved playlist in the order they were added. */
    @Synchronized
    fun all(ctx: Context): List<LocalPlaylist> {
        val arr = runCatching { JSONArray(sp(ctx).getString("list", "[]")) }.getOrElse { JSONArray() }
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            fun s(k: String) = if (o.isNull(k)) null else o.optString(k)
            LocalPlaylist(o.getString("id"), o.optString("name"), o.optString("type", "xtream"),
                s("host"), s("username"), s("password"), s("url"), s("expiresAt"))
        }
    }

    @Synchronized
    private fun write(ctx: Context, list: List<LocalPlaylist>) {
        val arr = JSONArray()
        list.forEach { p ->
            arr.put(JSONObject().put("id", p.id).put("name", p.name).put("type", p.type).put("host", p.host)
                .put("username", p.username).put("password", p.password).put("url", p.url).put("expiresAt", p.expiresAt))
        }
        sp(ctx).edit().putString("list", arr.toString()).commit()
    }

    /** Whether any playlist is saved. */
    fun has(ctx: Context): Boolean = all(ctx).isNotEmpty()

    /** Whether [p] is the active entry. */
    fun isActive(ctx: Context, p: LocalPlaylist): Boolean = sp(ctx).getString("active", null) == p.id

    /** Replaces the saved entry with [p]'s id by [p]; nothing when there is none. */
    fun update(ctx: Context, p: LocalPlaylist) = write(ctx, all(ctx).map { if (it.id == p.id) p else it })

    /**
     * Saves [dto]: updates the entry of the same account (PanelAssignment.sameAccount) instead of
     * adding a twin, or adds a new one; returns the saved entry. An update keeps the entry's id and
     * its name when [dto] has none, and takes the rest (host, password, url, expiry) from [dto].
     * A new entry is named after [dto]'s name, else its username, else "Playlist".
     */
    @Synchronized
    fun addFromDto(ctx: Context, dto: PlaylistDto, expiresAt: String?): LocalPlaylist {
        val list = all(ctx)
        val twin = list.firstOrNull { PanelAssignment.sameAccount(toDto(it), dto) }
        val name = dto.name?.takeIf { it.isNotBlank() }
        val saved = LocalPlaylist(
            twin?.id ?: UUID.randomUUID().toString(),
            name ?: twin?.name ?: dto.username?.takeIf { it.isNotBlank() } ?: "Playlist",
            dto.type, dto.host, dto.username, dto.password, dto.url, expiresAt,
        )
        write(ctx, if (twin != null) list.map { if (it.id == twin.id) saved else it } else list + saved)
        return saved
    }

    /** Marks the entry [id] as the active one. */
    fun markActive(ctx: Context, id: String) {
        sp(ctx).edit().putString("active", id).commit()
    }

    /** Makes [p] the active entry and the active playlist of PlaylistStore (with [p]'s expiry). */
    fun activate(ctx: Context, p: LocalPlaylist) {
        markActive(ctx, p.id)
        PlaylistStore.save(ctx, toDto(p), p.expiresAt)
    }

    /**
     * Removes the entry [id]. Removing the active entry also leaves no entry active and forgets
     * the active playlist of PlaylistStore, so nothing goes on playing a deleted line.
     */
    fun remove(ctx: Context, id: String) {
        write(ctx, all(ctx).filterNot { it.id == id })
        if (sp(ctx).getString("active", null) == id) {
            sp(ctx).edit().remove("active").commit()
            PlaylistStore.clear(ctx)
        }
    }

    /** Removes every entry. */
    fun clear(ctx: Context) {
        sp(ctx).edit().clear().commit()
    }

    private fun toDto(p: LocalPlaylist) = PlaylistDto(p.type, p.name, p.host, p.username, p.password, p.url)
}
