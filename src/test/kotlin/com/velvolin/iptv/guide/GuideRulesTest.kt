/*
 * The rules the TV guide rests on: XMLTV times with their zone offsets, the channel-name key that
 * joins playlist and guide names, the programme window Xmltv.parse keeps, and Xmltv.match.
 */
package com.velvolin.iptv.guide

import com.velvolin.iptv.AppTest
import com.velvolin.iptv.core.EpgChannelKey
import com.velvolin.iptv.core.Xmltv
import com.velvolin.iptv.core.XmltvTime
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Every guide here is parsed from inline XMLTV strings against the fixed instant `now`, so what
 * each test keeps and matches does not depend on the wall clock.
 */
class GuideRulesTest : AppTest() {
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private val h = 3_600_000L
    private val now = XmltvTime.epoch("20240101120000 +0000")

    /**
     * The description is always "About " plus the title, which the window test reads back.
     */
    private fun prog(ch: String, start: String, stop: String, title: String) =
        """<programme start="$start" stop="$stop" channel="$ch"><title>$title</title><desc>About $title</desc></programme>"""

    /**
     * The fragments are joined inside a `<tv>` root and read as a byte stream. Parsing against
     * `now` rather than the current time fixes where the programme window falls.
     */
    private fun guide(vararg body: String) = Xmltv.parse(("<tv>" + body.joinToString("") + "</tv>").byteInputStream(), now)

    @Test
    fun xmltvTimeHonoursOffsetsAndRejectsBadInput() {
        assertEquals(1704110400000L, now)
        // A +0100 offset means the wall-clock reading is one hour ahead of UTC, so the instant is
        // now − 1 h. A −0530 offset gives now + 5 h 30 min, in either the plain or the colon form.
        assertEquals(now - h, XmltvTime.epoch("20240101120000 +0100"))
        assertEquals(now + 5 * h + 30 * 60_000L, XmltvTime.epoch("20240101120000 -0530"))
        assertEquals(now + 5 * h + 30 * 60_000L, XmltvTime.epoch("20240101120000 -05:30"))
        // Twelve digits with no seconds and no zone read as UTC with zero seconds.
        assertEquals(now, XmltvTime.epoch("202401011200"))
        assertEquals(now, XmltvTime.epoch(" 20240101120000Z "))
        // Each unreadable input, including null, yields 0 instead of throwing. The message is the
        // input's string form, so a null case shows as "null".
        for (bad in listOf(null, "", "2024-01-01 12:00", "20241301120000 +0000", "20240101120000 +01", "noon"))
            assertEquals("$bad", 0L, XmltvTime.epoch(bad))
    }

    @Test
    fun channelKeyJoinsPlaylistAndGuideNames() {
        // Country prefixes in any bracket style, quality tags, "(backup)", letter case and the
        // hyphen all drop out, leaving one key.
        for (name in listOf("UK: BBC One FHD", "|UK| BBC ONE (backup)", "[uk] bbc one hd", "BBC-One"))
            assertEquals(name, "bbcone", EpgChannelKey.normalize(name))
        // "+" survives the key and the accented letter is folded to plain "e".
        assertEquals("canal+decale", EpgChannelKey.normalize("FR: Canal+ Décalé"))
        // A name made only of a quality tag normalises to the empty key.
        assertEquals("", EpgChannelKey.normalize(" HD "))
        // A key pointing at two channel ids is dropped; only the key with a single id survives.
        assertEquals(mapOf("bbcone" to "bbc1.uk"),
            EpgChannelKey.uniqueAliases(mapOf("bbcone" to setOf("bbc1.uk"), "news" to setOf("a", "b"))))
        val g = guide("""<channel id="bbc1.uk"><display-name>BBC One</display-name></channel>""",
            prog("bbc1.uk", "20240101110000 +0000", "20240101130000 +0000", "Show"))
        // With no id, the playlist name is normalised and joined to the channel whose display name
        // gives the same key.
        assertEquals(listOf("Show"), Xmltv.match(g, null, "UK: BBC One FHD").map { it.title })
    }

    @Test
    fun parseKeepsOnlyTheWindowInStartOrder() {
        // The kept early programme ends at 10:00 and the dropped one at 08:30. The programme two
        // days ahead, the zero-length one and the one with an unreadable start are all dropped.
        val g = guide(
            prog("a", "20240101140000 +0000", "20240101150000 +0000", "Later"),
            prog("a", "20240101080000 +0000", "20240101100000 +0000", "Kept, ended after 09:00"),
            prog("a", "20240101070000 +0000", "20240101083000 +0000", "Too old"),
            prog("a", "20240103120000 +0000", "20240103130000 +0000", "Two days ahead"),
            prog("a", "20240101120000 +0000", "20240101120000 +0000", "Zero length"),
            prog("a", "bad", "20240101130000 +0000", "Unreadable"))
        // "Later" was given first but comes second, because kept programmes are sorted by start.
        assertEquals(listOf("Kept, ended after 09:00", "Later"), g.byId["a"]!!.map { it.title })
        assertEquals("About Later", g.byId["a"]!![1].description)
        // 14:00 is `now` plus two hours.
        assertEquals(now + 2 * h, g.byId["a"]!![1].startMs)
    }

    @Test
    fun matchByIdThenCaseThenName() {
        val g = guide(
            """<channel id="News.uk"><display-name>News 24</display-name></channel>""",
            """<channel id="twin1"><display-name>Twin</display-name></channel><channel id="twin2"><display-name>Twin</display-name></channel>""",
            prog("News.uk", "20240101110000 +0000", "20240101130000 +0000", "Headlines"),
            prog("twin1", "20240101110000 +0000", "20240101130000 +0000", "One"))
        // Surrounding spaces on the id are ignored.
        assertEquals("Headlines", Xmltv.match(g, " News.uk ", null).single().title)
        assertEquals("Headlines", Xmltv.match(g, "news.UK", null).single().title)
        // An unknown id falls back to the name, and "UK | News 24 HD" has the same key as "News
        // 24".
        assertEquals("Headlines", Xmltv.match(g, "missing.id", "UK | News 24 HD").single().title)
        // The name is shared by two channels, so it is ambiguous and matches nothing.
        assertEquals(emptyList<Any>(), Xmltv.match(g, null, "Twin"))
        assertEquals(emptyList<Any>(), Xmltv.match(g, "", "Other"))
    }
}
