/*
 * URL helpers for files the panel serves (logos, backdrops, update packages).
 */
package com.velvolin.iptv.core

/** Panel file URLs. */
object Updater {
    /** [url] made absolute against the panel address when it is panel-relative; absolute URLs unchanged. */
    fun absolute(url: String): String = TODO("issue 3")
}
