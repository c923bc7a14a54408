/*
 * The "what's wrong?" picker of a problem report.
 */
package com.velvolin.iptv.core

import android.app.Activity

/** Report reason picker. */
object ReportDialog {
    /** Shows [reasons] under [title]; [onPick] gets the index of the chosen reason. */
    fun show(activity: Activity, title: String, reasons: Array<String>, onPick: (Int) -> Unit): Unit =
        TODO("issue 11")
}
