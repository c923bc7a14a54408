/*
 * Response bodies the panel returns through DeviceApi (PlaylistResp has its own file). Every field
 * has a default, so a field the panel leaves out reads as unset instead of failing the parse.
 */
package com.velvolin.iptv.core

import com.squareup.moshi.JsonClass

/** Answer to register. */
@JsonClass(generateAdapter = true)
data class RegisterResp(
    val status: String? = null,
    val message: String? = null,
)

/** The operator's provider hosts, in the panel's order. */
@JsonClass(generateAdapter = true)
data class HostsResp(
    val hosts: List<String> = emptyList(),
)

/** Operator branding; blank or null fields mean "use the app's own". */
@JsonClass(generateAdapter = true)
data class BrandDto(
    val logo: String? = null,
    val name: String? = null,
    val accent: String? = null,
    val text: String? = null,
    val footer: String? = null,
)

/** Answer of the brand endpoint (ApiClient). */
@JsonClass(generateAdapter = true)
data class BrandResp(
    val brand: BrandDto? = null,
)

/** The operator's remote config for this device, as HomeActivity.loadRemoteConfig reads it. */
@JsonClass(generateAdapter = true)
data class ConfigResp(
    val brand: BrandDto? = null,
    val support: Support? = null,
    val parental_reset: String? = null,
    val tuning: Tuning? = null,
    /** Home style id pushed by the operator, null when none. */
    val theme: Int? = null,
    val backdrop: Backdrop? = null,
    val footer: String? = null,
    val app: AppUpdate? = null,
    /** The current broadcast (PanelNotifications), null when none. */
    val broadcast: PanelBroadcast? = null,
) {
    /** The support dialog: shown while [enabled], with a QR of [qr], [text] and an image URL. */
    @JsonClass(generateAdapter = true)
    data class Support(
        val enabled: Boolean = true,
        val qr: String = "",
        val text: String = "",
        val qr_image: String = "",
    )

    /** Player and guide tuning; a null field leaves the app's default. */
    @JsonClass(generateAdapter = true)
    data class Tuning(
        val buffer_ms: Int? = null,
        val live_offset_ms: Int? = null,
        val epg_offset_min: Int? = null,
        val stream_format: String? = null,
        val decoder: String? = null,
    )

    /**
     * Home backdrop: one [url] of [kind] ("image", "video" or "" to guess from the URL), or
     * [slides] shown [interval] seconds each unless a slide has its own duration.
     */
    @JsonClass(generateAdapter = true)
    data class Backdrop(
        val url: String = "",
        val kind: String = "",
        val interval: Int = 8,
        val slides: List<Slide> = emptyList(),
    )

    /** One backdrop slide; [duration] in seconds, 0 for the backdrop's interval. */
    @JsonClass(generateAdapter = true)
    data class Slide(
        val url: String = "",
        val kind: String = "",
        val duration: Int = 0,
    )

    /** An app update: offered when [auto] and [code] is above the installed version code (1). */
    @JsonClass(generateAdapter = true)
    data class AppUpdate(
        val auto: Boolean = false,
        val code: Int = 0,
        val url: String = "",
    )
}

/** The activation-code account of this device. */
@JsonClass(generateAdapter = true)
data class AccountResp(
    /** "active", "trial", "expired", "disabled" or "none". */
    val status: String? = null,
    val code: String? = null,
    val plan: String? = null,
    val plan_days: Int? = null,
    val activated_at: String? = null,
    val expires_at: String? = null,
    val days_left: Int? = null,
    val moves_left: Int? = null,
    val support: String? = null,
    val renew_url: String? = null,
)

/** Answer of redeem and transfer; [error] names the refusal ("invalid", "expired", "used_elsewhere", ...). */
@JsonClass(generateAdapter = true)
data class CodeResp(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val expires_at: String? = null,
)
