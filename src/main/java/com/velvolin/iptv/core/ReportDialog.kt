/*
 * The "what's wrong?" picker of a problem report: a dialog (layout dialog_report) listing the
 * report reasons as radio buttons, with a note that network details go with the report. Send
 * stays disabled until a reason is picked; it closes the dialog and hands the reason's index on.
 */
package com.velvolin.iptv.core

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.velvolin.iptv.R

/** Report reason picker. */
object ReportDialog {
    /**
     * Shows [reasons] under [title]; [onPick] gets the index of the chosen reason once Send is
     * pressed. Cancel or Back closes the dialog without calling it.
     */
    fun show(activity: Activity, title: String, reasons: Array<String>, onPick: (Int) -> Unit) {
        val root = activity.layoutInflater.inflate(R.layout.dialog_report, null)
        val group = root.findViewById<RadioGroup>(R.id.report_reason_group)
        val send = root.findViewById<Button>(R.id.report_send_button)
        root.findViewById<TextView>(R.id.report_dialog_title).text = title
        reasons.forEachIndexed { i, reason ->
            group.addView(RadioButton(activity).apply {
                id = View.generateViewId()
                tag = i
                text = reason
                setTextColor(Color.WHITE)
            })
        }
        val dialog = Dialog(activity)
        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        group.setOnCheckedChangeListener { _, _ -> send.isEnabled = true }
        root.findViewById<Button>(R.id.report_cancel_button).setOnClickListener { dialog.dismiss() }
        send.setOnClickListener {
            val picked = group.findViewById<View>(group.checkedRadioButtonId)?.tag as? Int ?: return@setOnClickListener
            dialog.dismiss()
            onPick(picked)
        }
        dialog.show()
        group.getChildAt(0)?.requestFocus()
    }
}
