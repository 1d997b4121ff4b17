package ovh.maestro.stagelink.server.security

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Etat persistant du mode demo.
 *
 * Stocke :
 * - trialStartUtcMillis : debut de l'essai
 * - machineFingerprint : identifiant de la machine
 * - sessionsUsed : nombre total de sessions accordees
 *
 * Ecrit dans un fichier JSON enveloppe par TamperEvidentStorage dans context.filesDir.
 * Un fingerprint different de celui enregistre redemarre l'essai.
 */
class DemoState private constructor(
    private val file: File,
    val trialStartUtcMillis: Long,
    val machineFingerprint: String,
    sessionsUsed: Int,
) {
    var sessionsUsed: Int = sessionsUsed
        private set

    fun recordSession() {
        sessionsUsed++
        save()
    }

    private fun save() {
        try {
            val json = JSONObject().apply {
                put("trialStartUtcMillis", trialStartUtcMillis)
                put("machineFingerprint", machineFingerprint)
                put("sessionsUsed", sessionsUsed)
            }
            file.writeText(TamperEvidentStorage.wrap(json.toString()))
        } catch (_: Exception) {
            // echec silencieux
        }
    }

    companion object {
        private const val FILE_NAME = "stagelink-demo-state.json"

        /**
         * Charge l'etat existant ou initialise un nouveau.
         * @param currentMachineFingerprint le fingerprint actuel de la machine
         */
        fun loadOrStart(context: Context, currentMachineFingerprint: String): DemoState {
            val file = File(context.applicationContext.filesDir, FILE_NAME)
            try {
                if (file.exists()) {
                    val json = JSONObject(TamperEvidentStorage.tryUnwrap(file.readText()) ?: "{}")
                    val storedFingerprint = json.getString("machineFingerprint")
                    if (storedFingerprint == currentMachineFingerprint) {
                        return DemoState(
                            file = file,
                            trialStartUtcMillis = json.getLong("trialStartUtcMillis"),
                            machineFingerprint = storedFingerprint,
                            sessionsUsed = json.optInt("sessionsUsed", 0),
                        )
                    }
                    // Machine differente - nouveau compte d'essai, reset complet
                }
            } catch (_: Exception) {
                // Fichier corrompu ou inaccessible - repartir de zero
            }
            // Fichier absent, corrompu, ou machine changee
            val state = DemoState(
                file = file,
                trialStartUtcMillis = System.currentTimeMillis(),
                machineFingerprint = currentMachineFingerprint,
                sessionsUsed = 0,
            )
            state.save()
            return state
        }
    }
}
