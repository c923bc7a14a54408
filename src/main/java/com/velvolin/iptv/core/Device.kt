/*
 * The device's identity: an id and an activation key made once per install and kept, sent with
 * every panel call and report and shown on pairing and in the settings footer.
 */
package com.velvolin.iptv.core

import android.content.Context

/** This install's identity. */
object Device {
    /** The device id; the same on every call. */
    fun id(ctx: Context): String = TODO("issue 3")

    /** The activation key; the same on every call. */
    fun activationKey(ctx: Context): String = TODO("issue 3")
}
