/*
 * The playlists screen (PlaylistsActivity) against the panel stand-in: rows, connect, edit, and
 * delete of a panel-assigned playlist (revision sent, 409 refused) and of the active one.
 */
package com.velvolin.iptv.panel

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.LocalPlaylist
import com.velvolin.iptv.core.PanelAssignment
import com.velvolin.iptv.core.PlaylistDto
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.stubs.PanelDevices
import com.velvolin.iptv.ui.HomeActivity
import com.velvolin.iptv.ui.PlaylistsActivity
import com.velvolin.iptv.ui.SplashActivity
import com.velvolin.iptv.waitUntil
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each test builds the screen over two saved playlists and checks it through the rows of its
 * RecyclerView and the dialogs it opens.
 */
class PlaylistsScreenTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val gold = PlaylistDto("xtream", "Gold", "http://h1.example", "gold", "pw", null)
    /**
     * The m3u playlist has no host or credentials, only a URL.
     */
    private val films = PlaylistDto("m3u", "Films", null, null, null, "http://m3u.example/films.m3u")

    private val line = JSONObject("""{"type":"xtream","name":"Gold","host":"http://h1.example","username":"gold","password":"pw"}""")

    /**
     * Gold (expires 2099, assigned by the panel, so the sync monitor leaves it be) and Films
     * (expired); [active] of them is active.
     */
    private fun open(active: Int = 0): Pair<PlaylistsActivity, List<LocalPlaylist>> {
        PanelDevices.keys[Device.id(app)] = Device.activationKey(app)
        // The revision of this assignment is the one the screen must send back when deleting the
        // assigned line.
        val rev = PanelDevices.assign(Device.activationKey(app), line, "2099-01-01 00:00:00").revision
        val g = Playlists.addFromDto(app, gold, "2099-01-01 00:00:00")
        val f = Playlists.addFromDto(app, films, "1600000000")
        // Gold's panel answer is tied to its local id and revision, so it counts as
        // panel-assigned.
        PanelAssignment.remember(app, gold, "2099-01-01 00:00:00", g.id, rev)
        // active 0 makes Gold current and 1 makes Films current.
        Playlists.activate(app, listOf(g, f)[active])
        val a = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        // The rows are bound asynchronously, so the test waits until both exist.
        waitUntil(what = "rows") { rows(a).size == 2 }
        return a to listOf(g, f)
    }

    /**
     * Only the attached children are read, so the positions match the playlists only while both
     * rows are on screen.
     */
    private fun rows(a: PlaylistsActivity): List<View> =
        a.findViewById<RecyclerView>(R.id.rv).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /**
     * The latest dialog is cast to AlertDialog. The cast fails if the last dialog shown is of
     * another kind.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The delete button and then the positive button are pressed, and the main looper is idled so
     * that work the confirmation posts runs before the caller checks.
     */
    private fun confirmDelete(a: PlaylistsActivity, row: Int) {
        rows(a)[row].findViewById<View>(R.id.btn_delete).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rowsShowThePlaylistsAndConnectSwitchesAndOpensHome() {
        val (a, list) = open()
        fun text(row: Int, id: Int) = rows(a)[row].findViewById<TextView>(id).text.toString()
        assertEquals("Gold", text(0, R.id.name))
        // The Xtream subtitle ends with the username and the m3u subtitle with its kind.
        assertTrue(text(0, R.id.subtitle).endsWith("Xtream • gold") && text(1, R.id.subtitle).endsWith("M3U playlist"))
        assertTrue(text(0, R.id.playlist_expiry).startsWith("Expires: "))
        assertTrue(text(1, R.id.playlist_expiry).startsWith("This playlist expired on "))
        // The active dot shows on Gold, the active one, and is invisible on Films.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), rows(a).map { it.findViewById<View>(R.id.active_dot).visibility })

        rows(a)[1].performClick()
        // A row click opens a menu whose first item connects to that playlist.
        dialog().listView.performItemClick(null, 0, 0)
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Connecting makes Films active and copies its URL into the current-playlist store.
        assertTrue(Playlists.isActive(app, list[1]))
        assertEquals(films.url, PlaylistStore.get(app)!!.url)
    }

    @Test
    fun editKeepsBlankFields() {
        val (a, list) = open()
        rows(a)[0].performClick()
        // The second item of the row menu is edit.
        dialog().listView.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // The fields come in layout order: the first is the name and the second, here blanked with
        // spaces, holds the username.
        val fields = inputs(dialog().window!!.decorView)
        fields[0].setText("Gold 2")
        fields[1].setText("  ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val edited = Playlists.all(app).single { it.id == list[0].id }
        // A field left blank or whitespace keeps its old value, so the username stays "gold".
        assertEquals(listOf("Gold 2", "gold", "pw"), listOf(edited.name, edited.username, edited.password))
        // Editing the active playlist also renames the stored current one.
        assertEquals("Gold 2", PlaylistStore.get(app)!!.name)
    }

    /**
     * The walk is depth-first over the view tree and returns the EditTexts in child order.
     */
    private fun inputs(v: View): List<EditText> = if (v is EditText) listOf(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { inputs(g.getChildAt(it)) } } ?: emptyList()

    @Test
    fun deleteOfTheAssignedPlaylistSendsItsRevisionAndA409RemovesNothing() {
        val key = Device.activationKey(app)
        val (a, list) = open()

        // The panel re-assigns the line between the screen's lookup and its reset.
        val lookups = PanelDevices.lookups.get()
        confirmDelete(a, 0)
        val end = System.currentTimeMillis() + 10_000
        // The test polls for up to ten seconds until the screen's lookup arrives. Only then is the
        // line re-assigned, so the screen's revision is stale when its reset reaches the panel.
        while (PanelDevices.lookups.get() == lookups && System.currentTimeMillis() < end) Thread.sleep(10)
        PanelDevices.assign(key, line, "2099-01-01 00:00:00")
        waitUntil(what = "the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The panel changed this playlist. Refresh and try again.", ShadowToast.getTextOfLatestToast())
        // After the 409, nothing is removed locally, the line stays on the panel and no detach
        // target is left pending.
        assertEquals(2, Playlists.all(app).size)
        assertNotNull(PanelDevices.lines[key])
        assertNull(PanelAssignment.detachTarget(app))

        // Tried again, the screen sends the current revision and the panel detaches the line.
        confirmDelete(a, 0)
        // Deleting the active, assigned Gold restarts the app.
        waitUntil(what = "the restart") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(PanelDevices.lines[key])
        // Only Films remains, and the current-playlist store is emptied because Gold was active.
        assertEquals(listOf(list[1]), Playlists.all(app))
        assertFalse(PlaylistStore.has(app))
    }

    @Test
    fun deleteOfTheActivePlaylistRestartsAtSplash() {
        // Here Films is active and is not panel-assigned.
        val (a, list) = open(active = 1)
        confirmDelete(a, 1)
        waitUntil(what = "the restart") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(listOf(list[0]), Playlists.all(app))
        // Deleting Films leaves the panel's line for this device in place.
        assertNotNull(PanelDevices.lines[Device.activationKey(app)])
        assertFalse(PlaylistStore.has(app))
    }
}
