/*
 * What HomeActivity asks of the wrapper that home styles 8, 9 and 11 put around the bound home
 * (ReferenceDiscovery, ReferenceLibraryHome): first look at key events, and a refresh after the
 * playlist is reloaded.
 */
package com.velvolin.iptv.ui

import android.view.KeyEvent

interface ReferenceHomeContent {
    /** Handles [event] before the normal dispatch; true when it was consumed. */
    fun dispatch(event: KeyEvent): Boolean

    /** Reloads what the wrapper shows from the catalogue and the library. */
    fun refresh()
}
