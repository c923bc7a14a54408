/*
 * What Home reads besides the catalogue: the operator's remote config for this device and the
 * active line's expiry.
 */
package com.velvolin.iptv.ui

import android.content.Context
import com.velvolin.iptv.core.ConfigResp
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Net
import com.velvolin.iptv.core.PlaylistExpiry
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Prefs

/** The panel's config for this device (its id and key); null when the call fails or is refused. */
suspend fun fetchConfig(ctx: Context): ConfigResp? = runCatching {
    Net.device.config(Device.id(ctx), Device.activationKey(ctx)).body()
}.getOrNull()

/**
 * The active line's expiry in epoch milliseconds: the saved playlist's expiry when it is readable,
 * else Prefs.lastExpiryMs when it is set; null when unknown (or unlimited). For example, a playlist
 * saved with "2030-06-30 23:59:59" gives 1909007999000.
 */
fun expiryMs(ctx: Context): Long? =
    PlaylistExpiry.timestamp(PlaylistStore.expiresAt(ctx)) ?: Prefs.lastExpiryMs(ctx).takeIf { it > 0 }
