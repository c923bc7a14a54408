/*
 * The app's VpnService for in-app WARP. Started by Warp with a wg-quick style config, it builds the
 * tunnel interface from it (the interface addresses, DNS servers, MTU and the peer's allowed
 * routes) and holds it open until told to stop or the user revokes the VPN. The WireGuard packet
 * engine that reads and writes the interface is the device's; this class only sets it up.
 */
package com.velvolin.iptv.core

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor

/** The WARP tunnel service (manifest: BIND_VPN_SERVICE). */
class WarpVpnService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = intent?.getStringExtra(EXTRA_CONFIG)
        if (intent?.action == ACTION_STOP || config == null) {
            close(); stopSelf(); return START_NOT_STICKY
        }
        close()
        tunnel = runCatching { builder(parse(config)).establish() }.getOrNull()
        // No interface: the permission was taken back, or the config is unusable.
        if (tunnel == null) { Prefs.setWarpEnabled(this, false); stopSelf() }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        Prefs.setWarpEnabled(this, false)
        close(); stopSelf()
    }

    override fun onDestroy() { close(); super.onDestroy() }

    private fun close() { runCatching { tunnel?.close() }; tunnel = null }

    /** The interface of config [c] (key to value, as [parse] gives it). */
    private fun builder(c: Map<String, String>): Builder = Builder().apply {
        setSession("WARP")
        c["MTU"]?.toIntOrNull()?.let { setMtu(it) }
        list(c["Address"]).forEach { a -> val (ip, len) = cidr(a); addAddress(ip, len) }
        list(c["DNS"]).forEach { addDnsServer(it) }
        list(c["AllowedIPs"]).forEach { a -> val (ip, len) = cidr(a); addRoute(ip, len) }
    }

    private fun list(v: String?) = v.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private fun cidr(v: String): Pair<String, Int> =
        v.substringBefore('/') to (v.substringAfter('/', "").toIntOrNull() ?: if (':' in v) 128 else 32)

    companion object {
        /** The intent extra holding the config text. */
        const val EXTRA_CONFIG = "warp_config"

        /** The intent action that takes the tunnel down. */
        const val ACTION_STOP = "com.velvolin.iptv.WARP_STOP"

        /**
         * The "Key = value" lines of a wg-quick config as a map; section headers and blank lines
         * are skipped. For example "MTU = 1280" gives "MTU" to "1280".
         */
        fun parse(config: String): Map<String, String> = config.lines()
            .filter { '=' in it && !it.trim().startsWith("[") }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
    }
}
