/*
 * Counts how many of three catalogue section probes succeed, running them in parallel so the
 * result is 0 to 3.
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.XtreamApi

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Probe the three catalogue sections [concurrently][coroutineScope] and return
 * how many proved servable.
 */
internal suspend fun countAvailableSections(api: XtreamApi, user: String, pass: String): Int =
    coroutineScope {
        // If any probe throws, the scope cancels the other probes and rethrows, so no partial
        // count is returned.
        listOf(
            async { api.probeLiveSection(user, pass) },
            async { api.probeVodSection(user, pass) },
            async { seriesSectionProbe(api, user, pass) },
        ).awaitAll().count { it }
    }
