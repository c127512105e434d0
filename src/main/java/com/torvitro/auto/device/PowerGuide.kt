/*
 * Makes the user acknowledge the power hint before onProceed runs: the dialog appears unless a
 * hide flag is stored, and ticking the checkbox before OK stores that flag in private preferences.
 */
package com.torvitro.auto.device

import android.content.Context
import android.view.LayoutInflater
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.torvitro.auto.R

/**
 * Zeigt den Energie-Hinweis als Dialog, solange er nicht per Checkbox
 * ausgeblendet wurde, und ruft danach onProceed auf.
 */
object PowerGuide {
    private const val PREFS = "torvitro_prefs"
    private const val KEY_HIDE = "power_guide_hidden"

    fun ensureShown(context: Context, onProceed: () -> Unit) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Once the flag is stored, the dialog is skipped and onProceed runs at once.
        if (p.getBoolean(KEY_HIDE, false)) {
            onProceed(); return
        }
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_power_guide, null)
        val box = view.findViewById<CheckBox>(R.id.dontShowAgain)
        // The dialog cannot be cancelled, so only OK closes it and onProceed waits for that tap.
        AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(R.string.power_guide_ok) { d, _ ->
                if (box.isChecked) p.edit().putBoolean(KEY_HIDE, true).apply()
                d.dismiss()
                onProceed()
            }
            .show()
    }
}
