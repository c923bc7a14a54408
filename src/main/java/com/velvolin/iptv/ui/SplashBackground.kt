/*
 * The work boot does besides routing: the background refreshes it starts and never awaits
 * (branding, the line's expiry), the freshness check of the saved library, and the panel's answer
 * for this device. Written by issue 4.
 */
package com.velvolin.iptv.ui

import android.content.Context
import com.velvolin.iptv.core.PlaylistResp
import retrofit2.Response

/** Refreshes the operator branding through BrandManager.refresh. */
suspend fun loadBackground(ctx: Context): Unit = TODO("issue 4")

/** Keeps Prefs.lastExpiryMs fresh from the active line's account. */
suspend fun refreshExpiry(ctx: Context): Unit = TODO("issue 4")

/**
 * True when the saved catalogue is still fresh under Prefs.refreshDays and Prefs.catalogSavedAt,
 * so Home can open at once without a sync.
 */
suspend fun loadLibraryFromNetwork(ctx: Context): Boolean = TODO("issue 4")

/** The panel's answer for this device (DeviceApi.playlist); null when the call fails. */
suspend fun fetchDeviceResponse(ctx: Context): Response<PlaylistResp>? = TODO("issue 4")
