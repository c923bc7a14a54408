/*
 * The device's identity: an id and an activation key made once per install and kept, sent with
 * every panel call and report and shown on pairing and in the settings footer.
 */
package com.velvolin.iptv.core

import android.content.Context
import java.security.SecureRandom

/**
 * This install's identity, kept in the "device_identity" preferences. The first call makes both
 * values; every later call, and every later start, returns the same ones. For example the id
 * "3f9a0c41d2e87b65" (16 hex digits) and the key "K7Q2MZ9D" (8 letters and digits without the
 * look-alikes 0, O, 1 and I).
 */
object Device {
    private const val KEY_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()

    /** The device id; the same on every call. */
    fun id(ctx: Context): String = value(ctx, "id") { (1..16).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("") }

    /** The activation key; the same on every call. */
    fun activationKey(ctx: Context): String = value(ctx, "key") { (1..8).map { KEY_ALPHABET[random.nextInt(KEY_ALPHABET.length)] }.joinToString("") }

    /** The saved value of [name], made by [make] and saved at once on the first call. */
    @Synchronized
    private fun value(ctx: Context, name: String, make: () -> String): String {
        val prefs = ctx.applicationContext.getSharedPreferences("device_identity", Context.MODE_PRIVATE)
        prefs.getString(name, null)?.let { return it }
        return make().also { prefs.edit().putString(name, it).commit() }
    }
}
