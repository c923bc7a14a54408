/*
 * Hotel flavour: the room number entry. A non-blank room is saved with Prefs.setRoomNumber and
 * boot starts over at SplashActivity, which then waits for the front desk to assign the room a line.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Prefs

class RoomActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room)
        val room = findViewById<EditText>(R.id.et_room)
        room.setText(Prefs.roomNumber(this).orEmpty())
        val submit = {
            val value = room.text?.toString().orEmpty().trim()
            if (value.isEmpty()) {
                room.error = getString(R.string.room_hint)
            } else {
                Prefs.setRoomNumber(this, value)
                startActivity(Intent(this, SplashActivity::class.java))
                finish()
            }
        }
        room.setOnEditorActionListener { _, action, _ ->
            (action == EditorInfo.IME_ACTION_DONE).also { if (it) submit() }
        }
        findViewById<TextView>(R.id.btn_continue).setOnClickListener { submit() }
        room.requestFocus()
    }
}
