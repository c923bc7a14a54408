/*
 * Builds the settings screen from a list of tiles, each pairing an icon and a label with an action
 * that opens a dialog, writes a value through Prefs, or starts another screen. onCreate first
 * decides whether this instance or ReferenceSettingsActivity should show the screen, based on home
 * style 6. It then fills the footer and builds the tile list, dropping some tiles in hotel mode.
 * The tiles go to GuideSettingsPanel, to ReferenceSettingsScreen, or to a grid RecyclerView
 * through TileAdapter. Most choice tiles use choose, which maps a stored value to a list index and
 * back. Slow work runs in lifecycleScope, and the reloadingPlaylist flag keeps playlist reloads
 * from overlapping.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.BuildConfig
import com.velvolin.iptv.R
import com.velvolin.iptv.core.BrandManager
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.Warp
import com.velvolin.iptv.core.fixHost
import com.velvolin.iptv.databinding.ActivitySettingsBinding
import com.velvolin.iptv.ui.widget.SciFiTileDrawable
import kotlinx.coroutines.launch

/**
 * Declared open; onCreate tests whether the running instance is a ReferenceSettingsActivity and,
 * if so, sends the same tiles to a different panel.
 */
open class SettingsActivity : AppCompatActivity() {

    /**
     * Set just before a reload coroutine starts and cleared in its finally block, so extra taps on
     * the reload tile are ignored while one is in flight.
     */
    private var reloadingPlaylist = false

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED. Once the system VPN consent screen returns, RESULT_OK
     * continues into doEnableWarp and any other result only shows the denial toast.
     */
    private val vpnPermission: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) doEnableWarp() else toast(getString(R.string.vpn_denied))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Home style 6 belongs to ReferenceSettingsActivity and every other style to this class. A
        // wrongly typed instance starts the other activity, finishes, and returns before inflating
        // anything. Example: with style 6 saved, a plain SettingsActivity launch hands over to
        // ReferenceSettingsActivity.
        if (Prefs.homeStyle(this) != 6 && this is ReferenceSettingsActivity) {
            startActivity(Intent(this, SettingsActivity::class.java)); finish(); return
        }
        if (Prefs.homeStyle(this) == 6 && this !is ReferenceSettingsActivity) {
            startActivity(Intent(this, ReferenceSettingsActivity::class.java)); finish(); return
        }
        val b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }

        val rights = BrandManager.footerText(this)
            ?: getString(R.string.copyright_fmt, applicationInfo.loadLabel(packageManager))
        // Joins device id, activation key and rights with spaced middle dots; this same text is
        // passed to the reference panels further down.
        b.footer.text = "${getString(R.string.mac_address)}: ${Device.id(this)}" +
            "    \u00b7    ${getString(R.string.device_key)}: ${Device.activationKey(this)}" +
            "    \u00b7    $rights"
        BrandManager.applyTextColor(b.footer)
        // Sci-fi tile panel behind the footer meta line.
        b.footer.background = SciFiTileDrawable(resources.displayMetrics.density)
        // Padding is applied after the background so the text sits inside the tile frame, e.g. 28
        // dp horizontally and 11 dp vertically.
        b.footer.setPadding(dp(28), dp(11), dp(28), dp(11))
        // Runs after the sci-fi drawable is set, so in activation-code builds the pill drawable
        // replaces it; the root and back button also switch to the dark styling.
        if (BuildConfig.ACTIVATION_CODES) {
            b.root.setBackgroundColor(getColor(R.color.bg_dark))
            b.btnBack.setBackgroundResource(R.drawable.icon_circle_bg)
            b.footer.setBackgroundResource(R.drawable.playlist_pill)
        }

        // The order here is the grid order. Each label string id also serves as the tile's
        // identity for the hotel-mode filter and the reference panels.
        val actions = listOf(
            Tile(R.drawable.ic_add, R.string.s_add_playlist) {
                startActivity(Intent(this, ActivationActivity.pairingScreen()))
            },
            Tile(R.drawable.ic_lock, R.string.s_parental) { parental() },
            Tile(R.drawable.ic_lock, R.string.s_parental_lock) { parentalLock() },
            Tile(R.drawable.ic_guide, R.string.s_change_playlist) {
                startActivity(Intent(this, PlaylistsActivity::class.java))
            },
            Tile(R.drawable.ic_refresh, R.string.s_reload) { reloadPlaylist() },
            Tile(R.drawable.ic_clock, R.string.s_auto_refresh) {
                val opts = arrayOf(
                    getString(R.string.refresh_manual), getString(R.string.refresh_1d),
                    getString(R.string.refresh_3d), getString(R.string.refresh_1w),
                    getString(R.string.refresh_1m))
                // Day counts parallel to opts. A saved value missing from the list gives indexOf
                // -1, and coerceAtLeast turns that into the Manual entry. Example: saved 3
                // preselects index 2, the 3-day option.
                val values = arrayOf(0, 1, 3, 7, 30)
                choose(R.string.s_auto_refresh, opts,
                    values.indexOf(Prefs.refreshDays(this)).coerceAtLeast(0)) {
                    Prefs.setRefreshDays(this, values[it])
                }
            },
            Tile(R.drawable.ic_globe, R.string.contact_title) {
                startActivity(Intent(this, CustomerContactActivity::class.java)
                    .putExtra("edit", true))
            },
            Tile(R.drawable.ic_globe, R.string.s_change_language) { chooseLanguage() },
            Tile(R.drawable.ic_layout, R.string.s_change_layout) {
                choose(R.string.s_change_layout,
                    arrayOf(getString(R.string.layout_grid), getString(R.string.layout_list)),
                    if (Prefs.layout(this) == "list") 1 else 0) {
                    Prefs.setLayout(this, if (it == 1) "list" else "grid")
                }
            },
            Tile(R.drawable.ic_layout, R.string.s_theme) {
                // The eleven names must stay in the same order as homeStyleIds. After saving,
                // recreate reruns onCreate, so choosing id 6 makes the recreated screen hand over
                // to ReferenceSettingsActivity.
                val ids = Prefs.homeStyleIds
                choose(R.string.s_theme,
                    arrayOf(getString(R.string.theme_grid), getString(R.string.theme_cluster),
                        getString(R.string.theme_hero), getString(R.string.theme_list),
                        getString(R.string.theme_backdrop), getString(R.string.theme_showcase),
                        "TiviMate", "XCIPTV", "IPTV Smarters", "Televizo", "Apple TV"),
                    ids.indexOf(Prefs.homeStyle(this)).coerceAtLeast(0)) {
                    Prefs.setHomeStyle(this, ids[it]); recreate()
                }
            },
            Tile(R.drawable.ic_eye_off, R.string.s_hide_live) { hideCats("live") },
            Tile(R.drawable.ic_eye_off, R.string.s_hide_vod) { hideCats("vod") },
            Tile(R.drawable.ic_eye_off, R.string.s_hide_series) { hideCats("series") },
            Tile(R.drawable.ic_trash, R.string.s_clear_live) { clearHistory("live") },
            Tile(R.drawable.ic_trash, R.string.s_clear_movies) { clearHistory("movie") },
            Tile(R.drawable.ic_trash, R.string.s_clear_series) { clearHistory("series") },
            Tile(R.drawable.ic_sort, R.string.s_live_sort) {
                choose(R.string.s_live_sort,
                    arrayOf(getString(R.string.sort_default), getString(R.string.sort_name)),
                    if (Prefs.liveSort(this) == "name") 1 else 0) {
                    Prefs.setLiveSort(this, if (it == 1) "name" else "default")
                }
            },
            Tile(R.drawable.ic_live, R.string.s_stream_format) {
                val opts = arrayOf("TS", "M3U8", getString(R.string.dev_auto))
                // Unknown stored formats fall back to TS at index 0; the pick is written back as a
                // lowercase key.
                val sel = when (Prefs.streamFormat(this)) { "m3u8" -> 1; "auto" -> 2; else -> 0 }
                choose(R.string.s_stream_format, opts, sel) {
                    Prefs.setStreamFormat(this, when (it) { 1 -> "m3u8"; 2 -> "auto"; else -> "ts" })
                }
            },
            Tile(R.drawable.ic_launch, R.string.s_external) {
                val opts = arrayOf(getString(R.string.player_internal), "VLC", "MX Player")
                // Anything other than vlc or mx, including no value, shows and saves as the
                // internal player.
                val sel = when (Prefs.externalPlayer(this)) { "vlc" -> 1; "mx" -> 2; else -> 0 }
                choose(R.string.s_external, opts, sel) {
                    Prefs.setExternalPlayer(this, when (it) { 1 -> "vlc"; 2 -> "mx"; else -> "internal" })
                }
            },
            Tile(R.drawable.ic_live, R.string.s_picture) {
                // Built directly rather than through choose so that a note dialog can follow the
                // save: the mode is stored, the chooser is dismissed, then the note appears.
                AlertDialog.Builder(this).setTitle(R.string.s_picture)
                    .setSingleChoiceItems(
                        arrayOf(getString(R.string.picture_original), getString(R.string.picture_soft)),
                        if (Prefs.pictureMode(this) == "soft") 1 else 0
                    ) { d, w ->
                        Prefs.setPictureMode(this, if (w == 1) "soft" else "original"); d.dismiss()
                        AlertDialog.Builder(this).setMessage(R.string.picture_note)
                            .setPositiveButton(android.R.string.ok, null).show()
                    }
                    .setNegativeButton(R.string.cancel, null).show()
            },
            Tile(R.drawable.ic_live, R.string.s_decoder) {
                val opts = arrayOf(getString(R.string.dec_auto),
                    getString(R.string.dec_hardware), getString(R.string.dec_software))
                // Saved keys are hw, sw and auto; any other value selects Auto.
                val sel = when (Prefs.userDecoder(this)) { "hw" -> 1; "sw" -> 2; else -> 0 }
                choose(R.string.s_decoder, opts, sel) {
                    Prefs.setUserDecoder(this, when (it) { 1 -> "hw"; 2 -> "sw"; else -> "auto" })
                }
            },
            Tile(R.drawable.ic_live, R.string.s_automatic) {
                choose(R.string.s_automatic,
                    arrayOf(getString(R.string.off), getString(R.string.on)),
                    if (Prefs.autoPlay(this)) 1 else 0) {
                    // Index 1 stores true, index 0 stores false; the time-format tile below uses
                    // the same mapping.
                    Prefs.setAutoPlay(this, it == 1)
                }
            },
            Tile(R.drawable.ic_clock, R.string.s_time_format) {
                choose(R.string.s_time_format,
                    arrayOf(getString(R.string.fmt_12h), getString(R.string.fmt_24h)),
                    if (Prefs.is24h(this)) 1 else 0) {
                    Prefs.setTimeFormat(this, it == 1)
                }
            },
            Tile(R.drawable.ic_cc, R.string.s_subtitle) {
                val opts = arrayOf(getString(R.string.sub_small),
                    getString(R.string.sub_normal), getString(R.string.sub_large))
                // Unlike the other choices, the fallback here is the middle entry: an unknown size
                // selects normal at index 1.
                val sel = when (Prefs.subtitleSize(this)) { "small" -> 0; "large" -> 2; else -> 1 }
                choose(R.string.s_subtitle, opts, sel) {
                    Prefs.setSubtitleSize(this, when (it) { 0 -> "small"; 2 -> "large"; else -> "normal" })
                }
            },
            Tile(R.drawable.ic_guide, R.string.s_epg_sources) { EpgSourcesDialog.show(this) },
            Tile(R.drawable.ic_clock, R.string.s_epg_offset) {
                // Offsets in minutes, kept parallel to the labels below. A saved offset not in
                // this list preselects device time at index 0. Example: -60 is at index 6, so -1h
                // is preselected.
                val steps = intArrayOf(0, 30, 60, 120, 180, -30, -60, -120, -180)
                val opts = arrayOf(getString(R.string.epg_device_time),
                    "+30m", "+1h", "+2h", "+3h", "-30m", "-1h", "-2h", "-3h")
                val cur = steps.indexOf(Prefs.epgOffsetMin(this)).coerceAtLeast(0)
                choose(R.string.s_epg_offset, opts, cur) {
                    Prefs.setEpgOffsetMin(this, steps[it])
                }
            },
            Tile(R.drawable.ic_refresh, R.string.s_update) {
                com.velvolin.iptv.core.UpdateManager.check(this)
            },
            Tile(R.drawable.ic_movies, R.string.artwork_credits) {
                // The credits view is built in code: a logo in a fixed 160 by 24 dp box above
                // white 14sp body text, wrapped in a ScrollView so long text can scroll.
                val view = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(24), dp(12), dp(24), dp(16))
                    addView(
                        androidx.appcompat.widget.AppCompatImageView(this@SettingsActivity).apply {
                            setImageResource(R.drawable.tmdb_logo)
                            contentDescription = "TMDB"
                            scaleType = android.widget.ImageView.ScaleType.FIT_START
                        },
                        LinearLayout.LayoutParams(dp(160), dp(24)),
                    )
                    addView(TextView(this@SettingsActivity).apply {
                        setText(R.string.artwork_credits_body)
                        setTextColor(Color.WHITE)
                        textSize = 14f
                        setPadding(0, dp(16), 0, 0)
                    })
                }
                AlertDialog.Builder(this)
                    .setTitle(R.string.artwork_credits)
                    .setView(ScrollView(this).apply { addView(view) })
                    .setNeutralButton(R.string.player_library_license) { _, _ ->
                        val src = assets.open("licenses/libvlc-source.txt")
                            .bufferedReader(Charsets.UTF_8).use { it.readText() }
                        val lgpl = assets.open("licenses/libvlc-LGPL-2.1.txt")
                            .bufferedReader(Charsets.UTF_8).use { it.readText() }
                        AlertDialog.Builder(this)
                            .setTitle(R.string.player_library_license)
                            .setMessage("$src\n\n$lgpl")
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            },
            Tile(R.drawable.ic_wrench, R.string.s_fix_stream) { fixStreaming() },
            Tile(R.drawable.ic_shield, R.string.s_warp) { toggleWarp() },
            Tile(R.drawable.ic_person, R.string.s_account) {
                // Activation-code builds open a separate account screen; other builds edit
                // credentials inline through account().
                if (BuildConfig.ACTIVATION_CODES)
                    startActivity(Intent(this, AccountActivity::class.java))
                else account()
            },
        )

        // Hotel mode hides the playlist add / change / account controls.
        val visible = if (BuildConfig.HOTEL_MODE) actions.filter {
            // Hotel mode drops tiles by label id, so a tile keeps or loses its place based on its
            // string resource alone.
            it.label !in listOf(
                R.string.s_add_playlist, R.string.s_change_playlist, R.string.s_account
            )
        } else actions

        // Both branches return before the RecyclerView is set up, so the grid adapter is attached
        // only for styles that are neither the reference subclass nor 8, 9 or 11. Each branch gets
        // only labels and actions, not icons.
        if (this is ReferenceSettingsActivity) {
            GuideSettingsPanel.show(this, visible.map { GuideSettingsPanel.Action(it.label, it.action) }, b.footer.text.toString())
            return
        }
        if (Prefs.homeStyle(this) in listOf(8, 9, 11)) {
            ReferenceSettingsScreen.show(this, Prefs.homeStyle(this), visible.map { GuideSettingsPanel.Action(it.label, it.action) }, b.footer.text.toString())
            return
        }

        // Four columns at 720dp or wider, otherwise three.
        b.rv.layoutManager = GridLayoutManager(
            this,
            if (resources.configuration.screenWidthDp >= 720) 4 else 3,
        )
        b.rv.adapter = TileAdapter(visible)
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the screen comes back to the foreground, including after returning from
        // another activity such as one opened by a tile.
        com.velvolin.iptv.core.UpdateManager.resumeIfPending(this)
    }

    /**
     * icon and label are resource ids, a drawable and a string; action runs on the UI thread when
     * the tile is clicked.
     */
    private data class Tile(val icon: Int, val label: Int, val action: () -> Unit)

    /**
     * Shows a single-choice list with current preselected and passes the tapped index to onPick
     * before dismissing. Cancel leaves the stored value as it was. Callers map unknown values to a
     * valid index first.
     */
    private fun choose(title: Int, options: Array<String>, current: Int, onPick: (Int) -> Unit) {
        AlertDialog.Builder(this).setTitle(title)
            .setSingleChoiceItems(options, current) { d, w -> onPick(w); d.dismiss() }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun chooseLanguage() {
        // Codes parallel to names. "system" sets an empty locale list so the app follows the
        // device language; any other code sets that single language tag, and AppCompat applies it
        // to the running activities.
        val codes = arrayOf("system", "en", "ar", "fr", "es")
        val names = arrayOf(getString(R.string.follow_system),
            "English", "العربية", "Français", "Español")
        val cur = codes.indexOf(Prefs.language(this)).coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle(R.string.language)
            .setSingleChoiceItems(names, cur) { d, w ->
                d.dismiss(); val code = codes[w]
                Prefs.setLanguage(this, code)
                AppCompatDelegate.setApplicationLocales(
                    if (code == "system") androidx.core.os.LocaleListCompat.getEmptyLocaleList()
                    else androidx.core.os.LocaleListCompat.forLanguageTags(code))
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Visible inside the module; preset is handed unchanged to hideCategories, which runs in a
     * coroutine tied to this activity's lifecycle.
     */
    internal fun hideCats(section: String, preset: Set<String>? = null) {
        lifecycleScope.launch { hideCategories(section, this@SettingsActivity, preset) }
    }

    /**
     * Live clears the last-played channel, while movies and series clear Library history under
     * "movie" and "ep". An unmatched section clears nothing but still shows the toast.
     */
    private fun clearHistory(section: String) {
        when (section) {
            "live" -> Prefs.clearLastLive(this)
            "movie" -> Library.clearHistory(this, "movie")
            "series" -> Library.clearHistory(this, "ep")
        }
        android.widget.Toast.makeText(this, R.string.cleared, android.widget.Toast.LENGTH_SHORT).show()
    }

    /** Re-fetch the playlist; ignored while a reload is already running. */
    private fun reloadPlaylist() {
        // Returns early, without feedback, while a reload is running; with no stored playlist it
        // explains why nothing happens.
        if (reloadingPlaylist) return
        if (!PlaylistStore.has(this)) {
            toast(getString(R.string.no_playlist_yet)); return
        }
        // The flag is set before launch, and finally clears it even if PlaylistReload.run throws
        // or the coroutine is cancelled with the activity.
        reloadingPlaylist = true
        lifecycleScope.launch {
            try {
                PlaylistReload.run(this@SettingsActivity)
            } finally {
                reloadingPlaylist = false
            }
        }
    }

    private fun toggleWarp() {
        // Acts as a toggle: if Warp is up it is turned off. Otherwise VpnService.prepare returns
        // null when VPN consent already exists, so enabling starts at once; if not, the consent
        // intent goes through vpnPermission.
        if (Warp.isUp(this)) {
            Warp.disable(this); toast(getString(R.string.warp_off)); return
        }
        val prep = VpnService.prepare(this)
        if (prep != null) vpnPermission.launch(prep) else doEnableWarp()
    }

    private fun doEnableWarp() {
        toast(getString(R.string.connecting_warp))
        lifecycleScope.launch {
            // Warp.enable returns a Result. On failure its exception message, or the word "error"
            // when there is none, fills the failure string.
            val r = Warp.enable(this@SettingsActivity)
            toast(if (r.isSuccess) getString(R.string.warp_on)
            else getString(R.string.warp_failed_fmt, r.exceptionOrNull()?.message ?: "error"))
        }
    }

    // Parental controls: the current PIN (or reset code) is asked before a new PIN can be set.
    private fun parental() {
        // A null or empty PIN skips the check and goes straight to setting one. Otherwise the
        // entry must be non-empty and match either the PIN or a non-blank reset code.
        val pin = Prefs.parentalPin(this)
        if (!pin.isNullOrEmpty()) {
            val f = EditText(this).apply {
                // This field takes any text as a password, while parentalLock and promptSetPin use
                // numeric password fields.
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                hint = getString(R.string.enter_current_pin)
            }
            val unlockDialog = AlertDialog.Builder(this).setTitle(R.string.s_parental)
                .setMessage(getString(R.string.enter_current_pin_msg)).setView(pad(f))
                .setPositiveButton(R.string.cont) { _, _ ->
                    val entered = f.text?.toString()?.trim().orEmpty()
                    val resetCode = Prefs.parentalResetCode(this)
                        ?.takeIf(String::isNotBlank)
                    if (entered.isNotEmpty() && (entered == pin || entered == resetCode)) {
                        promptSetPin()
                    } else {
                        toast(getString(R.string.wrong_pin))
                    }
                }.setNegativeButton(R.string.cancel, null)
            // The built dialog is handed to ParentalGate.showWithForgot instead of being shown
            // here; that callback also leads to promptSetPin.
            ParentalGate.showWithForgot(this, unlockDialog) {
                promptSetPin()
            }
        } else promptSetPin()
    }

    // Parental lock: the PIN is asked before a section can be chosen for locking.
    private fun parentalLock() {
        val pin = Prefs.parentalPin(this)
        // Locking needs a PIN, so without one the user is only offered the set-PIN dialog.
        if (pin.isNullOrEmpty()) {
            AlertDialog.Builder(this).setTitle(R.string.s_parental_lock)
                .setMessage(getString(R.string.set_pin_before_lock))
                .setPositiveButton(getString(R.string.set_pin)) { _, _ -> promptSetPin() }
                .setNegativeButton(R.string.cancel, null).show()
            return
        }
        val f = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = getString(R.string.enter_current_pin)
        }
        AlertDialog.Builder(this).setTitle(R.string.s_parental_lock).setView(pad(f))
            .setPositiveButton(R.string.cont) { _, _ ->
                if (f.text?.toString()?.trim() == pin) chooseLockSection()
                else toast(getString(R.string.wrong_pin))
            }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun chooseLockSection() {
        val opts = arrayOf(getString(R.string.live_tv), getString(R.string.movies), getString(R.string.series))
        // Section keys parallel to opts; setItems reacts on the first tap, with no confirm button.
        val secs = arrayOf("live", "vod", "series")
        AlertDialog.Builder(this).setTitle(R.string.s_parental_lock)
            .setItems(opts) { _, w -> lockCats(secs[w]) }.show()
    }

    private fun lockCats(section: String) {
        lifecycleScope.launch { lockCategories(section, this@SettingsActivity) }
    }

    private fun promptSetPin() {
        val f = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = getString(R.string.new_pin_hint)
        }
        AlertDialog.Builder(this).setTitle(R.string.s_parental).setView(pad(f))
            .setPositiveButton(R.string.save) { _, _ ->
                val v = f.text?.toString()?.trim()
                // An empty or blank entry passes null instead of an empty string; the done toast
                // shows either way.
                Prefs.setParentalPin(this, v.takeIf { !it.isNullOrEmpty() })
                toast(getString(R.string.done))
            }.setNegativeButton(R.string.cancel, null).show()
    }

    // Ask the catalog to switch to a working streaming host.
    private fun fixStreaming() {
        // Placeholder toast shown at once, since the host search runs in the background.
        toast("…")
        lifecycleScope.launch {
            // A non-null result means Catalog.fixHost found another host; null gives the no-server
            // message.
            val better = Catalog.fixHost(this@SettingsActivity)
            toast(getString(if (better != null) R.string.switched_server else R.string.no_server_found))
        }
    }

    // Edit the saved playlist credentials; the expiry is looked up in the background.
    private fun account() {
        // dto may be null, in which case both fields start empty and Save does nothing because it
        // reads the store again.
        val dto = PlaylistStore.get(this)
        val info = TextView(this).apply {
            setTextColor(getColor(R.color.color_yellow)); textSize = 15f
            setPadding(0, 0, 0, dp(8)); text = getString(R.string.expiry_checking)
        }
        val u = EditText(this).apply { hint = getString(R.string.username); setText(dto?.username ?: ""); inputType = InputType.TYPE_CLASS_TEXT }
        val p = EditText(this).apply { hint = getString(R.string.password); setText(dto?.password ?: ""); inputType = InputType.TYPE_CLASS_TEXT }
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
            addView(info); addView(u); addView(p) }
        AlertDialog.Builder(this).setTitle(R.string.s_account).setView(col)
            .setPositiveButton(R.string.save) { _, _ ->
                val cur = PlaylistStore.get(this) ?: return@setPositiveButton
                val updated = cur.copy(username = u.text?.toString()?.trim().orEmpty(),
                    password = p.text?.toString()?.trim().orEmpty())
                val expiresAt = PlaylistStore.expiresAt(this)
                PlaylistStore.save(this, updated, expiresAt)
                Playlists.addFromDto(this, updated, expiresAt)
                toast(getString(R.string.done))
            }.setNegativeButton(R.string.cancel, null).show()
        // Launched after the dialog is shown; checkAccountExpiry receives the info view, whose
        // placeholder text says the expiry is being checked.
        lifecycleScope.launch { checkAccountExpiry(info, this@SettingsActivity) }
    }

    /**
     * Wraps a dialog field with the same 20/8 dp inset that the account column uses.
     */
    private fun pad(v: android.view.View) = LinearLayout(this).apply {
        setPadding(dp(20), dp(8), dp(20), 0); addView(v) }
    /**
     * Truncates toward zero: 11 dp at density 2.75 is 30.25, which becomes 30 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Visible inside the module; shows a short toast with the given text.
     */
    internal fun toast(s: String) =
        android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_SHORT).show()

    /**
     * Binds each visible Tile to a card in the settings grid; items is fixed when the adapter is
     * created.
     */
    private inner class TileAdapter(private val items: List<Tile>) :
        RecyclerView.Adapter<TileAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, vType: Int) = VH(
            run {
                // Activation-code builds use the plain card; others get the sci-fi tile.
                val layout = if (BuildConfig.ACTIVATION_CODES) R.layout.item_setting_card
                             else R.layout.item_setting_tile
                // Inflated without attaching, as RecyclerView adds the view itself. Each tile view
                // gets its own SciFiTileDrawable unless the plain card layout is used.
                LayoutInflater.from(parent.context).inflate(layout, parent, false)
                    .also { if (!BuildConfig.ACTIVATION_CODES) it.background = SciFiTileDrawable(resources.displayMetrics.density) }
            })
        override fun onBindViewHolder(h: VH, position: Int) {
            val tile = items[position]
            h.icon.setImageResource(tile.icon); h.label.setText(tile.label)
            // The listener is set again on every bind so a recycled view runs the action of the
            // tile now at its position.
            h.itemView.setOnClickListener { tile.action() }
        }
        override fun getItemCount() = items.size
        // Both item layouts must provide views with the ids icon and label, or findViewById fails
        // here.
        inner class VH(v: android.view.View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.icon)
            val label: TextView = v.findViewById(R.id.label)
        }
    }
}
