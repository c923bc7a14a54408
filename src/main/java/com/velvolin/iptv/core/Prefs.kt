/*
 * Keeps the app's user settings and cached server-pushed settings in one private SharedPreferences
 * file. Each setting has a getter that supplies a default and a setter that saves with apply(),
 * which writes in the background. Several settings have two layers: server values are kept under
 * "srv_" keys, and the "eff" getters and homeStyle combine them with the local choice and a fixed
 * default. Id sets are stored per section under a key made of a prefix plus the section name, and
 * the toggle helpers read, change and rewrite the whole set.
 */
package com.velvolin.iptv.core

import android.content.Context
import android.text.format.DateFormat
import com.velvolin.iptv.BuildConfig
import com.velvolin.iptv.ui.ThemeProfiles

/** Simple on-device preferences. */
object Prefs {
    /**
     * The file name shared by every key below; changing it would make every saved setting read as
     * unset.
     */
    private const val PREFS_FILE = "trex_prefs"
    /**
     * Every accessor calls this rather than holding an instance, which is why each method takes a
     * Context; MODE_PRIVATE limits the file to this app.
     */
    private fun sp(ctx: Context) = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    // Video: "original" or "soft"; anything else is stored as "original".
    fun pictureMode(ctx: Context) = sp(ctx).getString("picture_mode", "original") ?: "original"
    /**
     * Only the exact string "soft" is kept; "Soft", "" or anything else is saved as "original", so
     * the getter only sees those two values.
     */
    fun setPictureMode(ctx: Context, mode: String) =
        sp(ctx).edit().putString("picture_mode", if (mode == "soft") "soft" else "original").apply()

    // Optional hotel room number; blank = none.
    fun roomNumber(ctx: Context): String? = sp(ctx).getString("hotel_room", null)?.takeIf { it.isNotBlank() }
    /**
     * Trims before saving, so "  " is stored as "" and roomNumber then returns null.
     */
    fun setRoomNumber(ctx: Context, v: String) = sp(ctx).edit().putString("hotel_room", v.trim()).apply()
    /**
     * Removes the key itself, so roomNumber returns null afterwards.
     */
    fun clearRoom(ctx: Context) = sp(ctx).edit().remove("hotel_room").apply()

    // UI language: "system" (follow Android) or a language code.
    fun language(ctx: Context) = sp(ctx).getString("language", "system") ?: "system"
    /**
     * Saved without any check; language() returns exactly what was stored here.
     */
    fun setLanguage(ctx: Context, v: String) = sp(ctx).edit().putString("language", v).apply()

    // Time format: true = 24-hour, false = 12-hour (AM/PM). Default follows the device setting.
    fun is24h(ctx: Context): Boolean {
        // A saved choice always takes priority over the device setting.
        val saved = sp(ctx).getString("time_format", null)
        if (saved != null) return saved == "24"
        // Used only when the user never picked a format, so a later change to the system clock
        // setting still applies to those users.
        return DateFormat.is24HourFormat(ctx)
    }
    /**
     * Saved as the strings "24" and "12"; is24h treats any stored value other than "24" as
     * 12-hour.
     */
    fun setTimeFormat(ctx: Context, h24: Boolean) =
        sp(ctx).edit().putString("time_format", if (h24) "24" else "12").apply()

    // Live stream extension, default "auto".
    // One-time migration: a stored "ts" becomes "auto"; later picks stick.
    fun migrateStreamFormatToAuto(ctx: Context) {
        val p = sp(ctx)
        // The flag makes this run once per install, so a "ts" the user picks afterwards through
        // setStreamFormat is kept.
        if (p.getBoolean("fmt_auto_migrated", false)) return
        val ed = p.edit().putBoolean("fmt_auto_migrated", true)
        // Only an exact "ts" is rewritten; an unset key or any other value is left as it is.
        if (p.getString("stream_format", null) == "ts") ed.putString("stream_format", "auto")
        // The flag and the rewrite are in the same editor, so they are saved together.
        ed.apply()
    }
    /**
     * Returns only the user's own value; effStreamFormat checks the server value before this one.
     */
    fun streamFormat(ctx: Context) = sp(ctx).getString("stream_format", "auto") ?: "auto"
    fun setStreamFormat(ctx: Context, v: String) =
        sp(ctx).edit().putString("stream_format", v).apply()

    // Home live-sort mode.
    fun liveSort(ctx: Context) = sp(ctx).getString("live_sort", "default") ?: "default"
    fun setLiveSort(ctx: Context, v: String) = sp(ctx).edit().putString("live_sort", v).apply()

    // Home presentation, default "grid".
    fun layout(ctx: Context) = sp(ctx).getString("layout", "grid") ?: "grid"
    fun setLayout(ctx: Context, v: String) = sp(ctx).edit().putString("layout", v).apply()

    // Home look-and-feel style ids: 0..9 and 11. Style 10 is no longer offered and maps to 4.
    val homeStyleIds: List<Int> = (0..9).toList() + 11

    /**
     * Checks the local choice first, then the server value, then the build default. For example,
     * local -1 with server 7 gives 7; local 2 with server 7 gives 2; with both unset the result is
     * 4, or 5 when ACTIVATION_CODES is set.
     */
    fun homeStyle(ctx: Context): Int {
        val local = sp(ctx).getInt("home_style", -1)
        // Saved style 10 falls back to 4.
        if (local == 10) return 4
        // The unset value -1, and any id outside the list such as 12, fall through to the server
        // value.
        if (local in homeStyleIds) return local
        val srv = sp(ctx).getInt("srv_home_style", -1)
        if (srv == 10) return 4
        if (srv in homeStyleIds) return srv
        // Default: 5 for activation-code builds, otherwise 4.
        return if (BuildConfig.ACTIVATION_CODES) 5 else 4
    }
    /**
     * Saves 10 as 4 and clamps every other value to 0..11, so 15 is saved as 11 and -3 as 0.
     */
    fun setHomeStyle(ctx: Context, v: Int) =
        sp(ctx).edit().putInt("home_style", if (v == 10) 4 else v.coerceIn(0, 11)).apply()

    // Server-pushed home style. -1 = unset; the local choice always wins.
    fun setServerTheme(ctx: Context, v: Int?) =
        sp(ctx).edit().putInt("srv_home_style", v ?: -1).apply()

    // Reseller backdrop: url, kind and slides JSON. "" = unset.
    fun backdropUrl(ctx: Context) = sp(ctx).getString("backdrop_url", "").orEmpty()
    fun backdropKind(ctx: Context) = sp(ctx).getString("backdrop_kind", "").orEmpty()
    fun backdropSlides(ctx: Context) = sp(ctx).getString("backdrop_slides", "").orEmpty()
    /**
     * Writes all three keys in one edit; leaving out slidesJson writes "" and so clears slides
     * saved earlier.
     */
    fun setBackdrop(ctx: Context, url: String, kind: String, slidesJson: String = "") =
        sp(ctx).edit().putString("backdrop_url", url).putString("backdrop_kind", kind)
            .putString("backdrop_slides", slidesJson).apply()

    // Catalogue outputs.
    fun catalogSort(ctx: Context) = sp(ctx).getString("catalog_sort", "default") ?: "default"
    fun setCatalogSort(ctx: Context, v: String) = sp(ctx).edit().putString("catalog_sort", v).apply()
    // Catalogue refresh interval in days. Default 7.
    fun refreshDays(ctx: Context) = sp(ctx).getInt("refresh_days", 7)
    /**
     * The day count is saved without any bounds check.
     */
    fun setRefreshDays(ctx: Context, d: Int) = sp(ctx).edit().putInt("refresh_days", d).apply()
    /**
     * Returns 0 when no save time was ever recorded.
     */
    fun catalogSavedAt(ctx: Context) = sp(ctx).getLong("catalog_saved_at", 0L)
    // Last host check time (ms).
    fun hostCheckedAt(ctx: Context) = sp(ctx).getLong("host_checked_at", 0L)
    fun setHostCheckedAt(ctx: Context, t: Long) = sp(ctx).edit().putLong("host_checked_at", t).apply()
    // Last known account expiry (ms since epoch; 0 = unknown).
    fun lastExpiryMs(ctx: Context) = sp(ctx).getLong("last_expiry_ms", 0L)
    fun setLastExpiryMs(ctx: Context, t: Long) = sp(ctx).edit().putLong("last_expiry_ms", t).apply()
    /**
     * Saves the timestamp that catalogSavedAt returns.
     */
    fun setCatalogSavedAt(ctx: Context, t: Long) = sp(ctx).edit().putLong("catalog_saved_at", t).apply()
    // Player choice; default "internal".
    fun externalPlayer(ctx: Context) = sp(ctx).getString("ext_player", "internal") ?: "internal"
    fun setExternalPlayer(ctx: Context, v: String) = sp(ctx).edit().putString("ext_player", v).apply()

    // Autoplay; default on.
    fun autoPlay(ctx: Context) = sp(ctx).getBoolean("auto_play", true)
    fun setAutoPlay(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("auto_play", v).apply()

    // Poster-grid density, derived from the active UI theme profile.
    fun posterColumns(ctx: Context, gridDefault: Int): Int =
        ThemeProfiles.posterColumns(ctx, gridDefault)

    // Subtitle size preset; default "normal".
    fun subtitleSize(ctx: Context) = sp(ctx).getString("sub_size", "normal") ?: "normal"
    fun setSubtitleSize(ctx: Context, v: String) = sp(ctx).edit().putString("sub_size", v).apply()

    // Cached device-blocked flag.
    fun isDeviceBlocked(ctx: Context) = sp(ctx).getBoolean("device_blocked", false)
    fun setDeviceBlocked(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("device_blocked", v).apply()

    // Local parental PIN. null = none set.
    fun parentalPin(ctx: Context) = sp(ctx).getString("parental_pin", null)
    /**
     * Passing null to putString removes the key, so parentalPin then returns null.
     */
    fun setParentalPin(ctx: Context, pin: String?) = sp(ctx).edit().putString("parental_pin", pin).apply()

    // EPG time shift in minutes. Default 0.
    fun epgOffsetMin(ctx: Context) = sp(ctx).getInt("epg_offset_min", 0)
    /**
     * The user's own offset; effEpgOffsetMin uses a server offset instead when one is stored.
     */
    fun setEpgOffsetMin(ctx: Context, v: Int) = sp(ctx).edit().putInt("epg_offset_min", v).apply()

    // Server tuning cache. Int.MIN_VALUE marks an unset number.
    fun setServerTuning(ctx: Context, bufferMs: Int?, liveOffsetMs: Int?, epgOffsetMin: Int?,
                        streamFormat: String?, decoder: String?) {
        // Every call rewrites all five server keys. A null number is saved as the marker and a
        // null string removes its key, so a push that leaves out a field clears the value from an
        // earlier push.
        sp(ctx).edit().putInt("srv_buffer_ms", bufferMs ?: Int.MIN_VALUE)
            .putInt("srv_live_offset_ms", liveOffsetMs ?: Int.MIN_VALUE)
            .putInt("srv_epg_offset", epgOffsetMin ?: Int.MIN_VALUE)
            .putString("srv_stream_format", streamFormat)
            .putString("srv_decoder", decoder)
            .apply()
    }
    // Effective values: bounded, with default fallbacks, so a sane number is always applied.
    fun bufferMs(ctx: Context) = sp(ctx).getInt("srv_buffer_ms", Int.MIN_VALUE)
        .takeIf { it != Int.MIN_VALUE && it in 100..10000 } ?: 300
    // Live start offset below the live edge (default 10s); out-of-range values use the default.
    fun liveOffsetMs(ctx: Context) = sp(ctx).getInt("srv_live_offset_ms", Int.MIN_VALUE)
        .takeIf { it != Int.MIN_VALUE && it in 1000..60000 }?.toLong() ?: 10_000L
    /**
     * There is no range check here: any pushed number other than the marker is used as is. Only
     * when none is stored does it fall back to the user's offset, which defaults to 0. For
     * example, server -60 gives -60 even if the user set 30.
     */
    fun effEpgOffsetMin(ctx: Context): Int =
        sp(ctx).getInt("srv_epg_offset", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
            ?: epgOffsetMin(ctx)
    /**
     * A blank server format counts as unset, so the user's format, "auto" by default, is used
     * instead.
     */
    fun effStreamFormat(ctx: Context): String =
        sp(ctx).getString("srv_stream_format", null)?.takeIf { it.isNotBlank() } ?: streamFormat(ctx)

    // User decoder override. null = follow the server's decoder, then "auto".
    fun userDecoder(ctx: Context): String? = sp(ctx).getString("user_decoder", null)?.takeIf { it.isNotBlank() }
    /**
     * Both null and "" leave userDecoder returning null, which hands the choice back to the server
     * value.
     */
    fun setUserDecoder(ctx: Context, v: String?) = sp(ctx).edit().putString("user_decoder", v).apply()
    /**
     * Checks the user override first, then a non-blank server decoder, then "auto". With no user
     * pick and a server value of "x", the result is "x".
     */
    fun effDecoder(ctx: Context): String = userDecoder(ctx)
        ?: (sp(ctx).getString("srv_decoder", null)?.takeIf { it.isNotBlank() } ?: "auto")

    // Last live channel and its category.
    fun lastLiveStreamId(ctx: Context): String? = sp(ctx).getString("last_live_stream", null)
    fun lastLiveCategoryId(ctx: Context): String? = sp(ctx).getString("last_live_cat", null)
    /**
     * Both keys are saved in one edit, so the stream and its category stay matched.
     */
    fun setLastLive(ctx: Context, streamId: String, categoryId: String) =
        sp(ctx).edit().putString("last_live_stream", streamId)
            .putString("last_live_cat", categoryId).apply()
    /**
     * Removes both keys together, so neither getter returns a value left over from an old channel.
     */
    fun clearLastLive(ctx: Context) =
        sp(ctx).edit().remove("last_live_stream").remove("last_live_cat").apply()

    // Parental PIN reset code. Blank is stored as null.
    fun parentalResetCode(ctx: Context): String? = sp(ctx).getString("parental_reset", null)
    /**
     * A blank code such as "  " becomes null, which removes the key, so parentalResetCode returns
     * null.
     */
    fun setParentalResetCode(ctx: Context, code: String?) =
        sp(ctx).edit().putString("parental_reset", code?.takeIf { it.isNotBlank() }).apply()

    // Customer support popup: enabled switch, QR content, text and image. "" = none.
    fun supportEnabled(ctx: Context) = sp(ctx).getBoolean("support_on", true)
    fun supportQr(ctx: Context) = sp(ctx).getString("support_qr", "").orEmpty()
    fun supportText(ctx: Context) = sp(ctx).getString("support_text", "").orEmpty()
    fun supportImage(ctx: Context) = sp(ctx).getString("support_img", "").orEmpty()
    /**
     * Leaving out image writes "", which clears an image saved earlier.
     */
    fun setSupport(ctx: Context, enabled: Boolean, qr: String, text: String, image: String = "") =
        sp(ctx).edit().putBoolean("support_on", enabled).putString("support_qr", qr)
            .putString("support_text", text).putString("support_img", image).apply()

    // In-app WARP: enabled switch, separate from the config itself. Default off.
    fun warpEnabled(ctx: Context) = sp(ctx).getBoolean("warp_on", false)
    fun setWarpEnabled(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("warp_on", v).apply()
    // The imported WARP config. null = never imported.
    fun warpConfig(ctx: Context): String? = sp(ctx).getString("warp_cfg", null)
    /**
     * Passing null removes the saved config, so warpConfig returns null again.
     */
    fun setWarpConfig(ctx: Context, v: String?) = sp(ctx).edit().putString("warp_cfg", v).apply()

    // EPG host and direct feed URL. null = unset.
    fun epgHost(ctx: Context): String? = sp(ctx).getString("epg_host", null)
    fun setEpgHost(ctx: Context, host: String?) = sp(ctx).edit().putString("epg_host", host).apply()
    fun epgUrl(ctx: Context): String? = sp(ctx).getString("epg_url", null)
    /**
     * Passing null removes the URL, so epgUrl returns null.
     */
    fun setEpgUrl(ctx: Context, url: String?) = sp(ctx).edit().putString("epg_url", url).apply()

    // Broadcast notifications: how often the current notification id has been shown.
    fun notifSeenCount(ctx: Context, id: Int) =
        if (sp(ctx).getInt("notif_id", -1) == id) sp(ctx).getInt("notif_count", 0) else 0
    /**
     * Only one notification id is tracked at a time. Showing id 5 twice gives a count of 2.
     * Showing id 6 next resets the count to 1, and notifSeenCount for 5 then returns 0.
     */
    fun notifMarkShown(ctx: Context, id: Int) {
        // Read before the edit, so the comparison uses the previously shown id.
        val same = sp(ctx).getInt("notif_id", -1) == id
        sp(ctx).edit().putInt("notif_id", id)
            .putInt("notif_count", (if (same) sp(ctx).getInt("notif_count", 0) else 0) + 1).apply()
    }

    // Locally hidden ids per section.
    fun hidden(ctx: Context, section: String): Set<String> =
        sp(ctx).getStringSet("hidden_$section", emptySet()) ?: emptySet()
    /**
     * Replaces the whole set for the section; sections are told apart only by the string added
     * after "hidden_".
     */
    fun setHidden(ctx: Context, section: String, ids: Set<String>) =
        sp(ctx).edit().putStringSet("hidden_$section", ids).apply()

    // Confirmed-adult item ids per section.
    fun adultSeen(ctx: Context, section: String): Set<String> =
        sp(ctx).getStringSet("adult_seen_$section", emptySet()) ?: emptySet()
    /**
     * Replaces the whole set; the same section string has to be used for reading and writing.
     */
    fun setAdultSeen(ctx: Context, section: String, ids: Set<String>) =
        sp(ctx).edit().putStringSet("adult_seen_$section", ids).apply()

    // Parental control: locked category ids per section.
    fun parentalCats(ctx: Context, section: String): Set<String> =
        sp(ctx).getStringSet("parental_$section", emptySet()) ?: emptySet()
    fun setParentalCats(ctx: Context, section: String, ids: Set<String>) =
        sp(ctx).edit().putStringSet("parental_$section", ids).apply()
    /**
     * Returns true when the id is locked after the call. The stored set is copied before it is
     * changed, because a set returned by getStringSet must not be modified in place.
     */
    fun toggleParentalCat(ctx: Context, section: String, id: String): Boolean {
        val set = parentalCats(ctx, section).toMutableSet()
        // Adds the id if it was absent and removes it if present, so calling this twice restores
        // the original state.
        val locked = if (set.contains(id)) { set.remove(id); false } else { set.add(id); true }
        setParentalCats(ctx, section, set)
        return locked
    }

    // Individually locked item keys.
    fun lockedItems(ctx: Context): Set<String> =
        sp(ctx).getStringSet("parental_items", emptySet()) ?: emptySet()
    /**
     * Checks one global set that is not divided by section, so the key itself has to identify the
     * item.
     */
    fun isItemLocked(ctx: Context, key: String) = lockedItems(ctx).contains(key)
    /**
     * Returns true when the key is locked after the call, using the same copy, change and rewrite
     * steps as toggleParentalCat.
     */
    fun toggleItemLock(ctx: Context, key: String): Boolean {
        val set = lockedItems(ctx).toMutableSet()
        val locked = if (set.contains(key)) { set.remove(key); false } else { set.add(key); true }
        sp(ctx).edit().putStringSet("parental_items", set).apply()
        return locked
    }

}
