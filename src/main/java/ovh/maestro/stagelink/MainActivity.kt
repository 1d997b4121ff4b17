package ovh.maestro.stagelink

import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ovh.maestro.stagelink.net.AudioClient
import ovh.maestro.stagelink.net.AudioPlayer
import ovh.maestro.stagelink.net.ClipboardSync
import ovh.maestro.stagelink.net.ConnectionStatusEvent
import ovh.maestro.stagelink.net.ConnectionStatusKind
import ovh.maestro.stagelink.net.ControlClient
import ovh.maestro.stagelink.net.FileReceiver
import ovh.maestro.stagelink.net.VideoClient
import ovh.maestro.stagelink.protocol.PairingResult
import ovh.maestro.stagelink.protocol.PairingStatus
import ovh.maestro.stagelink.ui.ConnectScreen
import ovh.maestro.stagelink.ui.RemoteScreen
import ovh.maestro.stagelink.ui.StageLinkTheme
import ovh.maestro.stagelink.ui.VideoSurface
import ovh.maestro.stagelink.ui.statusText
import ovh.maestro.stagelink.ui.wireKeyboardInput

/** The server's video and audio ports, on the host of the control connection. */
const val VIDEO_PORT = 8766
const val AUDIO_PORT = 8767

/**
 * STAGELINK — activité de lancement du contrôleur. Elle possède les clients contrôle, vidéo et
 * audio (dans un scope annulé à sa destruction) et l'état affiché : statuts de connexion et dernier
 * résultat d'appairage. Appairée, elle montre l'écran distant au lieu de l'écran de connexion.
 */
class MainActivity : ComponentActivity() {
    // Main.immediate: the collectors launched in onCreate subscribe before any connect.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val client = ControlClient(scope)
    private val video = VideoClient(scope)
    private val audio = AudioClient(scope)
    private lateinit var screen: RemoteScreen

    /** The field the soft keyboard types into, its keys and text sent to the server. */
    internal lateinit var keyboard: EditText
    private lateinit var identity: DeviceIdentity
    private lateinit var fileReceiver: FileReceiver

    /** Last event of [ControlClient.statusChanged]; null before the first connect. */
    private var status by mutableStateOf<ConnectionStatusEvent?>(null)
    private var videoStatus by mutableStateOf<ConnectionStatusEvent?>(null)
    private var audioStatus by mutableStateOf<ConnectionStatusEvent?>(null)

    /** The host of the last Connect, where video and audio connect once paired. */
    private var host = ""

    /** Last pairing result; null until one comes, and again after connect, disconnect or a code sent. */
    private var pairing by mutableStateOf<PairingResult?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        identity = DeviceIdentity(this)
        fileReceiver = FileReceiver(this, identity.deviceId) { identity.key }
        fileReceiver.start()
        // Before any connect: the clients' flows replay nothing.
        screen = RemoteScreen(scope, client, video)
        AudioPlayer(scope, audio)
        ClipboardSync(this, scope, client)
        keyboard = EditText(this)
        wireKeyboardInput(keyboard, client::sendKey, client::sendText)
        scope.launch { video.statusChanged.collect { videoStatus = it } }
        scope.launch { audio.statusChanged.collect { audioStatus = it } }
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
                if (it.status == PairingStatus.APPROVED && it.key != null) {
                    identity.key = it.key
                    video.connect(host, VIDEO_PORT, identity.deviceId, it.key)
                    audio.connect(host, AUDIO_PORT, identity.deviceId, it.key)
                }
                pairing = it
            }
        }
        setContent {
            StageLinkTheme {
                if (pairing?.status == PairingStatus.APPROVED) VideoSurface(
                    screen,
                    stringResource(R.string.remote_status, videoStatus?.let { statusText(it) }.orEmpty(),
                        audioStatus?.let { statusText(it) }.orEmpty()),
                    onKeyboard = {
                        keyboard.requestFocus()
                        getSystemService(InputMethodManager::class.java)?.showSoftInput(keyboard, 0)
                    },
                    onDisconnect = ::disconnect,
                ) else ConnectScreen(
                    status = status,
                    pairing = pairing,
                    onConnect = { host, port -> pairing = null; this.host = host; client.connect(host, port) },
                    onDisconnect = ::disconnect,
                    onSubmitCode = { pairing = null; client.sendPairingCodeSubmit(identity.deviceId, it) },
                )
            }
        }
    }

    private fun disconnect() {
        pairing = null
        client.disconnect()
        video.disconnect()
        audio.disconnect()
    }

    override fun onDestroy() {
        // disconnect closes the sockets in coroutines of the scope: the scope ends after them.
        val closed = listOf(client.statusChanged, video.statusChanged, audio.statusChanged).map { flow ->
            scope.async { flow.first { it.kind == ConnectionStatusKind.USER_DISCONNECTED } }
        }
        scope.launch { closed.awaitAll(); scope.cancel() }
        disconnect()
        fileReceiver.stop()
        super.onDestroy()
    }
}
