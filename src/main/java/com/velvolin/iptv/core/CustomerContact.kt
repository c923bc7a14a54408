/*
 * Keeps the customer's contact profile in a private SharedPreferences file. remember writes every
 * field together with the accepted notice version. read rebuilds a ContactProfile, using empty
 * strings and false when nothing is saved. complete checks the saved email and the saved notice.
 */
package com.velvolin.iptv.core

import android.content.Context

object CustomerContact {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("customer_contact", Context.MODE_PRIVATE)

    fun read(ctx: Context): ContactProfile {
        val p = prefs(ctx)
        return ContactProfile(
            email = p.getString("email", "") ?: "",
            marketing = p.getBoolean("marketing", false),
            sms_marketing = p.getBoolean("sms_marketing", false),
            phone = p.getString("phone", "") ?: "",
            notifications = p.getBoolean("notifications", false)
        )
    }

    // Complete only when an email is saved and the current notice was accepted.
    fun complete(ctx: Context): Boolean {
        val p = prefs(ctx)
        // The notice version must match exactly, so changing NOTICE makes every earlier saved
        // profile incomplete until remember stores the new version.
        return read(ctx).email.isNotBlank() && p.getString("notice", "") == NOTICE
    }

    fun remember(ctx: Context, profile: ContactProfile) {
        // apply writes to disk in the background, but the in-memory values change at once, so a
        // read right after this sees them.
        prefs(ctx).edit()
            .putString("email", profile.email)
            .putBoolean("marketing", profile.marketing)
            .putString("phone", profile.phone)
            .putBoolean("sms_marketing", profile.sms_marketing)
            .putBoolean("notifications", profile.notifications)
            .putString("notice", profile.notice_version)
            .apply()
    }

    const val NOTICE = "contact-2026-12-13"
    const val SMS_NOTICE = "gronk-sms-2026-12-14"
}
