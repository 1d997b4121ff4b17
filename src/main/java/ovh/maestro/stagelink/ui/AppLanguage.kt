package ovh.maestro.stagelink.ui

import androidx.annotation.StringRes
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
