/*
 * Picks a host by running a caller-supplied probe on each one, in concurrent batches. Probe
 * results pile up across batches. The search stops early once any authenticated result so far
 * reports 3 sections. Otherwise the best-ranked authenticated result is returned, along with a
 * flag for whether every probe was a rejection.
 */
package com.velvolin.iptv.core

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

object HostSelection {

    /**
     * Because elapsedMs defaults to Long.MAX_VALUE, an untimed probe ranks last among probes with
     * equal sections.
     */
    data class Probe(
        val host: String,
        // true = authenticated, false = rejected, null = no answer
        val authenticated: Boolean?,
        val sections: Int = 0,
        val elapsedMs: Long = Long.MAX_VALUE,
        val active: Boolean? = null,
    )

    /**
     * Most sections first, then the lowest latency.
     */
    private val rank = compareByDescending<Probe> { it.sections }
        .thenBy { it.elapsedMs }

    /**
     * Distinct hosts are probed concurrently in chunks of 6; selection stops after
     * the first chunk that yields an authenticated host with all 3 sections,
     * otherwise the best authenticated host over all probes is returned.
     * `best` is null when nothing authenticated.
     */
    suspend fun select(
        hosts: List<String>,
        probe: suspend (String) -> Probe,
    ): Result = coroutineScope {
        val probed = mutableListOf<Probe>()
        for (chunk in hosts.distinct().chunked(6)) {
            // If any probe throws, awaitAll rethrows and the scope fails the whole selection.
            probed += chunk.map { host -> async { probe(host) } }.awaitAll()
            // This checks every probe so far, not just this chunk. For example, 3 sections at 80ms
            // beats 3 sections at 120ms.
            val full = probed.filter { it.authenticated == true && it.sections == 3 }.minWithOrNull(rank)
            if (full != null) return@coroutineScope Result(full, rejected = false)
        }
        // This falls back to the authenticated host with the most sections.
        val anyAuthed = probed.filter { it.authenticated == true }.minWithOrNull(rank)
        // Rejected only when at least one host answered and every host rejected the credentials.
        val rejected = probed.isNotEmpty() && probed.all { it.authenticated == false }
        Result(anyAuthed, rejected)
    }

    data class Result(
        val best: Probe?,
        val rejected: Boolean,
    )
}
