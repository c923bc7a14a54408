/*
 * Runs the boot screen that, after an optional one-shot intro video, picks the next activity.
 * onCreate starts one coroutine that registers the device and then either opens the contact screen
 * or runs boot. boot branches into hotel room polling, or into device validation followed by
 * library preparation. Every exit goes through navigateTo, which acts only once and holds the
 * Intent in pendingNavigation while the intro still plays; finishIntro then starts it. Lifecycle
 * callbacks pause the intro, arm a 20 second timeout while started, and save introFinished so a
 * recreated screen skips the intro.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.velvolin.iptv.BuildConfig
import com.velvolin.iptv.R
import com.velvolin.iptv.core.BrandManager
import com.velvolin.iptv.core.BrandMedia
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.CustomerContact
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.EmailRequirement
import com.velvolin.iptv.core.Net
import com.velvolin.iptv.core.PanelAssignment
import com.velvolin.iptv.core.PlaylistCheckReq
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.RegisterReq
import com.velvolin.iptv.core.ensureBestHost
import com.velvolin.iptv.core.fixHost
import com.velvolin.iptv.databinding.ActivitySplashBinding
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Boot screen — decides where the app goes:
 *
 *  - HOTEL_MODE : ask for a room if none is set, then poll the backend until the room
 *                 is active (blocked → unauthorized screen) and open Home.
 *  - otherwise  : with a saved playlist, validate the device and open Home; without
 *                 one, show the pairing screen.
 */
class SplashActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before either coroutine starts, so every later reader sees it
     * initialised.
     */
    lateinit var binding: ActivitySplashBinding
    /**
     * Set once by navigateTo. It also ends the while loops in prepareLibrary and bootHotel, and
     * turns every later navigate call into a no-op, so only the first target wins.
     */
    private var navigated = false

    private var introOverlay: FrameLayout? = null
    private var introVideo: VideoView? = null
    private var introFinished = false
    /**
     * Intent held back by navigateTo while the intro is still on screen; finishIntro starts it and
     * clears it.
     */
    private var pendingNavigation: Intent? = null
    private val introHandler = Handler(Looper.getMainLooper())
    /**
     * Ends the intro if the video neither completes nor errors. onStart posts it, and onStop,
     * finishIntro and onDestroy remove it.
     */
    private val introTimeout = Runnable { finishIntro() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must be restored before setupIntro, which reads it to avoid replaying the intro after
        // the activity is recreated.
        introFinished = savedInstanceState?.getBoolean("intro_finished") ?: false
        setupIntro()

        BrandManager.applyLogo(binding.logo)
        BrandManager.applyAccent(binding.loader)

        if (BuildConfig.HOTEL_MODE) {
            binding.deviceInfo.visibility = View.VISIBLE
            binding.deviceInfo.text = getString(
                R.string.device_info_fmt,
                Device.id(this),
                Device.activationKey(this)
            )
        }

        // Runs on the main thread. register suspends on IO and finishes before the contact check
        // and boot, so boot always runs after the registration attempt.
        lifecycleScope.launch {
            binding.loader.setStatus(getString(R.string.loader_checking_device))
            register()                 // register this device with the backend
            binding.loader.setStatus(getString(R.string.loader_checking_playlist))
            // When needsSetup returns true, the contact screen replaces boot entirely; boot runs
            // only on the else branch.
            if (EmailRequirement.needsSetup("gronk", BuildConfig.ACTIVATION_CODES, CustomerContact.complete(this@SplashActivity))) {
                navigate(CustomerContactActivity::class.java)
            } else {
                boot()
            }
        }
        // Runs in parallel with boot and is never awaited, so a slow background load cannot delay
        // navigation.
        lifecycleScope.launch(Dispatchers.IO) { loadBackground(this@SplashActivity) }
        refreshExpiryInBackground()
    }

    /** Blocking: used at boot before we decide where to navigate. */
    private suspend fun register() {
        // Hotel builds skip registration; bootHotel talks to the backend through playlistCheck
        // instead.
        if (BuildConfig.HOTEL_MODE) return
        withContext(Dispatchers.IO) {
            // runCatching swallows any network or HTTP failure and the result is discarded, so
            // registration can never stop boot. The expiry is sent only when positive and the host
            // only when non-blank; otherwise both are null.
            runCatching {
                Net.device.register(
                    RegisterReq(
                        Device.id(this@SplashActivity),
                        Device.activationKey(this@SplashActivity),
                        Build.MODEL,
                        "tv",
                        "1.0.0",
                        Prefs.lastExpiryMs(this@SplashActivity).takeIf { it > 0 },
                        PlaylistStore.get(this@SplashActivity)?.host?.takeIf { it.isNotBlank() },
                        Prefs.roomNumber(this@SplashActivity),
                    )
                )
            }
        }
    }

    /**
     * Background refresh that does NOT block startup, so the cached expiry stays
     * reasonably fresh without delaying Home.
     */
    private fun refreshExpiryInBackground() {
        // With no saved playlist there is nothing to refresh, so no coroutine is started.
        if (!PlaylistStore.has(this)) return
        lifecycleScope.launch(Dispatchers.IO) { refreshExpiry(this@SplashActivity) }
    }

    /**
     * Decides Home vs the pairing screen from LOCAL state (saved playlist), so a TV
     * with a playlist boots into Home even with the server down (offline-first). The
     * backend is a soft check: while reachable it flips blocked/pending; when
     * unreachable we run on what's saved.
     */
    private suspend fun boot() {
        // Hotel overrides the whole device lifecycle (room code, waiting screen).
        if (BuildConfig.HOTEL_MODE) { bootHotel(); return }

        // Pairing is decided from local state only; the 1.5 s delay keeps the splash visible
        // before switching.
        if (!PlaylistStore.has(this)) {
            // No provisioned playlist yet — just (re)show the pairing screen.
            delay(1500)
            navigate(ActivationActivity.pairingScreen())
            return
        }
        // Have a playlist: best-effort block check (offline-safe), then prepare the
        // content BEFORE leaving the splash.
        if (!validateDevice()) return
        // Home opens only on true. False means prepareLibrary already navigated elsewhere or the
        // user closed the dialog.
        if (prepareLibrary()) navigate(HomeActivity::class.java)
    }

    /**
     * Loads the catalog BEFORE entering Home. Returns true when Home can open; when
     * the sync fails the user can retry or continue with the saved library.
     */
    private suspend fun prepareLibrary(): Boolean {
        binding.loader.setStatus(getString(R.string.loader_reading_library))
        // Loading from disk first keeps the in-memory catalog filled even if the network sync
        // below fails.
        Catalog.loadFromDisk(this)
        // When savedLibraryFresh reports true, the sync loop is skipped entirely.
        if (withContext(Dispatchers.IO) { savedLibraryFresh(this@SplashActivity) }) return true          // cache fresh → instant Home
        // Pick the best reachable panel host before syncing.
        if (Catalog.isXtreamType(this) && !Catalog.needsHost(this)) {
            binding.loader.setStatus(getString(R.string.finding_server))
            // Runs only for Xtream playlists that already have a host; needsHost cases are handled
            // inside the loop by fixHost.
            withContext(Dispatchers.IO) { Catalog.ensureBestHost(this@SplashActivity) }
        }
        // Limits the better-host attempt to once per call. Example: sync fails, a better host is
        // found and the loop runs again; if that second sync also fails, the dialog is shown.
        var switchedLibraryHost = false
        // Every pass makes status and loader visible again, because a failed pass hides the loader
        // before showing the dialog.
        while (!navigated) {
            binding.status.visibility = View.VISIBLE
            binding.loader.visibility = View.VISIBLE
            binding.status.text = getString(R.string.preparing_library)
            // No usable host yet: resolve it before syncing.
            if (Catalog.needsHost(this)) {
                withContext(Dispatchers.IO) { Catalog.fixHost(this@SplashActivity) }
            }
            // Progress updates go through runOnUiThread so the views change on the main thread
            // whichever thread reports progress.
            val ok = Catalog.syncAll(this, forceFull = false) { kind, done, total ->
                runOnUiThread {
                    val message = getString(R.string.syncing_fmt, kind, done, total)
                    binding.status.text = message
                    binding.loader.setStatus(message)
                }
            }
            if (ok) return true
            if (!switchedLibraryHost && Catalog.isXtreamType(this)) {
                binding.status.text = getString(R.string.finding_server)
                val better = withContext(Dispatchers.IO) {
                    PlaylistRecovery.verifiedBetterHost(this@SplashActivity)
                }
                switchedLibraryHost = true
                // The flag is set even when no host is found, so a null result falls straight
                // through to the failure handling.
                if (better != null) continue
            }
            // Sync failed: hand over to playlist recovery if enabled, otherwise let
            // the user retry or keep the saved library.
            binding.loader.visibility = View.GONE
            binding.status.text = getString(R.string.catalog_refresh_failed)
            // Returns false after handing over so boot does not also try to open Home.
            if (PlaylistRecovery.enabled(this)) {
                navigateTo(PlaylistRecovery.intent(this))
                return false
            }
            val hasSavedLibrary = withContext(Dispatchers.IO) {
                // An Xtream playlist always counts as having a saved library. Other types count
                // only when loadFromDisk returns a non-empty result.
                Catalog.isXtreamType(this@SplashActivity) || !Catalog.loadFromDisk(this@SplashActivity).isNullOrEmpty()
            }
            // Suspends until a button is tapped. The dialog is not cancelable, so back cannot
            // dismiss it without resuming the coroutine.
            val retry = suspendCancellableCoroutine<Boolean> { continuation ->
                val dialog = AlertDialog.Builder(this)
                    .setTitle(R.string.s_reload)
                    .setMessage(R.string.catalog_refresh_failed)
                    .setCancelable(false)
                    .setPositiveButton(R.string.catalog_retry) { _, _ ->
                        continuation.resume(true)
                    }
                    .setNegativeButton(
                        if (hasSavedLibrary) R.string.catalog_use_saved else R.string.close
                    ) { _, _ ->
                        if (!hasSavedLibrary) finish()
                        // With no saved library the button reads Close and finishes the activity
                        // first. false is returned either way, so boot never opens Home.
                        continuation.resume(false)
                    }
                    .create()
                continuation.invokeOnCancellation { dialog.dismiss() }
                dialog.show()
            }
            // Retry loops back for another sync. Otherwise hasSavedLibrary becomes the result, so
            // true opens Home on the saved data.
            if (!retry) return hasSavedLibrary
        }
        // Reached only once navigated has become true.
        return false
    }

    /**
     * Hotel boot: a room was set on RoomActivity (first run), or re-read from prefs.
     * Then poll the backend every 4s until the room is active. With no server
     * reachable and a playlist already saved locally, open it (never a dead end).
     */
    private suspend fun bootHotel() {
        val roomCode = Prefs.roomNumber(this)
        // Without a stored room, the room entry screen takes over.
        if (roomCode.isNullOrBlank()) { navigate(RoomActivity::class.java); return }
        // Instant re-launch: paint the saved catalog before the network loop.
        Catalog.loadFromDisk(this)
        binding.status.visibility = View.VISIBLE
        binding.status.text = getString(R.string.room_waiting)
        val androidId = Device.id(this)
        val expectedKey = Device.activationKey(this)
        while (!navigated) {
            val resp = withContext(Dispatchers.IO) {
                try {
                    // Exceptions become null, meaning unreachable. HTTP error codes still produce
                    // a response and are judged by code and status.
                    Net.player.playlistCheck(PlaylistCheckReq(android_id = androidId, activation_key = expectedKey))
                } catch (_: Exception) { null }
            }
            val body = resp?.body()
            val pl = body?.playlist
            // When the backend is unreachable and nothing is saved, the loop keeps waiting. With a
            // saved playlist it runs offline, and the return runs whatever prepareLibrary answers.
            if (resp == null) {
                // Backend unreachable: work offline from what's saved.
                if (PlaylistStore.has(this)) { if (prepareLibrary()) navigate(HomeActivity::class.java); return }
            } else {
                // A 404 or a removal status forgets the room, clears the block flag, wipes
                // playlists and catalog, and starts again from room entry.
                if (resp.code() == 404 || body?.status in listOf("deleted", "removed", "not_found", "unpaired")) {
                    Prefs.clearRoom(this); Prefs.setDeviceBlocked(this, false)
                    PlaylistStore.clear(this); Playlists.clear(this); Catalog.invalidate(this)
                    navigate(RoomActivity::class.java); return
                }
                if (body?.status in listOf("blocked", "disabled", "suspended", "unauthorized", "unofficial")) {
                    // Blocking keeps the room and playlist; only the flag is set, so a later
                    // active status can clear it.
                    Prefs.setDeviceBlocked(this, true)   // keep this TV personalised; marked unauthorized
                    navigateBlocked(body?.message); return
                }
                if (body?.status == "active" && pl != null) {
                    Prefs.setDeviceBlocked(this, false)
                    // The playlist is persisted in the store, added to the list, marked active,
                    // and its assignment remembered before the library is prepared. The trailing
                    // return runs whatever prepareLibrary answers.
                    PlaylistStore.save(this, pl, body.expires_at)
                    val e = Playlists.addFromDto(this, pl, body.expires_at); Playlists.markActive(this, e.id)
                    PanelAssignment.remember(this, pl, body.expires_at, e.id, body.assignment_revision)
                    if (prepareLibrary()) navigate(HomeActivity::class.java); return
                }
                // any other status → stays in the room loop (waiting / not assigned)
            }
            // Any other status, or an unreachable backend with nothing saved, waits 4 s and polls
            // again.
            delay(4000)
        }
    }

    /**
     * Checks with the backend whether this device is still authorised. Returns true to
     * continue into the app, false when wiped or navigating to the blocked screen.
     * Any connection problem fails OPEN (the device keeps working offline) so a server
     * outage never bricks the TV.
     */
    private suspend fun validateDevice(): Boolean {
        // A null result here means the request itself failed.
        val resp = withContext(Dispatchers.IO) { fetchDeviceResponse(this@SplashActivity) }
        if (resp == null) {
            // Fail-open applies only to a TV that is not already flagged; a flagged TV stays on
            // the blocked screen while offline.
            if (Prefs.isDeviceBlocked(this)) { navigateBlocked(null); return false }
            return true
        }
        // 404 means this device no longer exists on the backend — wipe and re-pair
        // instead of playing from the cached playlist.
        if (resp.code() == 404) { wipeAndRepair(); return false }
        val r = resp.body()
        if (r == null) {
            // Couldn't read the answer — fail open: keep a locally block-flagged TV
            // blocked, otherwise let it play.
            if (Prefs.isDeviceBlocked(this)) { navigateBlocked(null); return false }
            return true
        }
        when (r.status) {
            "active" -> {
                Prefs.setDeviceBlocked(this, false)
                // Only an active answer that carries a playlist updates local state; active
                // without one just clears the block flag.
                r.playlist?.let { pl ->                       // re-anchor if the active playlist changed upstream
                    val prefs = getSharedPreferences("trex_hosts", MODE_PRIVATE)
                    val incomingHost = pl.host.orEmpty()
                    // The cached host of the same account is kept unless the panel
                    // reports a different, non-blank host than last time.
                    val hostUnchanged = prefs.getString("panel_host", null) == incomingHost
                    prefs.edit().putString("panel_host", incomingHost).apply()
                    val cached = PlaylistStore.get(this)
                    // Keeps the cached host only for the same username when the panel host is
                    // unchanged or blank. Example: stored "a", incoming "a", cached "b" plays from
                    // "b". Incoming "c" plays from "c". A blank incoming host keeps "b".
                    val cachedHost = cached?.host?.takeIf {
                        it.isNotBlank() &&
                            cached.username == pl.username &&
                            (hostUnchanged || incomingHost.isBlank())
                    }
                    val playback = if (cachedHost != null) {
                        pl.copy(host = cachedHost)
                    } else {
                        pl
                    }
                    PlaylistStore.save(this, playback, r.expires_at)
                    val e = Playlists.addFromDto(this, playback, r.expires_at); Playlists.markActive(this, e.id)
                    // The assignment stores pl with the panel's own host, not the playback copy
                    // that may carry the cached host.
                    PanelAssignment.remember(this, pl, r.expires_at, e.id, r.assignment_revision)
                }
                return true
            }
            "suspended", "blocked", "disabled", "unauthorized", "unofficial" -> {
                // Only the block flag changes; stored playlists remain for when the device is
                // unblocked.
                Prefs.setDeviceBlocked(this, true)
                navigateBlocked(r.message)                // keep personalisation intact
                return false
            }
            "expired" -> return true       // still playable
            "unpaired", "removed", "deleted", "not_found" -> {
                wipeAndRepair()
                return false
            }
            else -> {
                // An unknown status that still carries a playlist lets the device continue.
                if (r.playlist != null) return true
                // Any other status without a playlist is a pairing state. A pending
                // device that still holds a panel assignment drops only that playlist
                // and returns to the pairing screen; everything else is wiped.
                val held = PanelAssignment.detachTarget(this)
                    ?.takeIf { r.status == "pending" }
                // Only a pending device with a detach target takes this branch. It drops just that
                // one playlist and keeps the others, unlike wipeAndRepair.
                if (held != null) {
                    Playlists.remove(this, held)
                    Prefs.clearLastLive(this)
                    PlaylistStore.clear(this)
                    Catalog.invalidate(this)
                    navigate(ActivationActivity.pairingScreen())
                    return false
                }
                wipeAndRepair()
                return false
            }
        }
    }

    /**
     * Forget a displaced / detached device and walk it back to the pairing screen so
     * it can be paired again.
     */
    private fun wipeAndRepair() {
        // Requests a detach with null before clearing the block flag, last live state, playlist
        // store, playlists and catalog.
        PanelAssignment.requestDetach(this, null)
        Prefs.setDeviceBlocked(this, false)
        Prefs.clearLastLive(this)
        PlaylistStore.clear(this)
        Playlists.clear(this)
        Catalog.invalidate(this)
        navigate(ActivationActivity.pairingScreen())
    }

    private fun setupIntro() {
        val intro = BrandMedia.intro(this)
        // A 0 from BrandMedia.intro, or an intro that already ran, marks it finished so navigateTo
        // starts activities immediately.
        if (intro == 0 || introFinished) {
            introFinished = true
            return
        }
        val overlay = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val video = VideoView(this)
        overlay.addView(video, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        ))
        // addContentView stacks the black overlay over the binding root, hiding the splash until
        // finishIntro removes it.
        addContentView(overlay, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        introOverlay = overlay
        introVideo = video
        video.setOnCompletionListener { finishIntro() }
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own; the intro simply ends.
        video.setOnErrorListener { _, _, _ -> finishIntro(); true }
        video.setOnPreparedListener { player ->
            player.isLooping = false
            // Starts only when at least STARTED. Otherwise the start call in onStart begins
            // playback.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) video.start()
        }
        // Builds an android.resource URI from the package name and the intro resource id.
        video.setVideoURI(Uri.parse("android.resource://$packageName/$intro"))
    }

    private fun finishIntro() {
        // Completion, error and timeout can each call this; the guard makes the later calls
        // no-ops.
        if (introFinished) return
        introFinished = true
        introHandler.removeCallbacks(introTimeout)
        introVideo?.stopPlayback()
        introVideo = null
        introOverlay?.let { if (it.parent is ViewGroup) (it.parent as ViewGroup).removeView(it) }
        introOverlay = null
        // Starts the navigation parked by navigateTo while the intro played, then closes the
        // splash.
        pendingNavigation?.let {
            pendingNavigation = null
            startActivity(it)
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        if (!introFinished) {
            introVideo?.start()
            // Re-armed on every start and removed in onStop, so time spent in the background does
            // not count toward the 20 s.
            introHandler.postDelayed(introTimeout, 20_000L)
        }
    }

    override fun onStop() {
        introHandler.removeCallbacks(introTimeout)
        introVideo?.pause()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("intro_finished", introFinished)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Clears every pending message on the handler, including the timeout, so finishIntro
        // cannot run after destruction.
        introHandler.removeCallbacksAndMessages(null)
        introVideo?.stopPlayback()
        introVideo = null
        super.onDestroy()
    }

    private fun navigateBlocked(message: String?) {
        val i = Intent(this, UnauthorizedActivity::class.java)
            .putExtra("message", message ?: getString(R.string.device_blocked))
        navigateTo(i)
    }

    private fun navigate(target: Class<*>) {
        navigateTo(Intent(this, target))
    }

    private fun navigateTo(intent: Intent) {
        // The first call wins. Later ones, for example a Home navigation after recovery has
        // already taken over, are dropped.
        if (navigated) return
        navigated = true
        if (!introFinished) {
            // Parked until finishIntro runs, so the intro is never cut short by a fast boot.
            pendingNavigation = intent
            return
        }
        startActivity(intent)
        finish()
    }
}
