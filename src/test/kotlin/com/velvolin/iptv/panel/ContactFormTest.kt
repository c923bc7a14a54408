/*
 * The contact and preferences form (CustomerContactActivity) against the panel stand-in: a
 * profile saved on the panel fills the form; the first-run flow refuses a bad email and a phone
 * not in E.164 form at the field, saves a good profile and returns to SplashActivity; Support
 * shows the operator's support details.
 */
package com.velvolin.iptv.panel

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.CustomerContact
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.stubs.PanelDevices
import com.velvolin.iptv.ui.CustomerContactActivity
import com.velvolin.iptv.ui.SplashActivity
import com.velvolin.iptv.ui.UnauthorizedActivity
import com.velvolin.iptv.waitUntil
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each test builds CustomerContactActivity with an "edit" extra and waits until the save button is
 * enabled, which marks the end of the panel fetch. PanelDevices.contacts, keyed by Device.id, is
 * the panel-side profile store. One test fills it before the form opens, and another reads it
 * after saving. The phone field and SMS box are found by exclusion and by label instead of by id.
 */
class ContactFormTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun open(edit: Boolean): CustomerContactActivity {
        val a = Robolectric.buildActivity(CustomerContactActivity::class.java,
            Intent(app, CustomerContactActivity::class.java).putExtra("edit", edit)).setup().get()
        // The save button stays disabled until the fetch completes, so this is the signal that the
        // form is filled.
        waitUntil(what = "the panel fetch") { a.findViewById<View>(R.id.contact_save).isEnabled }
        return a
    }

    /**
     * The phone field is the only EditText other than the email field; single throws if there are
     * more.
     */
    private fun phone(a: CustomerContactActivity) =
        views(a.window.decorView).filterIsInstance<EditText>().single { it.id != R.id.contact_email }

    private fun sms(a: CustomerContactActivity) =
        views(a.window.decorView).filterIsInstance<CheckBox>().single { it.text == app.getString(R.string.sms_consent) }

    @Test
    fun profileSavedOnThePanelFillsTheForm() {
        // notice_version is set to CustomerContact.NOTICE, the current notice.
        PanelDevices.contacts[Device.id(app)] = JSONObject().put("email", "ann@example.com").put("marketing", true)
            .put("notice_version", CustomerContact.NOTICE).put("phone", "+15551234567").put("sms_marketing", true)
        val a = open(edit = true)
        assertEquals("ann@example.com", a.findViewById<EditText>(R.id.contact_email).text.toString())
        assertTrue(a.findViewById<CheckBox>(R.id.contact_marketing).isChecked)
        assertEquals("+15551234567", phone(a).text.toString())
        assertTrue(sms(a).isChecked)
    }

    @Test
    fun firstRunRefusesBadFieldsThenSavesAndReturnsToSplash() {
        val a = open(edit = false)
        val email = a.findViewById<EditText>(R.id.contact_email)
        val save = a.findViewById<View>(R.id.contact_save)
        // A malformed email sets an error on the field when save is pressed.
        email.setText("not-an-email")
        save.performClick()
        assertNotNull(email.error)
        email.setText("bob@example.com")
        // A local number without a leading + and country code, with SMS consent checked, is
        // refused at the field. Nothing reaches the panel.
        phone(a).setText("555 1234")
        sms(a).isChecked = true
        save.performClick()
        assertNotNull(phone(a).error)
        assertNull(PanelDevices.contacts[Device.id(app)])

        // Spaces are stripped: "+44 20 7946 0958" is stored as "+442079460958", both on the panel
        // and locally.
        phone(a).setText("+44 20 7946 0958")
        sms(a).isChecked = true
        save.performClick()
        waitUntil(what = "the save") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val saved = PanelDevices.contacts[Device.id(app)]!!
        assertEquals("bob@example.com", saved.getString("email"))
        assertEquals("+442079460958", saved.getString("phone"))
        assertEquals("+442079460958", CustomerContact.read(app).phone)
        // After the save, the local profile counts as complete.
        assertTrue(CustomerContact.complete(app))
    }

    @Test
    fun supportShowsTheOperatorsSupportDetails() {
        // Opens a new form each time, presses its Support button, and builds UnauthorizedActivity
        // from the Intent it started.
        fun support(): UnauthorizedActivity {
            open(edit = false).window.decorView.let(::views).filterIsInstance<Button>()
                .single { it.text == app.getString(R.string.support) }.performClick()
            return Robolectric.buildActivity(UnauthorizedActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        }
        var a = support()
        // With no support settings, the default text shows and no QR code appears.
        assertEquals(app.getString(R.string.support_default), a.findViewById<TextView>(R.id.support_text).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.support_qr).visibility)
        // With support details set, their text replaces the default and the QR view gets a
        // drawable.
        Prefs.setSupport(app, true, "https://help.example/tv", "Call 0800 123 456.")
        a = support()
        assertEquals("Call 0800 123 456.", a.findViewById<TextView>(R.id.support_text).text.toString())
        assertNotNull(a.findViewById<ImageView>(R.id.support_qr).drawable)
    }
}
