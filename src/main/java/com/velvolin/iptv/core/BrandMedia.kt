/*
 * Chooses brand-specific behaviour by matching the running app's package name against fixed
 * values, with the broader checks built on the narrower ones, and looks up branded resources by
 * name at runtime.
 */
package com.velvolin.iptv.core

import android.content.Context

object BrandMedia {
    fun isTrex(context: Context): Boolean = context.packageName == "com.velvolin.iptv"
    /**
     * A prefix match, so any package name that begins with this value counts.
     */
    fun isLion(context: Context): Boolean = context.packageName.startsWith("com.lionott.iptv")
    fun isGronk(context: Context): Boolean = context.packageName == "com.gronkmedia.iptv"
    fun fullFeatures(context: Context): Boolean = isTrex(context) || isLion(context) || isGronk(context)
    fun displayName(context: Context): String = if (isTrex(context)) "TREX" else context.applicationInfo.loadLabel(context.packageManager).toString()
    fun enabled(context: Context): Boolean = fullFeatures(context) || context.packageName == "com.m1k3tech.iptv"

    /**
     * Returns 0 either when the brand is not enabled or when getIdentifier finds no such drawable.
     */
    fun loader(context: Context): Int = if (enabled(context)) context.resources.getIdentifier("brand_loader", "drawable", context.packageName) else 0
    /**
     * Unlike loader, this skips the enabled check; it returns 0 only when the raw resource is
     * absent.
     */
    fun intro(context: Context): Int = context.resources.getIdentifier("brand_intro", "raw", context.packageName)
}
