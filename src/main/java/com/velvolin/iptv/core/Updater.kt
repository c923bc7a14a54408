/*
 * URL helpers for files the panel serves (logos, backdrops, update packages).
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.BuildConfig

/** Panel file URLs. */
object Updater {
    /**
     * [url] made absolute against the panel address when it is panel-relative; absolute URLs
     * unchanged. With the panel at "https://portal.example/", "files/logo.png" and
     * "/files/logo.png" both give "https://portal.example/files/logo.png".
     */
    fun absolute(url: String): String {
        val u = url.trim()
        if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(u) || u.startsWith("//")) return u
        return BuildConfig.PANEL_URL.trimEnd('/') + "/" + u.trimStart('/')
    }
}
