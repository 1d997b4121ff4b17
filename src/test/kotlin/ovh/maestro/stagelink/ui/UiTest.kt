/*
 * Checks under Robolectric that applyAppLanguage changes both the text a Compose host shows and
 * what currentAppLanguage reports, and that wireKeyboardInput passes key presses and typed text to
 * its two callbacks.
 */
package ovh.maestro.stagelink.ui

import android.view.KeyEvent
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.*
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.res.stringResource
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import ovh.maestro.stagelink.*

@RunWith(RobolectricTestRunner::class)
class UiTest {
    @Test fun appLanguage() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { BasicText(stringResource(R.string.btn_connect)) }
        val host = ComposeHost.of(activity)!!
        assertEquals(listOf("Connect"), host.texts())
        try {
            AppLanguage.entries.forEach { applyAppLanguage(it); assertEquals(it, currentAppLanguage()) }
            applyAppLanguage(AppLanguage.FRENCH)
            // The host shows the new language only after recomposing, so the check is polled.
            eventually { host.texts() == listOf("Se connecter") }
        } finally {
            // Done in finally so that a failed check does not leave French set for later tests.
            applyAppLanguage(AppLanguage.SYSTEM)
        }
        eventually { host.texts() == listOf("Connect") }
    }

    @Test fun keyboardInput() {
        val edit = EditText(RuntimeEnvironment.getApplication())
        val got = mutableListOf<Any>()
        wireKeyboardInput(edit, { key, down -> got += key to down }, { got += it })
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) edit.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_DPAD_LEFT))
        edit.append("é")
        // The expected list shows the DPAD_LEFT down and up reaching the key callback as 37, the
        // appended text reaching the text callback, and the field left empty.
        assertEquals(listOf(37 to true, 37 to false, "é", ""), got + edit.text.toString())
    }
}
