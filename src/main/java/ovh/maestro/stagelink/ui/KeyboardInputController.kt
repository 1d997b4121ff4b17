package ovh.maestro.stagelink.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText

// Android keycode -> web keyCode for the special (non-printable) keys a text box can't
// express via text input. Printables, symbols and accents come through the
// EditText as real text and are forwarded by wireKeyboardInput.
private val CONTROL_KEY_MAP = mapOf(
    KeyEvent.KEYCODE_ENTER to 13,
    KeyEvent.KEYCODE_NUMPAD_ENTER to 13,
    KeyEvent.KEYCODE_DEL to 8,  // Backspace
    KeyEvent.KEYCODE_FORWARD_DEL to 46,  // Delete
    KeyEvent.KEYCODE_TAB to 9,
    KeyEvent.KEYCODE_ESCAPE to 27,
    KeyEvent.KEYCODE_DPAD_LEFT to 37,
    KeyEvent.KEYCODE_DPAD_UP to 38,
    KeyEvent.KEYCODE_DPAD_RIGHT to 39,
    KeyEvent.KEYCODE_DPAD_DOWN to 40,
    KeyEvent.KEYCODE_MOVE_HOME to 36,
    KeyEvent.KEYCODE_MOVE_END to 35,
    KeyEvent.KEYCODE_PAGE_UP to 33,
    KeyEvent.KEYCODE_PAGE_DOWN to 34,
)

/**
 * Wires [editText] as a keyboard-input bridge. The empty EditText keeps the soft
 * keyboard open and captures its output: control keys ([KeyEvent]) are mapped to
 * web keyCodes and delivered via [onKey]; typed text (letters, accents, digits)
 * is delivered via [onText] and the buffer cleared afterwards.
 */
fun wireKeyboardInput(
    editText: EditText,
    onKey: (virtualKeyCode: Int, down: Boolean) -> Unit,
    onText: (text: String) -> Unit,
) {
    // Unmapped keys return false so the EditText handles them itself; that is how printable keys
    // reach the buffer and the text watcher.
    editText.setOnKeyListener { _: View, keyCode: Int, event: KeyEvent ->
        val virtualKeyCode = CONTROL_KEY_MAP[keyCode]
        if (virtualKeyCode != null) {
            // Forward both press and release of mapped keys.
            if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) {
                onKey(virtualKeyCode, event.action == KeyEvent.ACTION_DOWN)
            }
            // Mapped keys are consumed on every action, so the EditText never applies Enter,
            // Backspace or arrows to its own buffer.
            true
        } else {
            false
        }
    }

    // Forwards non-empty buffer content and clears it.
    editText.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            val typed = s?.toString().orEmpty()
            if (typed.isEmpty()) return
            onText(typed)
            // Clearing fires afterTextChanged again with empty text; the isEmpty check above ends
            // that second call without forwarding anything.
            s?.clear()
        }
    })
}
