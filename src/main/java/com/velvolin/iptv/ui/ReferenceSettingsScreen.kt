/*
 * Settings in the look of home styles 8, 9 and 11: the same actions as the tile grid. Written by
 * issue 10.
 */
package com.velvolin.iptv.ui

object ReferenceSettingsScreen {
    /**
     * Makes [activity]'s content the settings screen of home style [style], listing [actions], with
     * [about] as its about text.
     */
    fun show(
        activity: SettingsActivity,
        style: Int,
        actions: List<GuideSettingsPanel.Action>,
        about: String,
    ): Unit = TODO("issue 10")
}
