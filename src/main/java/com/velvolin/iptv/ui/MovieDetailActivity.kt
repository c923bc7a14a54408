/*
 * A movie's detail screen on ActivityMovieDetailBinding: the provider's movie info (plot, meta,
 * backdrop), play, trailer and a problem report. Written by issue 6.
 */
package com.velvolin.iptv.ui

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MovieDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("issue 6")
    }

    companion object {
        /**
         * Opens the detail screen of the movie [streamId] called [name], playable at [url], with
         * its poster [icon] when there is one.
         */
        fun start(ctx: Context, url: String, streamId: String, name: String, icon: String?): Unit =
            TODO("issue 6")
    }
}
