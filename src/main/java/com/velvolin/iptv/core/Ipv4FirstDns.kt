/*
 * The system resolver with IPv4 addresses ordered first; FastDns uses it as the system side of
 * BoundedStreamDns.
 */
package com.velvolin.iptv.core

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/** System DNS, IPv4 first. */
object Ipv4FirstDns : Dns {
    /**
     * The system resolver's answer with every IPv4 address before the IPv6 ones, each group in the
     * resolver's order; throws UnknownHostException as Dns.SYSTEM does.
     * Example: [2001:db8::1, 192.0.2.1] -> [192.0.2.1, 2001:db8::1].
     */
    override fun lookup(hostname: String): List<InetAddress> =
        Dns.SYSTEM.lookup(hostname).sortedBy { it !is Inet4Address }
}
