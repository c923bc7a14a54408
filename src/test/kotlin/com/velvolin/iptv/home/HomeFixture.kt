/*
 * What the Home tests share: the operator's "gold" line assigned by the panel stand-in and saved as
 * the boot saves it, a per-device config over the operator's, Home launched, and view lookups.
 */
package com.velvolin.iptv.home

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Net
import com.velvolin.iptv.core.PanelAssignment
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.stubs.Panel
import com.velvolin.iptv.stubs.PanelDevices
import com.velvolin.iptv.stubs.line
import kotlinx.coroutines.runBlocking
import com.velvolin.iptv.ui.HomeActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

internal object HomeFixture {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * As the boot does: the panel stand-in assigns the operator's "gold" line (main provider
     * stand-in), expiring at [expires], to this device with [config] over the operator's config,
     * and its answer is saved as the active playlist and the remembered assignment.
     */
    fun line(expires: String? = "2030-06-30 23:59:59", config: JSONObject = JSONObject()) {
        Catalog.clearCaches()
        val id = Device.id(app)
        val key = Device.activationKey(app)
        val devices = Panel.operator.optJSONObject("devices") ?: JSONObject().also { Panel.operator.put("devices", it) }
        devices.put(id, JSONObject().put("config", config))
        PanelDevices.assign(key, Panel.line("gold")!!.first, expires)
        val r = runBlocking { Net.device.playlist(id, key) }.body()!!
        PlaylistStore.save(app, r.playlist!!, r.expires_at)
        val local = Playlists.addFromDto(app, r.playlist!!, r.expires_at)
        Playlists.markActive(app, local.id)
        PanelAssignment.remember(app, r.playlist!!, r.expires_at, local.id, r.assignment_revision)
    }

    /** The same as [line] with [config] (kept for callers that set the config first). */
    fun panelConfig(config: JSONObject = JSONObject()) = line(config = config)

    fun home(): ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java).setup()

    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    /** [v] and every view under it. */
    fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
