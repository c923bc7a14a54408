/*
 * The guide source choice in Settings: the provider's own guide, a country feed or a custom URL,
 * saved with Prefs.setEpgUrl/setEpgHost. Written by issue 10.
 */
package com.velvolin.iptv.ui

object EpgSourcesDialog {
    /** Shows the choice over [activity]. */
    fun show(activity: SettingsActivity): Unit = TODO("issue 10")
}
