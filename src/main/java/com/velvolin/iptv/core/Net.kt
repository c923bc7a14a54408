/*
 * The app's network clients: the panel's DeviceApi, the hotel player service, both through
 * Retrofit and Moshi at the panel address setting (BuildConfig.PANEL_URL), and the resolver that
 * guide downloads use.
 */
package com.velvolin.iptv.core

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.velvolin.iptv.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/** Shared network clients, built on first use. */
object Net {
    /**
     * Moshi for the panel's JSON: generated adapters where the tree has them (found by name),
     * reflection for the other Kotlin classes.
     */
    val moshi: Moshi by lazy { Moshi.Builder().add(KotlinJsonAdapterFactory()).build() }

    /** Retrofit at the panel address; every panel service is made from it. */
    internal val panel: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BuildConfig.PANEL_URL)
            .client(
                OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build()
            )
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    /** The panel client. */
    val device: DeviceApi by lazy { panel.create(DeviceApi::class.java) }

    /** The hotel player service. */
    val player: PlayerApi by lazy { panel.create(PlayerApi::class.java) }

    /** The resolver for provider and guide hosts (FastDns). */
    val resilientDns: Dns get() = FastDns
}
