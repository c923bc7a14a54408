/*
 * The network details a problem report carries: the playlist host's DNS answers through the app's
 * two resolvers (the system one and the app's resilient one), whether the host answers an HTTP
 * request, and the recent host log lines.
 */
package com.velvolin.iptv.core

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** Network diagnostics for reports. */
object ReportNetwork {
    /** How many of the latest host log lines a report carries. */
    private const val LOG_LINES = 30

    /**
     * The collected details: the playlist [host] (blank when there is no playlist), one line per
     * resolver in [dns], the HTTP check in [answers] and the latest host log lines in [log].
     */
    class Details(val host: String, val dns: List<String>, val answers: String, val log: List<String>) {
        /**
         * The details as report text lines, e.g.
         * "Network:\nHost: tv.example\nDNS system: 203.0.113.5\nDNS app: 203.0.113.5\n
         * Answers: HTTP 200 in 84 ms\nHost log:\n14:02:31 verify OK".
         */
        fun reportLines(): String = buildString {
            appendLine("Network:")
            appendLine("Host: ${host.ifBlank { "none" }}")
            dns.forEach { appendLine(it) }
            appendLine("Answers: $answers")
            append("Host log:")
            if (log.isEmpty()) append(" empty")
            log.forEach { append('\n').append(it) }
        }
    }

    /**
     * Collects the details for the active playlist (its Xtream host, else its M3U address); does
     * network work, so it runs off the main thread. An address written as an IP needs no DNS.
     */
    suspend fun collect(ctx: Context): Details {
        val p = runCatching { PlaylistStore.get(ctx) }.getOrNull()
        val base = (p?.host?.takeIf { it.isNotBlank() } ?: p?.url.orEmpty()).trim()
        val url = (if ("://" in base) base else "http://$base").toHttpUrlOrNull()
        val log = HostLog.lines().takeLast(LOG_LINES)
        if (base.isEmpty() || url == null) return Details(base, emptyList(), "no playlist host", log)
        val name = url.host
        val literal = name.first().isDigit() && name.all { it.isDigit() || it == '.' } || ':' in name
        val dns = if (literal) listOf("DNS: not needed for an address") else listOf(
            "DNS system: " + lookup(Ipv4FirstDns, name),
            "DNS app: " + lookup(Net.resilientDns, name),
        )
        return Details(name, dns, answers(url.newBuilder().encodedPath("/").query(null).build().toString()), log)
    }

    /** The addresses [dns] gives for [host], or the error. */
    private fun lookup(dns: Dns, host: String): String =
        runCatching { dns.lookup(host).joinToString(", ") { it.hostAddress.orEmpty() }.ifEmpty { "no addresses" } }
            .getOrElse { "failed (${HostLog.err(it)})" }

    /** Whether [url] answers an HTTP request within a few seconds: "HTTP 200 in 84 ms" or "no (...)". */
    private fun answers(url: String): String {
        val http = OkHttpClient.Builder().dns(Net.resilientDns)
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
        val start = System.currentTimeMillis()
        return runCatching {
            http.newCall(Request.Builder().url(url).get().build()).execute().use {
                "HTTP ${it.code} in ${System.currentTimeMillis() - start} ms"
            }
        }.getOrElse { "no (${HostLog.err(it)})" }
    }
}
