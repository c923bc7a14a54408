/*
 * Reads a playlist's expiry in the forms the panel and the provider give it and labels it for the
 * playlists screen.
 */
package com.velvolin.iptv.core

import android.content.Context
import com.velvolin.iptv.R
import java.text.DateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date

/** Expiry parsing and labels. */
object PlaylistExpiry {
    /** Values that mean the line never expires (the provider's exp_date "0" or null, or words). */
    private val UNLIMITED = setOf("0", "null", "unlimited", "never", "lifetime")
    private val PANEL = DateTimeFormatter.ofPattern("yyyy-MM-dd[ ]['T']HH:mm[:ss]")

    /**
     * The expiry as epoch ms, null when missing, unlimited or unreadable. Forms read: the
     * provider's epoch seconds ("1798761599"; 13 digits are taken as ms), the panel's
     * "2027-01-31 23:59:59" or "2027-01-31T23:59" (UTC), ISO with an offset
     * ("2027-01-31T23:59:59Z", "...+02:00") and a plain date "2027-01-31" (its start, UTC).
     */
    fun timestamp(expiresAt: String?): Long? {
        val v = expiresAt?.trim().orEmpty()
        if (v.isEmpty() || v.lowercase() in UNLIMITED) return null
        if (v.all { it.isDigit() }) return v.toLongOrNull()?.let { if (v.length >= 13) it else it * 1000 }
        return runCatching { OffsetDateTime.parse(v).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(v, PANEL).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDate.parse(v).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
    }

    /**
     * The expiry label of a playlist row: "Expires: 31 Jan 2027" ahead, "This playlist expired
     * on 31 Jan 2025." once past, "No expiry" for an unlimited line, "Expiry not available" when
     * none is known and "Expiry unknown" for a form it cannot read.
     */
    fun label(ctx: Context, expiresAt: String?): CharSequence {
        val v = expiresAt?.trim().orEmpty()
        if (v.isEmpty()) return ctx.getString(R.string.playlist_expiry_unavailable)
        if (v.lowercase() in UNLIMITED) return ctx.getString(R.string.playlist_expiry_unlimited)
        val ms = timestamp(v) ?: return ctx.getString(R.string.expiry_unknown)
        val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(ms))
        return if (ms <= System.currentTimeMillis()) ctx.getString(R.string.playlist_expired_fmt, date)
        else ctx.getString(R.string.expiry_fmt, date)
    }
}
