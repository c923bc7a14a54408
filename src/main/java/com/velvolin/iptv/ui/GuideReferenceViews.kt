/*
 * Views of the guide-style screens (home style 6) made in code: the rows that GuideSettingsPanel
 * lists, which the TV guide's category choice uses too.
 */
package com.velvolin.iptv.ui

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.velvolin.iptv.R

object GuideReferenceViews {
    /**
     * A focusable, clickable list row showing [text] on one line, in the guide's cell look
     * (reference_guide_cell: lit when focused or selected). The caller sets its click action,
     * padding and size.
     */
    fun row(activity: AppCompatActivity, text: String): View = TextView(activity).apply {
        this.text = text
        textSize = 17f
        setTextColor(ContextCompat.getColor(activity, R.color.reference_guide_text))
        gravity = Gravity.CENTER_VERTICAL
        isSingleLine = true
        isFocusable = true
        isClickable = true
        setBackgroundResource(R.drawable.reference_guide_cell)
    }
}
