/*
 * Resolves stream hostnames for OkHttp, with a short-lived answer cache in front of two resolvers.
 * A lookup first checks the cache, then asks the fallback resolver first for hosts recently
 * flagged through preferEncrypted. Otherwise the system resolver runs on a small worker pool, and
 * the fallback is used when that lookup times out, fails, returns nothing or cannot be scheduled.
 * A shared generation counter lets clear and preferEncrypted stop lookups already in flight from
 * caching stale answers.
 */
package com.velvolin.iptv.core

import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

/**
 * Stream DNS with a hard cap on how long the system resolver may hold up a lookup.
 * The system lookup runs on an async worker and is abandoned after [systemWaitMs],
 * after which the fallback resolver is used. Hosts marked via [preferEncrypted]
 * briefly try the fallback resolver first.
 */
class BoundedStreamDns(
    private val system: Dns,
    private val fallback: Dns,
    private val systemWaitMs: Long = 750L,
) : Dns {

    /**
     * Zero core threads and a SynchronousQueue mean nothing is queued: at most two system lookups
     * run at once, a third submission is rejected, and idle workers exit after 30 seconds. Workers
     * are daemon threads, so a stuck lookup does not block JVM shutdown.
     */
    private val executor = ThreadPoolExecutor(
        0,
        2,
        30L,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        ThreadFactory { task -> Thread(task, "stream-dns").apply { isDaemon = true } },
    )

    /** Keep one successful answer for a short while. */
    private data class Answer(val addresses: List<InetAddress>, val expires: Long)
    /**
     * Keyed by hostname; expiry is a System.nanoTime value, so wall-clock changes do not affect
     * it.
     */
    private val answers = ConcurrentHashMap<String, Answer>()
    /**
     * Bumped by clear and preferEncrypted; each lookup records the value at its start, and
     * remember stores a result only if the value is unchanged.
     */
    private val generation = AtomicLong()

    /**
     * Bumping the generation before clearing means lookups already running cannot refill the cache
     * afterwards.
     */
    fun clear() {
        generation.incrementAndGet()
        answers.clear()
        encryptedUntil.clear()
    }

    /**
     * Always returns the result unchanged; only non-empty answers from the current generation are
     * cached, for 60 seconds. Once 128 hosts are held the whole map is emptied, not one entry.
     * Example: a lookup started at generation 3 that finishes after clear moved it to 4 is
     * returned but not stored.
     */
    private fun remember(host: String, result: List<InetAddress>, epoch: Long): List<InetAddress> {
        if (result.isNotEmpty() && epoch == generation.get()) {
            if (answers.size >= 128) answers.clear()
            answers[host] = Answer(result, System.nanoTime() +
                TimeUnit.SECONDS.toNanos(60))
        }
        return result
    }

    // Hosts that prefer the fallback resolver, mapped to the nanoTime when that preference ends.
    private val encryptedUntil = ConcurrentHashMap<String, Long>()

    /**
     * Returns false if the host already has an unexpired preference, so the ten-minute window is
     * not extended; otherwise it starts a fresh window and returns true. The lock only orders
     * callers of this method.
     */
    fun preferEncrypted(hostname: String): Boolean {
        val now = System.nanoTime()
        synchronized(encryptedUntil) {
            if ((encryptedUntil[hostname] ?: 0L) > now) return false
            if (encryptedUntil.size >= 128) encryptedUntil.clear()
            encryptedUntil[hostname] = now + TimeUnit.MINUTES.toNanos(10)
            // Invalidate a standard answer captured before the fallback preference won.
            generation.incrementAndGet()
            answers.remove(hostname)
            return true
        }
    }

    override fun lookup(hostname: String): List<InetAddress> {
        // An unexpired cached answer is returned without touching either resolver.
        answers[hostname]?.takeIf { it.expires > System.nanoTime() }
            ?.let { return it.addresses }
        // Read before any resolver runs, so results can be discarded if the cache is invalidated
        // mid-lookup.
        val epoch = generation.get()
        val preferEncrypted = (encryptedUntil[hostname] ?: 0L) > System.nanoTime()
        var encryptedFailure: UnknownHostException? = null
        if (preferEncrypted) {
            try {
                val encrypted = fallback.lookup(hostname)
                // An empty fallback answer is not returned; the lookup goes on to the system
                // resolver with encryptedFailure still null.
                if (encrypted.isNotEmpty()) return remember(hostname, encrypted, epoch)
            } catch (e: UnknownHostException) {
                // Keep the standard resolver available for the same lookup.
                encryptedFailure = e
            }
        }
        val future = try {
            // The worker caches the system answer itself through remember, using the epoch
            // captured above.
            executor.submit(Callable { remember(hostname, system.lookup(hostname), epoch) })
        } catch (e: RejectedExecutionException) {
            // Saturated worker pool: use the fallback resolver on this thread.
            if (preferEncrypted) {
                // For a preferred host the fallback was already tried, so it is not repeated; the
                // earlier failure, if any, becomes the cause.
                throw UnknownHostException("No addresses for stream host").apply { initCause(encryptedFailure) }
            }
            // ifEmpty turns an empty fallback answer into an UnknownHostException instead of an
            // empty list.
            return remember(hostname, fallback.lookup(hostname), epoch).ifEmpty {
                throw UnknownHostException("No addresses for stream host")
            }
        }
        try {
            // Waits at most systemWaitMs (750 ms by default); an empty system answer is treated
            // like a failure and falls through.
            val result = future.get(systemWaitMs, TimeUnit.MILLISECONDS)
            if (result.isNotEmpty()) return result
        } catch (cancelled: InterruptedException) {
            // Restores the interrupt flag before turning the interrupt into the exception type Dns
            // callers expect.
            Thread.currentThread().interrupt()
            throw UnknownHostException("DNS lookup interrupted").apply { initCause(cancelled) }
        } catch (timedOut: TimeoutException) {
            // Slow system resolver: handled below.
        } catch (failed: ExecutionException) {
            // System resolver failed: handled below.
        } catch (rejected: RejectedExecutionException) {
            // Worker pool saturated: handled below.
        } finally {
            // Runs on every path, so a worker still inside the system resolver is interrupted once
            // the caller stops waiting.
            future.cancel(true)
        }
        // Preferred hosts end here without a second fallback attempt.
        if (preferEncrypted) {
            throw UnknownHostException("No addresses for stream host").apply { initCause(encryptedFailure) }
        }
        return remember(hostname, fallback.lookup(hostname), epoch).ifEmpty {
            throw UnknownHostException("No addresses for stream host")
        }
    }
}
