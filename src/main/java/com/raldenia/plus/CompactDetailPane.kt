/*
 * Stacks a scrolling text area above a fixed-height action row in a custom ViewGroup. The action
 * row is measured first at 53dp, capped to the available height, and the text gets at most the
 * remaining height; the pane then reports the text's actual height plus the action row, so it
 * shrinks with short text. Layout puts the text on top and the actions directly below.
 */
package com.raldenia.plus

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView

class CompactDetailPane(
    context: Context,
    private val text: ScrollView,
    private val actions: View,
) : ViewGroup(context) {
    init { addView(text); addView(actions) }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        val actionHeight = UiKit.dp(context, 53).coerceAtMost(height)
        actions.measure(exactWidth, MeasureSpec.makeMeasureSpec(actionHeight, MeasureSpec.EXACTLY))
        text.measure(exactWidth, MeasureSpec.makeMeasureSpec((height - actionHeight).coerceAtLeast(0), MeasureSpec.AT_MOST))
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(text.measuredHeight + actionHeight, heightMeasureSpec))
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        text.layout(0, 0, measuredWidth, text.measuredHeight)
        actions.layout(0, text.measuredHeight, measuredWidth, text.measuredHeight + actions.measuredHeight)
    }
}
