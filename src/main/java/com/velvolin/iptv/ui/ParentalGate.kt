/*
 * The parental PIN in front of locked categories and items, the lock menus, and the PIN dialog
 * with a forgotten-PIN way through the panel's reset code. Written by issue 6.
 */
package com.velvolin.iptv.ui

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

object ParentalGate {

    /** Offers to lock or unlock the category [id] called [name] of [section], behind the PIN. */
    fun categoryLockMenu(activity: AppCompatActivity, section: String, name: String, id: String): Unit =
        TODO("issue 6")

    /** Runs [onOpen] at once, or after the PIN when the category [id] of [section] is locked. */
    fun openCategory(activity: AppCompatActivity, section: String, id: String, onOpen: () -> Unit): Unit =
        TODO("issue 6")

    /** Runs [onOpen] at once, or after the PIN when the item [key] ("movie:42") is locked. */
    fun openItem(activity: AppCompatActivity, key: String, onOpen: () -> Unit): Unit = TODO("issue 6")

    /** The long-press menu of an item called [title]: toggle favourite, toggle lock. */
    fun longPressMenu(
        activity: AppCompatActivity,
        title: String,
        isFavorite: Boolean,
        isLocked: Boolean,
        onToggleFavorite: () -> Unit,
        onToggleLock: () -> Unit,
    ): Unit = TODO("issue 6")

    /** Shows the PIN [dialog] with a "forgot PIN" way that runs [onForgot] after the reset code. */
    fun showWithForgot(activity: AppCompatActivity, dialog: AlertDialog.Builder, onForgot: () -> Unit): Unit =
        TODO("issue 6")
}
