/*
 * What Home reads besides the catalogue: the operator's remote config for this device and the
 * active line's expiry. Written by issue 9.
 */
package com.velvolin.iptv.ui

import android.content.Context
import com.velvolin.iptv.core.ConfigResp

/** The panel's config for this device; null when the call fails. */
suspend fun fetchConfig(ctx: Context): ConfigResp? = TODO("issue 9")

/**
 * The active line's expiry in epoch milliseconds, from the saved playlist or Prefs.lastExpiryMs;
 * null when unknown.
 */
fun expiryMs(ctx: Context): Long? = TODO("issue 9")
