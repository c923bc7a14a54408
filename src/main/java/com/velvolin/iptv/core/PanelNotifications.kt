/*
 * Shows the panel's broadcast notifications while a screen is shown, and tells the panel which
 * ones were seen. The broadcast comes with the panel's config answer (ConfigResp.broadcast); each
 * time a screen is resumed it is fetched in the background and, while this device has shown it
 * fewer than its allowed number of times, shown in a dialog. A user who accepted notifications in
 * the contact form also gets it as a system notification on the news channel, once per broadcast.
 * Any failure (no network, no panel, no registration yet) is swallowed: nothing is shown.
 */
package com.velvolin.iptv.core

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import coil.load
import com.squareup.moshi.JsonClass
import com.velvolin.iptv.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The panel's current broadcast: [id] tells broadcasts apart, [text] is shown, [image] is an
 * optional picture URL (blank for none), and [times] is how often one device shows it.
 */
@JsonClass(generateAdapter = true)
data class PanelBroadcast(
    val id: Int = 0,
    val text: String = "",
    val image: String = "",
    val times: Int = 1,
)

/** Panel broadcasts. */
object PanelNotifications {
    /** Id of the system notification channel for news. */
    const val CHANNEL = "news"

    /** The screen now resumed, null between screens; main thread only, like [open]. */
    private var resumed: Activity? = null

    /** The broadcast dialog last shown, open while isShowing. */
    private var open: Dialog? = null

    /**
     * Hooks the broadcast display into the app's activity lifecycle: every resumed screen that is
     * a LifecycleOwner triggers [check]. Called once per app start, from App.onCreate.
     */
    fun install(app: Application) {
        resumed = null
        open = null
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumed = activity
                check(activity)
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {
                if (resumed === activity) resumed = null
            }
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                if (open?.ownerActivity === activity) open = null
            }
        })
    }

    /**
     * Fetches the current broadcast and shows it on [activity] when it is still resumed, no other
     * broadcast dialog is open and the broadcast is still due.
     */
    private fun check(activity: Activity) {
        val owner = activity as? LifecycleOwner ?: return
        owner.lifecycleScope.launch {
            val b = withContext(Dispatchers.IO) { runCatching { current(activity) }.getOrNull() } ?: return@launch
            if (resumed === activity && open?.isShowing != true && due(activity, b)) {
                runCatching { show(activity, b) }
            }
        }
    }

    /** The panel's current broadcast for this device, or null when there is none. */
    private suspend fun current(ctx: Context): PanelBroadcast? {
        val r = Net.device.config(Device.id(ctx), Device.activationKey(ctx))
        return r.body()?.broadcast?.takeIf { r.isSuccessful && it.id > 0 && it.text.isNotBlank() }
    }

    /**
     * True while [b] has been shown on this device fewer than its allowed times (at least once).
     * Example: times = 2, shown once so far: due; shown twice: not due.
     */
    fun due(ctx: Context, b: PanelBroadcast) = Prefs.notifSeenCount(ctx, b.id) < b.times.coerceAtLeast(1)

    /** Shows [b] in a dialog, counts it as shown, posts it for opted-in users, tells the panel. */
    private fun show(activity: Activity, b: PanelBroadcast) {
        val app = activity.applicationContext
        val first = Prefs.notifSeenCount(app, b.id) == 0
        Prefs.notifMarkShown(app, b.id)
        if (first && CustomerContact.read(app).notifications) runCatching { post(app, b) }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.contact_news_available)
            .setMessage(b.text)
            .setPositiveButton(android.R.string.ok, null)
        if (b.image.isNotBlank()) {
            dialog.setView(ImageView(activity).apply { adjustViewBounds = true; load(Updater.absolute(b.image)) })
        }
        open = dialog.show()
        (activity as LifecycleOwner).lifecycleScope.launch(Dispatchers.IO) {
            runCatching { Net.device.notifSeen(NotifSeenReq(Device.id(app), Device.activationKey(app), b.id)) }
        }
    }

    /** Posts [b] as a system notification on the news channel, when the app may post. */
    private fun post(ctx: Context, b: PanelBroadcast) {
        if (!SystemNews.allowed(ctx)) return
        val title = ctx.getString(R.string.contact_news_available)
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, ctx.getString(R.string.contact_news_channel),
                    NotificationManager.IMPORTANCE_DEFAULT))
        }
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle(title)
            .setContentText(b.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(b.text))
            .setAutoCancel(true)
            .build()
        @Suppress("MissingPermission")
        NotificationManagerCompat.from(ctx).notify(CHANNEL, b.id, n)
    }
}
