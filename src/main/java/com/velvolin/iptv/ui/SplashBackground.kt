/*
 * The work boot does besides routing: the background refreshes it starts and never awaits
 * (branding, the line's expiry), the freshness check of the saved library (Catalog's), and the
 * panel's answer for this device.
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

/** True when the saved catalogue is fresh, so Home can open at once without a sync (Catalog.savedCopyFresh). */
suspend fun savedLibraryFresh(ctx: Context): Boolean = Catalog.savedCopyFresh(ctx)

/** The panel's answer for this device (DeviceApi.playlist); null when the call fails. */
suspend fun fetchDeviceResponse(ctx: Context): Response<PlaylistResp>? =
    runCatching { Net.device.playlist(Device.id(ctx), Device.activationKey(ctx)) }.getOrNull()
