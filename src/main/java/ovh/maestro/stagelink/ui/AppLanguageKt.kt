@file:JvmName("AppLanguageKt")

package ovh.maestro.stagelink.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * Helpers de synchronisation du [AppLanguage] avec la locale Android
 * active (`AppCompatDelegate`).
 */

/**
 * Lit la liste de locales définie via `AppCompatDelegate.setApplicationLocales`
 * et la mappe sur [AppLanguage]. Renvoie [AppLanguage.SYSTEM] si aucune
 * locale n'est forcée ou si la première locale ne correspond à aucune entrée.
 *
 * Compare les `language tags` via `equals(ignoreCase = true)`.
 */
fun currentAppLanguage(): AppLanguage {
    val locales = AppCompatDelegate.getApplicationLocales()
    if (locales.isEmpty) return AppLanguage.SYSTEM
    // Only the first forced locale counts. A tag with no entry, such as "pt-PT", yields SYSTEM.
    val language = locales[0]?.toLanguageTag() ?: return AppLanguage.SYSTEM
    return AppLanguage.entries.firstOrNull {
        // Ignoring case lets "pt-br" match "pt-BR". SYSTEM's null tag never matches here.
        it.tag?.equals(language, ignoreCase = true) == true
    } ?: AppLanguage.SYSTEM
}

/**
 * Applique la sélection utilisateur à `AppCompatDelegate` : liste vide
 * pour [AppLanguage.SYSTEM], sinon la locale correspondant au tag.
 */
fun applyAppLanguage(language: AppLanguage) {
    val list = when (language.tag) {
        // An empty list removes the override, so the device locale applies again.
        null -> LocaleListCompat.getEmptyLocaleList()
        else -> LocaleListCompat.forLanguageTags(language.tag)
    }
    AppCompatDelegate.setApplicationLocales(list)
}
