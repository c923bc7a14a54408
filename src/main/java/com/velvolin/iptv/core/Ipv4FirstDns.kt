/*
 * The system resolver with IPv4 addresses ordered first; FastDns uses it as the system side of
 * BoundedStreamDns.
 */
package com.velvolin.iptv.core

import java.net.InetAddress
import okhttp3.Dns

/** System DNS, IPv4 first. */
object Ipv4FirstDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> = TODO("issue 5")
}
