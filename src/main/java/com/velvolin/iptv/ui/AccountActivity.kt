/*
 * Activation-code flavour: the account screen showing the panel's DeviceApi.account answer with
 * the acc_* strings. Written by issue 10.
 */
package com.velvolin.iptv.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class AccountActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("issue 10")
    }
}
