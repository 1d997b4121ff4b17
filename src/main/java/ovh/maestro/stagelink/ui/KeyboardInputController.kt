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
    66 to 13,   // Enter
    160 to 13,  // numpad enter
    67 to 8,    // Backspace
    112 to 46,  // Delete
    61 to 9,    // Tab
    111 to 27,  // Escape
    21 to 37,   // Left
    19 to 38,   // Up
    22 to 39,   // Right
    20 to 40,   // Down
    122 to 36,  // Home
    123 to 35,  // End
    92 to 33,   // PageUp
    93 to 34,   // PageDown
)

/**
 * Wires [editText] as a keyboard-input bridge. The empty EditText keeps the soft
 * keyboard open and captures its output: control keys ([KeyEvent]) are mapped to
 * web keyCodes and delivered via [onKey]; typed text (letters, accents, digits)
 * is delivered via [onText] and the buffer cleared afterwards.
 */
fun wireKeyboardInput(
    editText: EditText,
    onKey: (xkey: Int, down: Boolean) -> Unit,
    onText: (text: String) -> Unit,
) {
    // Unmapped keys return false so the EditText handles them itself; that is how printable keys
    // reach the buffer and the text watcher.
    editText.setOnKeyListener { _: View, keyCode: Int, event: KeyEvent ->
        val xkey = CONTROL_KEY_MAP[keyCode]
        if (xkey != null) {
            // Forward both press and release of mapped keys.
            if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) {
                onKey(xkey, event.action == KeyEvent.ACTION_DOWN)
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
