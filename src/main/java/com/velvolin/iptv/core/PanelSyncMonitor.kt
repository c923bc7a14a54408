/*
 * Polls the panel's playlist endpoint every 30 seconds while one eligible activity is in the
 * foreground, and reacts to the result by changing local state and restarting at SplashActivity.
 * Lifecycle callbacks choose the tracked activity and post the shared poll runnable on the main
 * looper. Each run does the request on IO and re-checks the tracked activity. It then applies
 * block, removal or update changes and reschedules itself. A generation counter, bumped on every
 * resume and on a tracked pause, stops runs that began under an earlier activity from scheduling
 * more polls.
 */
package com.velvolin.iptv.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.velvolin.iptv.ui.SplashActivity
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** Polls the playlist endpoint while a monitored activity is resumed. */
object PanelSyncMonitor : Application.ActivityLifecycleCallbacks {
    private const val INTERVAL_MS = 30_000L
    private const val TIMEOUT_MS = 6_000L

    /**
     * Main.immediate keeps the result handling on the main thread, like the handler callbacks.
     * SupervisorJob means one failed poll does not cancel the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the activity being polled without keeping it alive; an empty reference means nothing
     * is polled.
     */
    private var current = WeakReference<Activity>(null)
    private var job: Job? = null
    /**
     * Each poll records this value when it starts. In the finally block it reschedules only if the
     * value is unchanged. For example, a poll starts at 5, a pause moves it to 6, and the poll
     * does not reschedule.
     */
    private var generation = 0

    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        // All earlier polling is stopped before deciding, so at most one activity is ever polled.
        generation++
        job?.cancel()
        handler.removeCallbacks(poll)
        current = WeakReference(null)
        // SplashActivity is a setup screen, so the restart done by a poll ends polling there.
        if (!PanelSyncPolicy.shouldMonitor(activity.javaClass.simpleName, PlaylistStore.has(activity))) return
        current = WeakReference(activity)
        handler.post(poll)
    }

    override fun onActivityPaused(activity: Activity) {
        // Identity check: pauses of activities that are not being polled leave the current poll
        // untouched.
        if (current.get() !== activity) return
        generation++
        current.clear()
        job?.cancel()
        handler.removeCallbacks(poll)
    }

    private val poll: Runnable = object : Runnable {
        override fun run() {
            val activity = current.get() ?: return
            val pollGeneration = generation
            job = scope.launch {
                try {
                    val response = withContext(Dispatchers.IO) {
                        withTimeout(TIMEOUT_MS) {
                            Net.device.playlist(Device.id(activity), Device.activationKey(activity))
                        }
                    }
                    // The response is dropped if the activity was paused, replaced or is finishing
                    // while the request ran.
                    if (current.get() !== activity || activity.isFinishing) return@launch
                    val body = response.body()
                    // A null body gives a null status, which is in neither list. A 404 alone still
                    // counts as removed.
                    val blocked = body?.status in listOf("blocked", "disabled", "suspended", "unauthorized", "unofficial")
                    val removed = response.code() == 404 || body?.status in listOf(
                        "deleted",
                        "removed",
                        "not_found",
                        "unpaired",
                        "pending",
                    )
                    // After the `active` check, body is known to be non-null. An update needs
                    // success, a playlist and a changed assignment.
                    val hasUpdate = response.isSuccessful && body?.status == "active" && body.playlist != null &&
                        PanelAssignment.changed(
                            activity,
                            body.playlist,
                            body.expires_at,
                            body.assignment_revision,
                        )
                    if (blocked || removed || hasUpdate) {
                        if (blocked) Prefs.setDeviceBlocked(activity, true)
                        if (removed) {
                        val panelTarget = PanelAssignment.detachTarget(activity)
                        // With a detach target and status `pending`, only that playlist is
                        // removed; otherwise every playlist is cleared.
                        if (panelTarget != null && body?.status == "pending") {
                            Playlists.remove(activity, panelTarget)
                        } else {
                            Playlists.clear(activity)
                            PanelAssignment.requestDetach(activity, null)
                        }
                        PlaylistStore.clear(activity)
                        PanelAssignment.clear(activity)
                        }
                        if (hasUpdate) body?.playlist?.let {
                            PlaylistStore.save(activity, it, body.expires_at)
                        }
                        Catalog.invalidate(activity)
                        // CLEAR_TASK with NEW_TASK replaces the whole back stack with
                        // SplashActivity.
                        activity.startActivity(Intent(activity, SplashActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        ))
                    }
                } catch (_: CancellationException) {
                } catch (_: Exception) {
                } finally {
                    // Errors and timeouts are swallowed, so they still lead here and retry after
                    // the interval.
                    if (generation == pollGeneration && current.get() === activity) {
                        handler.postDelayed(poll, INTERVAL_MS)
                    }
                }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
