package ovh.maestro.stagelink.server

import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ovh.maestro.stagelink.server.net.ServerSession
import ovh.maestro.stagelink.server.security.DemoState
import ovh.maestro.stagelink.server.ui.ServerScreen
import ovh.maestro.stagelink.server.ui.StageLinkTheme

/**
 * STAGELINK — activité de lancement du serveur. Elle démarre le serveur de control de
 * [ServerSession] (arrêté à sa destruction), charge l'état démo de cette machine et y compte chaque
 * session que le serveur approuve.
 */
class ServerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ServerSession.init(this)
        val demoState = DemoState.loadOrStart(
            this, Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "",
        )
        // Called on the connections' threads.
        ServerSession.controlServer.onSessionApproved = { synchronized(demoState) { demoState.recordSession() } }
        ServerSession.controlServer.start()
        setContent { StageLinkTheme { ServerScreen() } }
    }

    override fun onDestroy() {
        ServerSession.controlServer.stop()
        super.onDestroy()
    }
}
