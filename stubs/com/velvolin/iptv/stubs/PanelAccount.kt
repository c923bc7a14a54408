/*
 * Stands in for the panel's activation-code endpoints (activation-code flavour): the account of
 * a device (v1/device/account), answered from the "activation" key of the operator data, and the
 * code endpoints redeem and transfer. Those two are a licence server, so they always refuse: the
 * refusal named for the code in the operator data's "refusals" (e.g. "OLD-CODE": "expired"),
 * else "invalid".
 */
package com.velvolin.iptv.stubs

import org.json.JSONObject

/** The account and code routes of [Panel]. */
internal fun Panel.accountRoutes() {
    val data = operator.optJSONObject("activation") ?: JSONObject()
    server.route("GET", "/v1/device/account") {
        json(200, data.optJSONObject("account") ?: JSONObject().put("status", "none"))
    }
    server.route("POST", "/v1/device/(redeem|transfer)") { call ->
        val code = call.json().optString("code").trim().uppercase()
        val error = data.optJSONObject("refusals")?.optString(code).orEmpty().ifEmpty { "invalid" }
        json(200, JSONObject().put("ok", false).put("error", error))
    }
}
