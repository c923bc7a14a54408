/*
 * The catch-up screen opened from Home's Catch-up tile: the channels whose provider archive is on,
 * the past programmes of a chosen channel, and playing one through the provider's archive URL.
 * Written by issue 7.
 */
package com.velvolin.iptv.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class CatchupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("issue 7")
    }
}
