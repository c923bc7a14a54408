/*
 * Settings in the look of home style 6: a SettingsActivity that SettingsActivity itself sends
 * style 6 to, and which sends any other style back. Written by issue 10.
 */
package com.velvolin.iptv.ui

import android.os.Bundle

class ReferenceSettingsActivity : SettingsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("issue 10")
    }
}
