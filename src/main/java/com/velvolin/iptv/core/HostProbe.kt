/*
 * Reorders the arguments so the host comes first for Catalog.probeHost.
 */
package com.velvolin.iptv.core

internal suspend fun selectHostProbe(user: String, pass: String, host: String): HostSelection.Probe =
    Catalog.probeHost(host, user, pass)
