package ovh.maestro.stagelink.server.net

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * L'état réseau du serveur, partagé par ses écrans : le serveur de control, les postes appairés et
 * les derniers textes de transfert (état Compose, les panneaux se recomposent quand ils changent).
 */
object ServerSession {
    lateinit var pairingStore: PairingStore
        private set
    lateinit var controlServer: ControlServer
        private set

    var lastFilePushText: String? by mutableStateOf(null)
    var lastFileReceivedText: String? by mutableStateOf(null)

    /** Crée le store (fichiers de l'app) et le serveur de control ; les appels suivants ne font rien. */
    fun init(context: Context) {
        if (::controlServer.isInitialized) return
        pairingStore = PairingStore(context)
        controlServer = ControlServer(pairingStore)
    }
}
