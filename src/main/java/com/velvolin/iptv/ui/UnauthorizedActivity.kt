/*
 * The screen shown when the panel blocks this device: the panel's "message" extra, the device id
 * and key, and a way to retry from SplashActivity. Written by issue 4.
 */
package com.velvolin.iptv.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class UnauthorizedActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("issue 4")
    }
}
