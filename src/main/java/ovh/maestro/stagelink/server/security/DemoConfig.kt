/*
 * Carries the trial-mode limits and reminder text, along with a built-in default set.
 */
package ovh.maestro.stagelink.server.security

/**
 * Configuration demo, chargee depuis un fichier JSON optionnel
 * (voir DemoConfigStore).
 */
data class DemoConfig(
    val trialDays: Int,
    val sessionLimitMinutes: Int,
    val nagMessage: String,
    val maxSessions: Int,
    val maxSessionsCountMode: String,
) {
    companion object {
        /**
         * DemoConfigStore.load fills any field missing from its JSON from here, and returns this
         * object whole when the file is absent or unreadable.
         */
        val DEFAULT = DemoConfig(
            trialDays = 30,
            sessionLimitMinutes = 25,
            nagMessage = "Version d'essai StageLink - achete une licence pour debloquer l'utilisation illimitee.",
            maxSessions = 0,
            maxSessionsCountMode = "afterTrial",
        )
    }
}
