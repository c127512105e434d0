/*
 * Builds the setup guide's views in code. column and scroll wrap content, while text, numbered,
 * outlineButton and image each set LinearLayout.LayoutParams with a top margin, so they are meant
 * to go into a vertical LinearLayout such as the one column returns. Every size passes through dp,
 * and colors come from the app's color resources.
 */
package com.torvitro.auto.guide

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.torvitro.auto.R

/**
 * Shared view builders for the setup guide, sized in dp via the resources' density.
 */
object GuideViews {

    /**
     * Multiplies by the display density and truncates toward zero. For example, 3 dp at density
     * 2.625 gives 7.875, which becomes 7, so results can fall up to a pixel short.
     */
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density).toInt()

    fun column(c: Context, vararg children: View): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        // Sets 20 dp of horizontal and 8 dp of vertical padding; the children's own top margins
        // space them apart.
        setPadding(dp(c, 20), dp(c, 8), dp(c, 20), dp(c, 8))
        children.forEach(::addView)
    }

    /**
     * A ScrollView accepts only one direct child, so pass a single container such as column's
     * result; adding a second child throws.
     */
    fun scroll(c: Context, content: View): ScrollView = ScrollView(c).apply { addView(content) }

    /** Flowing text from a string resource, full width. */
    fun text(c: Context, res: Int, sizeSp: Float = 15f, colorRes: Int = R.color.slate200): TextView =
        text(c, c.getText(res), sizeSp, colorRes)

    /**
     * These LinearLayout params only take effect inside a LinearLayout parent. setTextSize(Float)
     * is in sp.
     */
    fun text(c: Context, s: CharSequence, sizeSp: Float = 15f, colorRes: Int = R.color.slate200): TextView =
        TextView(c).apply {
            text = s
            setTextSize(sizeSp)
            setTextColor(c.getColor(colorRes))
            // Adds a fixed 3 dp between lines with multiplier 1, leaving the font's normal line
            // height otherwise unchanged.
            setLineSpacing(dp(c, 3).toFloat(), 1f)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(c, 10) }
        }

    /** A numbered instruction row: brand-filled number badge + text. */
    fun numbered(c: Context, number: Int, res: Int): LinearLayout {
        val row = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(c, 22) }
        }
        // This square 30 dp frame becomes a circular badge through the OVAL background below.
        val d = dp(c, 30)
        row.addView(TextView(c).apply {
            text = number.toString()
            gravity = Gravity.CENTER
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(c.getColor(R.color.ink950))
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(c.getColor(R.color.brand))
            }
            layoutParams = LinearLayout.LayoutParams(d, d).apply { marginEnd = dp(c, 12) }
        })
        row.addView(TextView(c).apply {
            setText(res)
            textSize = 17f
            setTextColor(c.getColor(R.color.white))
            setLineSpacing(dp(c, 3).toFloat(), 1f)
            // Width 0 with weight 1 gives the text all the space left after the badge and its 12
            // dp end margin, so long instructions wrap beside the badge.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        return row
    }

    fun outlineButton(c: Context, res: Int, onClick: () -> Unit): MaterialButton =
        MaterialButton(c).apply {
            setText(res)
            textSize = 15f
            setTextColor(c.getColor(R.color.brand))
            // A transparent fill plus the 2 dp brand-colored stroke gives the outlined look.
            setBackgroundColor(Color.TRANSPARENT)
            strokeColor = ColorStateList.valueOf(c.getColor(R.color.brand))
            strokeWidth = dp(c, 2)
            cornerRadius = dp(c, 14)
            minHeight = dp(c, 52)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(c, 12) }
            setOnClickListener { onClick() }
        }

    /**
     * A screenshot slot: rounded, dark background, FIT_CENTER so wide captures aren't cropped.
     */
    fun image(c: Context, res: Int): ImageView = ImageView(c).apply {
        setImageResource(res)
        // adjustViewBounds with WRAP_CONTENT height lets the height follow the image's aspect
        // ratio at full width.
        adjustViewBounds = true
        scaleType = ImageView.ScaleType.FIT_CENTER
        background = GradientDrawable().apply {
            cornerRadius = dp(c, 14).toFloat()
            setColor(c.getColor(R.color.ink900))
        }
        // Clips the drawn image to the background's rounded outline, so screenshot corners follow
        // the 14 dp radius.
        clipToOutline = true
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(c, 10) }
    }
}
