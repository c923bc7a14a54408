/*
 * "Update playlist": re-reads the active playlist from the panel and resyncs the catalogue, with
 * its toasts. Written by issue 9.
 */
package com.velvolin.iptv.ui

import androidx.appcompat.app.AppCompatActivity

object PlaylistReload {
    /** Reloads the active playlist and the catalogue; true on success. */
    suspend fun run(activity: AppCompatActivity): Boolean = TODO("issue 9")
}
