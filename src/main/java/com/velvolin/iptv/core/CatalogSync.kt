/*
 * Runs a catalog sync as a sequence of named steps, one after another, each returning how many
 * items it wrote. Progress is reported once before a step and once with its outcome, and every
 * outcome is logged with its elapsed time. run sends log lines to HostLog.note, while runWithLog
 * takes the log sink as a parameter.
 */
package com.velvolin.iptv.core

import java.util.concurrent.CancellationException

/**
 * Runs a catalog-wide sync as a list of named steps.
 *
 *  - A failing step never aborts the run; the remaining steps still run
 *    and the overall result becomes false. Cancellation is rethrown.
 *  - Progress is reported before each step and again with its outcome.
 *  - Every outcome (ok/failed, count, elapsed-ms) is logged.
 */
object CatalogSync {

    /**
     * @param steps    name -> sync body returning the item count written
     * @param progress (currentStepName, stepIndex, totalSteps)
     */
    suspend fun run(
        steps: List<Pair<String, suspend () -> Int>>,
        progress: (String, Int, Int) -> Unit,
    ): Boolean = runWithLog(steps, HostLog::note, progress)

    internal suspend fun runWithLog(
        steps: List<Pair<String, suspend () -> Int>>,
        log: (String) -> Unit,
        progress: (String, Int, Int) -> Unit,
    ): Boolean {
        // Starting from isNotEmpty means an empty step list returns false, because no step runs to
        // change the flag.
        var ok = steps.isNotEmpty()
        steps.forEachIndexed { i, (name, body) ->
            progress(name, i + 1, steps.size)
            val t0 = System.currentTimeMillis()
            try {
                val count = body()
                val ms = System.currentTimeMillis() - t0
                log("sync $name ok: $count items (${ms}ms)")
                // This reuses the step's index, so each step reports twice, for example "epg" and
                // then "epg: 120".
                progress("$name: $count", i + 1, steps.size)
            } catch (e: CancellationException) {
                // This must come before the Throwable catch so that cancellation stops the whole
                // run instead of counting as a failed step.
                throw e
            } catch (e: Throwable) {
                // After an OutOfMemoryError, this asks the collector to run before the failure is
                // logged and the next step starts.
                if (e is OutOfMemoryError) System.gc()
                ok = false
                val ms = System.currentTimeMillis() - t0
                log("sync $name FAILED: ${HostLog.err(e)} (${ms}ms)")
                progress("$name: failed", i + 1, steps.size)
            }
        }
        return ok
    }
}
