/*
 * Declares the Retrofit endpoints the device uses to reach its backend, covering registration,
 * configuration and account reads, and periodic reports. Each call is a suspend function that
 * returns Response. Callers therefore read the HTTP status and body themselves instead of getting
 * exceptions for non-2xx replies.
 */
package com.velvolin.iptv.core

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import okhttp3.ResponseBody

interface DeviceApi {
    @POST("v1/device/register")
    suspend fun register(@Body body: RegisterReq): Response<RegisterResp>

    @POST("v1/device/reset")
    suspend fun reset(@Body body: ResetReq): Response<Unit>

    @GET("v1/device/hosts")
    suspend fun hosts(): Response<HostsResp>

    @GET("v1/device/config")
    suspend fun config(@Query("device_id") deviceId: String? = null, @Query("key") key: String? = null): Response<ConfigResp>

    @GET("v1/device/contact")
    suspend fun contact(@Query("device_id") id: String, @Query("key") key: String): Response<ContactProfile>

    @POST("v1/device/contact")
    suspend fun saveContact(@Body body: ContactRequest): Response<ContactProfile>

    @GET("v1/device/account")
    suspend fun account(@Query("device_id") id: String, @Query("key") key: String): Response<AccountResp>

    @GET("v1/device/playlist")
    suspend fun playlist(@Query("device_id") id: String, @Query("key") key: String): Response<PlaylistResp>

    @POST("v1/device/notif_seen")
    suspend fun notifSeen(@Body body: NotifSeenReq): Response<Unit>

    @POST("v1/device/heartbeat")
    suspend fun heartbeat(@Body body: HeartbeatReq): Response<Unit>

    @POST("v1/device/redeem")
    suspend fun redeem(@Body body: CodeReq): Response<CodeResp>

    @POST("v1/device/transfer")
    suspend fun transfer(@Body body: CodeReq): Response<CodeResp>

    /**
     * Unlike the other endpoints, this one posts a form-encoded body to the relative path add,
     * outside v1/device. It returns the raw ResponseBody unparsed, and human is sent as 1 unless a
     * caller overrides it.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("add")
    suspend fun addPlaylist(
        @Field("key") key: String,
        @Field("name") name: String,
        @Field("type") type: String,
        @Field("host") host: String,
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("human") human: String = "1",
    ): Response<ResponseBody>
}
