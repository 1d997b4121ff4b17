package ovh.maestro.stagelink.server.security

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Charge la config demo depuis un fichier JSON optionnel.
 * Si le fichier n'existe pas ou est invalide, retourne les valeurs par defaut.
 *
 * Fichier attendu : context.filesDir/stagelink-demo-config.json
 *
 * Exemple :
 * ```json
 * {
 *   "trialDays": 60,
 *   "sessionLimitMinutes": 120,
 *   "nagMessage": "Contactez-nous pour obtenir votre licence.",
 *   "maxSessions": 10
 * }
 * ```
 *
 * Tous les champs sont optionnels - les valeurs absentes retombent sur DEFAULT.
 */
object DemoConfigStore {

    private const val FILE_NAME = "stagelink-demo-config.json"

    fun load(context: Context): DemoConfig {
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        return try {
            if (!file.exists()) return DemoConfig.DEFAULT

            val json = JSONObject(file.readText())
            DemoConfig(
                trialDays = json.optInt("trialDays", DemoConfig.DEFAULT.trialDays),
                sessionLimitMinutes = json.optInt("sessionLimitMinutes", DemoConfig.DEFAULT.sessionLimitMinutes),
                nagMessage = json.optString("nagMessage", DemoConfig.DEFAULT.nagMessage),
                maxSessions = json.optInt("maxSessions", DemoConfig.DEFAULT.maxSessions),
                maxSessionsCountMode = json.optString("maxSessionsCountMode", DemoConfig.DEFAULT.maxSessionsCountMode),
            )
        } catch (_: Exception) {
            DemoConfig.DEFAULT
        }
    }

    /**
     * Ecrit la config demo dans le fichier JSON.
     */
    fun save(context: Context, config: DemoConfig) {
        try {
            val file = File(context.applicationContext.filesDir, FILE_NAME)
            val json = JSONObject().apply {
                put("trialDays", config.trialDays)
                put("sessionLimitMinutes", config.sessionLimitMinutes)
                put("nagMessage", config.nagMessage)
                put("maxSessions", config.maxSessions)
                put("maxSessionsCountMode", config.maxSessionsCountMode)
            }
            file.writeText(json.toString())
        } catch (_: Exception) {
            // Silencieux
        }
    }
}
