/*
 * Checks the demo config and demo state files in the app's files directory, and switching the
 * accessibility service on and off in secure settings.
 */
package ovh.maestro.stagelink.server.security

import android.Manifest.permission.WRITE_SECURE_SETTINGS
import android.content.ComponentName
import android.provider.Settings.Secure
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import ovh.maestro.stagelink.server.accessibility.RemoteInputAccessibilityService

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun demoConfigStore() {
        // With no file yet, load returns the defaults.
        assertEquals(DemoConfig.DEFAULT, DemoConfigStore.load(app))
        val file = File(app.filesDir, "stagelink-demo-config.json")
        file.writeText("""{"trialDays": 60, "maxSessions": 10}""")
        // Fields left out of the JSON keep their default values.
        assertEquals(DemoConfig.DEFAULT.copy(trialDays = 60, maxSessions = 10), DemoConfigStore.load(app))
        val config = DemoConfig(7, 5, "Achetez", 3, "always")
        DemoConfigStore.save(app, config)
        assertEquals(config, DemoConfigStore.load(app))
    }

    @Test fun demoState() {
        val state = DemoState.loadOrStart(app, "A")
        state.recordSession()
        state.recordSession()
        val again = DemoState.loadOrStart(app, "A")
        assertEquals(state.trialStartUtcMillis to 2, again.trialStartUtcMillis to again.sessionsUsed)
        val file = File(app.filesDir, "stagelink-demo-state.json")
        // The JSON is compact, so this replace edits the count in place. A file changed outside
        // DemoState then loads with zero sessions.
        file.writeText(file.readText().replace("\"sessionsUsed\":2", "\"sessionsUsed\":9"))
        DemoState.loadOrStart(app, "A").also { assertEquals(0, it.sessionsUsed) }.recordSession()
        // A different fingerprint gets its own count starting at zero, not A's count.
        val moved = DemoState.loadOrStart(app, "B")
        assertEquals("B" to 0, moved.machineFingerprint to moved.sessionsUsed)
    }

    @Test fun autoActivator() {
        val flat = ComponentName(app, RemoteInputAccessibilityService::class.java).flattenToString()
        val r = app.contentResolver
        fun enabled() = Secure.getString(r, Secure.ENABLED_ACCESSIBILITY_SERVICES)
        Secure.putString(r, Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.S")
        // Without WRITE_SECURE_SETTINGS the call leaves the list unchanged.
        AutoActivator.tryEnableAccessibilityService(app)
        assertEquals("other/.S", enabled())
        shadowOf(app).grantPermissions(WRITE_SECURE_SETTINGS)
        // Two calls add the service only once, after the existing entry with a ':' separator, and
        // set ACCESSIBILITY_ENABLED to 1.
        repeat(2) { AutoActivator.tryEnableAccessibilityService(app) }
        assertEquals(listOf("other/.S:$flat", 1), listOf(enabled(), Secure.getInt(r, Secure.ACCESSIBILITY_ENABLED)))
        AutoActivator.tryDisableAccessibilityService(app)
        // Disabling removes only this app's entry and leaves the other one.
        assertEquals("other/.S", enabled())
    }
}
