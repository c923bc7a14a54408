/*
 * A series' detail screen, opened with the extras "series_id", "series_name", "series_cover" and
 * "auto_resume": the provider's series info, seasons and episodes with watched marks, playing an
 * episode, the trailer and a problem report. Written by issue 6.
 */
package com.velvolin.iptv.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SeriesDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("issue 6")
    }
}
