/*
 * Resolves host names for OkHttp through DNS over HTTPS instead of the system resolver. The
 * resolver chain is built lazily, so the first lookup, clear or preferEncrypted call pays the
 * setup cost. After that, every call goes through one shared BoundedStreamDns built from
 * Ipv4FirstDns and the encrypted pair.
 */
package com.velvolin.iptv.core

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import okhttp3.HttpUrl.Companion.toHttpUrl

internal object FastDns : Dns {
    private val resolver by lazy {
        val cloudflare = DnsOverHttps.Builder()
            .client(dohClient())
            .url("https://1.1.1.1/dns-query".toHttpUrl())
            .bootstrapDnsHosts(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.0.0.1"))
            .includeIPv6(false)
            .build()
        val google = DnsOverHttps.Builder()
            .client(dohClient())
            .url("https://dns.google/dns-query".toHttpUrl())
            .bootstrapDnsHosts(InetAddress.getByName("8.8.8.8"), InetAddress.getByName("8.8.4.4"))
            .includeIPv6(false)
            .build()
        // Encrypted resolver: Cloudflare first, Google as fallback.
        BoundedStreamDns(Ipv4FirstDns, object : Dns {
            override fun lookup(hostname: String): List<InetAddress> =
                try {
                    cloudflare.lookup(hostname)
                } catch (e: UnknownHostException) {
                    google.lookup(hostname)
                }
        })
    }

    override fun lookup(hostname: String): List<InetAddress> =
        resolver.lookup(hostname)

    fun clear() = resolver.clear()
    fun preferEncrypted(hostname: String): Boolean = resolver.preferEncrypted(hostname)

    /**
     * Each call builds a separate client, and callTimeout caps a whole query at 3 seconds even
     * when connect and read each take up to 2.
     */
    private fun dohClient() = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.SECONDS)
        .build()
}
