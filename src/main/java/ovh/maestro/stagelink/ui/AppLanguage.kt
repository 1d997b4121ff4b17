package ovh.maestro.stagelink.ui

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import ovh.maestro.stagelink.R

/**
 * STAGELINK — sélecteur de langue **propre à l'app**, indépendant
 * de la locale système (cf. [applyAppLanguage]).
 *
 * [tag] :
 *   - `null` → "Suivre le système". L'app hérite alors de la locale de
 *     l'appareil.
 *   - une IETF language tag (ex. `"fr"`, `"en"`, `"pt-BR"`).
 */
enum class AppLanguage(
    val tag: String?,
    @StringRes val nameRes: Int,
) {
    /**
     * Keep this the only entry with a null tag. currentAppLanguage falls back to it when nothing
     * matches.
     */
    SYSTEM(tag = null, nameRes = R.string.language_system),

    FRENCH(tag = "fr", nameRes = R.string.language_name_fr),
    ENGLISH(tag = "en", nameRes = R.string.language_name_en),
    GERMAN(tag = "de", nameRes = R.string.language_name_de),
    SPANISH(tag = "es", nameRes = R.string.language_name_es),
    ITALIAN(tag = "it", nameRes = R.string.language_name_it),
    /**
     * Region-qualified tag. Matching compares the whole tag, so a plain "pt" locale maps to
     * SYSTEM.
     */
    PORTUGUESE_BR(tag = "pt-BR", nameRes = R.string.language_name_pt_br),
    ;
}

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
