/*
 * The screen shown when the panel blocks this device: the panel's "message" extra (the plain
 * blocked text without one), this device's id and key for the operator, and Retry, which starts
 * over at SplashActivity so the panel is asked again.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Device

class UnauthorizedActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unauthorized)
        findViewById<TextView>(R.id.message).text =
            intent.getStringExtra("message") ?: getString(R.string.device_blocked)
        findViewById<TextView>(R.id.val_id).text =
            getString(R.string.device_info_fmt, Device.id(this), Device.activationKey(this))
        findViewById<TextView>(R.id.btn_retry).apply {
            requestFocus()
            setOnClickListener {
                startActivity(Intent(this@UnauthorizedActivity, SplashActivity::class.java))
                finish()
            }
        }
    }
}
