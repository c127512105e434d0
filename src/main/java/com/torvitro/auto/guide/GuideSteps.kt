/*
 * Defines the setup guide's steps in display order and decides, per device, which steps are shown
 * and whether each counts as done. forDevice filters the fixed list with each step's visible
 * predicate. isDone checks one step: when its autoDone lambda is non-null, that live result is
 * final, even when false, and GuidePrefs.isConfirmed is read only for steps whose autoDone is
 * null. So a step with a live check cannot be marked done by hand, and because checks re-run on
 * every isDone call, the answer follows the current device state.
 */
package com.torvitro.auto.guide

import android.content.Context
import com.torvitro.auto.R
import com.torvitro.auto.account.AccountStore
import com.torvitro.auto.account.VideoModeActivity
import com.torvitro.auto.device.VideoModePrep
import com.torvitro.auto.installer.AutoBlockerGuide

/**
 * The whole setup guide as one ordered list of steps.
 */
object GuideSteps {

    // Package whose launch intent marks the "tube" step as done.
    const val TUBE_PACKAGE = "com.torvitro.tube"

    /**
     * List order is the order steps are presented, and forDevice keeps it. Each GuideShot pairs an
     * instruction string with an optional screenshot. The id is what isDone passes to
     * GuidePrefs.isConfirmed, so changing an id makes that step read a different confirmation.
     * Firmware, tube and phone_wifi carry live checks, while aa_dev, aa_unknown and car pass no
     * autoDone here. The tube check is true only while the package manager returns a launch intent
     * for TUBE_PACKAGE, which needs that package installed with a launchable entry.
     */
    val all: List<GuideStep> = listOf(
        // 1: Firmware. Done once the stored firmware mode is "video".
        GuideStep(
            id = "firmware",
            title = R.string.guide_fw_title,
            intro = R.string.guide_fw_intro,
            steps = listOf(
                GuideShot(R.string.guide_fw_1, R.drawable.usb_power_guide),
                GuideShot(R.string.guide_fw_2, R.drawable.guide_fw_login),
                GuideShot(R.string.guide_fw_3, R.drawable.guide_fw_connect),
                GuideShot(R.string.guide_fw_4, R.drawable.guide_fw_consent),
                GuideShot(R.string.guide_fw_5),
                GuideShot(R.string.guide_fw_6, R.drawable.guide_fw_done),
            ),
            action = GuideAction.FIRMWARE,
            actionLabel = R.string.guide_fw_action,
            autoDone = { ctx -> AccountStore(ctx).firmwareMode == VideoModeActivity.MODE_VIDEO },
        ),

        // 2: Install the tube app. Done once it can be launched.
        GuideStep(
            id = "tube",
            title = R.string.guide_tube_title,
            intro = R.string.guide_tube_intro,
            steps = listOf(
                GuideShot(R.string.guide_tube_1, R.drawable.guide_store_install),
                GuideShot(R.string.guide_tube_2, R.drawable.guide_install_permission),
                GuideShot(R.string.guide_tube_3, R.drawable.guide_install_confirm),
                GuideShot(R.string.guide_tube_4, R.drawable.guide_samsung_warning),
                GuideShot(R.string.guide_tube_5, R.drawable.guide_samsung_unsafe),
                GuideShot(R.string.guide_tube_6, R.drawable.guide_playprotect),
                GuideShot(R.string.guide_tube_7, R.drawable.guide_store_open),
            ),
            action = GuideAction.STORE,
            actionLabel = R.string.guide_tube_action,
            autoDone = { ctx -> ctx.packageManager.getLaunchIntentForPackage(TUBE_PACKAGE) != null },
        ),

        // 3: Allow developing apps in Android Auto.
        GuideStep(
            id = "aa_dev",
            title = R.string.guide_aadev_title,
            intro = R.string.guide_aadev_intro,
            steps = listOf(
                GuideShot(R.string.guide_aadev_1, R.drawable.guide_aa_version),
                GuideShot(R.string.guide_aadev_2, R.drawable.guide_aa_allow_dev),
            ),
            action = GuideAction.AA_SETTINGS,
            actionLabel = R.string.guide_aa_action,
        ),

        // 4: Allow unknown sources in Android Auto.
        GuideStep(
            id = "aa_unknown",
            title = R.string.guide_aaunk_title,
            intro = R.string.guide_aaunk_intro,
            steps = listOf(
                GuideShot(R.string.guide_aaunk_1, R.drawable.guide_aa_menu),
                GuideShot(R.string.guide_aaunk_2, R.drawable.guide_aa_unknown),
            ),
            action = GuideAction.AA_SETTINGS,
            actionLabel = R.string.guide_aa_action,
        ),

        // 5: Phone Wi-Fi, shown on Samsung devices only.
        GuideStep(
            id = "phone_wifi",
            title = R.string.guide_wifi_title,
            intro = R.string.guide_wifi_intro,
            steps = listOf(
                GuideShot(R.string.guide_wifi_1),
                GuideShot(R.string.guide_wifi_2, R.drawable.guide_wifi_switch_off),
                GuideShot(R.string.guide_wifi_3),
            ),
            action = GuideAction.PHONE_WIFI,
            actionLabel = R.string.guide_wifi_action,
            autoDone = { ctx -> VideoModePrep.samsungWifiReady(ctx) },
            visible = { AutoBlockerGuide.isSamsung() },
        ),

        // 6: Connect your car.
        GuideStep(
            id = "car",
            title = R.string.guide_car_title,
            intro = R.string.guide_car_intro,
            steps = listOf(
                GuideShot(R.string.guide_car_1),
                GuideShot(R.string.guide_car_2, R.drawable.guide_phone_aa_start),
                GuideShot(R.string.guide_car_3, R.drawable.guide_car_grid),
                GuideShot(R.string.guide_car_4, R.drawable.guide_car_safety),
                GuideShot(R.string.guide_car_5, R.drawable.guide_car_youtube),
                GuideShot(R.string.guide_car_6),
            ),
            action = GuideAction.NONE,
        ),
    )

    /**
     * Evaluates every step's visible predicate on each call and keeps the matches in their
     * original order. phone_wifi drops out unless AutoBlockerGuide.isSamsung() returns true, so
     * list positions can differ between devices; refer to steps by id rather than by index.
     */
    fun forDevice(context: Context): List<GuideStep> = all.filter { it.visible(context) }

    /** Live verification where a signal exists, otherwise the self-confirmed flag. */
    fun isDone(context: Context, step: GuideStep): Boolean =
        step.autoDone?.invoke(context) ?: GuidePrefs.isConfirmed(context, step.id)
}
