/*
 * The screen shown when the panel blocks this device: the panel's "message" extra (the plain
 * blocked text without one), this device's id and key for the operator, the operator's support
 * details, and Retry, which starts over at SplashActivity so the panel is asked again.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.Qr

class UnauthorizedActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unauthorized)
        findViewById<TextView>(R.id.message).text =
            intent.getStringExtra("message") ?: getString(R.string.device_blocked)
        findViewById<TextView>(R.id.val_id).text =
            getString(R.string.device_info_fmt, Device.id(this), Device.activationKey(this))
        bindSupport(findViewById(R.id.support))
        findViewById<TextView>(R.id.btn_retry).apply {
            requestFocus()
            setOnClickListener {
                startActivity(Intent(this@UnauthorizedActivity, SplashActivity::class.java))
                finish()
            }
        }
    }
}

/**
 * Fills a support card (layout dialog_support) from the operator's config: the support QR, shown
 * only when Prefs.supportQr is set, and Prefs.supportText, else support_default.
 * Example: no config fetched yet -> no QR and "Please contact your provider for help." (support_default).
 */
fun bindSupport(view: View) {
    val qr = Prefs.supportQr(view.context)
    val img = view.findViewById<ImageView>(R.id.support_qr)
    if (qr.isNotBlank()) {
        img.visibility = View.VISIBLE
        img.setImageBitmap(Qr.bitmap(qr, 480))
    } else img.visibility = View.GONE
    view.findViewById<TextView>(R.id.support_text).text =
        Prefs.supportText(view.context).ifBlank { view.context.getString(R.string.support_default) }
}
