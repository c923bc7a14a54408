/*
 * What the Settings tests share: the panel's line as the active playlist, Settings launched as
 * Home's settings button does, a tile clicked by its label, and the shown dialog's list, fields
 * and buttons worked as a user would.
 */
package com.velvolin.iptv.settings

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Net
import com.velvolin.iptv.core.PanelAssignment
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.stubs.Panel
import com.velvolin.iptv.stubs.PanelDevices
import com.velvolin.iptv.stubs.line
import com.velvolin.iptv.waitUntil
import com.velvolin.iptv.ui.SettingsActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

private val app get() = RuntimeEnvironment.getApplication()

/** As the boot does: the panel stand-in assigns the operator's "gold" line, saved as the active playlist. */
internal fun line() {
    Catalog.clearCaches()
    val key = Device.activationKey(app)
    PanelDevices.keys[Device.id(app)] = key
    PanelDevices.assign(key, Panel.line("gold")!!.first, "2030-06-30 23:59:59")
    val r = runBlocking { Net.device.playlist(Device.id(app), key) }.body()!!
    PlaylistStore.save(app, r.playlist!!, r.expires_at)
    val local = Playlists.addFromDto(app, r.playlist!!, r.expires_at).also { Playlists.markActive(app, it.id) }
    PanelAssignment.remember(app, r.playlist!!, r.expires_at, local.id, r.assignment_revision)
}

/** [v] and every view under it. */
internal fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

internal fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

/** The tile grid's tiles by label, in order. */
internal fun tiles(a: SettingsActivity): Map<String, View> {
    val rv = a.findViewById<RecyclerView>(R.id.rv); val ad = rv.adapter!!
    return (0 until ad.itemCount).map { ad.createViewHolder(rv, 0).also { h -> ad.bindViewHolder(h, it) }.itemView }
        .associateBy { it.findViewById<TextView>(R.id.label).text.toString() }
}

internal fun tile(a: SettingsActivity, label: Int) = tiles(a).getValue(a.getString(label)).performClick()

internal fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Waits for a dialog other than [old] to be shown. */
internal fun next(old: Any? = null): AlertDialog {
    waitUntil(what = "dialog") { ShadowDialog.getLatestDialog().let { it != null && it !== old && it.isShowing } }
    return dialog()
}

/** Clicks list item [i] of the shown dialog (a choice, or a check box). */
internal fun pick(i: Int) { dialog().listView.performItemClick(null, i, i.toLong()); idle() }

internal fun items(d: AlertDialog = dialog()) = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }

/** Types [text] into the shown dialog's first field and presses its positive button. */
internal fun type(text: String) {
    views(dialog().window!!.decorView).filterIsInstance<EditText>().first().setText(text); press()
}

internal fun press() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

private fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
