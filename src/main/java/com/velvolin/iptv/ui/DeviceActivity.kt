/*
 * Runs the device activation screen, which registers this device with the server and shows its id,
 * key and a QR code for adding a playlist. Two coroutines start in onCreate and run side by side:
 * a registration retry loop and a poll loop that checks the server for an assigned playlist. A
 * manual form can instead submit an Xtream line, which is registered, verified, saved on the
 * server and then read back before it is activated locally. Both paths save the playlist locally,
 * mark it active, remember the panel assignment, clear catalog caches and then open the splash
 * screen. The shared submitting flag pauses polling while a manual submit runs.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velvolin.iptv.BuildConfig
import com.velvolin.iptv.R
import com.velvolin.iptv.core.BrandManager
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Net
import com.velvolin.iptv.core.PanelAssignment
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.core.ProviderHostPolicy
import com.velvolin.iptv.core.Qr
import com.velvolin.iptv.core.RegisterReq
import com.velvolin.iptv.core.verifyLine
import com.velvolin.iptv.databinding.ActivityDeviceBinding
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Device activation / add-playlist screen.
 *
 * Shows the Device ID and Device Key, a QR code linking to the portal's add
 * page, and an optional manual form for adding an Xtream playlist. Polls the
 * server for an assigned playlist and connects once one becomes active.
 */
class DeviceActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDeviceBinding
    /**
     * Set while a manual submit is in flight. It blocks a second submit and makes the poll loop
     * drop its results. Both coroutines run in lifecycleScope on the main thread, so they never
     * update it at the same time.
     */
    private var submitting = false
    /** True once the first successful poll has been seen (baseline established). */
    private var panelBaselineRead = false
    /** Panel-assignment fingerprint read from the first successful poll. Later
     *  polls compare against it to spot a changed assignment. */
    private var initialPanelFingerprint: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        BrandManager.applyLogo(binding.logo)

        val deviceId = Device.id(this)
        val key = Device.activationKey(this)
        // The QR code encodes this add page with the activation key as a query parameter, so
        // scanning it opens the page for this device.
        val portal = BuildConfig.PANEL_URL.trimEnd('/') + "/add"

        binding.valId.text = deviceId
        binding.valKey.text = key
        binding.subtitle.text = getString(R.string.scan_hint, portal)
        binding.qr.setImageBitmap(Qr.bitmap("$portal?key=$key", 512))

        // The back button appears only when a local playlist already exists, matching the
        // back-press handling below.
        if (Playlists.has(this)) {
            binding.btnBack.visibility = View.VISIBLE
            binding.btnBack.setOnClickListener { goToPlaylists() }
        }

        binding.btnSubmit.setOnClickListener { submitManual(deviceId, key) }

        // Registration and polling start together. Polling does not wait for registration, so
        // early polls may fail until the device is known to the server.
        ensureRegistered(deviceId, key)
        pollForPlaylist(deviceId, key)
    }

    // Registers the device on entry, retrying with backoff until it succeeds.
    private fun ensureRegistered(deviceId: String, key: String) {
        lifecycleScope.launch {
            var backoff = 2_000L
            while (true) {
                // Any failure, whether an exception or a non-2xx reply, counts as not registered.
                // The delay then grows 2s, 4s, 8s, 16s and stays at 30s until registration
                // succeeds or the screen's scope is cancelled.
                if (registerOk(deviceId, key)) return@launch
                delay(backoff)
                backoff = (backoff * 2).coerceAtMost(30_000L)
            }
        }
    }

    /**
     * Returns the HTTP success flag. runCatching turns any thrown error into false, so the retry
     * loop never ends with an exception.
     */
    private suspend fun registerOk(deviceId: String, key: String): Boolean = runCatching {
        val r = Net.device.register(
            RegisterReq(deviceId, key, Build.MODEL, "tv", "1.0.0")
        )
        r.isSuccessful
    }.getOrElse { false }

    private fun submitManual(deviceId: String, key: String) {
        val user = binding.inUser.text?.toString()?.trim().orEmpty()
        val pass = binding.inPass.text?.toString()?.trim().orEmpty()
        val name = binding.inName.text?.toString()?.trim().orEmpty().ifEmpty { getString(R.string.my_playlist) }
        val typedHost = binding.inHost.text?.toString()?.trim().orEmpty()
        // A blank host is allowed and sent as an empty string. A host that is typed but cannot be
        // normalized stops the submit with a toast, before any state changes.
        val host = if (typedHost.isBlank()) "" else {
            ProviderHostPolicy.normalize(typedHost) ?: run {
                Toast.makeText(this, getString(R.string.invalid_provider_host), Toast.LENGTH_LONG).show()
                return
            }
        }
        if (user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, getString(R.string.enter_user_pass), Toast.LENGTH_SHORT).show()
            return
        }
        // The guard sits after validation, so a rejected form never sets the flag or disables the
        // button.
        if (submitting) return
        submitting = true
        binding.btnSubmit.isEnabled = false
        binding.btnSubmit.text = getString(R.string.verifying)
        lifecycleScope.launch {
            try {
                // A registration that times out after 15s yields null, which becomes false. The
                // thrown IOException then ends up in the generic connection-failure toast below.
                val registered = withTimeoutOrNull(15_000L) {
                    val r = Net.device.register(
                        RegisterReq(deviceId, key, Build.MODEL, "tv", "1.0.0")
                    )
                    r.isSuccessful
                } ?: false
                if (!registered) throw IOException("registration")

                // Only BAD_CREDENTIALS stops here; every other line state goes on to saving. A
                // host resolved during verification is preferred over the normalized typed one.
                val (lineState, resolvedHost) = Catalog.verifyLine(this@DeviceActivity, host, user, pass)
                if (lineState == Catalog.LineCheck.BAD_CREDENTIALS) {
                    binding.btnSubmit.isEnabled = true
                    binding.btnSubmit.text = getString(R.string.login)
                    Toast.makeText(this@DeviceActivity, getString(R.string.bad_credentials), Toast.LENGTH_LONG).show()
                    return@launch
                }
                val canonicalHost = resolvedHost ?: host

                // Save the line on the server; only activate locally once the
                // server accepts it.
                val r = Net.device.addPlaylist(key, name, "xtream", canonicalHost, user, pass, "1")
                if (!r.isSuccessful) throw IOException("save HTTP ${r.code()}")
                val responseText = r.body()?.use { it.string() }
                // An empty or non-JSON body counts as saved; only an explicit
                // {"ok":false} is treated as an error.
                val j = runCatching { JSONObject(responseText ?: "") }.getOrNull()
                // JSONObject("") and non-JSON text throw, which gives null and counts as saved. A
                // body that parses as an object is refused only when "ok" is false; a missing
                // field counts as saved.
                if (j != null && !j.optBoolean("ok", true)) {
                    val msg = j.optString("message").ifBlank { getString(R.string.server_save_failed) }
                    Toast.makeText(this@DeviceActivity, msg, Toast.LENGTH_LONG).show()
                    return@launch
                }

                // Activate from the playlist the server returns, not from the
                // raw form values.
                val resp = runCatching { Net.device.playlist(deviceId, key) }.getOrNull()?.body()
                binding.btnSubmit.isEnabled = true
                binding.btnSubmit.text = getString(R.string.login)
                when {
                    resp?.status == "unauthorized" || resp?.status == "unofficial" -> {
                        // Excluded account: route to the exclusion screen.
                        startActivity(Intent(this@DeviceActivity, UnauthorizedActivity::class.java)
                            .putExtra("message", getString(R.string.not_official)))
                        finish()
                    }
                    resp != null && resp.status == "active" -> {
                        val p = resp.playlist ?: throw IOException("missing saved playlist")
                        // The server's copy must match what was typed. The host is compared only
                        // when one is known, so an empty canonicalHost skips the host check.
                        if (
                            p.username != user ||
                            p.password != pass ||
                            (canonicalHost.isNotEmpty() && ProviderHostPolicy.normalize(p.host) != canonicalHost)
                        ) {
                            Toast.makeText(this@DeviceActivity, getString(R.string.server_save_failed), Toast.LENGTH_LONG).show()
                            return@launch
                        }
                        // Local state is written in this order: stored playlist, list entry,
                        // active mark, then the assignment record tied to the new local id. Caches
                        // are cleared afterwards, so the splash screen reloads from the new line.
                        PlaylistStore.save(this@DeviceActivity, p, resp.expires_at)
                        val local = Playlists.addFromDto(this@DeviceActivity, p, resp.expires_at)
                        Playlists.markActive(this@DeviceActivity, local.id)
                        PanelAssignment.remember(
                            this@DeviceActivity,
                            p,
                            resp.expires_at,
                            local.id,
                            resp.assignment_revision
                        )
                        Catalog.clearCaches()
                        startActivity(
                            Intent(this@DeviceActivity, SplashActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        )
                        finish()
                    }
                    else -> {
                        Toast.makeText(
                            this@DeviceActivity,
                            getString(R.string.verify_failed),
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            } catch (ce: CancellationException) {
                // Rethrowing cancellation lets the coroutine stop when the screen is destroyed,
                // instead of showing a connection-failure toast.
                throw ce
            } catch (_: Exception) {
                Toast.makeText(this@DeviceActivity, getString(R.string.playlist_connection_failed), Toast.LENGTH_LONG).show()
            } finally {
                // Runs on every exit, including the early return@launch paths, so the poll loop
                // resumes and the button is re-enabled.
                submitting = false
                binding.btnSubmit.isEnabled = true
                binding.btnSubmit.text = getString(R.string.login)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // With any local playlist, back goes to the playlist list instead of leaving the app.
        if (Playlists.has(this)) goToPlaylists() else super.onBackPressed()
    }

    private fun goToPlaylists() {
        startActivity(Intent(this, PlaylistsActivity::class.java))
        finish()
    }

    private fun pollForPlaylist(deviceId: String, key: String) {
        lifecycleScope.launch {
            while (true) {
                // A timeout gives null and an exception also gives null, so a missed poll just
                // leads to the normal 4s wait.
                val pollResponse = runCatching {
                    // Cap a single request so a hung poll doesn't stall the loop.
                    withTimeoutOrNull(10_000L) { Net.device.playlist(deviceId, key) }
                }.getOrNull()
                val resp = pollResponse?.body()
                // Discard polls while a manual submit is in flight.
                if (submitting) {
                    delay(1000)
                    continue
                }
                // This is null when the server returns no playlist, for example before anything
                // has been assigned.
                val panelFingerprint = resp?.playlist?.let {
                    PanelAssignment.fingerprint(it, resp.expires_at)
                }

                // The first successful poll sets the baseline; if a local
                // playlist already exists, that assignment is not adopted.
                if (!panelBaselineRead &&
                    pollResponse?.isSuccessful == true
                ) {
                    // Only the first HTTP-successful poll sets the baseline, even if its body has
                    // no playlist, in which case the baseline is null.
                    panelBaselineRead = true
                    initialPanelFingerprint = panelFingerprint
                    if (Playlists.has(this@DeviceActivity)) {
                        delay(1000)
                        continue
                    }
                }

                // Only a fresh (or different) active assignment auto-logs in.
                val isActive = resp?.status == "active"
                // A stored playlist blocks auto-login unless the assignment changed. For example,
                // with baseline fingerprint A, later polls that return A do nothing, while a poll
                // that returns B logs in with B.
                if (isActive && resp?.playlist != null &&
                    (PlaylistStore.get(this@DeviceActivity) == null ||
                        panelFingerprint != initialPanelFingerprint)
                ) {
                    PlaylistStore.save(this@DeviceActivity, resp.playlist, resp.expires_at)
                    val local = Playlists.addFromDto(this@DeviceActivity, resp.playlist, resp.expires_at)
                    Playlists.markActive(this@DeviceActivity, local.id)
                    PanelAssignment.remember(
                        this@DeviceActivity,
                        resp.playlist,
                        resp.expires_at,
                        local.id,
                        resp.assignment_revision
                    )
                    Catalog.clearCaches()
                    startActivity(Intent(this@DeviceActivity, SplashActivity::class.java))
                    finish()
                    return@launch
                }
                // Any of these statuses ends polling and shows the exclusion screen with the
                // server's message.
                if (resp?.status in listOf("blocked", "disabled", "suspended", "unofficial", "unauthorized")) {
                    startActivity(Intent(this@DeviceActivity, UnauthorizedActivity::class.java)
                        .putExtra("message", resp?.message))
                    finish()
                    return@launch
                }
                // There are 4s between normal polls; the skip paths above wait only 1s.
                delay(4000)
            }
        }
    }

}
