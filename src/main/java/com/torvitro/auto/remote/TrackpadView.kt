/*
 * Turns touch input into remote pointer commands. One finger sends relative cursor deltas through
 * CarRemote.nudge, and a short, still touch sends CarRemote.click. Two fingers drive a scroll
 * session opened by CarRemote.scrollStart and closed by CarRemote.scrollEnd. onTouchEvent keeps
 * all gesture state in fields and resets it on each first-finger DOWN; once any finger of a
 * multi-touch lifts, it drops every move until the final UP. A tap also starts animateRipple,
 * which lowers ripple each frame while onDraw paints a fading, growing circle at the last touch
 * point.
 */
package com.torvitro.auto.remote

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Touchpad-Gesten:
 *   • 1 Finger  : Maus bewegen (relativ). Tap = Click.
 *   • 2 Finger  : Scroll entlang der dominanten Achse (horizontal oder vertikal).
 *
 * Nach dem Loslassen eines von mehreren Fingern wird bis zum letzten UP alles
 * ignoriert.
 */
class TrackpadView(context: Context) : View(context) {

    /**
     * Converts a dp value to pixels using the screen density, so every threshold and size below
     * scales with the display; at density 2, d(6f) is 12 px.
     */
    private fun d(v: Float) = v * resources.displayMetrics.density

    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#101720") }
    private val fg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#22E3A3") }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#8AA0B4")
        textAlign = Paint.Align.CENTER
    }

    // Mapping "Pixel-Delta → Maus-Delta".
    private val moveGain = 2.2f
    //   Scroll-Pixels → Scroll-Units.
    private val scrollGain = 1.6f

    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    private var downT = 0L
    private var moved = false
    /**
     * Ripple strength runs from 1 (just tapped) down to 0 (hidden), and onDraw derives both alpha
     * and radius from it.
     */
    internal var ripple = 0f
    /**
     * Set when a second finger opens a scroll session, cleared whenever scrollEnd is sent or a
     * gesture ends.
     */
    private var twoFinger = false
    /**
     * Set when any finger of a multi-touch lifts; MOVE events are swallowed until ACTION_UP,
     * CANCEL or the next ACTION_DOWN clears it.
     */
    private var ignoreRest = false

    // Scroll-Classifier: wir warten bis klar ist ob die Finger eher horizontal
    // oder vertikal bewegt werden, dann wird bei dieser Achse geblieben.
    private var scrollAxis = 0  // 0=undecided, 1=horizontal, 2=vertical
    /**
     * Focal-point travel summed since the second finger landed, used only to pick scrollAxis.
     */
    private var totDx = 0f
    private var totDy = 0f

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.parseColor("#0A0E14"))
        val pad = d(10f)
        canvas.drawRoundRect(pad, pad, width - pad, height - pad, d(18f), d(18f), bg)
        txt.textSize = d(15f)
        canvas.drawText("\ud55c \uc190\uac00\ub77d = \ucee4\uc11c \uc774\ub3d9 \u00b7 \ud0ed = \uc120\ud0dd",
            width / 2f, height / 2f - d(8f), txt)
        txt.textSize = d(13f)
        canvas.drawText("\ub450 \uc190\uac00\ub77d = \uc2a4\ud06c\ub864(\uc0c1\ud558 \ub610\ub294 \uc88c\uc6b0) \u00b7 \ub4a4\ub85c\ub294 \uc704 \ubc84\ud2bc",
            width / 2f, height / 2f + d(16f), txt)
        // At ripple 1 the circle has radius 8 dp and alpha 120; at 0.5 it has radius 23 dp and
        // alpha 60, so it grows as it fades.
        if (ripple > 0f) {
            fg.alpha = (ripple * 120).toInt().coerceIn(0, 120)
            canvas.drawCircle(lastX, lastY, d(8f) + d(30f) * (1f - ripple), fg)
        }
    }

    /** Mittelpunkt aller Finger. */
    private fun focalX(e: MotionEvent): Float {
        // Averages the x coordinates of all current pointers, so fingers at 100 and 300 give 200;
        // scrolling tracks this midpoint rather than either finger.
        var s = 0f
        for (i in 0 until e.pointerCount) s += e.getX(i)
        return s / e.pointerCount
    }

    private fun focalY(e: MotionEvent): Float {
        var s = 0f
        for (i in 0 until e.pointerCount) s += e.getY(i)
        return s / e.pointerCount
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // lastX/lastY feed the per-move delta, while downX/downY and downT stay fixed for
                // the tap test at UP.
                lastX = e.x; lastY = e.y; downX = e.x; downY = e.y
                downT = SystemClock.uptimeMillis(); moved = false
                twoFinger = false; ignoreRest = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Re-bases lastX/lastY on the focal point so the first scroll delta is not
                // measured against the old single-finger position.
                if (e.pointerCount >= 2) {
                    // Finger #2 dazugekommen – alles kappen was nicht Scroll ist.
                    twoFinger = true
                    moved = false
                    scrollAxis = 0
                    totDx = 0f; totDy = 0f
                    lastX = focalX(e); lastY = focalY(e)
                    CarRemote.scrollStart()
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Einer der Finger geht raus: Scroll beenden.
                if (twoFinger) {
                    CarRemote.scrollEnd()
                    twoFinger = false
                    // Marks the gesture as moved so the remaining finger cannot count as a tap.
                    moved = true   // Kein Tap etc. danach
                }
                ignoreRest = true // bis der letzte Finger wegkommt, nichts machen
            }
            MotionEvent.ACTION_MOVE -> {
                // Returning true keeps the event stream coming to this view even though the move
                // is ignored.
                if (ignoreRest) return true
                if (twoFinger) {
                    // Scroll: Dominanz der größeren Achse
                    val fx = focalX(e); val fy = focalY(e)
                    val dx = fx - lastX; val dy = fy - lastY
                    lastX = fx; lastY = fy
                    totDx += dx; totDy += dy
                    if (hypot(dx.toDouble(), dy.toDouble()).toFloat() > d(1f)) {
                        moved = true
                    }
                    // The axis is chosen once the summed travel exceeds 6 dp on either axis, then
                    // kept for the gesture; for example, totDx = 5 dp and totDy = -7 dp picks
                    // vertical (2). Until then no scroll is sent, so those first frames are not
                    // forwarded.
                    if (scrollAxis == 0 && maxOf(abs(totDx), abs(totDy)) > d(6f)) {
                        scrollAxis = if (abs(totDx) >= abs(totDy)) 1 else 2
                    }
                    // Only the chosen axis is forwarded, scaled by scrollGain, so a 10 px vertical
                    // step becomes scrollBy(0, 16).
                    when (scrollAxis) {
                        1 -> CarRemote.scrollBy(dx * scrollGain, 0f)
                        2 -> CarRemote.scrollBy(0f, dy * scrollGain)
                    }
                } else {
                    // Maus rel
                    val dx = e.x - lastX
                    val dy = e.y - lastY
                    lastX = e.x; lastY = e.y
                    // Tap cancellation uses total displacement from the DOWN point, not the
                    // per-frame delta, so slow drift still adds up; beyond 8 dp the touch is no
                    // longer a tap.
                    if (hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()).toFloat() > d(8f)) {
                        moved = true
                    }
                    // Every move is forwarded, even below the tap threshold, and a 5 px step
                    // becomes a nudge of 11.
                    CarRemote.nudge(dx * moveGain, dy * moveGain)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (twoFinger) {
                    CarRemote.scrollEnd()
                } else {
                    val elapsed = SystemClock.uptimeMillis() - downT
                    // A click needs both no movement past the threshold and a touch shorter than
                    // 300 ms.
                    if (!moved && elapsed < 300) {
                        ripple = 1f; animateRipple()
                        CarRemote.click()
                    }
                }
                // Clearing the flags here, as CANCEL and DOWN also do, lets the next gesture start
                // clean.
                twoFinger = false; ignoreRest = false
            }
            MotionEvent.ACTION_CANCEL -> {
                // Closes an open scroll session on cancel, the same way UP does.
                if (twoFinger) CarRemote.scrollEnd()
                twoFinger = false; ignoreRest = false
            }
        }
        return true
    }

    private fun animateRipple() {
        val t0 = SystemClock.uptimeMillis()
        val anim = object : Runnable {
            override fun run() {
                // Progress runs over a 250 ms window: 125 ms after the tap t is 0.5, so ripple is
                // 0.5, and the clamp stops it at 0.
                val t = (SystemClock.uptimeMillis() - t0) / 250f
                ripple = (1f - t).coerceAtLeast(0f)
                invalidate()
                // Reposts itself each animation frame until ripple reaches 0, and invalidate
                // triggers onDraw every time.
                if (ripple > 0f) postOnAnimation(this)
            }
        }
        postOnAnimation(anim)
    }
}
