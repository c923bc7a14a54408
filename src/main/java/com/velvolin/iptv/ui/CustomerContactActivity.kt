/*
 * Collects a customer's email, marketing and notification choices, and an optional phone number
 * with SMS consent, then saves them to the server and moves on. onCreate builds the form in code
 * and fills it from the locally stored CustomerContact. It then locks the email and consent fields
 * while a server fetch of up to 8 seconds runs. A valid server contact either ends the screen at
 * once on first run or refreshes the fields when editing. submit validates the input and may ask
 * for the notification permission, and both paths reach persist, which sends the request and calls
 * complete on success; the busy and completed flags stop a save or the finishing step from running
 * twice.
 */
package com.velvolin.iptv.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.lifecycleScope

import com.velvolin.iptv.BuildConfig
import com.velvolin.iptv.R
import com.velvolin.iptv.core.ContactRequest
import com.velvolin.iptv.core.CustomerContact
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Net
import com.velvolin.iptv.core.PhoneFormat
import com.velvolin.iptv.core.SystemNews

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CustomerContactActivity : AppCompatActivity() {
    private lateinit var email: EditText
    private var phone: EditText? = null
    private var sms: CheckBox? = null
    /**
     * These hold the phone and email last loaded from storage or the server. The text watchers
     * compare edits against them to decide whether the earlier consent still applies.
     */
    private var originalPhone = ""
    private var originalEmail = ""
    private lateinit var marketing: CheckBox
    private lateinit var notifications: CheckBox
    private lateinit var status: TextView
    private lateinit var save: Button
    /**
     * busy is true from a passing submit until persist fails, which blocks repeat saves; completed
     * makes complete run at most once.
     */
    private var busy = false
    private var completed = false
    /**
     * Read from the launching intent on each access. It is false when the extra is absent, which
     * is the first-run flow that forwards to SplashActivity.
     */
    private val editing get() = intent.getBooleanExtra("edit", false)
    /**
     * Registered as a field so it exists before the activity starts. The callback calls persist
     * whether the permission was granted or denied, so the save never depends on the answer.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        persist()
    }

    override fun onCreate(state: android.os.Bundle?) {
        super.onCreate(state)
        // This is 24 dp in pixels: a density of 2.0 gives 48 px of padding, and checkboxes get a
        // minimum height of 96 px.
        val pad = (24 * resources.displayMetrics.density).toInt()
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(ContextCompat.getColor(this@CustomerContactActivity, R.color.bg_dark))
        }
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(page) })
        page.addView(styledText(this, R.string.contact_title, 24f))
        page.addView(styledText(this, R.string.contact_notice))
        email = EditText(this).apply {
            id = R.id.contact_email
            hint = getString(R.string.contact_email)
            setTextColor(0xfff1f5f9.toInt())
            setHintTextColor(0xffb6c3d5.toInt())
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            isSingleLine = true
            maxWidth = 900
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setAutofillHints("emailAddress")
        }
        page.addView(email, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        marketing = CheckBox(this).apply {
            id = R.id.contact_marketing
            setText(R.string.contact_marketing)
            setTextColor(0xfff1f5f9.toInt())
            minHeight = pad * 2
        }
        notifications = CheckBox(this).apply {
            id = R.id.contact_notifications
            setText(R.string.contact_notifications)
            setTextColor(0xfff1f5f9.toInt())
            minHeight = pad * 2
        }
        page.addView(marketing)
        page.addView(notifications)
        page.addView(styledText(this, R.string.sms_notice))
        phone = EditText(this).apply {
            hint = getString(R.string.sms_phone)
            inputType = InputType.TYPE_CLASS_PHONE
            isSingleLine = true
            setTextColor(0xfff1f5f9.toInt())
            setHintTextColor(0xffb6c3d5.toInt())
        }
        page.addView(phone, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        sms = CheckBox(this).apply {
            setText(R.string.sms_consent)
            setTextColor(0xfff1f5f9.toInt())
            minHeight = pad * 2
        }
        page.addView(sms)
        val privacy = Button(this).apply {
            setText(R.string.sms_privacy)
            setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.PANEL_URL.trimEnd('/') + "/privacy")))
            }
        }
        page.addView(privacy)
        status = styledText(this, R.string.contact_required)
        page.addView(status)
        val actions = LinearLayout(this).apply {
            gravity = Gravity.END
            orientation = LinearLayout.HORIZONTAL
        }
        actions.addView(Button(this).apply {
            setText(R.string.support)
            setOnClickListener {
                startActivity(Intent(this@CustomerContactActivity, UnauthorizedActivity::class.java)
                    .putExtra("message", getString(R.string.contact_required)))
            }
        })
        // Cancel appears only in edit mode; on first run the user can leave only by saving or
        // asking for support.
        if (editing) actions.addView(Button(this).apply {
            setText(R.string.cancel)
            setOnClickListener { finish() }
        })
        save = Button(this).apply {
            id = R.id.contact_save
            setText(R.string.contact_save)
            setOnClickListener { submit() }
        }
        actions.addView(save)
        page.addView(actions)
        // The fields are filled before the watchers are attached, so loading stored values does
        // not clear the stored consents.
        val saved = CustomerContact.read(this)
        originalPhone = saved.phone
        phone?.setText(saved.phone)
        sms?.isChecked = saved.sms_marketing
        // A changed phone number drops the earlier SMS consent
        phone?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(text: android.text.Editable?) {
                // Comparing normalized forms means edits that only change formatting keep the
                // consent checkbox as it was.
                if (PhoneFormat.normalize(text.toString()) != PhoneFormat.normalize(originalPhone)) sms?.isChecked = false
            }
        })
        originalEmail = saved.email
        email.setText(saved.email)
        marketing.isChecked = saved.marketing
        notifications.isChecked = saved.notifications
        // A changed address drops the earlier marketing consent
        email.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(text: android.text.Editable?) {
                // Only marketing consent is cleared here; the notifications choice stays as the
                // user set it.
                if (text.toString().trim().lowercase() != originalEmail.lowercase()) marketing.isChecked = false
            }
        })
        // These stay disabled until the server fetch ends, so the user cannot edit fields that the
        // response may overwrite.
        save.isEnabled = false
        email.isEnabled = false
        marketing.isEnabled = false
        notifications.isEnabled = false
        phone?.isEnabled = false
        sms?.isEnabled = false
        // Refresh from the server; an already confirmed contact skips this screen unless editing
        lifecycleScope.launch {
            // A thrown error, a timeout (null), an unsuccessful response, a missing body, a blank
            // email or a different notice version all skip the block below. The form is then
            // simply re-enabled with the local values.
            runCatching {
                withTimeoutOrNull(8_000) {
                    Net.device.contact(Device.id(this@CustomerContactActivity), Device.activationKey(this@CustomerContactActivity))
                }
            }.getOrNull()?.takeIf { it.isSuccessful }?.body()
                ?.takeIf { it.email.isNotBlank() && it.notice_version == "contact-2026-12-13" }
                ?.let {
                    CustomerContact.remember(this@CustomerContactActivity, it)
                    // On first run a confirmed contact needs no input, so the screen finishes and
                    // the controls stay disabled.
                    if (!editing) { complete(); return@launch }
                    // Fields are overwritten only if the user has not typed a different email
                    // while the fetch ran. The originals are set before setText so the watchers
                    // keep the server's consents.
                    if (email.text.toString() == saved.email) {
                        originalPhone = it.phone
                        phone?.setText(it.phone)
                        sms?.isChecked = it.sms_marketing
                        originalEmail = it.email
                        email.setText(it.email)
                        marketing.isChecked = it.marketing
                        notifications.isChecked = it.notifications
                    }
                }
            // This runs after every outcome except the early return above.
            save.isEnabled = true
            email.isEnabled = true
            marketing.isEnabled = true
            notifications.isEnabled = true
            phone?.isEnabled = true
            sms?.isEnabled = true
            email.requestFocus()
        }
        email.requestFocus()
    }

    private fun styledText(activity: Activity, text: Int, size: Float = 16f) =
        TextView(activity).apply { setText(text); textSize = size; setTextColor(0xfff1f5f9.toInt()); setPadding(0, 8, 0, 12) }

    private fun submit() {
        if (busy) return
        val value = email.text.toString().trim()
        // Addresses longer than 254 characters are rejected even when the pattern matches.
        if (!Patterns.EMAIL_ADDRESS.matcher(value).matches() || value.length > 254) {
            email.error = getString(R.string.contact_invalid); email.requestFocus(); return
        }
        // Phone rules are left to PhoneFormat.valid, which gets the raw text and whether SMS
        // consent is ticked.
        if (!PhoneFormat.valid(phone?.text.toString(), sms?.isChecked == true)) {
            phone?.error = getString(R.string.sms_invalid); phone?.requestFocus(); return
        }
        // Controls are locked before either branch, and only persist's failure path unlocks them
        // again.
        busy = true
        save.isEnabled = false
        email.isEnabled = false
        marketing.isEnabled = false
        notifications.isEnabled = false
        status.setText(R.string.contact_saving)
        // On API 33 and later, opting in to notifications without the permission first shows the
        // system prompt; persist then runs from the callback.
        if (notifications.isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !SystemNews.allowed(this)) {
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else persist()
    }

    private fun persist() {
        lifecycleScope.launch {
            runCatching {
                // Uses the language code of the first configured locale, falling back to en when
                // no locale is available.
                val language = ConfigurationCompat.getLocales(resources.configuration).get(0)?.language ?: "en"
                // A timeout after 15 seconds yields null and becomes an IOException, so it takes
                // the same failure path as network errors.
                val response = withTimeoutOrNull(15_000) {
                    Net.device.saveContact(ContactRequest(
                        Device.id(this@CustomerContactActivity),
                        Device.activationKey(this@CustomerContactActivity),
                        email.text.toString().trim(),
                        marketing.isChecked,
                        notifications.isChecked,
                        language,
                        "contact-2026-12-13",
                        "1.0.0",
                        PhoneFormat.normalize(phone?.text.toString()),
                        sms?.isChecked == true,
                    ))
                } ?: throw java.io.IOException("contact timeout")
                val contact = response.body()
                // An empty body or a blank email counts as failure even with a success status, so
                // nothing blank is stored.
                if (!response.isSuccessful || contact == null || contact.email.isBlank()) throw IOException("contact save")
                CustomerContact.remember(this@CustomerContactActivity, contact)
            }.onSuccess { complete() }.onFailure {
                // Cancellation, for example when the activity is destroyed, is rethrown rather
                // than shown as a save error.
                if (it is CancellationException) throw it
                status.setText(R.string.contact_failed)
                busy = false
                save.isEnabled = true
                email.isEnabled = true
                marketing.isEnabled = true
                notifications.isEnabled = true
            }
        }
    }


    private fun complete() {
        // Guards against double calls, for example when the fetch and a save both complete, and
        // against starting another screen while finishing.
        if (completed || isFinishing) return
        completed = true
        // First run returns to SplashActivity with CLEAR_TOP, dropping any activities above an
        // existing instance; editing just closes and returns to the caller.
        if (!editing) startActivity(Intent(this, SplashActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}
