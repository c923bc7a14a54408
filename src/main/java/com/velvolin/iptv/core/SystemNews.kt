/*
 * Whether the app may post system notifications (the news channel of the contact form).
 */
package com.velvolin.iptv.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat

/** System notification permission. */
object SystemNews {
    /**
     * True when the app may post notifications: they are not switched off for the app and, on
     * API 33 and later, POST_NOTIFICATIONS is granted.
     */
    fun allowed(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 ||
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
}
