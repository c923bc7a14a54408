/*
 * Request bodies the app sends to the panel through DeviceApi and the hotel player service. Field
 * names are the JSON names.
 */
package com.velvolin.iptv.core

import com.squareup.moshi.JsonClass

/**
 * Device registration. The last three are sent by boot only: the last known expiry (epoch ms),
 * the active line's host and the hotel room, each null when unknown.
 */
@JsonClass(generateAdapter = true)
data class RegisterReq(
    val device_id: String,
    val key: String,
    val model: String,
    val platform: String,
    val app_version: String,
    val expires_ms: Long? = null,
    val host: String? = null,
    val room: String? = null,
)

/** Detach the panel's playlist from this device; refused (409) when [revision] is not the current one. */
@JsonClass(generateAdapter = true)
data class ResetReq(
    val device_id: String,
    val key: String,
    val revision: String,
)

/** The hotel boot's check for the line assigned to this device's room. */
@JsonClass(generateAdapter = true)
data class PlaylistCheckReq(
    val android_id: String,
    val activation_key: String,
)

/** Tells the panel that this device has shown the broadcast [id]. */
@JsonClass(generateAdapter = true)
data class NotifSeenReq(
    val device_id: String,
    val key: String,
    val id: Int,
)

/** Periodic sign of life. */
@JsonClass(generateAdapter = true)
data class HeartbeatReq(
    val device_id: String,
    val key: String,
    val app_version: String = "1.0.0",
)

/** An activation code to redeem on, or transfer to, this device. */
@JsonClass(generateAdapter = true)
data class CodeReq(
    val device_id: String,
    val key: String,
    val code: String,
)
