/*
 * The rules pairing, boot and the playlists screen rest on: when a panel answer is a changed
 * assignment or the same account, the expiry forms and their labels, and saving a panel line
 * onto the entry of the same account.
 */
package com.velvolin.iptv.panel

import com.velvolin.iptv.AppTest
import com.velvolin.iptv.core.PanelAssignment
import com.velvolin.iptv.core.PlaylistDto
import com.velvolin.iptv.core.PlaylistExpiry
import com.velvolin.iptv.core.Playlists
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.time.Instant

/**
 * The checks read and write the stores through the Robolectric application, and the panel
 * assignment is remembered there between calls.
 */
class PanelRulesTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is the baseline Xtream line. Its m3u URL is null, and the copies below change one field
     * at a time.
     */
    private val line = PlaylistDto("xtream", "Gold", "http://h1.example", "gold", "pw", null)

    @Test
    fun changedAndSameAccount() {
        // Before anything is remembered, every panel answer counts as changed.
        assertTrue(PanelAssignment.changed(app, line, "2030-01-01", "r1"))
        PanelAssignment.remember(app, line, "2030-01-01", "local-1", "r1")
        // Once the line is remembered with expiry 2030-01-01 and revision r1, a rename alone is
        // not a change. A new expiry, a new password or a new revision each is.
        assertFalse(PanelAssignment.changed(app, line.copy(name = "Renamed"), "2030-01-01", "r1"))
        assertTrue(PanelAssignment.changed(app, line, "2031-01-01", "r1"))
        assertTrue(PanelAssignment.changed(app, line.copy(password = "new"), "2030-01-01", "r1"))
        assertTrue(PanelAssignment.changed(app, line, "2030-01-01", "r2"))

        // An Xtream account is matched by type and username, so a different host or a null name
        // still means the same account. A different username or type does not.
        assertTrue(PanelAssignment.sameAccount(line, line.copy(host = "http://h2.example", name = null)))
        assertFalse(PanelAssignment.sameAccount(line, line.copy(username = "other")))
        assertFalse(PanelAssignment.sameAccount(line, line.copy(type = "m3u")))
        val m3u = PlaylistDto("m3u", null, null, null, null, "http://m3u.example/a.m3u")
        // An m3u playlist is identified by its URL: the same URL under another name is the same
        // account, and another URL is not.
        assertTrue(PanelAssignment.sameAccount(m3u, m3u.copy(name = "Films")))
        assertFalse(PanelAssignment.sameAccount(m3u, m3u.copy(url = "http://m3u.example/b.m3u")))
    }

    @Test
    fun expiryFormsAndLabels() {
        // 1798761599 seconds is 2026-12-31T23:59:59Z. The next four inputs give that instant as
        // seconds, as milliseconds, as a plain date-time read as UTC, and with a +02:00 offset,
        // which is two hours later on the clock.
        val end2026 = Instant.parse("2026-12-31T23:59:59Z").toEpochMilli()
        assertEquals(end2026, PlaylistExpiry.timestamp("1798761599"))
        assertEquals(end2026, PlaylistExpiry.timestamp("1798761599000"))
        assertEquals(end2026, PlaylistExpiry.timestamp("2026-12-31 23:59:59"))
        assertEquals(end2026, PlaylistExpiry.timestamp("2027-01-01T01:59:59+02:00"))
        // A date with no time resolves to midnight UTC of that day.
        assertEquals(Instant.parse("2026-12-31T00:00:00Z").toEpochMilli(), PlaylistExpiry.timestamp("2026-12-31"))
        // The first argument of assertNull is the failure message, so a failing input is named in
        // the report. Zero, the text "null" and unparsable text all give no timestamp.
        for (none in listOf(null, "", "0", "null", "soon")) assertNull(none, PlaylistExpiry.timestamp(none))

        // The label tells the cases apart even where the timestamp does not. A future date reads
        // "Expires", a past one (1600000000 seconds) reads "expired", "0" reads "No expiry", null
        // reads "not available" and unparsable text reads "unknown".
        assertTrue(PlaylistExpiry.label(app, "2099-01-01 00:00:00").startsWith("Expires: "))
        assertTrue(PlaylistExpiry.label(app, "1600000000").startsWith("This playlist expired on "))
        assertEquals("No expiry", PlaylistExpiry.label(app, "0"))
        assertEquals("Expiry not available", PlaylistExpiry.label(app, null))
        assertEquals("Expiry unknown", PlaylistExpiry.label(app, "soon"))
    }

    @Test
    fun addFromDtoUpdatesTheEntryOfTheSameAccount() {
        val first = Playlists.addFromDto(app, line, "2030-01-01")
        // The second save has the same type and username but a null name and a new host. It
        // updates the first entry instead of adding one.
        val again = Playlists.addFromDto(app, line.copy(name = null, host = "http://h2.example"), "2031-01-01")
        assertEquals(first.id, again.id)
        assertEquals(listOf(again), Playlists.all(app))
        // The null name leaves the stored name "Gold", while the new host and expiry replace the
        // old ones.
        assertEquals("Gold", again.name)
        assertEquals("http://h2.example", again.host)
        assertEquals("2031-01-01", again.expiresAt)
        // A different username is another account, so a second entry is added.
        Playlists.addFromDto(app, line.copy(username = "other"), null)
        assertEquals(2, Playlists.all(app).size)
    }
}
