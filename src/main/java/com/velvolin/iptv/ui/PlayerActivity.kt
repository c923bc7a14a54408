/*
 * The player for live channels, movies and episodes, on the app's ExoPlayer in the
 * activity_player layout: the loader bound to the player, the error text, the chosen external
 * player, autoplay, picture mode and subtitle size from Prefs; a menu with audio and subtitle
 * tracks, aspect and a problem report. For live: now/next from the line's guide, channel up/down
 * through the category the channel was opened from, kept as the last channel. For movies and
 * episodes: the resume point on opening and the progress saved into Library on leaving.
 */
package com.velvolin.iptv.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.RenderEffect
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.PlayerFactory
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.Reporter
import com.velvolin.iptv.core.Xmltv
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {

    /** The app's player; its current MediaItem is what this screen plays. */
    internal lateinit var player: ExoPlayer
        private set

    /** The URL playing now. */
    internal var url = ""
        private set

    /** The live channel's stream id, or the episode id. */
    internal var streamId: String? = null
        private set

    /** The channels that channel up/down moves through, in the list's order. */
    internal var channels: List<Catalog.Channel> = emptyList()
        private set

    private var name = ""
    private var isLive = false
    private var epgId: String? = null
    private var type: String? = null
    private var parentId: String? = null
    private var image: String? = null
    private var category: String? = null
    private var aspect = 0
    private var guideJob: Job? = null
    private lateinit var view: PlayerView
    private lateinit var menu: View
    private lateinit var info: View
    private lateinit var error: TextView
    private val hideInfo = Runnable { info.isVisible = false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        val x = intent
        url = x.getStringExtra("url").orEmpty()
        name = x.getStringExtra("name").orEmpty()
        isLive = x.getBooleanExtra("live", false)
        streamId = x.getStringExtra("stream_id"); epgId = x.getStringExtra("epg_id")
        type = x.getStringExtra("type"); parentId = x.getStringExtra("parent_id")
        image = x.getStringExtra("image"); category = x.getStringExtra("category")
        view = findViewById(R.id.player)
        menu = findViewById(R.id.fs_menu)
        info = findViewById(R.id.fs_info)
        error = findViewById(R.id.error)
        val loader = findViewById<BrandLoadingView>(R.id.buffering)
        player = PlayerFactory.build(this)
        view.player = player
        view.useController = !isLive
        view.subtitleView?.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION *
            when (Prefs.subtitleSize(this)) { "small" -> 0.75f; "large" -> 1.4f; else -> 1f })
        if (Prefs.pictureMode(this) == "soft" && Build.VERSION.SDK_INT >= 31)
            view.videoSurfaceView?.setRenderEffect(RenderEffect.createBlurEffect(1.5f, 1.5f, Shader.TileMode.CLAMP))
        loader.bindPlayer(player)
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                loader.isVisible = state == Player.STATE_BUFFERING
                if (state == Player.STATE_ENDED) saveProgress()
            }

            override fun onPlayerError(e: PlaybackException) = showError(e.errorCodeName)
        })
        findViewById<View>(R.id.fs_m_audio).setOnClickListener { chooseTrack(C.TRACK_TYPE_AUDIO) }
        findViewById<View>(R.id.fs_m_sub).setOnClickListener { chooseTrack(C.TRACK_TYPE_TEXT) }
        findViewById<View>(R.id.fs_m_aspect).setOnClickListener { nextAspect() }
        findViewById<View>(R.id.fs_m_report).setOnClickListener { report() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (menu.isVisible) menu.isVisible = false else finish()
            }
        })
        val resumeAt = progressId()?.let { Library.progress(this, type!!, it) }
            ?.takeIf { !it.finished }?.positionMs ?: 0L
        play(url, resumeAt)
        if (isLive) lifecycleScope.launch {
            val list = runCatching { liveChannelsOf(this@PlayerActivity, category) }.getOrDefault(emptyList())
            // Opened without a category (from search): the channels of the channel's own category.
            val own = list.firstOrNull { it.streamId == streamId }?.categoryId
            channels = sortChannels(this@PlayerActivity,
                if (category != null) list else list.filter { it.categoryId == own })
                .filterNot { Prefs.isItemLocked(this@PlayerActivity, "live:${it.streamId}") }
            rememberLive()
        }
    }

    /** Plays [u] from [startMs]; for live, keeps the channel and shows its now/next. */
    private fun play(u: String, startMs: Long) {
        url = u
        error.isVisible = false
        if (isLive) {
            rememberLive()
            showInfo()
            loadGuide()
        }
        runCatching {
            player.setMediaItem(MediaItem.Builder().setUri(u).setMediaId(streamId ?: u).build(), startMs)
            player.prepare()
            player.playWhenReady = Prefs.autoPlay(this)
        }.onFailure { showError(it.message.orEmpty()) }
    }

    private fun showError(detail: String) {
        findViewById<View>(R.id.buffering).isVisible = false
        error.text = if (isLive) getString(R.string.cant_play_channel) else getString(R.string.playback_error_fmt, detail)
        error.isVisible = true
    }

    /** Saves the live channel and the category it plays from as the last channel. */
    private fun rememberLive() {
        val id = streamId ?: return
        val cat = category ?: channels.firstOrNull { it.streamId == id }?.categoryId ?: return
        Prefs.setLastLive(this, id, cat)
    }

    /**
     * Moves [step] channels through [channels] (1 = channel up), wrapping at both ends, and plays
     * that channel. With 3 channels, up from the last plays the first and down from the first the
     * last.
     */
    internal fun zap(step: Int) {
        if (channels.isEmpty()) return
        val i = channels.indexOfFirst { it.streamId == streamId }
        val ch = channels[if (i < 0) 0 else Math.floorMod(i + step, channels.size)]
        val u = Catalog.liveUrl(this, ch) ?: return
        streamId = ch.streamId
        epgId = ch.epgId
        name = ch.name
        play(u, 0L)
    }

    private fun showInfo() {
        findViewById<TextView>(R.id.fs_title).text = name
        info.isVisible = true
        info.removeCallbacks(hideInfo)
        info.postDelayed(hideInfo, 6000)
    }

    /** Fills now/next from the line's guide for the channel playing. */
    private fun loadGuide() {
        guideJob?.cancel()
        val now = findViewById<TextView>(R.id.fs_now_title)
        val next = findViewById<TextView>(R.id.fs_next_title)
        val prog = findViewById<ProgressBar>(R.id.fs_prog)
        now.text = ""
        next.text = ""
        prog.progress = 0
        val (id, n) = epgId to name
        guideJob = lifecycleScope.launch {
            val guide = Catalog.guideUrl(this@PlayerActivity) ?: return@launch
            val list = runCatching { Xmltv.programmes(this@PlayerActivity, guide, id, n) }.getOrDefault(emptyList())
            val t = System.currentTimeMillis()
            val (a, z) = nowNext(list, t, Prefs.effEpgOffsetMin(this@PlayerActivity))
            val fmt = SimpleDateFormat(if (Prefs.is24h(this@PlayerActivity)) "HH:mm" else "h:mm a", Locale.getDefault())
            if (a != null) {
                now.text = "${fmt.format(Date(a.startMs))} - ${fmt.format(Date(a.endMs))}  ${a.title}"
                prog.progress = ((t - a.startMs) * 100 / (a.endMs - a.startMs).coerceAtLeast(1)).toInt()
            }
            if (z != null) next.text = "${getString(R.string.up_next_caps)}  ${fmt.format(Date(z.startMs))}  ${z.title}"
        }
    }

    private fun chooseTrack(kind: Int) {
        val audio = kind == C.TRACK_TYPE_AUDIO
        val tracks = player.currentTracks.groups.filter { it.type == kind }
            .flatMap { g -> (0 until g.length).map { g to it } }
        if (tracks.size < if (audio) 2 else 1) {
            Toast.makeText(this, if (audio) R.string.only_one_audio else R.string.no_subtitles, Toast.LENGTH_SHORT).show()
            return
        }
        val labels = tracks.map { (g, i) -> g.getTrackFormat(i).run { label ?: language ?: "${i + 1}" } }
        val items = if (audio) labels else listOf(getString(R.string.subtitle_off)) + labels
        AlertDialog.Builder(this).setTitle(if (audio) R.string.audio_track else R.string.subtitles)
            .setItems(items.toTypedArray()) { _, w ->
                val pick = tracks.getOrNull(if (audio) w else w - 1)
                val p = player.trackSelectionParameters.buildUpon()
                player.trackSelectionParameters = if (pick == null) p.setTrackTypeDisabled(kind, true).build()
                else p.setTrackTypeDisabled(kind, false)
                    .setOverrideForType(TrackSelectionOverride(pick.first.mediaTrackGroup, pick.second)).build()
            }.show()
    }

    private fun nextAspect() {
        aspect = (aspect + 1) % ASPECTS.size
        view.resizeMode = ASPECTS[aspect].first
        Toast.makeText(this, getString(R.string.aspect_fmt, getString(ASPECTS[aspect].second)), Toast.LENGTH_SHORT).show()
    }

    private fun report() {
        val kind = when {
            isLive -> Reporter.Kind.LIVE
            type == "ep" -> Reporter.Kind.SERIES
            else -> Reporter.Kind.MOVIE
        }
        Reporter.show(this, kind, name, streamId ?: parentId.orEmpty(), playbackUrl = url)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val free = isLive && !menu.isVisible
        when (keyCode) {
            KeyEvent.KEYCODE_MENU -> toggleMenu()
            KeyEvent.KEYCODE_CHANNEL_UP -> zap(1)
            KeyEvent.KEYCODE_CHANNEL_DOWN -> zap(-1)
            KeyEvent.KEYCODE_DPAD_UP -> if (free) zap(1) else return super.onKeyDown(keyCode, event)
            KeyEvent.KEYCODE_DPAD_DOWN -> if (free) zap(-1) else return super.onKeyDown(keyCode, event)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                if (free) toggleMenu() else return super.onKeyDown(keyCode, event)
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    private fun toggleMenu() {
        menu.isVisible = !menu.isVisible
        if (menu.isVisible) findViewById<View>(R.id.fs_m_audio).requestFocus()
        if (isLive) showInfo()
    }

    /** The id the progress is saved under, null for live and untyped playback. */
    private fun progressId(): String? = when (type) {
        "movie" -> parentId ?: streamId
        "ep" -> streamId ?: parentId
        else -> null
    }

    private fun saveProgress() {
        val id = progressId() ?: return
        val series = if (type == "ep" && streamId != null) parentId else null
        val entry = progressEntry(type!!, id, series, name, image, url, player.currentPosition, player.duration)
        if (entry != null) Library.saveProgress(this, entry)
    }

    override fun onStop() {
        saveProgress()
        player.pause()
        super.onStop()
    }

    override fun onDestroy() {
        guideJob?.cancel()
        findViewById<BrandLoadingView>(R.id.buffering).bindPlayer(null)
        player.release()
        super.onDestroy()
    }

    companion object {
        /** The packages of the external players that Settings offers, by Prefs.externalPlayer value. */
        private val EXTERNAL = mapOf("vlc" to "org.videolan.vlc", "mx" to "com.mxtech.videoplayer.ad")

        private val ASPECTS = listOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT to R.string.aspect_fit,
            AspectRatioFrameLayout.RESIZE_MODE_FILL to R.string.aspect_fill,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM to R.string.aspect_zoom,
        )

        /**
         * Plays [url] under the title [name]. [isLive] with [streamId] and [epgId] marks a live
         * channel, and [category] the Live TV category that channel up/down moves through (null:
         * the channel's own category). [type] ("movie" or "ep") says what the progress is saved
         * under: a movie under [parentId] (else [streamId]); an episode under [streamId] (else
         * [parentId]) with [parentId] as its series when both are given. For example,
         * start(ctx, url, "Heat", type = "movie", parentId = "42"). When Prefs.externalPlayer names
         * VLC or MX Player, the URL goes to that app instead (a toast says when it is missing).
         */
        fun start(
            ctx: Context,
            url: String,
            name: String,
            isLive: Boolean = false,
            streamId: String? = null,
            epgId: String? = null,
            type: String? = null,
            parentId: String? = null,
            image: String? = null,
            category: String? = null,
        ) {
            val pkg = EXTERNAL[Prefs.externalPlayer(ctx)]
            val intent = if (pkg != null) {
                Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
                    .setPackage(pkg).putExtra("title", name)
            } else {
                Intent(ctx, PlayerActivity::class.java).putExtra("url", url).putExtra("name", name)
                    .putExtra("live", isLive).putExtra("stream_id", streamId).putExtra("epg_id", epgId)
                    .putExtra("type", type).putExtra("parent_id", parentId).putExtra("image", image)
                    .putExtra("category", category)
            }
            if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                ctx.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(ctx, R.string.install_external_player, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * The programme on at [at] and the one after it, from [list] shifted by [offsetMin]
         * minutes. With 10:00-11:00 and 11:00-12:00, at 10:30 and offset 0 gives both; with offset
         * 60 the first runs 11:00-12:00, so 10:30 has nothing on and 11:00-12:00 next.
         */
        internal fun nowNext(list: List<Catalog.EpgEntry>, at: Long, offsetMin: Int): Pair<Catalog.EpgEntry?, Catalog.EpgEntry?> {
            val shift = offsetMin * 60_000L
            val all = list.map { it.copy(startMs = it.startMs + shift, endMs = it.endMs + shift) }.sortedBy { it.startMs }
            val now = all.firstOrNull { at >= it.startMs && at < it.endMs }
            return now to all.firstOrNull { it.startMs >= (now?.endMs ?: at) }
        }

        /**
         * The history entry for stopping at [pos] of [dur] ms, null when the duration is unknown.
         * Past 95% it counts as finished, with 100% and no resume point: 30 s of 120 s gives 25%
         * resuming at 30 s; 118 s of 120 s gives finished.
         */
        internal fun progressEntry(
            type: String, id: String, seriesId: String?, name: String, image: String?, url: String,
            pos: Long, dur: Long,
        ): Library.Resume? {
            if (dur <= 0) return null
            val finished = pos * 100 >= dur * 95
            val pct = if (finished) 100 else (pos * 100 / dur).toInt().coerceIn(0, 100)
            return Library.Resume(type, id, name, image, url, pct, finished, seriesId, null,
                if (finished) 0L else pos.coerceAtLeast(0L), dur)
        }
    }
}
