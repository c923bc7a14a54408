/*
 * The app's network clients: the panel's DeviceApi, the hotel player service, both through
 * Retrofit and Moshi at the panel address setting (BuildConfig.PANEL_URL), and the resolver that
 * guide downloads use.
 */
package com.velvolin.iptv.core

import okhttp3.Dns

/** Shared network clients. */
object Net {
    /** The panel client. */
    val device: DeviceApi get() = TODO("issue 3")

    /** The hotel player service. */
    val player: PlayerApi get() = TODO("issue 3")

    /** The resolver for provider and guide hosts (FastDns). */
    val resilientDns: Dns get() = TODO("issue 3")
}
