/*
 * The panel service that BrandManager.refresh fetches the operator branding from.
 */
package com.velvolin.iptv.core

import android.content.Context
import retrofit2.http.GET

/** Panel services outside DeviceApi. */
object ApiClient {
    interface Service {
        /** The operator branding; throws on a failed call. */
        @GET("v1/device/brand")
        suspend fun brand(): BrandResp
    }

    private val service: Service by lazy { Net.panel.create(Service::class.java) }

    /** The service at the panel address (one shared instance; [ctx] is not needed by it). */
    @Suppress("UNUSED_PARAMETER")
    fun service(ctx: Context): Service = service
}
