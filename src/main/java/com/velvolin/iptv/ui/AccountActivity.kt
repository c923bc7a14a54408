/*
 * Activation-code flavour: the account screen. It shows the panel's DeviceApi.account answer with
 * the acc_* strings: the status, the code, the plan, the activation and end dates with the days
 * left, the moves to another device left, the active line, the support contact, and how to renew
 * (a QR code of the panel's renew address, else the seller). "Refresh" asks again; "Enter a new
 * code" opens the activation screen.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velvolin.iptv.R
import com.velvolin.iptv.core.AccountResp
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Net
import com.velvolin.iptv.core.PlaylistExpiry
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Qr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

class AccountActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        findViewById<View>(R.id.btn_refresh).setOnClickListener { load() }
        findViewById<View>(R.id.btn_new_code).setOnClickListener {
            startActivity(Intent(this, ActivationActivity::class.java))
        }
        load()
    }

    /** Asks the panel for the account and shows it; no answer shows the network error. */
    private fun load() = lifecycleScope.launch {
        val status = findViewById<TextView>(R.id.status)
        status.setText(R.string.loading)
        val acc = withContext(Dispatchers.IO) {
            runCatching { Net.device.account(Device.id(this@AccountActivity), Device.activationKey(this@AccountActivity)).body() }
                .getOrNull()
        }
        if (acc == null) { status.setText(R.string.act_err_network); return@launch }
        show(acc)
    }

    private fun show(acc: AccountResp) {
        findViewById<TextView>(R.id.status).setText(when (acc.status) {
            "active" -> R.string.acc_status_active
            "trial" -> R.string.acc_status_trial
            "expired" -> R.string.acc_status_expired
            "disabled" -> R.string.acc_status_disabled
            else -> R.string.acc_status_none
        })
        val ended = acc.status == "expired"
        val plan = listOfNotNull(acc.plan,
            acc.plan_days?.let { resources.getQuantityString(R.plurals.acc_plan_days, it, it) }).joinToString(" · ")
        val line = if (PlaylistStore.has(this)) PlaylistStore.name(this) else null
        findViewById<TextView>(R.id.info).text = listOfNotNull(
            acc.code?.let { getString(R.string.acc_code) + ": " + it },
            plan.ifEmpty { null }?.let { getString(R.string.acc_plan) + ": " + it },
            acc.activated_at?.let { getString(R.string.acc_activated) + ": " + date(it) },
            acc.expires_at?.let { getString(if (ended) R.string.acc_ended else R.string.acc_ends) + ": " + date(it) },
            acc.days_left?.takeIf { !ended }?.let { resources.getQuantityString(R.plurals.acc_days_left, it, it) },
            acc.moves_left?.let { getString(R.string.acc_moves_left) + ": " + it },
            line?.let { getString(R.string.acc_line) + ": " + it },
        ).joinToString("\n")
        findViewById<TextView>(R.id.support).apply {
            text = acc.support?.let { getString(R.string.acc_support_fmt, it) }
            visibility = if (acc.support.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        val url = acc.renew_url?.takeIf { it.isNotBlank() }
        findViewById<ImageView>(R.id.qr).apply {
            visibility = if (url == null) View.GONE else View.VISIBLE
            if (url != null) setImageBitmap(Qr.bitmap(url, 480))
        }
        findViewById<TextView>(R.id.renew_hint)
            .setText(if (url == null) R.string.acc_renew_seller else R.string.acc_renew_scan)
    }

    /** [s] as a medium date when it can be read (e.g. "2030-12-31" gives "Dec 31, 2030"), else as given. */
    private fun date(s: String): String =
        PlaylistExpiry.timestamp(s)?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it)) } ?: s
}
