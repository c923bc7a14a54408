/*
 * The activation-code flavour against the panel stand-in, whose code endpoints are a licence
 * server and always refuse: Settings' add tile opens the activation screen, a code is refused with
 * its message, and the account tile shows the panel's account. Then the refusal messages.
 */
package com.velvolin.iptv.settings

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.CodeResp
import com.velvolin.iptv.ui.AccountActivity
import com.velvolin.iptv.ui.ActivationActivity
import com.velvolin.iptv.waitUntil
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Response

/**
 * Each test opens Settings with the fixture's open() and follows a tile to the screen it starts.
 */
class CodeActivationTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Takes the next started activity, fails unless it is of the given type, and builds that
     * activity from the same intent so its extras are kept.
     */
    private fun <T : android.app.Activity> started(a: android.app.Activity, type: Class<T>): T {
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Types [code], presses [button] and returns the message shown. */
    private fun submit(a: ActivationActivity, code: String, button: Int = R.id.btn_activate): String {
        val error = a.findViewById<TextView>(R.id.error)
        // Clearing the message first keeps the wait from passing on the previous submit's text.
        error.text = ""
        a.findViewById<EditText>(R.id.in_code).setText(code)
        a.findViewById<View>(button).performClick()
        // The in-progress text act_activating also fills this view, so it is excluded and the wait
        // ends only on a final message.
        waitUntil(what = "answer") { error.text.isNotEmpty() && error.text != a.getString(R.string.act_activating) }
        return error.text.toString()
    }

    @Test fun codeIsRefusedWithItsMessage() {
        val settings = open()
        tile(settings, R.string.s_add_playlist)
        val a = started(settings, ActivationActivity::class.java)
        assertEquals(a.getString(R.string.act_err_empty), submit(a, " "))
        // The panel route trims and uppercases the code before looking it up in the refusals, so
        // lowercase "old-code" is matched as "OLD-CODE".
        assertEquals(a.getString(R.string.act_err_invalid), submit(a, "VLV-1234"))
        assertEquals(a.getString(R.string.act_err_expired), submit(a, "old-code"))
        // This code goes through btn_move, the transfer path, which the same panel route answers.
        assertEquals(a.getString(R.string.act_err_used_elsewhere), submit(a, "TAKEN-CODE", R.id.btn_move))
    }

    @Test fun accountScreenShowsThePanelsAnswer() {
        val settings = open()
        tile(settings, R.string.s_account)
        val a = started(settings, AccountActivity::class.java)
        val status = a.findViewById<TextView>(R.id.status)
        // The account loads asynchronously, so the status text is polled until it reads active.
        waitUntil(what = "account") { status.text == a.getString(R.string.acc_status_active) }
        val info = a.findViewById<TextView>(R.id.info).text.toString()
        assertTrue(info, "VLV-7H2K-9QXA" in info && "Gold" in info && "30 days left" in info)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.qr).visibility)
        assertEquals(a.getString(R.string.acc_support_fmt, "help@velvolin.example"),
            a.findViewById<TextView>(R.id.support).text.toString())
    }

    @Test fun everyRefusalHasItsMessage() {
        // refusal turns a response into a string resource id; msg wraps an error word in a
        // successful CodeResp with ok false.
        fun msg(error: String) = ActivationActivity.refusal(Response.success(CodeResp(false, error)))
        listOf(R.string.act_err_invalid, R.string.act_err_expired, R.string.act_err_used_elsewhere,
            R.string.act_err_revoked, R.string.act_err_transfer_limit, R.string.act_err_trial_used,
            R.string.act_err_device_has_code, R.string.act_err_rate_limited).forEach {
            // The error word comes from the resource's entry name, so act_err_trial_used is
            // checked against "trial_used".
            val name = app.resources.getResourceEntryName(it).removePrefix("act_err_")
            assertEquals(name, it, msg(name))
        }
        // An error word with no resource of its own falls back to the invalid-code message.
        assertEquals(R.string.act_err_invalid, msg("something_new"))
        // A null response, meaning no answer at all, maps to the network message.
        assertEquals(R.string.act_err_network, ActivationActivity.refusal(null))
        // A 429 status maps to rate_limited even with an empty body.
        assertEquals(R.string.act_err_rate_limited, ActivationActivity.refusal(Response.error(429, "".toResponseBody())))
        // On an error status the JSON body is read, so "revoked" in a 403 body picks the revoked
        // message.
        assertEquals(R.string.act_err_revoked,
            ActivationActivity.refusal(Response.error(403, """{"error":"revoked"}""".toResponseBody())))
    }
}
