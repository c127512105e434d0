/*
 * Walks the user through the setup steps, one page at a time. The whole view is rebuilt on each
 * render from the current page index. The page index survives recreation through the saved
 * instance state. GuideSteps.isDone decides whether a step is finished, and pressing next on a
 * step without a live check records a confirmation in GuidePrefs. Action buttons open other
 * screens, and onResume redraws the page when the user comes back.
 */
package com.torvitro.auto.guide

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.torvitro.auto.MainActivity
import com.torvitro.auto.R
import com.torvitro.auto.device.VideoModePrep
import com.torvitro.auto.store.StoreActivity

/**
 * The setup guide: the steps of [GuideSteps.forDevice], one page at a time, built in code with
 * [GuideViews] like the other guide dialogs.
 */
class GuideActivity : AppCompatActivity() {

    private lateinit var steps: List<GuideStep>
    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.guide_title)
        steps = GuideSteps.forDevice(this)
        // A fresh start has no saved state, so the guide opens on the first page.
        page = savedInstanceState?.getInt(KEY_PAGE) ?: 0
    }

    // Redrawn on every return, since an action may have finished the step meanwhile.
    override fun onResume() {
        super.onResume()
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_PAGE, page)
    }

    private fun render() {
        val step = steps[page]
        val done = GuideSteps.isDone(this, step)
        val col = GuideViews.column(this,
            GuideViews.text(this, getString(R.string.guide_progress, page + 1, steps.size), 13f, R.color.slate400),
            GuideViews.text(this, step.title, 22f, R.color.white),
        )
        if (done) col.addView(GuideViews.text(this, R.string.guide_done_badge, 15f, R.color.brand))
        col.addView(GuideViews.text(this, step.intro))
        step.steps.forEachIndexed { i, shot ->
            col.addView(GuideViews.numbered(this, i + 1, shot.text))
            shot.image?.let { col.addView(GuideViews.image(this, it)) }
        }
        // A button appears only when the step has both a label and an action other than NONE.
        step.actionLabel?.takeIf { step.action != GuideAction.NONE }?.let { label ->
            col.addView(GuideViews.outlineButton(this, label) { runAction(step.action) })
        }
        val nav = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        if (page > 0) nav.addView(navButton(R.string.guide_prev) { page--; render() })
        val last = page == steps.lastIndex
        val confirmOnly = step.autoDone == null
        // The order of these cases matters: the last page always shows Finish even when it is not
        // done. For example, a middle page with no autoDone that is not yet confirmed shows
        // confirm_next, while one with autoDone that reports false shows skip_next.
        val next = when {
            last -> R.string.guide_finish
            done -> R.string.guide_next
            confirmOnly -> R.string.guide_confirm_next
            else -> R.string.guide_skip_next
        }
        nav.addView(navButton(next) {
            // Confirmation is written only for a step with no live check that is not yet done and
            // is not the last page, so Finish on the last page records nothing.
            if (confirmOnly && !done && !last) GuidePrefs.confirm(this, step.id)
            if (last) finish() else { page++; render() }
        })
        col.addView(nav)
        setContentView(GuideViews.scroll(this, col))
    }

    private fun navButton(label: Int, onClick: () -> Unit) = MaterialButton(this).apply {
        setText(label)
        // A width of 0 with weight 1 makes the buttons split the row equally; -2 is WRAP_CONTENT
        // for the height.
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { topMargin = GuideViews.dp(context, 20) }
        setOnClickListener { onClick() }
    }

    private fun runAction(action: GuideAction) {
        when (action) {
            GuideAction.FIRMWARE -> startActivity(MainActivity.updateNowIntent(this))
            GuideAction.STORE -> startActivity(Intent(this, StoreActivity::class.java))
            GuideAction.AA_SETTINGS -> AndroidAutoSettings.open(this)
            GuideAction.PHONE_WIFI -> VideoModePrep.openWifiSwitchSetting(this)
            GuideAction.NONE -> {}
        }
    }

    private companion object {
        const val KEY_PAGE = "page"
    }
}
