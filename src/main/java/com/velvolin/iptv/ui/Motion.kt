/*
 * The app's transitions: the motion_* animations and TrexMotion_* styles on screens and dialogs.
 * Written by issue 9; until then install is a no-op, because App.onCreate calls it on every start.
 */
package com.velvolin.iptv.ui

import android.app.Application

object Motion {

    /**
     * Applies the open/close and dialog transitions to every screen. Issue 9 writes it; for now it
     * does nothing, so screens use the platform transitions.
     */
    fun install(app: Application) {
        // Intentionally empty until issue 9: App.onCreate calls this on every start.
    }
}
