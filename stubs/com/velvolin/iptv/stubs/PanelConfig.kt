/*
 * Stands in for the panel's file store: the backdrop pictures and videos and the app update package
 * that the config answer names (operator data "config": support, parental_reset, footer, backdrop,
 * app; PanelDevice.kt answers v1/device/config from it, with per-device "config" overrides),
 * written from the app's calls alone. GET files/<name> serves a 1x1 PNG for .png/.jpg names, the
 * update package for .apk names and stand-in bytes for anything else (a video slide: decoding it is
 * the device's). Downloads are counted in [PanelFiles].
 */
package com.velvolin.iptv.stubs

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** What the panel stand-in's file store served. */
object PanelFiles {
    /** File name -> times it was downloaded. */
    val served = ConcurrentHashMap<String, AtomicInteger>()

    /** The bytes served for [name]; the update package's bytes are its name's text. */
    fun bytes(name: String): ByteArray = when (name.substringAfterLast('.').lowercase()) {
        "png", "jpg" -> Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        else -> "stand-in package $name".toByteArray()
    }
}

/** Registers the file store. */
internal fun Panel.configRoutes() {
    server.route("GET", "/files/[^/]+") { c ->
        val name = c.path.substringAfterLast('/')
        PanelFiles.served.getOrPut(name) { AtomicInteger() }.incrementAndGet()
        val type = when {
            name.endsWith(".apk") -> "application/vnd.android.package-archive"
            name.endsWith(".png") || name.endsWith(".jpg") -> "image/png"
            else -> "video/mp4"
        }
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(PanelFiles.bytes(name)))
    }
}
