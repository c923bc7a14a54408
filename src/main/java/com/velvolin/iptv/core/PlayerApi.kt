/*
 * The hotel player service: the boot of the hotel flavour polls it for the line assigned to this
 * device's room. The answer has the fields of PlaylistResp.
 */
package com.velvolin.iptv.core

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface PlayerApi {
    @POST("v1/player/check")
    suspend fun playlistCheck(@Body body: PlaylistCheckReq): Response<PlaylistResp>
}
