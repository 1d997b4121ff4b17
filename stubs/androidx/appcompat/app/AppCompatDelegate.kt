// Stand-in for appcompat's AppCompatDelegate per-app locales (not served by the registries here).
// It keeps the app's chosen locales for the process and, as appcompat does for its activities,
// applies them to the configuration of every hosted activity and of the application, so that the
// app's strings come out in the chosen language; an empty list goes back to the system's locales.
package androidx.appcompat.app

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.res.resourcesConfigurationVersion
import androidx.core.os.LocaleListCompat

abstract class AppCompatDelegate {
    companion object {
        private var applicationLocales = LocaleListCompat.getEmptyLocaleList()
        private val systemLocales: LocaleList = LocaleList.getDefault()

        @JvmStatic
        fun getApplicationLocales(): LocaleListCompat = applicationLocales

        @JvmStatic
        fun setApplicationLocales(locales: LocaleListCompat) {
            applicationLocales = locales
            ComposeHost.all().forEach { applyTo(it.activity) }
            resourcesConfigurationVersion.intValue++
        }

        /** Applies the chosen locales to [context] and its application. */
        internal fun applyTo(context: Context) {
            val wanted = if (applicationLocales.isEmpty) systemLocales else applicationLocales.unwrap()
            for (resources in setOf(context.resources, context.applicationContext.resources)) {
                val config = Configuration(resources.configuration)
                config.setLocales(wanted)
                @Suppress("DEPRECATION")
                resources.updateConfiguration(config, resources.displayMetrics)
            }
        }
    }
}
