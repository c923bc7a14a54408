/*
 * Settings in the hotel flavour: the add, change and account tiles are gone, the rest stay.
 */
package com.velvolin.iptv.settings

import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsHotelTest : AppTest() {
    @Test fun playlistAndAccountTilesAreGone() {
        val a = open()
        val labels = tiles(a).keys
        listOf(R.string.s_add_playlist, R.string.s_change_playlist, R.string.s_account)
            .forEach { assertTrue(a.getString(it), a.getString(it) !in labels) }
        assertEquals(28, labels.size)
    }
}
