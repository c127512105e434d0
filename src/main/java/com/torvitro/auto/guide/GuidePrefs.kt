/*
 * Keeps the guide's flags in their own SharedPreferences file. Every flag defaults to false, and
 * this object only ever sets flags to true; nothing here clears them.
 */
package com.torvitro.auto.guide

import android.content.Context

/** What the guide remembers: its first automatic showing, confirmed steps, hidden warnings. */
object GuidePrefs {
    private const val PREFS = "torvitro_guide"
    private const val KEY_AUTO_SHOWN = "auto_shown"
    private const val KEY_WARNINGS_HIDDEN = "warnings_hidden"
    /**
     * Joined with a step id to form that step's key: id "aa" gives "confirmed_aa".
     */
    private const val KEY_CONFIRMED = "confirmed_"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun autoShown(c: Context): Boolean = prefs(c).getBoolean(KEY_AUTO_SHOWN, false)
    fun markAutoShown(c: Context) = prefs(c).edit().putBoolean(KEY_AUTO_SHOWN, true).apply()

    fun isConfirmed(c: Context, stepId: String): Boolean = prefs(c).getBoolean(KEY_CONFIRMED + stepId, false)
    fun confirm(c: Context, stepId: String) = prefs(c).edit().putBoolean(KEY_CONFIRMED + stepId, true).apply()

    fun warningsHidden(c: Context): Boolean = prefs(c).getBoolean(KEY_WARNINGS_HIDDEN, false)
    fun hideWarnings(c: Context) = prefs(c).edit().putBoolean(KEY_WARNINGS_HIDDEN, true).apply()
}
