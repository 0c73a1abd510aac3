/*
 * Builds and returns a TV-friendly PIN prompt: a masked digit field, a hidden error line, a submit
 * button and a close button stacked in a vertical layout that TvDialogs.show wraps into the
 * dialog. Submit checks the text with AdultPin.isValid. On failure it shows the error and
 * refocuses the field; on success it hides the keyboard, dismisses, then passes the text to
 * onSubmit. A dialog-level key listener handles up, down, tab and confirm keys for the three
 * controls. It uses the same wrap-around order as their nextFocus ids.
 */
package com.raldenia.plus

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Small four-digit PIN dialog. The field does not show the soft keyboard on
 * focus; it is opened explicitly on click or with a confirm key, and D-pad
 * keys cycle focus between the field and the buttons.
 */
internal object PinDialog {
    fun show(
        context: Context,
        heading: String,
        action: String,
        onSubmit: (String) -> Unit
    ): Dialog {
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        val pin = EditText(context).apply {
            id = View.generateViewId()
            tag = "pin_field"
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            keyListener = DigitsKeyListener.getInstance("0123456789")
            transformationMethod = PasswordTransformationMethod.getInstance()
            filters = arrayOf(InputFilter.LengthFilter(4))
            hint = "Senha de 4 dígitos"
            contentDescription = hint
            textSize = 13f
            setTextColor(Color.WHITE)
            setHintTextColor(0xFFC8BEA8.toInt())
            setPadding(UiKit.dp(context, 10), 0, UiKit.dp(context, 10), 0)
            background = StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    UiKit.bg(0xFF17191F.toInt(), 9, UiKit.FOCUS_RED, 2, context)
                )
                addState(intArrayOf(), UiKit.bg(0xFF17191F.toInt(), 9, 0xFFC79739.toInt(), 1, context))
            }
            showSoftInputOnFocus = false
            isFocusableInTouchMode = true
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
            // Setting keyListener above replaces inputType with the listener's own type, so the
            // numeric-password type is reapplied here as a raw type for the IME without replacing
            // the key listener or the masking.
            setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        }
        val keyboard = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        pin.setOnClickListener { showEdit(pin, keyboard) }
        body.addView(pin, LinearLayout.LayoutParams(-1, UiKit.dp(context, 48)))
        val error = UiKit.muted(context, "", 13f).apply {
            tag = "pin_error"
            setTextColor(0xFFFFCF70.toInt())
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        body.addView(error)

        // Declared before the buttons so their click lambdas can dismiss it; it is assigned from
        // TvDialogs.show below, before show returns.
        lateinit var dialog: Dialog
        // Set once and never reset, so a second click or repeated confirm key cannot call onSubmit
        // twice.
        var submitting = false
        val submit = UiKit.button(context, action, true).apply {
            id = View.generateViewId()
            tag = "pin_submit"
            setOnClickListener {
                if (submitting) return@setOnClickListener
                if (!AdultPin.isValid(pin.text.toString())) {
                    error.text = "Digite exatamente 4 números."
                    error.visibility = View.VISIBLE
                    pin.requestFocus()
                } else {
                    submitting = true
                    hideKeyboard(keyboard, pin)
                    // The dialog is dismissed before onSubmit runs; the field's text is still read
                    // afterwards and holds the entered digits.
                    dialog.dismiss()
                    onSubmit(pin.text.toString())
                }
            }
        }
        body.addView(submit, LinearLayout.LayoutParams(-1, UiKit.dp(context, 48)).apply {
            topMargin = UiKit.dp(context, 9)
        })
        val close = UiKit.button(context, "FECHAR").apply {
            id = View.generateViewId()
            tag = "pin_close"
            setOnClickListener { dialog.dismiss() }
        }
        body.addView(close, LinearLayout.LayoutParams(UiKit.dp(context, 130), UiKit.dp(context, 44)).apply {
            topMargin = UiKit.dp(context, 10)
            gravity = Gravity.END
        })

        // List order defines the focus cycle, wrapping at both ends: down from close (index 2)
        // gives (2+1)%3 = 0, the field; up from the field gives (0-1+3)%3 = 2, close.
        val items = listOf<View>(pin, submit, close)
        items.forEachIndexed { index, view ->
            view.nextFocusDownId = items[(index + 1) % items.size].id
            view.nextFocusForwardId = view.nextFocusDownId
            view.nextFocusUpId = items[(index - 1 + items.size) % items.size].id
        }
        // Next or Done on the keyboard only moves focus to submit; submission still needs a click
        // on it.
        pin.setOnEditorActionListener { _, action, _ ->
            when (action) {
                EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE -> {
                    hideKeyboard(keyboard, pin)
                    submit.requestFocus()
                    true
                }
                else -> false
            }
        }
        dialog = TvDialogs.show(context, heading, body, { hideKeyboard(keyboard, pin) }, null, true)
        // Keys are handled only while one of the three items has focus (position >= 0); otherwise
        // false lets the dialog's default handling run.
        dialog.setOnKeyListener { _, keyCode, event ->
            val focused = dialog.currentFocus
            val position = items.indexOfFirst { it === focused }
            val move = when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> 1
                KeyEvent.KEYCODE_DPAD_UP -> -1
                KeyEvent.KEYCODE_TAB -> if (event.isShiftPressed) -1 else 1
                else -> 0
            }
            if (move != 0 && position >= 0) {
                // Focus moves only on the first ACTION_DOWN, so a held key moves one step. Repeats
                // and ACTION_UP still return true so the default focus search does not move it
                // again.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    val next = items[(position + move + items.size) % items.size]
                    // The keyboard stays open only when focus lands back on the field.
                    if (next !== pin) hideKeyboard(keyboard, pin)
                    next.requestFocus()
                }
                true
            } else if (position >= 0 && keyCode in intArrayOf(
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER
                )
            ) {
                // Confirm on the field opens the keyboard on key release, matching the touch path
                // through showEdit.
                if (focused === pin) {
                    if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) showEdit(pin, keyboard)
                } else {
                    // Pressed state follows the key so the button shows feedback; the click fires
                    // on release unless the event was canceled.
                    focused?.isPressed = event.action == KeyEvent.ACTION_DOWN
                    if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) focused?.performClick()
                }
                true
            } else false
        }
        // The field starts focused, but the keyboard waits for an explicit open because
        // showSoftInputOnFocus is off.
        pin.requestFocus()
        return dialog
    }

    private fun hideKeyboard(keyboard: InputMethodManager, pin: EditText) {
        keyboard.hideSoftInputFromWindow(pin.windowToken, 0)
    }

    private fun showEdit(pin: EditText, keyboard: InputMethodManager) {
        pin.requestFocus()
        // SHOW_IMPLICIT asks for the keyboard as a non-forced request, after focus is moved to the
        // field.
        keyboard.showSoftInput(pin, InputMethodManager.SHOW_IMPLICIT)
    }
}
