/*
 * A movie's detail screen on ActivityMovieDetailBinding: the provider's movie info (plot, facts
 * line, backdrop) read through XtreamApi (Catalog.vodInfo) for the active line, play (labelled
 * Resume when the history holds a part-watched point), the YouTube trailer in the WebView, and a
 * problem report.
 */
package com.velvolin.iptv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Reporter
import com.velvolin.iptv.core.xtream.XtreamApi
import com.velvolin.iptv.databinding.ActivityMovieDetailBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MovieDetailActivity : AppCompatActivity() {
    private lateinit var b: ActivityMovieDetailBinding
    private val url get() = intent.getStringExtra(EXTRA_URL).orEmpty()
    private val streamId get() = intent.getStringExtra(EXTRA_ID).orEmpty()
    private val name get() = intent.getStringExtra(EXTRA_NAME).orEmpty()
    private val icon get() = intent.getStringExtra(EXTRA_ICON)
    /** The YouTube id of the trailer from the movie info, null until known or when there is none. */
    private var trailerId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMovieDetailBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = name
        if (!icon.isNullOrBlank()) b.backdrop.load(icon)
        b.btnBack.setOnClickListener { finish() }
        b.btnPlay.setOnClickListener {
            PlayerActivity.start(this, url, name, type = "movie", parentId = streamId, image = icon)
        }
        b.btnTrailer.setOnClickListener { playTrailer(b.trailer, trailerId) }
        b.btnReport.setOnClickListener {
            Reporter.show(this, Reporter.Kind.MOVIE, name, streamId, playbackUrl = url)
        }
        onBackPressedDispatcher.addCallback(this) {
            if (b.trailer.visibility == View.VISIBLE) closeTrailer(b.trailer) else finish()
        }
        b.loading.setStatus(getString(R.string.loader_movie_details))
        b.btnPlay.requestFocus()
        lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) { Catalog.vodInfo(this@MovieDetailActivity, streamId) }
            b.loading.visibility = View.GONE
            show(info)
        }
    }

    override fun onResume() {
        super.onResume()
        // The player may have just saved a resume point.
        val r = Library.progress(this, "movie", streamId)
        b.btnPlay.setText(if (r != null && !r.finished && r.percent > 0) R.string.episode_resume else R.string.play_btn)
    }

    /** Fills plot, facts line ("2019 · 02:08:00 · Drama · ★ 7.1") and backdrop from [info]. */
    private fun show(info: XtreamApi.VodInfo?) {
        b.meta.text = listOfNotNull(info?.released?.take(4), info?.duration, info?.genre,
            info?.rating?.let { "★ $it" }).joinToString(" · ")
        b.plot.text = listOfNotNull(
            info?.plot ?: getString(R.string.no_description),
            info?.director?.let { getString(R.string.director_fmt, it) },
            info?.cast?.let { getString(R.string.cast_fmt, it) },
        ).joinToString("\n")
        info?.image?.let { b.backdrop.load(it) }
        trailerId = info?.trailer
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_ID = "stream_id"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_ICON = "icon"

        /**
         * Opens the detail screen of the movie [streamId] called [name], playable at [url], with
         * its poster [icon] when there is one.
         */
        fun start(ctx: Context, url: String, streamId: String, name: String, icon: String?) {
            ctx.startActivity(Intent(ctx, MovieDetailActivity::class.java)
                .putExtra(EXTRA_URL, url).putExtra(EXTRA_ID, streamId)
                .putExtra(EXTRA_NAME, name).putExtra(EXTRA_ICON, icon))
        }

        /**
         * Plays the YouTube trailer [id] in [web], shown over the screen; without one, says there
         * is no trailer. The series screen shares it.
         */
        internal fun playTrailer(web: android.webkit.WebView, id: String?) {
            if (id.isNullOrBlank()) {
                Toast.makeText(web.context, R.string.trailer_unavailable, Toast.LENGTH_SHORT).show()
                return
            }
            web.settings.javaScriptEnabled = true
            web.settings.mediaPlaybackRequiresUserGesture = false
            web.visibility = View.VISIBLE
            web.loadUrl("https://www.youtube.com/embed/$id?autoplay=1")
            web.requestFocus()
        }

        /** Stops and hides the trailer [web]. */
        internal fun closeTrailer(web: android.webkit.WebView) {
            web.loadUrl("about:blank")
            web.visibility = View.GONE
        }
    }
}
