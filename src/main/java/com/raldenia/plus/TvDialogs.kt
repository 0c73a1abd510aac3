/*
 * Builds modal dialogs for D-pad navigation: a titled column holding a height-bounded scrolling
 * body and an optional close button. message, choices and confirm each build a body view and pass
 * it to show. show creates the Dialog, sizes and dims its window, and posts a focus request for
 * after layout. Height is bounded in two passes: DialogColumn first measures every child except
 * the body and writes the leftover space into its BoundedScroll, whose own measure then caps the
 * body at that value.
 */
package com.raldenia.plus

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.min

/**
 * D-pad friendly dialogs built from UiKit views.
 */
object TvDialogs {
    /**
     * Wraps plain text in a light-coloured muted view and delegates to show, so it gets the same
     * sizing, dimming and focus behaviour.
     */
    fun message(
        context: Context,
        title: String,
        message: String,
        onDismiss: (() -> Unit)? = null,
        closeLabel: String? = "VOLTAR",
    ): Dialog = show(
        context,
        title,
        UiKit.muted(context, message, 15f).apply {
            setTextColor(0xFFF4EDD9.toInt())
            setPadding(UiKit.dp(context, 4), UiKit.dp(context, 4), UiKit.dp(context, 4), UiKit.dp(context, 4))
        },
        onDismiss,
        closeLabel,
    )

    /**
     * Returns a dialog that is already showing. A null closeLabel leaves out the footer button.
     * onDismiss runs on every dismissal, including the close button and the back key.
     */
    fun show(
        context: Context,
        title: String,
        body: View,
        onDismiss: (() -> Unit)? = null,
        closeLabel: String? = "VOLTAR",
        compact: Boolean = false,
        square: Boolean = false,
        closeAccent: Boolean = false,
    ): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val root = DialogColumn(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiKit.dp(context, 18), UiKit.dp(context, 14), UiKit.dp(context, 18), UiKit.dp(context, 14))
            background = UiKit.bg(
                0xFF0C0B09.toInt(),
                if (square) 2 else 12,
                0xFFE3B847.toInt(),
                1,
                context,
            )
            elevation = UiKit.dp(context, 16).toFloat()
        }

        root.addView(UiKit.title(context, title, 19f).apply {
            setTextColor(0xFFFFE9AA.toInt())
            setPadding(UiKit.dp(context, 4), 0, UiKit.dp(context, 4), UiKit.dp(context, 12))
        })
        // Viewport filling stays off; the body height is limited by
        // measuring the dialog column itself.
        val scroll = BoundedScroll(context).apply {
            isFillViewport = false
            clipToPadding = false
        }
        // This link is required. Without it DialogColumn would count the scroll as fixed chrome
        // and leave maxBodyHeight at 0, which collapses the body to zero height.
        root.bodyScroll = scroll
        scroll.addView(body, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        root.addView(scroll, LinearLayout.LayoutParams(-1, -2))

        // The close button only dismisses, so any onDismiss work reaches the caller through the
        // dismiss listener set below.
        val closeButton = closeLabel?.let { label ->
            UiKit.button(context, label, closeAccent).apply {
                setOnClickListener { dialog.dismiss() }
            }
        }
        closeButton?.let { footer ->
            val lp = LinearLayout.LayoutParams(
                UiKit.dp(context, 130),
                UiKit.dp(context, 44),
            )
            lp.topMargin = UiKit.dp(context, 10)
            lp.gravity = Gravity.END
            root.addView(footer, lp)
        }

        dialog.setContentView(root)
        dialog.setOnDismissListener { onDismiss?.invoke() }
        dialog.show()
        // The window is configured after show(). Width is 76% of the screen width in dp, capped at
        // 620, or 460 when compact. For example, 960 dp gives 729, which is capped to 620, while
        // 480 dp gives 364 and stays.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.72f)
            val screenWidth = context.resources.configuration.screenWidthDp
            val desiredWidth = (screenWidth * 0.76f).toInt()
                .coerceAtMost(if (compact) 460 else 620)
            setLayout(UiKit.dp(context, desiredWidth), WindowManager.LayoutParams.WRAP_CONTENT)
            // These flags keep the navigation and status bars hidden while this dialog's window is
            // in front.
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // Posting defers the focus request until the views are attached and laid out. The
        // isShowing check skips it if the dialog was dismissed before the runnable ran. With
        // closeAccent the close button takes focus and the body is scrolled back to the top.
        body.post {
            if (!dialog.isShowing) return@post
            if (closeAccent && closeButton?.requestFocus() == true) {
                scroll.scrollTo(0, 0)
            } else if (dialog.isShowing && !body.hasFocus()) {
                // Move focus into the dialog: the body first, then the close
                // button, and the scroll view as the last resort.
                if (!body.requestFocus(View.FOCUS_DOWN) && closeButton?.requestFocus() != true) {
                    scroll.requestFocus()
                }
            }
        }
        return dialog
    }

    /**
     * The entry at index selected is prefixed with a check mark and receives initial focus. The
     * default of -1 marks nothing.
     */
    fun choices(
        context: Context,
        title: String,
        items: List<String>,
        selected: Int = -1,
        onDismiss: (() -> Unit)? = null,
        closeLabel: String? = "VOLTAR",
        description: String? = null,
        onSelect: (Int) -> Unit,
    ): Dialog {
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiKit.dp(context, 4), UiKit.dp(context, 4), UiKit.dp(context, 4), UiKit.dp(context, 4))
        }
        if (!description.isNullOrBlank()) {
            column.addView(UiKit.muted(context, description, 15f).apply {
                setTextColor(0xFFF4EDD9.toInt())
                setPadding(UiKit.dp(context, 4), 0, UiKit.dp(context, 4), UiKit.dp(context, 12))
            })
        }
        val options = ArrayList<Button>(items.size)
        // lateinit is needed because each click listener refers to the dialog before show returns
        // it.
        lateinit var dialog: Dialog
        items.forEachIndexed { index, label ->
            val button = UiKit.button(
                context,
                (if (index == selected) "✓  " else "") + label,
            ).apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
                minHeight = UiKit.dp(context, 48)
                setPadding(UiKit.dp(context, 14), UiKit.dp(context, 10), UiKit.dp(context, 14), UiKit.dp(context, 10))
                // Closes the list, then reports the tapped index rather than its label.
                setOnClickListener {
                    dialog.dismiss()
                    onSelect(index)
                }
            }
            options.add(button)
            val lp = LinearLayout.LayoutParams(-1, -2)
            lp.bottomMargin = UiKit.dp(context, 5)
            column.addView(button, lp)
        }
        dialog = show(context, title, column, onDismiss, closeLabel)
        // This runnable is queued after the one show posts on the same view, so it runs later and
        // its focus choice wins.
        column.post {
            if (!dialog.isShowing) return@post
            // Clamps selected into the list's bounds. With 3 items, -1 becomes 0 and 9 becomes 2.
            // With no items the range is 0..0 and getOrNull finds nothing, so no entry is focused.
            val focusIndex = selected.coerceIn(0, (options.size - 1).coerceAtLeast(0))
            options.getOrNull(focusIndex)?.requestFocus()
        }
        return dialog
    }

    /**
     * No onDismiss is passed on, so onConfirm runs only from the positive button. Cancel, close
     * and back just dismiss.
     */
    fun confirm(
        context: Context,
        title: String,
        message: String,
        positive: String,
        negative: String = "CANCELAR",
        closeLabel: String? = "VOLTAR",
        onConfirm: () -> Unit,
    ): Dialog {
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(UiKit.muted(context, message, 15f))
        lateinit var dialog: Dialog
        val confirmBtn = UiKit.button(context, positive, true).apply {
            setOnClickListener {
                dialog.dismiss()
                onConfirm()
            }
        }
        val cancelBtn = UiKit.button(context, negative).apply {
            setOnClickListener { dialog.dismiss() }
        }
        column.addView(confirmBtn, LinearLayout.LayoutParams(-1, UiKit.dp(context, 50)).apply {
            topMargin = UiKit.dp(context, 12)
        })
        column.addView(cancelBtn, LinearLayout.LayoutParams(-1, UiKit.dp(context, 48)))
        dialog = show(context, title, column, null, closeLabel)
        return dialog
    }

    private class DialogColumn(context: Context) : LinearLayout(context) {
        var bodyScroll: BoundedScroll? = null

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The cap is the screen height minus 24 dp, never below 96 dp. For example, a 540 dp
            // screen gives 516 dp.
            val screenCap = UiKit.dp(
                context,
                (resources.configuration.screenHeightDp - 24).coerceAtLeast(96),
            )
            // An unspecified parent gives no limit, so the screen cap alone applies. Otherwise the
            // smaller of the two is used.
            val parentCap = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                screenCap
            } else {
                MeasureSpec.getSize(heightMeasureSpec)
            }
            val maxDialogHeight = min(screenCap, parentCap)
            val boundedHeight = MeasureSpec.makeMeasureSpec(maxDialogHeight, MeasureSpec.AT_MOST)

            var fixedChrome = paddingTop + paddingBottom
            // Measures the title, the footer and any other visible child against the bounded
            // height, adding their margins. It skips only the scroll body, so whatever remains
            // belongs to the body.
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child === bodyScroll || child.visibility == GONE) continue
                measureChildWithMargins(child, widthMeasureSpec, 0, boundedHeight, 0)
                val params = child.layoutParams as LinearLayout.LayoutParams
                fixedChrome += child.measuredHeight + params.topMargin + params.bottomMargin
            }
            // For example, a 516 dp cap minus 28 dp of padding, about 40 dp of title and 54 dp of
            // footer leaves about 394 dp for the body. The value floors at 0 when the chrome alone
            // is too tall.
            bodyScroll?.maxBodyHeight = (maxDialogHeight - fixedChrome).coerceAtLeast(0)
            // The normal LinearLayout pass then measures the scroll too, which applies the cap
            // just stored.
            super.onMeasure(widthMeasureSpec, boundedHeight)
        }
    }

    /**
     * maxBodyHeight must be set by DialogColumn before this view is measured. Left at 0, it
     * measures the body at zero height.
     */
    private class BoundedScroll(context: Context) : ScrollView(context) {
        var maxBodyHeight = 0

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val parentLimit =
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                    maxBodyHeight
                } else {
                    MeasureSpec.getSize(heightMeasureSpec)
                }
            // AT_MOST lets a short body wrap its content, while a tall one stops at the cap and
            // scrolls.
            val cappedHeight = MeasureSpec.makeMeasureSpec(
                min(maxBodyHeight, parentLimit),
                MeasureSpec.AT_MOST,
            )
            super.onMeasure(widthMeasureSpec, cappedHeight)
        }
    }
}
