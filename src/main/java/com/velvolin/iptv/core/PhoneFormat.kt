/*
 * Strips phone formatting and checks the result against the E.164 pattern.
 */
package com.velvolin.iptv.core

object PhoneFormat {
    fun normalize(raw: String): String = raw.trim().replace(FORMATTING, "")

    fun valid(raw: String, consent: Boolean): Boolean {
        val value = normalize(raw)
        // Empty input passes only without consent. For example, "+1 (555) 123-4567" becomes
        // "+15551234567", which matches.
        return (value.isEmpty() && !consent) || value.matches(E164)
    }

    private val FORMATTING = Regex("[ ()\\-.]")
    private val E164 = Regex("^\\+[1-9][0-9]{6,14}$")
}
