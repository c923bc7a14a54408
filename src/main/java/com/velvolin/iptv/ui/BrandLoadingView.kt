/*
 * Shows a loading indicator whose content is chosen once in the constructor from BrandMedia
 * checks: a spinner and label on a rounded panel, a looping muted intro video with a label, a
 * fixed-size image with a label, a full-size image, or a bare spinner. syncAnimation is the single
 * place that starts or stops the video, an animated image and the status polling, and attach,
 * visibility changes, image load success and bindPlayer all route through it. While a Player is
 * bound, tick rewrites the label from its state every 500 ms until setStatus, a null bind, hiding
 * or detaching stops it. onDetachedFromWindow releases the video, polling, player and pending
 * image request, so a later attach starts cleanly.
 */
package com.velvolin.iptv.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView

import androidx.media3.common.Player

import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target

import com.velvolin.iptv.R
import com.velvolin.iptv.core.BrandMedia

/** Loading indicator showing a spinner, a brand video or a brand image, with an optional status label. */
class BrandLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Always added to the layout, but hidden in the video and image branches; the video error
     * listener makes it visible again as a fallback.
     */
    private val spinner: ProgressBar
    /**
     * Null in the full-image and default branches, so status text from setStatus or the tick is
     * silently dropped there.
     */
    private val label: TextView?
    private val graphic: ImageView?
    private val video: VideoView?
    private var videoLoaded = false
    private var boundPlayer: Player? = null
    private var request: Disposable? = null
    private val tick = object : Runnable {
        override fun run() {
            // The chain ends here without rescheduling when the view is not on screen;
            // syncAnimation restarts it once visible again.
            if (!isShown || windowVisibility != VISIBLE || !isAttachedToWindow) return
            updatePlayerStatus()
            // Reschedules only while a player is still bound, so clearing boundPlayer ends polling
            // after at most one more run.
            if (boundPlayer != null) postDelayed(this, 500)
        }
    }

    init {
        isFocusable = false
        isClickable = false
        // Branch order matters: isTrex wins over the later checks, and each branch must assign
        // graphic, video and label exactly once because they are vals.
        val isTrex = BrandMedia.isTrex(context)
        spinner = ProgressBar(context).apply {
            indeterminateTintList = ColorStateList.valueOf(
                if (isTrex) 0xFFAFA0FF.toInt()
                else context.getColor(R.color.colorPrimary),
            )
        }
        // The 42 dp bottom margin here and the 44 dp top margin on the label stack the spinner
        // above the text around the centre.
        addView(spinner, LayoutParams(dp(36), dp(36), Gravity.CENTER).apply {
            if (isTrex) bottomMargin = dp(42)
        })
        if (isTrex) {
            background = GradientDrawable().apply {
                setColor(0xF2090A13.toInt())
                cornerRadius = dp(16).toFloat()
                setStroke(dp(1), 0xFF343344.toInt())
            }
            graphic = null
            video = null
            val text = TextView(context).apply {
                text = context.getString(R.string.loading)
                setTextColor(Color.WHITE)
                textSize = 16f
                gravity = Gravity.CENTER
                maxLines = 2
                setPadding(dp(14), 0, dp(14), 0)
            }
            addView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
                topMargin = dp(44)
            })
            label = text
        } else if (BrandMedia.isGronk(context)) {
            graphic = null
            video = VideoView(context).apply {
                isFocusable = false
                isClickable = false
                // Preparation is asynchronous, so the view may have been hidden meanwhile; start
                // only if it is still shown.
                setOnPreparedListener { player ->
                    player.isLooping = true
                    player.setVolume(0f, 0f)
                    if (this@BrandLoadingView.isShown) start()
                }
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and the spinner takes the video's place.
                setOnErrorListener { _, _, _ ->
                    videoLoaded = false
                    spinner.visibility = VISIBLE
                    true
                }
            }
            addView(video, LayoutParams(dp(150), dp(85), Gravity.CENTER).apply {
                bottomMargin = dp(24)
            })
            val text = TextView(context).apply {
                text = context.getString(R.string.loading)
                setTextColor(Color.WHITE)
                textSize = 14f
                gravity = Gravity.CENTER
                maxLines = 2
            }
            addView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                bottomMargin = dp(4)
            })
            label = text
            // The intro video fills the centre, so the spinner stays hidden unless the video
            // fails.
            spinner.visibility = GONE
        } else if (BrandMedia.isLion(context)) {
            video = null
            graphic = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            addView(graphic, LayoutParams(dp(110), dp(82), Gravity.CENTER).apply {
                bottomMargin = dp(24)
            })
            val text = TextView(context).apply {
                text = context.getString(R.string.loading)
                setTextColor(Color.WHITE)
                textSize = 14f
                gravity = Gravity.CENTER
                maxLines = 2
            }
            addView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                bottomMargin = dp(4)
            })
            label = text
            spinner.visibility = GONE
        } else if (BrandMedia.enabled(context)) {
            label = null
            video = null
            val brandImage = ImageView(context)
            graphic = brandImage
            addView(brandImage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            spinner.visibility = GONE
        } else {
            graphic = null
            label = null
            video = null
        }
    }

    fun setStatus(message: CharSequence) {
        // Clearing the player stops a later syncAnimation from restarting the polling that would
        // overwrite this message.
        boundPlayer = null
        removeCallbacks(tick)
        label?.text = message
    }

    fun bindPlayer(player: Player?) {
        // Passing null stops polling, because syncAnimation removes the pending tick and only
        // reruns it for a non-null player.
        boundPlayer = player
        syncAnimation()
    }

    private fun updatePlayerStatus() {
        val player = boundPlayer ?: return
        val targetLabel = label ?: return
        targetLabel.text = when (player.playbackState) {
            Player.STATE_BUFFERING -> {
                // Example: 2500 ms buffered gives 2.5 as the format argument; a negative or zero
                // total falls through to the waiting message.
                val bufferedMs = player.totalBufferedDuration.coerceAtLeast(0L)
                if (bufferedMs > 0L) {
                    context.getString(R.string.loader_buffer_seconds, bufferedMs / 1000.0)
                } else {
                    context.getString(R.string.loader_waiting_stream)
                }
            }
            Player.STATE_READY -> context.getString(R.string.loader_starting_playback)
            Player.STATE_ENDED -> context.getString(R.string.loader_playback_ended)
            else -> context.getString(R.string.loader_preparing_playback)
        }
    }

    fun setAccent(color: ColorStateList) {
        spinner?.indeterminateTintList = color
    }

    /**
     * Truncates toward zero; at density 2.75, dp(36) is 99 px and dp(1) is 2 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only the lion and plain-image branches create graphic, so the image is requested just
        // for brands other than trex and gronk.
        if (
            BrandMedia.enabled(context) &&
            !BrandMedia.isTrex(context) &&
            !BrandMedia.isGronk(context)
        ) {
            // The Disposable is kept so detaching cancels a request still in flight.
            request = Coil.imageLoader(context).enqueue(
                ImageRequest.Builder(context)
                    .data(BrandMedia.loader(context))
                    .size(192)
                    .crossfade(false)
                    .target(object : Target {
                        override fun onStart(placeholder: Drawable?) {}
                        override fun onSuccess(result: Drawable) {
                            graphic?.setImageDrawable(result)
                            // A newly set drawable may be Animatable, and this call starts it if
                            // the view is visible.
                            syncAnimation()
                        }
                        override fun onError(error: Drawable?) {}
                    })
                    .build(),
            )
        }
        // Runs on every attach so a reattached view reloads its video and resumes polling.
        syncAnimation()
    }

    private fun syncAnimation() {
        // Guards against calls from the superclass constructor, before the fields are set.
        if (spinner == null) return
        // Clearing first keeps at most one tick chain pending, since tick.run below posts a new
        // one.
        removeCallbacks(tick)
        video?.let { playback ->
            if (isShown && windowVisibility == VISIBLE && isAttachedToWindow) {
                if (!videoLoaded) {
                    videoLoaded = true
                    playback.setVideoURI(
                        Uri.parse("android.resource://${context.packageName}/${BrandMedia.intro(context)}"),
                    )
                } else if (!playback.isPlaying) {
                    playback.start()
                }
            } else if (videoLoaded) {
                // Hiding releases the video entirely, and the flag reset forces a fresh
                // setVideoURI next time.
                playback.stopPlayback()
                videoLoaded = false
            }
        }
        if (isShown && windowVisibility == VISIBLE && isAttachedToWindow && boundPlayer != null) {
            // Runs once right away so the label updates without waiting 500 ms, then tick posts
            // itself.
            tick.run()
        }
        // Static images need no handling, so the method ends here for them.
        val animatable = graphic?.drawable as? Animatable
        ?: return
        if (isShown && windowVisibility == VISIBLE && isAttachedToWindow) {
            animatable.start()
        } else {
            animatable.stop()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        syncAnimation()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        syncAnimation()
    }

    override fun onDetachedFromWindow() {
        // Resources are released before super so no callback, video or request outlives the
        // window.
        video?.stopPlayback()
        videoLoaded = false
        removeCallbacks(tick)
        boundPlayer = null
        request?.dispose()
        // Dropping the handle keeps a later detach from disposing a stale request.
        request = null
        (graphic?.drawable as? Animatable)?.stop()
        super.onDetachedFromWindow()
    }
}
