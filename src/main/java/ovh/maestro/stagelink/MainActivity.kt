package ovh.maestro.stagelink

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ovh.maestro.stagelink.net.ConnectionStatusEvent
import ovh.maestro.stagelink.net.ConnectionStatusKind
import ovh.maestro.stagelink.net.ControlClient
import ovh.maestro.stagelink.net.FileReceiver
import ovh.maestro.stagelink.protocol.PairingResult
import ovh.maestro.stagelink.protocol.PairingStatus
import ovh.maestro.stagelink.ui.ConnectScreen
import ovh.maestro.stagelink.ui.StageLinkTheme

/**
 * STAGELINK — activité de lancement du contrôleur. Elle possède le [ControlClient] (dans un scope
 * annulé à sa destruction) et l'état affiché : dernier statut de connexion et dernier résultat
 * d'appairage.
 */
class MainActivity : ComponentActivity() {
    // Main.immediate: the collectors launched in onCreate subscribe before any connect.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val client = ControlClient(scope)
    private lateinit var identity: DeviceIdentity
    private lateinit var fileReceiver: FileReceiver

    /** Last event of [ControlClient.statusChanged]; null before the first connect. */
    private var status by mutableStateOf<ConnectionStatusEvent?>(null)

    /** Last pairing result; null until one comes, and again after connect, disconnect or a code sent. */
    private var pairing by mutableStateOf<PairingResult?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        identity = DeviceIdentity(this)
        fileReceiver = FileReceiver(this, identity.deviceId) { identity.key }
        fileReceiver.start()
        scope.launch {
            client.statusChanged.collect {
                status = it
                if (it.kind == ConnectionStatusKind.CONNECTED) {
                    client.sendPairingHello(identity.deviceId, identity.key, identity.deviceName)
                }
            }
        }
        scope.launch {
            client.pairingResultReceived.collect {
                if (it.status == PairingStatus.APPROVED && it.key != null) identity.key = it.key
                pairing = it
            }
        }
        setContent {
            StageLinkTheme {
                ConnectScreen(
                    status = status,
                    pairing = pairing,
                    onConnect = { host, port -> pairing = null; client.connect(host, port) },
                    onDisconnect = { pairing = null; client.disconnect() },
                    onSubmitCode = { pairing = null; client.sendPairingCodeSubmit(identity.deviceId, it) },
                )
            }
        }
    }

    override fun onDestroy() {
        // disconnect closes the socket in a coroutine of the scope: the scope ends after it.
        scope.launch {
            client.statusChanged.first { it.kind == ConnectionStatusKind.USER_DISCONNECTED }
            scope.cancel()
        }
        client.disconnect()
        fileReceiver.stop()
        super.onDestroy()
    }
}
