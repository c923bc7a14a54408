/*
 * Setup is needed only outside wstore, without activation codes or a complete email.
 */
package com.velvolin.iptv.core

object EmailRequirement {
    fun needsSetup(flavor: String, activationCodes: Boolean, savedEmailComplete: Boolean): Boolean =
        flavor != "wstore" && !activationCodes && !savedEmailComplete
}
