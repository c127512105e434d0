/*
 * Builds the guide dialogs shown around installing an app: a warning guide before installing, a
 * notice naming the app, a permission guide and a help dialog after a failed install. Each body is
 * a GuideViews column, wrapped in GuideViews.scroll and set into an AlertDialog. On Samsung
 * devices, as reported by AutoBlockerGuide.isSamsung, extra steps and buttons are appended. Caller
 * callbacks such as onProceed and onRetry run only from the positive button; Cancel or Close just
 * closes the dialog.
 */
package com.torvitro.auto.guide

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.res.ColorStateList
import android.net.Uri
import android.widget.CheckBox
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.torvitro.auto.R
import com.torvitro.auto.installer.AutoBlockerGuide
import com.torvitro.auto.installer.InstallOutcome
import com.torvitro.auto.installer.InstallPermission
import com.torvitro.auto.installer.PlayProtectGuide

/**
 * Hilfsdialoge rund um die Installation:
 *  - Warnhinweis mit Bildern vor dem Installieren
 *  - gezielter Hilfsdialog bei fehlgeschlagener Installation
 *  - Installationsberechtigung mit Samsung-Hinweisen
 */
object InstallHelp {

    /** Anleitung zur Installationsberechtigung; auf Samsung zusätzlich der Auto-Blocker-Hinweis. */
    fun showPermissionGuide(activity: Activity) {
        val body = GuideViews.column(
            activity,
            GuideViews.text(activity, R.string.installhelp_perm_body),
            GuideViews.image(activity, R.drawable.guide_install_permission),
        )
        // Declared before its builder so the Auto Blocker button's click lambda can capture it. It
        // is assigned before show(), and a click can only happen after that, so the lambda never
        // reads it uninitialized.
        lateinit var dialog: AlertDialog
        // The Samsung views are appended with addView after the column is built, so they appear
        // below the permission image.
        if (AutoBlockerGuide.isSamsung()) {
            body.addView(GuideViews.text(activity, R.string.installhelp_autoblocker_body))
            body.addView(GuideViews.image(activity, R.drawable.guide_autoblocker))
            body.addView(GuideViews.outlineButton(activity, R.string.installhelp_autoblocker) {
                dialog.dismiss()
                AutoBlockerGuide.openSettings(activity)
            })
        }
        // The dialog is built with create() and shown separately, instead of Builder.show(), so
        // that the reference the button lambda needs is stored first.
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.installhelp_perm_title)
            .setView(GuideViews.scroll(activity, body))
            .setPositiveButton(R.string.installhelp_perm_open) { d, _ ->
                d.dismiss()
                // The dialog is dismissed before the grant request so it does not stay over the
                // settings flow.
                InstallPermission.requestGrant(activity)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.show()
    }

    /** Hinweis vor der Installation von [appName]; [onProceed] läuft nach Bestätigung. */
    fun showTwoAppsNotice(activity: Activity, appName: String, onProceed: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.store_two_apps_title)
            .setMessage(activity.getString(R.string.store_two_apps_body, appName))
            .setPositiveButton(R.string.store_two_apps_ok) { d, _ ->
                d.dismiss()
                // onProceed runs only here; the Cancel button has a null listener, so it just
                // closes the dialog and the install does not start.
                onProceed()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Warnhinweis mit Bildern, abschaltbar. [onProceed] läuft nach Bestätigung oder sofort, wenn ausgeblendet. */
    fun showWarningsGuide(activity: Activity, onProceed: () -> Unit) {
        // When the user has opted out, onProceed runs at once and no dialog is shown.
        if (GuidePrefs.warningsHidden(activity)) { onProceed(); return }

        // The checkbox sits at the end of the scrolling body, and its state is read only when
        // Continue is pressed.
        val dontShow = CheckBox(activity).apply {
            setText(R.string.installhelp_dont_show)
            setTextColor(activity.getColor(R.color.slate400))
            buttonTintList = ColorStateList.valueOf(
                activity.getColor(R.color.brand)
            )
        }

        val body = GuideViews.column(
            activity,
            GuideViews.text(activity, R.string.installhelp_warn_body),
            GuideViews.numbered(activity, 1, R.string.installhelp_warn_samsung),
            GuideViews.image(activity, R.drawable.guide_samsung_warning),
            GuideViews.numbered(activity, 2, R.string.installhelp_warn_samsung2),
            GuideViews.image(activity, R.drawable.guide_samsung_unsafe),
            GuideViews.numbered(activity, 3, R.string.installhelp_warn_playprotect),
            GuideViews.image(activity, R.drawable.guide_playprotect),
            GuideViews.numbered(activity, 4, R.string.installhelp_warn_blocked),
            dontShow,
        )

        // The opt-out is saved only when Continue is pressed with the box ticked; cancelling with
        // it ticked saves nothing, so the guide appears again next time.
        AlertDialog.Builder(activity)
            .setTitle(R.string.installhelp_warn_title)
            .setView(GuideViews.scroll(activity, body))
            .setPositiveButton(R.string.installhelp_warn_continue) { d, _ ->
                if (dontShow.isChecked) GuidePrefs.hideWarnings(activity)
                d.dismiss()
                onProceed()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Picks the dialog body from failure.status: a conflict offers to uninstall the installed
     * package, while storage and incompatible failures show text only. Any other status is treated
     * as a block and shows retry and Play Protect steps. The Retry button, which calls onRetry, is
     * present in every case.
     */
    fun showInstallFailed(
        activity: Activity,
        appName: String,
        failure: InstallOutcome.Failure,
        onRetry: () -> Unit,
    ) {
        // Each branch of the when below assigns this exactly once, so it can stay a val.
        val body: LinearLayout
        // Like in showPermissionGuide, the button lambdas in every branch capture this before it
        // is assigned further down.
        lateinit var dialog: AlertDialog
        when (failure.status) {
            PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                body = GuideViews.column(
                    activity,
                    GuideViews.text(activity, activity.getString(R.string.installfail_conflict_body, appName)),
                    GuideViews.outlineButton(activity, R.string.installfail_uninstall_old) {
                        dialog.dismiss()
                        // ACTION_DELETE with a package: URI asks the system to uninstall that
                        // package, for example package:com.example.app.
                        activity.startActivity(Intent(Intent.ACTION_DELETE).setData(
                            Uri.parse("package:${failure.packageName}")))
                    },
                )
            }
            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                body = GuideViews.column(activity,
                    GuideViews.text(activity, R.string.installfail_storage_body))
            }
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                body = GuideViews.column(
                    activity,
                    GuideViews.text(activity, activity.getString(R.string.installfail_incompatible_body, failure.message)),
                )
            }
            else -> {
                // Vermutlich von Play Protect / Samsung Auto Blocker blockiert.
                body = GuideViews.column(
                    activity,
                    GuideViews.text(activity, activity.getString(R.string.installfail_blocked_body, appName)),
                    GuideViews.numbered(activity, 1, R.string.installfail_step_retry),
                    GuideViews.numbered(activity, 2, R.string.installfail_step_more_details),
                    GuideViews.numbered(activity, 3, R.string.installfail_step_playprotect),
                    GuideViews.outlineButton(activity, R.string.installfail_open_playprotect) {
                        dialog.dismiss(); PlayProtectGuide.open(activity)
                    },
                )
                // On Samsung devices, step 4 and the Auto Blocker button are added after the Play
                // Protect button, continuing the numbering from 3.
                if (AutoBlockerGuide.isSamsung()) {
                    body.addView(GuideViews.numbered(activity, 4, R.string.installfail_step_autoblocker))
                    body.addView(GuideViews.outlineButton(activity, R.string.installhelp_autoblocker) {
                        dialog.dismiss(); AutoBlockerGuide.openSettings(activity)
                    })
                }
            }
        }
        // Assigned only after the when, once body exists; the branch lambdas reach it through the
        // lateinit reference.
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.installfail_title)
            .setView(GuideViews.scroll(activity, body))
            .setPositiveButton(R.string.installfail_retry) { d, _ -> d.dismiss(); onRetry() }
            .setNegativeButton(R.string.installfail_close, null)
            .create()
        dialog.show()
    }
}
