/*
 * Reads XMLTV times ("20240101120000 +0100") into epoch milliseconds.
 */
package com.velvolin.iptv.core

import java.time.LocalDateTime
import java.time.ZoneOffset

/** XMLTV time parsing. */
object XmltvTime {
    /** Date and time digits (seconds optional), then an optional zone: "+0100", "-05:30", "Z", "UTC", "GMT". */
    private val FORM = Regex("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})?\\s*(?:([+-])(\\d{2}):?(\\d{2})|Z|UTC|GMT)?")

    /**
     * [value] as epoch ms, honouring its zone offset; 0 when it cannot be read. A time without a
     * zone counts as UTC, as XMLTV says.
     * Example: "20240101120000 +0100" gives 1704106800000 (11:00 UTC); "20240101120000" gives
     * 1704110400000; "2024-01-01", "" and null give 0.
     */
    fun epoch(value: String?): Long {
        val m = value?.trim()?.let { FORM.matchEntire(it) } ?: return 0L
        val g = m.groupValues
        return runCatching {
            val local = LocalDateTime.of(g[1].toInt(), g[2].toInt(), g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].ifEmpty { "0" }.toInt())
            val sign = if (g[7] == "-") -1 else 1
            val offset = if (g[7].isEmpty()) ZoneOffset.UTC else ZoneOffset.ofHoursMinutes(sign * g[8].toInt(), sign * g[9].toInt())
            local.toInstant(offset).toEpochMilli()
        }.getOrDefault(0L)
    }
}
