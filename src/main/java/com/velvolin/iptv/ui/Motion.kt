/*
 * The app's transitions: the motion_* animations and TrexMotion_* styles on screens and dialogs.
 */
package com.velvolin.iptv.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.velvolin.iptv.R

object Motion {

    /**
     * Gives every screen the TrexMotion_Activity open and close animations and, through its theme
     * (TrexMotion_Screen), makes the screen's alert dialogs use TrexMotion_AlertDialog, which fades
     * them in and out with motion_dialog_in/out.
     */
    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(object : OnActivityCreated() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activity.theme.applyStyle(R.style.TrexMotion_Screen, true)
                activity.window.setWindowAnimations(R.style.TrexMotion_Activity)
            }
        })
    }
}

/** Lifecycle callbacks that only act on creation; the other events do nothing. */
internal abstract class OnActivityCreated : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
