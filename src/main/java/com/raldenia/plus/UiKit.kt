/*
 * Builds styled views and background drawables in code for a focus-driven UI, with sizes given in
 * dp or sp and converted using the context's display density. Most buttons start from button(),
 * which sets a state-based background and text colour. Variant builders then replace the
 * background or text colour on that result. The card helpers make any existing view focusable and
 * give it a HomeSurfaceDrawable background, and homeCard also reacts to focus changes.
 */
package com.raldenia.plus

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

object UiKit {
    const val FOCUS_RED = 0xFFD40024.toInt()
    /**
     * Used as the fixed text colour of kidsButton.
     */
    val kidsText = 0xFF3C2856.toInt()
    val kidsLilac = 0xFFDDC9ED.toInt()

    /**
     * Truncates toward zero: at density 1.5, dp(c, 9) is 13.5 and becomes 13 px.
     */
    fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()

    fun bg(
        color: Int,
        radiusDp: Int,
        strokeColor: Int? = null,
        strokeDp: Int = 1,
        c: Context? = null
    ) = GradientDrawable().apply {
        setColor(color)
        // Without a context the density falls back to 1, so radiusDp and strokeDp are used as raw
        // pixels.
        cornerRadius = radiusDp * (c?.resources?.displayMetrics?.density ?: 1f)
        if (strokeColor != null) {
            setStroke(
                (strokeDp * (c?.resources?.displayMetrics?.density ?: 1f)).toInt().coerceAtLeast(1),
                strokeColor
            )
        }
    }

    fun title(c: Context, text: String, size: Float = 26f) = TextView(c).apply {
        this.text = text
        textSize = size
        setTextColor(ContextCompat.getColor(c, R.color.tv_text))
        typeface = Typeface.DEFAULT_BOLD
    }

    fun muted(c: Context, text: String, size: Float = 14f) = TextView(c).apply {
        this.text = text
        textSize = size
        setTextColor(ContextCompat.getColor(c, R.color.tv_muted))
    }

    fun fittedTitle(c: Context, text: String, minSp: Int, maxSp: Int): TextView =
        AppCompatTextView(c).apply {
            this.text = text
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(ContextCompat.getColor(c, R.color.tv_text))
            // Text shrinks in 1 sp steps between minSp and maxSp to fit the view's bounds.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                minSp,
                maxSp,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
        }

    fun button(c: Context, text: String, accent: Boolean = false): Button =
        AppCompatButton(c).apply {
            this.text = text
            isAllCaps = false
            textSize = 13f
            // TextView's minWidth/minHeight and View's minimumWidth/minimumHeight are separate
            // limits, so both pairs are zeroed to let padding and text alone set the size.
            minWidth = 0
            minimumWidth = 0
            minHeight = 0
            minimumHeight = 0
            stateListAnimator = null
            // Clearing the tint keeps a theme tint from recolouring the custom background below.
            backgroundTintList = null
            // StateListDrawable uses the first state that matches, in the order added: a button
            // that is both focused and selected shows the focused drawable, and the empty set is
            // the fallback.
            background = StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    HomeSurfaceDrawable(c.resources.displayMetrics.density)
                )
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    HomeSurfaceDrawable(c.resources.displayMetrics.density)
                )
                addState(
                    intArrayOf(android.R.attr.state_selected),
                    bg(0xFF38280C.toInt(), 9, 0xFFFFD45D.toInt(), c = c)
                )
                addState(
                    intArrayOf(),
                    if (accent)
                        GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            intArrayOf(0xFFFFDA68.toInt(), 0xFFD39D26.toInt())
                        ).apply { cornerRadius = dp(c, 9).toFloat() }
                    else
                        HomeSurfaceDrawable(c.resources.displayMetrics.density)
                )
            }
            // Matched in order like the background, so focused or pressed text is white, and any
            // other state uses the accent or non-accent colour.
            setTextColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_focused),
                        intArrayOf(android.R.attr.state_pressed),
                        intArrayOf()
                    ),
                    intArrayOf(
                        Color.WHITE,
                        Color.WHITE,
                        if (accent) 0xFF161006.toInt() else 0xFFFAF1D7.toInt()
                    )
                )
            )
            isFocusable = true
            isFocusableInTouchMode = true
            gravity = Gravity.CENTER
            setPadding(dp(c, 10), dp(c, 5), dp(c, 10), dp(c, 5))
        }

    fun outlinedGoldButton(c: Context, text: String) = button(c, text).apply {
        // Replacing the background drops the state list from button(), so this drawable is used in
        // every state.
        background = AccentOutlineDrawable(
            c.resources.displayMetrics.density,
            0,
            0,
            0,
            0xFFE9C260.toInt()
        )
        // A plain colour replaces the ColorStateList, so the text stays the same colour when
        // focused or pressed.
        setTextColor(0xFFE9C260.toInt())
        maxLines = 1
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            this,
            10,
            13,
            1,
            TypedValue.COMPLEX_UNIT_SP
        )
    }

    fun kidsButton(c: Context, text: String) =
        button(c, text).apply {
            background = AccentOutlineDrawable(
                c.resources.displayMetrics.density,
                0xFFEADBF3.toInt(),
                0xFFC5A4DF.toInt(),
                0xFFF2E8FA.toInt(),
                0xFF9471AF.toInt()
            )
            setTextColor(kidsText)
            // Set after button(), overriding its 13 sp.
            textSize = 12f
            maxLines = 2
        }

    fun navigation(c: Context, text: String, active: Boolean) =
        button(c, text).apply {
            isSelected = active
            background = StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    HomeSurfaceDrawable(c.resources.displayMetrics.density)
                )
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    HomeSurfaceDrawable(c.resources.displayMetrics.density)
                )
                // No selected state is added here, so an active button falls through to the
                // transparent drawable; active is shown only through the text colour.
                addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
            }
            setTextColor(if (active) 0xFFFFD457.toInt() else 0xFFE5E1D8.toInt())
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 10, 14, 1, TypedValue.COMPLEX_UNIT_SP
            )
            // Needed because the plain setTextColor above replaced the state-based colours; this
            // listener also replaces any earlier focus listener. The active value is fixed when
            // the button is built, so changing isSelected later does not change these colours.
            setOnFocusChangeListener { _, focused ->
                setTextColor(
                    when {
                        focused -> Color.WHITE
                        active -> 0xFFFFD457.toInt()
                        else -> 0xFFE5E1D8.toInt()
                    }
                )
            }
        }

    fun focusCard(view: View) {
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.background = HomeSurfaceDrawable(view.resources.displayMetrics.density)
    }

    /**
     * Like focusCard, but passes 0f as HomeSurfaceDrawable's second argument and adds 8 dp of
     * padding on every side.
     */
    fun posterCard(view: View) {
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.background = HomeSurfaceDrawable(view.resources.displayMetrics.density, 0f)
        val padding = dp(view.context, 8)
        view.setPadding(padding, padding, padding, padding)
    }

    /**
     * Any focus listener set on the view earlier is replaced.
     */
    fun homeCard(view: View, onFocus: (() -> Unit)? = null) {
        focusCard(view)
        view.setOnFocusChangeListener { focusedView, hasFocus ->
            focusedView.refreshDrawableState()
            if (hasFocus) onFocus?.invoke()
        }
    }
}
