/*
 * Remembers which host and credential combinations recently worked, and isFresh reports true for
 * ttlMs after rememberSuccess. Both methods synchronize on the instance, so one cache can be
 * shared across threads. Keys built by key hold a SHA-256 hash rather than a raw password.
 */
package com.velvolin.iptv.core

import java.security.MessageDigest

class HostHealthCache(private val ttlMs: Long = 60_000L) {
    private val healthy = LinkedHashMap<String, Long>()

    @Synchronized
    fun isFresh(key: String, nowMs: Long): Boolean {
        val verified = healthy[key] ?: return false
        // With the default 60000 ms, a success at 1000 is fresh at 60999 and stale at 61000. A now
        // earlier than the stored time also counts as stale.
        return nowMs >= verified && nowMs - verified < ttlMs
    }

    @Synchronized
    fun rememberSuccess(key: String, nowMs: Long) {
        // Re-insert so the key moves to the end; evict oldest beyond 16 entries.
        healthy.remove(key)
        healthy[key] = nowMs
        // LinkedHashMap keeps insertion order, so the first key is the least recently remembered
        // one.
        while (healthy.size > 16) healthy.remove(healthy.keys.first())
    }

    companion object {
        fun key(host: String?, username: String?, password: String?, network: String): String {
            val canonical = ProviderHostPolicy.normalize(host)
            // Length-prefixed so field boundaries cannot collide.
            val material = listOf(canonical.orEmpty(), username.orEmpty(), password.orEmpty(), network)
                .joinToString("") { "${it.length}:$it" }
            // The digest is rendered as 64 lowercase hex characters.
            return MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
    }
}
