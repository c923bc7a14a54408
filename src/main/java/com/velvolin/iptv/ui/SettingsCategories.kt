/*
 * The Settings dialogs that load from the catalogue: the categories to hide, the categories to
 * lock behind the PIN, and the account dialog's expiry line. Written by issue 10.
 */
package com.velvolin.iptv.ui

import android.widget.TextView

/**
 * Lets the user choose the categories of [section] ("live", "vod" or "series") to hide, starting
 * from [preset] when given, and saves them with Prefs.setHidden.
 */
suspend fun hideCategories(section: String, activity: SettingsActivity, preset: Set<String>?): Unit =
    TODO("issue 10")

/** Lets the user choose the categories of [section] locked behind the PIN (Prefs.setParentalCats). */
suspend fun lockCategories(section: String, activity: SettingsActivity): Unit = TODO("issue 10")

/** Shows in [info] the line's expiry as the provider reports it, or the unknown form. */
suspend fun checkAccountExpiry(info: TextView, activity: SettingsActivity): Unit = TODO("issue 10")
