/*
 * In-app WARP: a VPN tunnel through the app's VpnService (WarpVpnService) with a WireGuard config.
 * The config is the one saved in Prefs (setWarpConfig), else one registered at the WARP address
 * setting (BuildConfig.WARP_URL): the app makes a key pair, posts the public key to "reg" and
 * builds the config from the answer's peer and interface addresses, then keeps it. The enabled
 * switch (Prefs.setWarpEnabled) follows the tunnel. The packet engine that carries the traffic
 * is the device's.
 */
package com.velvolin.iptv.core

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.velvolin.iptv.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.math.BigInteger
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** The in-app WARP tunnel. */
object Warp {
    /** Whether the tunnel is up: switched on and not since stopped or revoked. */
    fun isUp(ctx: Context): Boolean = Prefs.warpEnabled(ctx)

    /**
     * Gets the tunnel config (saved, else registered and saved) and starts WarpVpnService with it;
     * a failure carries its message, e.g. "registration answered HTTP 500". The caller has the
     * VPN permission already.
     */
    suspend fun enable(ctx: Context): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val config = Prefs.warpConfig(ctx) ?: register().also { Prefs.setWarpConfig(ctx, it) }
            ctx.startService(Intent(ctx, WarpVpnService::class.java).putExtra(WarpVpnService.EXTRA_CONFIG, config))
            Prefs.setWarpEnabled(ctx, true)
        }
    }

    /** Stops the tunnel and switches WARP off; the saved config is kept for the next time. */
    fun disable(ctx: Context) {
        Prefs.setWarpEnabled(ctx, false)
        ctx.startService(Intent(ctx, WarpVpnService::class.java).setAction(WarpVpnService.ACTION_STOP))
    }

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    }

    /**
     * Registers a new key pair at the WARP address and returns its wg-quick style config:
     * ```
     * [Interface]
     * PrivateKey = <base64>
     * Address = 172.16.0.2/32, fd01:db8::2/128
     * DNS = 1.1.1.1, 1.0.0.1
     * MTU = 1280
     * [Peer]
     * PublicKey = <base64>
     * AllowedIPs = 0.0.0.0/0, ::/0
     * Endpoint = engage.example:2408
     * ```
     */
    private fun register(): String {
        val private = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val tos = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val body = JSONObject().put("key", b64(publicKey(private))).put("install_id", "")
            .put("fcm_token", "").put("tos", tos).put("type", "Android").put("locale", "en_US")
        val req = Request.Builder().url(BuildConfig.WARP_URL.trimEnd('/') + "/reg")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        val answer = http.newCall(req).execute().use { r ->
            check(r.isSuccessful) { "registration answered HTTP ${r.code}" }
            JSONObject(r.body!!.string())
        }
        val cfg = answer.getJSONObject("config")
        val peer = cfg.getJSONArray("peers").getJSONObject(0)
        val addr = cfg.getJSONObject("interface").getJSONObject("addresses")
        val addresses = listOfNotNull(addr.optString("v4").ifBlank { null }?.let { "$it/32" },
            addr.optString("v6").ifBlank { null }?.let { "$it/128" })
        return """
            [Interface]
            PrivateKey = ${b64(private)}
            Address = ${addresses.joinToString(", ")}
            DNS = 1.1.1.1, 1.0.0.1
            MTU = 1280
            [Peer]
            PublicKey = ${peer.getString("public_key")}
            AllowedIPs = 0.0.0.0/0, ::/0
            Endpoint = ${peer.getJSONObject("endpoint").getString("host")}
        """.trimIndent()
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))

    /**
     * The X25519 public key of the 32-byte [private] key (RFC 7748, the key clamped first): the
     * Montgomery ladder over Curve25519 from the base point u = 9, little-endian in and out.
     */
    internal fun publicKey(private: ByteArray): ByteArray {
        val k = private.copyOf()
        k[0] = (k[0].toInt() and 248).toByte(); k[31] = ((k[31].toInt() and 127) or 64).toByte()
        val n = BigInteger(1, k.reversedArray())
        val u = BigInteger.valueOf(9); val a24 = BigInteger.valueOf(121665)
        var x2 = BigInteger.ONE; var z2 = BigInteger.ZERO; var x3 = u; var z3 = BigInteger.ONE
        for (t in 254 downTo 0) {
            if (n.testBit(t)) { x2 = x3.also { x3 = x2 }; z2 = z3.also { z3 = z2 } }
            val a = x2.add(z2); val aa = a.multiply(a).mod(P)
            val b = x2.subtract(z2); val bb = b.multiply(b).mod(P)
            val e = aa.subtract(bb)
            val da = x3.subtract(z3).multiply(a); val cb = x3.add(z3).multiply(b)
            x3 = da.add(cb).pow(2).mod(P)
            z3 = u.multiply(da.subtract(cb).pow(2)).mod(P)
            x2 = aa.multiply(bb).mod(P)
            z2 = e.multiply(aa.add(a24.multiply(e))).mod(P)
            if (n.testBit(t)) { x2 = x3.also { x3 = x2 }; z2 = z3.also { z3 = z2 } }
        }
        val out = x2.multiply(z2.modPow(P.subtract(BigInteger.valueOf(2)), P)).mod(P).toByteArray().reversedArray()
        return out.copyOf(32)
    }
}
