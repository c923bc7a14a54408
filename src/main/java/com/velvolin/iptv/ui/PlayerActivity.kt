/*
 * The player for live channels, movies and episodes, on the app's ExoPlayer in the
 * activity_player layout, with tracks, aspect, now/next for live, channel switching, saved
 * progress and a problem report. Written by issue 7.
 */
package com.velvolin.iptv.ui

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class PlayerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("issue 7")
    }

    companion object {
        /**
         * Plays [url] under the title [name]. [isLive] with [streamId] and [epgId] marks a live
         * channel; [type] ("movie" or "ep"), [parentId] and [image] say what the progress is saved
         * under. For example, start(ctx, url, "Heat", type = "movie", parentId = "42").
         */
        fun start(
            ctx: Context,
            url: String,
            name: String,
            isLive: Boolean = false,
            streamId: String? = null,
            epgId: String? = null,
            type: String? = null,
            parentId: String? = null,
            image: String? = null,
        ): Unit = TODO("issue 7")
    }
}
