/*
 * Turns this app's own accessibility service on or off by editing the system secure settings
 * directly, which needs WRITE_SECURE_SETTINGS. Both methods read the colon-separated list of
 * enabled services, add or drop this service's flattened component name, write the list back, and
 * then adjust the master accessibility switch. Any exception is swallowed, so callers get no
 * signal of success.
 */
package ovh.maestro.stagelink.server.security

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import ovh.maestro.stagelink.server.accessibility.RemoteInputAccessibilityService

/**
 * Utilitaires pour activer/désactiver automatiquement l'accessibility service
 * quand WRITE_SECURE_SETTINGS a été accordé.
 */
object AutoActivator {

    fun tryEnableAccessibilityService(context: Context) {
        // Without the permission the settings writes would fail, so the method returns early and
        // leaves settings untouched.
        if (ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.WRITE_SECURE_SETTINGS
            ) != PackageManager.PERMISSION_GRANTED) return

        try {
            val resolver = context.contentResolver
            val flat = ComponentName(
                context,
                RemoteInputAccessibilityService::class.java,
            ).flattenToString()
            // A null setting becomes an empty list, and blank entries are dropped: "a/.X:" splits
            // to ["a/.X", ""] and filters to ["a/.X"], so rejoining adds no stray colon.
            val existing = Settings.Secure.getString(
                resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ).orEmpty().split(':').filter { it.isNotBlank() }
            // Skipping the write when the name is already listed keeps it from being appended
            // twice.
            if (flat !in existing) {
                Settings.Secure.putString(
                    resolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    (existing + flat).joinToString(":"),
                )
            }
            // The master switch is set to 1 even when the list did not change.
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        } catch (_: Exception) { /* échec silencieux */ }
    }

    fun tryDisableAccessibilityService(context: Context) {
        if (ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.WRITE_SECURE_SETTINGS
            ) != PackageManager.PERMISSION_GRANTED) return

        try {
            val resolver = context.contentResolver
            val flat = ComponentName(
                context,
                RemoteInputAccessibilityService::class.java,
            ).flattenToString()
            val remaining = Settings.Secure.getString(
                resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ).orEmpty().split(':').filter { it.isNotBlank() && it != flat }
            Settings.Secure.putString(
                resolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                remaining.joinToString(":"),
            )
            // The master switch is cleared only when no other service is left in the list, so
            // other listed services stay enabled.
            if (remaining.isEmpty()) {
                Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0)
            }
        } catch (_: Exception) { /* échec silencieux */ }
    }
}
