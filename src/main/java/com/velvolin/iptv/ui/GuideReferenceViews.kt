/*
 * Views of the guide-style screens (home style 6) made in code, such as the rows that
 * GuideSettingsPanel lists. Written by issue 8.
 */
package com.velvolin.iptv.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity

object GuideReferenceViews {
    /** A focusable list row showing [text]; the caller sets its click action and padding. */
    fun row(activity: AppCompatActivity, text: String): View = TODO("issue 8")
}
