/*
 * Reads XMLTV times ("20240101120000 +0100").
 */
package com.velvolin.iptv.core

/** XMLTV time parsing. */
object XmltvTime {
    /** [value] as epoch ms, honouring its zone offset; 0 when it cannot be read. */
    fun epoch(value: String?): Long = TODO("issue 8")
}
