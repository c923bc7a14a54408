/*
 * Hotel flavour: the room number entry, saved with Prefs.setRoomNumber before going back to
 * SplashActivity. Written by issue 4.
 */
package com.velvolin.iptv.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class RoomActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("issue 4")
    }
}
