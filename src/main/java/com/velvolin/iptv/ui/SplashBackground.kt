/*
 * The work boot does besides routing: the background refreshes it starts and never awaits
 * (branding, the line's expiry), the freshness check of the saved library, and the panel's answer
 * for this device.
 */
package com.velvolin.iptv.ui

import android.content.Context
import com.velvolin.iptv.core.BrandManager
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Net
import com.velvolin.iptv.core.PlaylistResp
import com.velvolin.iptv.core.Prefs
import retrofit2.Response
import java.util.concurrent.TimeUnit

/** Refreshes the operator branding through BrandManager.refresh. */
suspend fun loadBackground(ctx: Context) = BrandManager.refresh(ctx)

/**
 * Keeps Prefs.lastExpiryMs fresh from the active line's account (Catalog.account, epoch seconds
 * made milliseconds); an unreadable account or a line without an expiry leaves it as it is.
 */
suspend fun refreshExpiry(ctx: Context) {
    val seconds = Catalog.account(ctx)?.expiresAt ?: return
    Prefs.setLastExpiryMs(ctx, seconds * 1000L)
}

/**
 * True when the saved catalogue is still fresh, so Home can open at once without a sync: it was
 * saved (Prefs.catalogSavedAt) less than Prefs.refreshDays days ago, or at all when the interval
 * is 0 (manual refresh). Example: saved 2 days ago with the default 7 days -> true.
 */
suspend fun loadLibraryFromNetwork(ctx: Context): Boolean {
    val savedAt = Prefs.catalogSavedAt(ctx)
    val days = Prefs.refreshDays(ctx)
    if (savedAt <= 0L) return false
    return days == 0 || System.currentTimeMillis() - savedAt < TimeUnit.DAYS.toMillis(days.toLong())
}

/** The panel's answer for this device (DeviceApi.playlist); null when the call fails. */
suspend fun fetchDeviceResponse(ctx: Context): Response<PlaylistResp>? =
    runCatching { Net.device.playlist(Device.id(ctx), Device.activationKey(ctx)) }.getOrNull()
