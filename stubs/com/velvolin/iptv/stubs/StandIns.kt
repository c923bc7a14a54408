/*
 * Starts the stand-ins of this folder on 127.0.0.1 and points the app's service settings (the
 * system properties that BuildConfig reads) at them, unless an address was given on the command
 * line. The start command and the tests call it before the app reads BuildConfig.
 */
package com.velvolin.iptv.stubs

object StandIns {
    /** Starts every stand-in once per JVM; a second call does nothing. */
    @Synchronized
    fun startAll() {
        if (started) return
        started = true
        if (System.getProperty("iptv.panel_url") == null) {
            val panel = Panel.start()
            System.setProperty("iptv.panel_url", panel)
            System.setProperty("iptv.report_url", panel)
        }
        if (System.getProperty("iptv.warp_url") == null) System.setProperty("iptv.warp_url", WarpRegistration.start())
        Provider.main.start()
        Provider.second.start()
        if (System.getProperty("iptv.epg_feed_url") == null) System.setProperty("iptv.epg_feed_url", Provider.main.base + "/guides/")
    }

    private var started = false
}
