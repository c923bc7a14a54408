/*
 * Decides whether a screen gets polled: a playlist must be stored and the screen must not be a
 * setup screen.
 */
package com.velvolin.iptv.core

object PanelSyncPolicy {
    private val setupScreens = setOf(
        "SplashActivity",
        "DeviceActivity",
        "ActivationActivity",
        "RoomActivity",
        "UnauthorizedActivity",
        "CustomerContactActivity",
    )

    /**
     * Compares against the activity's simple class name.
     */
    fun shouldMonitor(screen: String, hasPlaylist: Boolean): Boolean =
        hasPlaylist && screen !in setupScreens
}
