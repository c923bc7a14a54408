/*
 * Runs the home screen: it inflates one of several layouts chosen by the saved home style, wires
 * the navigation tiles and buttons, and keeps a once-a-second clock running between onResume and
 * onPause. On creation a background coroutine fixes or picks a host, syncs or refreshes the
 * catalogue, warms the VOD and series lists and then refreshes the tile counts on the main thread.
 * A remote config fetch can re-brand the logo and store support, tuning, theme and backdrop
 * settings; it can also show a footer marquee or prompt an app update, and a theme change
 * recreates the activity. The backdrop is a slideshow of images and muted looping videos driven by
 * backdropHandler, and its player is released in onStop and rebuilt on the next video slide.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.load

import com.velvolin.iptv.BuildConfig
import com.velvolin.iptv.R
import com.velvolin.iptv.core.BrandManager
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.PlayerFactory
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.UpdateManager
import com.velvolin.iptv.core.Updater
import com.velvolin.iptv.core.ensureBestHost
import com.velvolin.iptv.core.fixHost
import com.velvolin.iptv.databinding.ActivityHomeBinding

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class HomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHomeBinding
    /**
     * Assigned in onCreate because the 12- or 24-hour pattern comes from Prefs, so tick must never
     * run before onCreate has set it.
     */
    private lateinit var timeFmt: SimpleDateFormat
    private val dateFmt = SimpleDateFormat("EEEE, d MMMM", Locale.getDefault())
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 1000 ms on the main looper. onResume starts it with handler.post and
     * onPause removes it, so the clock only updates while the activity is resumed.
     */
    private val tick = object : Runnable {
        override fun run() {
            val now = Date()
            binding.clock.text = timeFmt.format(now)
            binding.date.text = dateFmt.format(now)
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * backdropIndex is kept within 0 until backdropSlides.size by showSlide. backdropPlayer is
     * created for the first video slide and reused until an image slide, onStop or an empty slide
     * list releases it.
     */
    private var backdropSlides: List<Slide> = emptyList()
    private var backdropIndex = 0
    private var backdropPlayer: ExoPlayer? = null

    /**
     * durationMs is already in milliseconds; parseBackdropSlides converts the stored seconds.
     */
    private data class Slide(
        val url: String,
        val isVideo: Boolean,
        val durationMs: Long
    )

    private val backdropHandler = Handler(Looper.getMainLooper())
    /**
     * Advances to the next slide; showSlide wraps an index past the end back to 0.
     */
    private val backdropTick = Runnable { showSlide(backdropIndex + 1) }

    /**
     * Built lazily on the first image slide. API 28 and later decode animated images with
     * ImageDecoderDecoder and older versions use GifDecoder, so animated backdrops play on either.
     */
    private val backdropImageLoader by lazy {
        ImageLoader.Builder(this).components {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory())
            else add(GifDecoder.Factory())
        }.build()
    }

    /**
     * Blocks a second playlist reload while one is running; it is only read and written on the
     * main thread.
     */
    private var updating = false
    /**
     * Records the style that was actually inflated. onResume and the remote theme handler compare
     * it with Prefs.homeStyle to decide whether to recreate.
     */
    private var inflatedStyle = 0
    private var referenceContent: ReferenceHomeContent? = null
    private var referenceGuide: ReferenceGuideHome? = null
    /**
     * Assigned in onCreate before the IO coroutine's main-thread refresh can reach it.
     */
    private lateinit var homeCounts: HomeCounts

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflate the layout variant matching the chosen theme, then bind views
        inflatedStyle = Prefs.homeStyle(this)
        val layoutRes = ThemeProfiles.homeLayout(inflatedStyle)
        // Inflated without a parent and bound before setContentView. For styles 6, 8, 9 and 11 the
        // content view is replaced further down by a wrapper built around this same root.
        val root = layoutInflater.inflate(layoutRes, null)
        binding = ActivityHomeBinding.bind(root)
        setContentView(root)

        // The pattern is read only here, so a changed 24-hour preference takes effect only after
        // the activity is created again.
        timeFmt = SimpleDateFormat(
            if (Prefs.is24h(this)) "HH:mm" else "h:mm a", Locale.getDefault()
        )

        // Hidden here and again on every resume.
        binding.footer.visibility = View.GONE

        binding.tileLive.setOnClickListener { startActivity(Intent(this, LiveActivity::class.java)) }
        binding.tileMovies.setOnClickListener { startActivity(Intent(this, VodActivity::class.java)) }
        binding.tileSeries.setOnClickListener { startActivity(Intent(this, SeriesActivity::class.java)) }
        binding.tileCatchup.setOnClickListener { startActivity(Intent(this, CatchupActivity::class.java)) }
        binding.btnSearch.setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        binding.btnGuide.setOnClickListener { startActivity(Intent(this, GuideActivity::class.java)) }
        // Hotel builds go through the code prompt. Otherwise style 6 opens
        // ReferenceSettingsActivity and every other style opens SettingsActivity, the same choice
        // promptSettingsCode makes.
        binding.btnSettings.setOnClickListener {
            if (BuildConfig.HOTEL_MODE) promptSettingsCode()
            else startActivity(Intent(this, if (inflatedStyle == 6) ReferenceSettingsActivity::class.java else SettingsActivity::class.java))
        }
        // These two bindings are nullable because not every layout variant declares the buttons;
        // ?. skips wiring where a button is absent.
        binding.btnSupport?.setOnClickListener { showSupport() }
        binding.btnUpdate?.setOnClickListener { updatePlaylist() }

        // Hide the VOD, series and catch-up tiles for M3U playlists
        if (Catalog.isM3u(this)) {
            binding.tileMovies.visibility = View.GONE
            binding.tileSeries.visibility = View.GONE
            binding.tileCatchup.visibility = View.GONE
        }
        // HomeShowcase runs only for styles outside 6, 8, 9 and 11 that ThemeProfiles reports as
        // having rails. HomeArtwork also excludes style 7.
        if (inflatedStyle !in listOf(6, 8, 9, 11) && ThemeProfiles.hasRails(inflatedStyle)) {
            HomeShowcase.setup(this, binding.root, Catalog.isM3u(this))
        }
        if (inflatedStyle !in listOf(6, 7, 8, 9, 11)) HomeArtwork.setup(this, binding.root)
        homeCounts = HomeCounts(this, binding.root)
        ReferenceHome.bind(this, binding.root, inflatedStyle)

        HomeLayout.prepare(binding.root, inflatedStyle)
        // Style 6 stores its wrapper in referenceGuide, which gets start, stop and key events.
        // Styles 8, 9 and 11 store theirs in referenceContent, which gets key events and a refresh
        // after a reload. All other styles give initial focus to the Live tile.
        when (inflatedStyle) {
            6 -> setContentView(ReferenceGuideHome(this, binding.root).also { referenceGuide = it }.root)
            9 -> setContentView(ReferenceLibraryHome(this, binding.root).also { referenceContent = it }.root)
            8, 11 -> setContentView(ReferenceDiscovery(this, inflatedStyle, binding.root).also { referenceContent = it }.root)
            else -> binding.tileLive.requestFocus()
        }
        applyBackdrop()
        BrandManager.applyLogo(binding.logo)
        // For this one package name the logo is enlarged by half. Only explicit positive sizes are
        // scaled, so MATCH_PARENT and WRAP_CONTENT, which are negative, stay as they are. For
        // example, a width of 120 px becomes 180 px.
        if (packageName == "com.m1k3tech.iptv") {
            val params = binding.logo.layoutParams
            if (params.width > 0) params.width = (params.width * 1.5f).toInt()
            if (params.height > 0) params.height = (params.height * 1.5f).toInt()
            binding.logo.layoutParams = params
        }

        lifecycleScope.launch(Dispatchers.IO) {
            // Fix the saved host if needed, otherwise pick the best host,
            // then sync or refresh the catalogue.
            val hasHost = if (Catalog.needsHost(this@HomeActivity)) {
                Catalog.fixHost(this@HomeActivity) != null
            } else {
                Catalog.ensureBestHost(this@HomeActivity)
            }
            if (hasHost) Catalog.syncAll(this@HomeActivity) else Catalog.maybeRefresh(this@HomeActivity)
            // Warm the VOD and series caches in the background.
            runCatching { Catalog.vodStreams(this@HomeActivity, null) }
            runCatching { Catalog.series(this@HomeActivity, null) }
            // The count views must be updated on the main thread.
            withContext(Dispatchers.Main) { homeCounts.refresh() }
        }
        // With the reference_settings extra, Settings is clicked once the root has been laid out,
        // taking the same hotel-code path as a real press.
        if (intent.getBooleanExtra("reference_settings", false)) binding.root.post { binding.btnSettings.performClick() }
        loadRemoteConfig()
        // Hotel builds show a room badge in the expiry view, and only when the room number is
        // non-blank. Other builds load the subscription expiry into that view instead.
        if (BuildConfig.HOTEL_MODE) {
            Prefs.roomNumber(this)?.takeIf { it.isNotBlank() }?.let {
                binding.expiry.visibility = View.VISIBLE
                binding.expiry.text = getString(R.string.room_badge, it)
            }
        } else loadExpiry()
    }

    /** Hotel guests must enter the parental/staff code to reach Settings. */
    private fun promptSettingsCode() {
        // Blank codes count as unset; when neither code is set, Settings opens with no prompt.
        val code = Prefs.parentalPin(this)?.takeIf { it.isNotBlank() }
        val resetCode = Prefs.parentalResetCode(this)?.takeIf { it.isNotBlank() }
        if (code == null && resetCode == null) {
            startActivity(Intent(this, if (inflatedStyle == 6) ReferenceSettingsActivity::class.java else SettingsActivity::class.java)); return
        }
        // Numeric password input, so the typed digits are masked.
        val input = android.widget.EditText(this).apply { inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD; hint = getString(R.string.enter_code) }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.settings)
            .setMessage(R.string.staff_code_msg)
            .setView(input)
            .setPositiveButton(R.string.cont) { _, _ ->
                val entered = input.text.toString().trim()
                // The trimmed entry must equal either the PIN or the reset code. A wrong entry
                // only shows a toast, and the positive button closes the dialog either way.
                if (entered.isNotEmpty() && (entered == code || entered == resetCode)) startActivity(Intent(this, if (inflatedStyle == 6) ReferenceSettingsActivity::class.java else SettingsActivity::class.java))
                else Toast.makeText(this, R.string.reset_code_wrong, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Reloads the playlist, then refreshes the counts and reference content. */
    private fun updatePlaylist() {
        // Runs on the main thread. The finally block clears the flag and refreshes counts and
        // reference content even if the reload throws or is cancelled.
        if (updating) return
        updating = true
        lifecycleScope.launch {
            try { PlaylistReload.run(this@HomeActivity) }
            finally { updating = false; homeCounts.refresh(); referenceContent?.refresh() }
        }
    }

    private fun loadExpiry() {
        lifecycleScope.launch {
            // A null expiry returns without touching the badge.
            val ms = withContext(Dispatchers.IO) { expiryMs(this@HomeActivity) } ?: return@launch
            val now = System.currentTimeMillis()
            val date = SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(ms))
            // daysLeft is fractional: 2.3 days left is rounded up to "3 days" below. Anything at
            // or before now counts as expired, under 7 days as expiring soon, and the rest as
            // valid.
            val daysLeft = (ms - now) / 86_400_000.0
            binding.expiry.visibility = View.VISIBLE
            when {
                ms <= now -> {
                    binding.expiry.text = getString(R.string.expiry_banner_expired, date)
                    setExpiryWarning(true)
                    remind(getString(R.string.sub_expired, date))
                }
                daysLeft < 7 -> {
                    val days = Math.ceil(daysLeft).toLong().coerceAtLeast(1)
                    val count = resources.getQuantityString(R.plurals.days_count, days.toInt(), days.toInt())
                    binding.expiry.text = getString(R.string.expiry_banner_soon, count, date)
                    setExpiryWarning(true)
                    remind(getString(R.string.sub_expires, count, date))
                }
                else -> {
                    binding.expiry.text = getString(R.string.expiry_banner_valid, date)
                    setExpiryWarning(false)
                }
            }
        }
    }

    /**
     * dp values are converted to pixels, so at density 2.0 the padding is 28 by 12 px. The text
     * size is set to 12 in both states.
     */
    private fun setExpiryWarning(on: Boolean) {
        if (on) {
            binding.expiry.setBackgroundResource(R.drawable.banner_warn_grad)
            val px14 = (14 * resources.displayMetrics.density).toInt()
            val px6 = (6 * resources.displayMetrics.density).toInt()
            binding.expiry.setPadding(px14, px6, px14, px6)
            binding.expiry.setTextColor(getColor(R.color.white))
        } else {
            binding.expiry.background = null
            binding.expiry.setPadding(0, 0, 0, 0)
            binding.expiry.setTextColor(getColor(R.color.text_muted))
        }
        binding.expiry.textSize = 12f
    }

    /**
     * reminded lives in the companion object and is shared by all instances, so the reminder
     * dialog appears at most once per process, even across recreate.
     */
    private fun remind(message: String) {
        if (reminded) return
        reminded = true
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.subscription_reminder))
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok), null)
            .show()
    }

    private fun showSupport() {
        // A non-blank QR payload is rendered by Qr.bitmap at size 480; blank support text falls
        // back to the default string.
        val view = layoutInflater.inflate(R.layout.dialog_support, null)
        bindSupport(view)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.support))
            .setView(view)
            .setPositiveButton(getString(R.string.close), null)
            .show()
        // Clears the dialog window background after show so only the inflated view draws the
        // dialog's look.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
    }

    private fun loadRemoteConfig() {
        lifecycleScope.launch {
            // A null config aborts the whole update and leaves previously stored values in place.
            val remote = withContext(Dispatchers.IO) { fetchConfig(this@HomeActivity) } ?: return@launch
            BrandManager.cache(this@HomeActivity, remote.brand)
            BrandManager.applyLogo(binding.logo)
            remote.support?.let { s ->
                Prefs.setSupport(this@HomeActivity, s.enabled, s.qr, s.text, s.qr_image)
            }
            // Written on every successful fetch, unlike the optional sections below, which are
            // stored only when present.
            Prefs.setParentalResetCode(this@HomeActivity, remote.parental_reset)
            remote.tuning?.let {
                Prefs.setServerTuning(this@HomeActivity, it.buffer_ms, it.live_offset_ms, it.epg_offset_min, it.stream_format, it.decoder)
            }
            remote.theme?.let {
                Prefs.setServerTheme(this@HomeActivity, it)
                // Only reload the layout if the theme actually changed
                if (Prefs.homeStyle(this@HomeActivity) != inflatedStyle) recreate()
            }
            remote.backdrop?.let { backdrop ->
                val slidesArr = JSONArray()
                for (s in backdrop.slides) slidesArr.put(JSONObject()
                    .put("u", s.url).put("k", s.kind)
                    .put("d", if (s.duration > 0) s.duration else backdrop.interval))
                val slidesJson = slidesArr.toString()
                val changed = backdrop.url != Prefs.backdropUrl(this@HomeActivity) ||
                    backdrop.kind != Prefs.backdropKind(this@HomeActivity) ||
                    slidesJson != Prefs.backdropSlides(this@HomeActivity)
                if (changed) {
                    Prefs.setBackdrop(this@HomeActivity, backdrop.url, backdrop.kind, slidesJson)
                    applyBackdrop()
                }
            }
            // A blank or missing footer hides the marquee; a TextView only scrolls a marquee while
            // it is selected.
            val msg = remote.footer?.trim().orEmpty()
            if (msg.isNotEmpty()) {
                binding.marquee.visibility = View.VISIBLE
                binding.marquee.text = msg
                binding.marquee.isSelected = true // start scrolling
            } else binding.marquee.visibility = View.GONE

            // Remote auto-update
            remote.app?.let { a ->
                if (a.auto && a.code > 1 && a.url.isNotBlank()) {
                    UpdateManager.prompt(this@HomeActivity, a)
                }
            }
        }
    }

    /** Backdrop slideshow of images and videos. */
    private fun applyBackdrop() {
        // Reference themes skip the backdrop.
        if (inflatedStyle in listOf(6, 7, 8, 9, 11)) return
        // Stop any previous rotation first.
        backdropHandler.removeCallbacks(backdropTick)
        // Slides are re-read on every call, and onResume calls this, so the slideshow restarts at
        // slide 0 after each resume. With no slides, only style 4 stops the video and shows the
        // static image; other styles keep their views as they are.
        val slides = parseBackdropSlides()
        if (slides.isEmpty()) {
            if (inflatedStyle == 4) {
                binding.root.findViewById<PlayerView?>(R.id.backdrop_video)?.let { stopBackdropVideo(it) }
                binding.root.findViewById<ImageView?>(R.id.backdrop_image)?.visibility = android.view.View.VISIBLE
            }
            return
        }
        // Views must exist first, because showSlide returns early when either backdrop view is
        // missing.
        ensureBackdropViews()
        backdropSlides = slides
        showSlide(0)
    }

    /** Adds backdrop views for layouts that don't declare them. */
    private fun ensureBackdropViews() {
        // Only backdrop_image is checked for. The video, image and scrim are inserted at indexes
        // 0, 1 and 2, so they sit in that order beneath every existing child. A root that is not a
        // ViewGroup gets nothing, and the slideshow then never shows.
        val r = binding.root as? android.view.ViewGroup ?: return
        if (r.findViewById<View>(R.id.backdrop_image) != null) return
        r.background = null
        r.addView(PlayerView(this).apply {
            id = R.id.backdrop_video
            useController = false
            visibility = View.GONE
            layoutParams = fullSizeParams()
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }, 0)
        r.addView(ImageView(this).apply {
            id = R.id.backdrop_image
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.home_bg)
            layoutParams = fullSizeParams()
        }, 1)
        r.addView(View(this).apply {
            setBackgroundResource(R.drawable.home_scrim)
            layoutParams = fullSizeParams()
        }, 2)
    }

    private fun fullSizeParams(): android.view.ViewGroup.LayoutParams =
        android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)

    /**
     * JSON errors are swallowed, and entries parsed before an error are kept. Entries without a
     * URL are skipped. d defaults to 8 seconds with a minimum of 1: a missing d gives 8000 ms and
     * d = 0 gives 1000 ms. If nothing parses, the single backdrop URL becomes one 8-second slide.
     */
    private fun parseBackdropSlides(): List<Slide> {
        val out = ArrayList<Slide>()
        val json = Prefs.backdropSlides(this)
        if (json.isNotBlank()) runCatching {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val rawUrl = o.optString("u").trim()
                if (rawUrl.isEmpty()) continue
                val duration = o.optInt("d", 8).coerceAtLeast(1)
                out.add(Slide(Updater.absolute(rawUrl), isVideoBackdrop(rawUrl, o.optString("k")), duration * 1_000L))
            }
        }
        if (out.isEmpty()) Prefs.backdropUrl(this).trim().takeIf { it.isNotEmpty() }?.let {
            out.add(Slide(Updater.absolute(it), isVideoBackdrop(it, Prefs.backdropKind(this)), 8_000L))
        }
        return out
    }

    /**
     * An explicit kind wins. Otherwise the URL's extension decides after the query is cut off and
     * the text lowercased: "clip.MP4?x=1" becomes "clip.mp4", which counts as video.
     */
    private fun isVideoBackdrop(rawUrl: String, kind: String): Boolean {
        return when (kind) {
            "video" -> true
            "image" -> false
            else -> {
                val url = rawUrl.substringBefore('?').lowercase()
                url.endsWith(".mp4") || url.endsWith(".m4v") ||
                    url.endsWith(".webm") || url.endsWith(".mkv") ||
                    url.endsWith(".mov") || url.endsWith(".ts")
            }
        }
    }

    private fun showSlide(index: Int) {
        if (backdropSlides.isEmpty()) return
        val image = binding.root.findViewById<ImageView?>(R.id.backdrop_image) ?: return
        val video = binding.root.findViewById<PlayerView?>(R.id.backdrop_video) ?: return
        // The double modulo keeps any index in range: with 3 slides, index 3 becomes 0 and index
        // -1 becomes 2.
        backdropIndex = ((index % backdropSlides.size) + backdropSlides.size) % backdropSlides.size
        val slide = backdropSlides[backdropIndex]

        if (slide.isVideo) {
            image.visibility = View.GONE
            video.visibility = View.VISIBLE
            // One player is built and reused. It is muted and set to repeat all, so a lone video
            // slide loops, and setMediaItem replaces whatever was playing.
            val player = backdropPlayer ?: PlayerFactory.build(this).also { p ->
                p.volume = 0f
                p.repeatMode = Player.REPEAT_MODE_ALL
                backdropPlayer = p
                video.player = p
            }
            player.setMediaItem(MediaItem.fromUri(slide.url))
            player.prepare()
            player.playWhenReady = true
        } else {
            // An image slide releases the video player, so the next video slide builds a new one.
            stopBackdropVideo(video)
            image.visibility = View.VISIBLE
            image.load(slide.url, backdropImageLoader) {
                crossfade(true)
                placeholder(R.drawable.home_bg)
                error(R.drawable.home_bg)
            }
        }

        // Removing first leaves at most one pending tick. With a single slide nothing is
        // scheduled, and a video keeps looping through its repeat mode.
        backdropHandler.removeCallbacks(backdropTick)
        if (backdropSlides.size > 1) {
            backdropHandler.postDelayed(backdropTick, slide.durationMs)
        }
    }

    /**
     * The player is released and detached from the view so a new one can be attached later.
     */
    private fun stopBackdropVideo(video: PlayerView) {
        video.visibility = View.GONE
        backdropPlayer?.release()
        backdropPlayer = null
        video.player = null
    }

    /** Full-screen image popup — tap anywhere to close. */
    private fun showImagePopup(url: String) {
        // Shown in a translucent full-screen dialog over a dimmed backdrop, with the image centred
        // and padded by 24 dp; tapping either the image or the backdrop dismisses it.
        val img = ImageView(this).apply {
            adjustViewBounds = true
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER)
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            load(url)
        }
        val bg = android.widget.FrameLayout(this).apply {
            setBackgroundColor(0xB3000000.toInt())
            addView(img)
        }
        val dlg = android.app.Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        dlg.setContentView(bg)
        dlg.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        bg.setOnClickListener { dlg.dismiss() }
        img.setOnClickListener { dlg.dismiss() }
        dlg.show()
    }

    override fun onResume() {
        super.onResume()
        // Recreate when the theme differs from the layout actually inflated
        if (Prefs.homeStyle(this) != inflatedStyle) { recreate(); return }
        // Posted immediately so the clock is correct at once, then every second.
        handler.post(tick)
        binding.footer.visibility = View.GONE
        UpdateManager.resumeIfPending(this)
        applyBackdrop()
    }

    /**
     * Stops the clock paired with the post in onResume.
     */
    override fun onPause() { super.onPause(); handler.removeCallbacks(tick) }

    override fun onStart() {
        super.onStart()
        // Paired with the stop call in onStop.
        referenceGuide?.start()
    }

    /**
     * referenceContent is asked first and referenceGuide second; true from either consumes the
     * event before normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Reference home content handles keys before the normal key dispatch.
        return referenceContent?.dispatch(event) == true ||
            referenceGuide?.dispatch(event) == true ||
            super.dispatchKeyEvent(event)
    }

    /**
     * Stops rotation and releases the backdrop player. onStart does not restart the backdrop, but
     * the applyBackdrop call in onResume does.
     */
    override fun onStop() {
        referenceGuide?.stop()
        super.onStop()
        backdropHandler.removeCallbacks(backdropTick)
        backdropPlayer?.release()
        backdropPlayer = null
        binding.root.findViewById<PlayerView?>(R.id.backdrop_video)?.player = null
    }

    /**
     * Process-wide flag for remind; it is never reset here.
     */
    companion object { private var reminded = false }
}
