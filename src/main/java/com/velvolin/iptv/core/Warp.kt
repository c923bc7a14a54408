/*
 * In-app WARP: a VPN tunnel through the app's VpnService with a config from the WARP address
 * setting (BuildConfig.WARP_URL) or the one saved in Prefs.
 */
package com.velvolin.iptv.core

import android.content.Context

/** The in-app WARP tunnel. */
object Warp {
    /** Whether the tunnel is up. */
    fun isUp(ctx: Context): Boolean = TODO("issue 10")

    /** Gets the tunnel config and starts the tunnel; a failure carries its message. */
    suspend fun enable(ctx: Context): Result<Unit> = TODO("issue 10")

    /** Stops the tunnel. */
    fun disable(ctx: Context): Unit = TODO("issue 10")
}
