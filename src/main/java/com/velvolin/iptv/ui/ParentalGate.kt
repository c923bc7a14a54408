/*
 * The parental PIN in front of locked categories and items, the lock menus, and the PIN dialog
 * with a forgotten-PIN way through the panel's reset code. A lock only asks for the PIN when one
 * is set (Prefs.parentalPin); locking needs one. Adult categories are locked once on first sight.
 */
package com.velvolin.iptv.ui

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.CategoryNames
import com.velvolin.iptv.core.Prefs

object ParentalGate {

    /** Offers to lock or unlock the category [id] called [name] of [section], behind the PIN. */
    fun categoryLockMenu(activity: AppCompatActivity, section: String, name: String, id: String) {
        if (Prefs.parentalPin(activity).isNullOrEmpty()) {
            toast(activity, R.string.lock_categories_pin)
            return
        }
        val locked = id in Prefs.parentalCats(activity, section)
        val action = activity.getString(if (locked) R.string.unlock_category else R.string.lock_category)
        AlertDialog.Builder(activity).setTitle(name)
            .setItems(arrayOf(action)) { _, _ ->
                askPin(activity) {
                    val now = Prefs.toggleParentalCat(activity, section, id)
                    toast(activity, if (now) R.string.locked else R.string.unlocked)
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** Runs [onOpen] at once, or after the PIN when the category [id] of [section] is locked. */
    fun openCategory(activity: AppCompatActivity, section: String, id: String, onOpen: () -> Unit) {
        if (id in Prefs.parentalCats(activity, section)) askPin(activity, onOpen) else onOpen()
    }

    /** Runs [onOpen] at once, or after the PIN when the item [key] ("movie:42") is locked. */
    fun openItem(activity: AppCompatActivity, key: String, onOpen: () -> Unit) {
        if (Prefs.isItemLocked(activity, key)) askPin(activity, onOpen) else onOpen()
    }

    /**
     * The long-press menu of an item called [title]: toggle favourite at once, toggle lock after
     * the PIN (and only once a PIN is set).
     */
    fun longPressMenu(
        activity: AppCompatActivity,
        title: String,
        isFavorite: Boolean,
        isLocked: Boolean,
        onToggleFavorite: () -> Unit,
        onToggleLock: () -> Unit,
    ) {
        val items = arrayOf(
            activity.getString(if (isFavorite) R.string.remove_from_favorites else R.string.add_to_favorites),
            activity.getString(if (isLocked) R.string.unlock else R.string.lock),
        )
        AlertDialog.Builder(activity).setTitle(title)
            .setItems(items) { _, which ->
                when {
                    which == 0 -> onToggleFavorite()
                    Prefs.parentalPin(activity).isNullOrEmpty() -> toast(activity, R.string.set_pin_first)
                    else -> askPin(activity, onToggleLock)
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Shows the PIN [dialog] with a "Forgot PIN?" button: it asks for the panel's reset code
     * (Prefs.parentalResetCode) and, when it matches, removes the PIN and runs [onForgot].
     */
    fun showWithForgot(activity: AppCompatActivity, dialog: AlertDialog.Builder, onForgot: () -> Unit) {
        dialog.setNeutralButton(R.string.forgot_pin) { _, _ -> askResetCode(activity, onForgot) }
        dialog.show()
    }

    /**
     * Locks, once, the categories of [section] whose names [CategoryNames.isAdult] marks as adult;
     * each id is remembered in Prefs.adultSeen, so a category the user unlocks stays unlocked.
     */
    fun lockAdult(ctx: Context, section: String, cats: List<Catalog.Category>) {
        val seen = Prefs.adultSeen(ctx, section)
        val fresh = cats.filter { it.id !in seen && CategoryNames.isAdult(it.name) }.map { it.id }
        if (fresh.isEmpty()) return
        Prefs.setParentalCats(ctx, section, Prefs.parentalCats(ctx, section) + fresh)
        Prefs.setAdultSeen(ctx, section, seen + fresh)
    }

    /** Runs [onOk] at once when no PIN is set, else after the right PIN is entered. */
    private fun askPin(activity: AppCompatActivity, onOk: () -> Unit) {
        val pin = Prefs.parentalPin(activity)
        if (pin.isNullOrEmpty()) { onOk(); return }
        val field = input(activity, R.string.pin)
        val dialog = AlertDialog.Builder(activity).setTitle(R.string.enter_your_pin).setView(field)
            .setPositiveButton(R.string.cont) { _, _ ->
                if (field.text.toString().trim() == pin) onOk() else toast(activity, R.string.wrong_pin)
            }
            .setNegativeButton(R.string.cancel, null)
        showWithForgot(activity, dialog, onOk)
    }

    private fun askResetCode(activity: AppCompatActivity, onReset: () -> Unit) {
        val code = Prefs.parentalResetCode(activity)
        if (code.isNullOrBlank()) { toast(activity, R.string.reset_code_unavailable); return }
        val field = input(activity, R.string.reset_code_hint, numeric = false)
        AlertDialog.Builder(activity).setTitle(R.string.reset_pin_title)
            .setMessage(R.string.reset_pin_msg).setView(field)
            .setPositiveButton(R.string.cont) { _, _ ->
                if (field.text.toString().trim() == code.trim()) {
                    Prefs.setParentalPin(activity, null)
                    toast(activity, R.string.pin_reset_done)
                    onReset()
                } else toast(activity, R.string.reset_code_wrong)
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun input(activity: AppCompatActivity, hint: Int, numeric: Boolean = true) = EditText(activity).apply {
        inputType = if (numeric) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        this.hint = activity.getString(hint)
    }

    private fun toast(ctx: Context, res: Int) = Toast.makeText(ctx, res, Toast.LENGTH_SHORT).show()
}
