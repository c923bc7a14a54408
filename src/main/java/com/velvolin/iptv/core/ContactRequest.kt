/*
 * Holds a contact request that is serialized through a Moshi-generated adapter; only the last
 * three properties have defaults, so JSON may omit them.
 */
package com.velvolin.iptv.core

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ContactRequest(
    val device_id: String,
    val key: String,
    val email: String,
    val marketing: Boolean,
    val notifications: Boolean,
    val language: String,
    val notice_version: String,
    val app_version: String,
    /** Optional phone number; defaults to an empty string. */
    val phone: String = "",
    val sms_marketing: Boolean = false,
    val sms_notice_version: String = "gronk-sms-2026-12-14",
)
