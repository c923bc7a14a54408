/*
 * Builds a plain-text problem report from a picked reason, the current playlist, device details
 * and network diagnostics, then posts it as JSON and toasts the outcome. The flow is show, which
 * opens the reason picker, then send, which checks the per-stream cooldown, assembles the text on
 * the caller's thread and does the network work on the IO dispatcher. The lastSent and
 * latestEpisode fields hold state shared across calls for the life of the process. rememberEpisode
 * must run before lastEpisodeUrl can return anything other than an empty string.
 */
package com.velvolin.iptv.core

import android.app.Activity
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.velvolin.iptv.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** One-tap problem reports sent with device and stream context already filled in.
 *  Rate-limited client-side per stream so a hammered button can't spam the report endpoint. */
object Reporter {

    /**
     * label is the human-readable text in the report body, while name feeds both the cooldown key
     * and the JSON kind field.
     */
    enum class Kind(val label: String) { LIVE("Live channel"), MOVIE("Movie"), SERIES("Series") }

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    }

    /**
     * Maps "KIND:streamId" to the time of the last successful send; a blank streamId makes every
     * report of that kind share one slot.
     */
    private val lastSent = HashMap<String, Long>()

    private data class EpisodePlayback(val playlist: PlaylistDto?, val seriesId: String, val url: String)
    /**
     * Single slot, so only the most recently remembered episode is kept.
     */
    private var latestEpisode: EpisodePlayback? = null

    fun rememberEpisode(ctx: Context, seriesId: String?, url: String) {
        if (seriesId.isNullOrBlank() || url.isBlank()) return
        latestEpisode = EpisodePlayback(PlaylistStore.get(ctx), seriesId, url)
    }

    fun lastEpisodeUrl(ctx: Context, seriesId: String): String {
        val last = latestEpisode ?: return ""
        // Returns the URL only when the series matches and the stored playlist compares equal to
        // the current one; otherwise it returns an empty string.
        return if (last.seriesId == seriesId && last.playlist == PlaylistStore.get(ctx)) last.url else ""
    }

    /**
     * Blank server or playlist URLs drop their lines, but the playback line is always present.
     * There is no trailing newline, so the caller's appendLine ends it.
     */
    fun urlLines(serverUrl: String, playlistUrl: String, playbackUrl: String): String = buildString {
        if (serverUrl.isNotBlank()) appendLine("Server URL: $serverUrl")
        if (playlistUrl.isNotBlank()) appendLine("Playlist URL: $playlistUrl")
        append("Playback URL: ").append(playbackUrl.ifBlank { "Not opened / unavailable" })
    }

    val enabled: Boolean
        get() = true

    /** Show the "what's wrong?" picker, then send the report. [extra] is any
     *  caller context worth adding to the report. */
    fun show(
        activity: Activity,
        kind: Kind,
        name: String,
        streamId: String,
        extra: String = "",
        playbackUrl: String = "",
    ) {
        val reasons = activity.resources.getStringArray(R.array.report_reasons)
        val title = activity.getString(R.string.report_title, name)
        ReportDialog.show(activity, title, reasons) { which ->
            send(activity, kind, name, streamId, extra, reasons[which], playbackUrl)
        }
    }

    private fun send(
        activity: Activity,
        kind: Kind,
        name: String,
        streamId: String,
        extra: String,
        reason: String,
        playbackUrl: String,
    ) {
        val dedupe = "${kind.name}:$streamId"
        val now = System.currentTimeMillis()
        // Two-minute window: a send at 10:00:00 followed by a retry at 10:01:30 gives 90000 <
        // 120000, so the retry is refused.
        if (now - (lastSent[dedupe] ?: 0L) < 2 * 60_000L) {
            Toast.makeText(activity, R.string.report_already, Toast.LENGTH_SHORT).show()
            return
        }
        val app = activity.applicationContext
        // A failed playlist lookup yields null, so both URL lines are simply omitted.
        val playlist = runCatching { PlaylistStore.get(app) }.getOrNull()
        val body = buildString {
            appendLine("\uD83D\uDEA8 Problem report")
            appendLine("Type: ${kind.label}")
            appendLine("Name: $name")
            if (streamId.isNotBlank()) appendLine("Stream ID: $streamId")
            if (extra.isNotBlank()) appendLine(extra)
            appendLine(urlLines(playlist?.host.orEmpty(), playlist?.url.orEmpty(), playbackUrl))
            appendLine("Problem: $reason")
            appendLine()
            appendLine("Playlist: ${runCatching { PlaylistStore.name(app) }.getOrDefault("?")}")
            appendLine("Device: ${runCatching { Device.id(app) }.getOrDefault("?")}")
            appendLine("Key: ${runCatching { Device.activationKey(app) }.getOrDefault("?")}")
            appendLine("Model: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})")
            appendLine("App: 1.0.0 (1) gronk")
            append("Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(now))}")
        }
        // Without a lifecycle scope, nothing is sent and no toast is shown.
        if (activity !is LifecycleOwner) return
        // The cooldown starts with the send, so repeats while it runs are refused.
        lastSent[dedupe] = now
        Toast.makeText(activity, R.string.report_sending, Toast.LENGTH_SHORT).show()
        activity.lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    val details = ReportNetwork.collect(app)
                    // If the scope was cancelled during collection, this skips the post;
                    // runCatching turns the cancellation into false.
                    coroutineContext.ensureActive()
                    val fullBody = "$body\n\n${details.reportLines()}"
                    val json = JSONObject()
                        .put("device_id", Device.id(app))
                        .put("key", Device.activationKey(app))
                        .put("kind", kind.name)
                        .put("text", fullBody)
                    // Trailing slashes are trimmed from the base so that exactly one slash
                    // precedes the path.
                    val url = "${com.velvolin.iptv.BuildConfig.REPORT_URL.trimEnd('/')}/v1/device/report"
                    val req = Request.Builder()
                        .url(url)
                        .post(json.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    // Success needs both a 2xx status and a JSON body whose ok is true; an empty
                    // or non-JSON body throws and becomes false.
                    http.newCall(req).execute().use { resp ->
                        resp.isSuccessful && JSONObject(resp.body?.string() ?: "").optBoolean("ok", false)
                    }
                }.getOrDefault(false)
            }
            // A failed report drops the cooldown again, so it can be retried at once.
            if (!ok) lastSent.remove(dedupe)
            Toast.makeText(
                activity,
                if (ok) R.string.report_sent else R.string.report_failed,
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
