/*
 * Bridges Android hardware keys and the soft keyboard to the Exact engine. show() records the
 * editing mode and shows or hides the keyboard, and connection() describes that mode to the input
 * method, giving no connection when not editing. down(), up() and multiple() turn key events into
 * Exact.namedKey calls for Tab and, on TV, for D-pad keys, or into Exact.key calls carrying a code
 * point. typed() filters out chords that do not produce text.
 */
package dev.exact.canvas

import android.content.Context
import android.text.InputType
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

internal class Keys(private val view: ExactView) {
    private val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // D-pad keys are only mapped to named keys on TV devices.
    private val tv = Device.tv(view.context)
    init {
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.defaultFocusHighlightEnabled = false
    }

    private var shown = 0 // 0 = not editing; 3 = multi-line text; any other value = single-line text

    fun editing() = shown != 0

    /**
     * Single-line modes ask for a Done action. Mode 3 adds the multi-line flag and sets no editor
     * action.
     */
    fun connection(info: EditorInfo): InputConnection? {
        if (shown == 0) return null
        info.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
            if (shown == 3) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
        info.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN or
            if (shown == 3) EditorInfo.IME_ACTION_NONE else EditorInfo.IME_ACTION_DONE
        // With fullEditor false, text that the input method commits reaches the view as key
        // events, which down() or multiple() then handle.
        return BaseInputConnection(view, false)
    }

    /**
     * An unchanged mode returns at once, so repeated calls do not restart input. restartInput
     * makes the input method read connection() again for the new mode.
     */
    fun show(mask: Int, setup: Boolean = true) {
        if (mask == shown) return
        shown = mask
        if (!setup && mask == 0) return // without setup, ending the edit leaves the keyboard as it is
        if (mask != 0) {
            if (!view.hasFocus()) view.requestFocus()
            imm.restartInput(view)
            imm.showSoftInput(view, 0)
        } else {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Checks run in order: named keys, then Delete, sent as 0 with the flag true, then Enter, sent
     * as code point 10, then typed text.
     */
    fun down(e: KeyEvent): Boolean {
        val named = named(e, tv)
        val code = e.keyCode
        if (named != null) {
            Exact.namedKey(named.first, named.second, true, e.repeatCount > 0, e.isShiftPressed)
            return true
        }
        if (code == KeyEvent.KEYCODE_DEL) {
            Exact.key(0, true)
            return true
        }
        if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            Exact.key(10, false)
            return true
        }
        val typed = typed(e)
        // Zero means no text. Returning false leaves the event to the system.
        if (typed == 0) return false
        Exact.key(typed, false)
        return true
    }

    fun up(e: KeyEvent): Boolean {
        // Only named keys report a release; every other key is handled entirely on key down.
        val named = named(e, tv) ?: return false
        Exact.namedKey(named.first, named.second, false, false, e.isShiftPressed)
        return true
    }

    /**
     * Each code point of the event's characters is sent separately. For example, "a\r" becomes
     * key(97) followed by key(10).
     */
    fun multiple(e: KeyEvent): Boolean {
        val chars = e.characters ?: return false
        // A carriage return is sent as a newline.
        chars.codePoints().forEach { codePoint -> Exact.key(if (codePoint == 13) 10 else codePoint, false) }
        return true
    }

    companion object {
        private fun remote(code: Int): Pair<String, String>? = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> Pair("ArrowUp", "ArrowUp")
            KeyEvent.KEYCODE_DPAD_DOWN -> Pair("ArrowDown", "ArrowDown")
            KeyEvent.KEYCODE_DPAD_LEFT -> Pair("ArrowLeft", "ArrowLeft")
            KeyEvent.KEYCODE_DPAD_RIGHT -> Pair("ArrowRight", "ArrowRight")
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_SELECT -> Pair("Select", "Enter")
            else -> null
        }

        internal fun named(e: KeyEvent, tv: Boolean): Pair<String, String>? {
            if (e.keyCode == KeyEvent.KEYCODE_TAB) {
                // Tab with Ctrl, Alt or Meta is not a named key and falls through to the remaining
                // checks in down().
                return if (e.isCtrlPressed || e.isAltPressed || e.isMetaPressed) null
                else Pair("Tab", "Tab")
            }
            if (!tv) return null
            return remote(e.keyCode)
        }

        internal fun typed(e: KeyEvent): Int {
            val unicode = e.unicodeChar
            // The same key read with the Alt bits cleared, so the two results can be compared.
            val withoutAlt = e.getUnicodeChar(e.metaState and KeyEvent.META_ALT_MASK.inv())
            return typed(unicode, withoutAlt, e.isCtrlPressed || e.isMetaPressed, e.isAltPressed)
        }

        internal fun typed(unicode: Int, withoutAlt: Int, commandFamily: Boolean, alt: Boolean): Int {
            // Ctrl/Meta chords, and Alt chords that give the same character as without Alt, are not text.
            val textNeutralAltChord = alt && unicode == withoutAlt
            // For example, Alt+a giving 'a' both with and without Alt returns 0, while an Alt
            // chord that yields a different character is kept. Dead keys flagged with
            // COMBINING_ACCENT also return 0.
            if (commandFamily || textNeutralAltChord || unicode == 0 || unicode and KeyCharacterMap.COMBINING_ACCENT != 0) return 0
            return unicode
        }
    }
}
