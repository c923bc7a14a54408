package com.velvolin.iptv.core

import com.squareup.moshi.JsonClass

/** The combined Contact & Preferences profile. */
@JsonClass(generateAdapter = true)
data class ContactProfile(
    val email: String = "",
    val marketing: Boolean = false,
    val notifications: Boolean = false,
    val language: String = "en",
    /** Version of the contact-notice text the user accepted. */
    val notice_version: String = "contact-2026-12-13",
    // SMS contact details and consent.
    val phone: String = "",
    val sms_marketing: Boolean = false,
    val sms_notice_version: String = "gronk-sms-2026-12-14",
)
