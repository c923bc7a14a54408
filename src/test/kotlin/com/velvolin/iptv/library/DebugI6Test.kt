package com.velvolin.iptv.library

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.PlaylistDto
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.stubs.Provider
import com.velvolin.iptv.ui.SeriesActivity
import com.velvolin.iptv.ui.VodActivity
import com.velvolin.iptv.waitUntil
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class DebugI6Test : AppTest() {
    @Test
    fun dbg() {
        val app = RuntimeEnvironment.getApplication()
        Catalog.clearCaches()
        val host = Provider.main.base
        val dto = PlaylistDto("xtream", "Line", host, "demo", "demo123")
        val key = com.velvolin.iptv.core.Device.activationKey(app)
        com.velvolin.iptv.stubs.PanelDevices.keys[com.velvolin.iptv.core.Device.id(app)] = key
        val json = org.json.JSONObject().put("type", "xtream").put("name", "Line").put("host", host)
            .put("username", "demo").put("password", "demo123")
        com.velvolin.iptv.core.PanelAssignment.remember(app, dto, null, "gold", com.velvolin.iptv.stubs.PanelDevices.assign(key, json, null).revision)
        PlaylistStore.save(app, dto, null)
        for (style in listOf(6)) {
            Prefs.setHomeStyle(app, style)
            val a = Robolectric.buildActivity(if (style == 8) SeriesActivity::class.java else VodActivity::class.java, Intent().putExtra("cinema_browse", true)).setup().get()
            val rv = a.findViewById<RecyclerView>(R.id.rv_posters)
            waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
            waitUntil { rv.findViewHolderForAdapterPosition(0) != null }
            rv.findViewHolderForAdapterPosition(0)!!.itemView.requestFocus()
            println("DBG style=$style title=" + a.findViewById<TextView>(R.id.screen_title).text + " cats=" + a.findViewById<View>(R.id.rv_categories).visibility)
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
            println("DBG after left cats=" + a.findViewById<View>(R.id.rv_categories).visibility + " focus=" + a.currentFocus)
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            println("DBG after back cats=" + a.findViewById<View>(R.id.rv_categories).visibility + " finishing=" + a.isFinishing)
        }
    }
}
