package ovh.maestro.stagelink.server.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlin.concurrent.thread
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.MouseButtonInput
import ovh.maestro.stagelink.protocol.MouseMoveInput
import ovh.maestro.stagelink.protocol.MouseWheelInput
import ovh.maestro.stagelink.protocol.PairingCodeSubmit
import ovh.maestro.stagelink.protocol.PairingHello
import ovh.maestro.stagelink.protocol.PairingResult
import ovh.maestro.stagelink.protocol.PairingStatus
import ovh.maestro.stagelink.protocol.ServerPlatform
import ovh.maestro.stagelink.server.accessibility.RemoteInputAccessibilityService
import ovh.maestro.stagelink.server.security.AuthorizedDevice

/**
 * Serveur de la socket de control (8765), un thread par connexion. Un hello avec la clé gardée est
 * APPROVED, sinon NEEDS_CODE ; le bon code crée et garde une clé de 32 octets (APPROVED), un
 * mauvais donne INVALID_CODE. Une connexion approuvée est un poste actif jusqu'à sa fermeture ;
 * elle seule pilote la souris (via [RemoteInputAccessibilityService] quand il tourne).
 */
class ControlServer(private val pairingStore: PairingStore) {
    /** Code d'appairage à 6 chiffres (état Compose), null avant le premier [start]. */
    var pairingCode: String? by mutableStateOf(null)
        private set

    /** Appelé (sur le thread de la connexion) à chaque APPROVED, avec l'id du poste. */
    var onSessionApproved: ((UUID) -> Unit)? = null

    private val random = SecureRandom()
    private val active = LinkedHashMap<Socket, UUID>()
    private var serverSocket: ServerSocket? = null

    fun start(port: Int = 8765) {
        if (serverSocket != null) return
        if (pairingCode == null) newCode()
        val server = ServerSocket(port).also { serverSocket = it }
        thread(isDaemon = true, name = "control-server") {
            while (true) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    fun stop() {
        serverSocket?.close()
        serverSocket = null
        synchronized(active) { active.keys.toList() }.forEach { it.close() }
    }

    fun newCode() {
        pairingCode = "%06d".format(random.nextInt(1_000_000))
    }

    /** Le premier poste approuvé encore connecté : son id et son adresse. */
    fun firstActiveDevice(): Pair<UUID, InetAddress>? =
        synchronized(active) { active.entries.firstOrNull()?.let { it.value to it.key.inetAddress } }

    private fun serve(socket: Socket) = socket.use {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        var sequence = 0
        var deviceName = ""
        fun reply(type: MessageType, payload: ByteArray) =
            MessageFramer.writeMessage(output, type, sequence++, payload)
        fun result(status: PairingStatus, key: ByteArray? = null) =
            reply(MessageType.PAIRING_RESULT, PairingResult(status, key, "", ServerPlatform.ANDROID).toBytes())
        // Actif avant la réponse, pour qu'un poste qui lit APPROVED soit déjà firstActiveDevice.
        fun approve(deviceId: UUID, key: ByteArray) {
            synchronized(active) { active[socket] = deviceId }
            result(PairingStatus.APPROVED, key)
            onSessionApproved?.invoke(deviceId)
        }
        try {
            while (true) {
                val msg = MessageFramer.tryReadMessage(input) ?: break
                val service = RemoteInputAccessibilityService.instance.takeIf { synchronized(active) { socket in active } }
                when (msg.type) {
                    MessageType.PAIRING_HELLO -> {
                        val hello = PairingHello.fromBytes(msg.payload)
                        deviceName = hello.deviceName
                        val stored = pairingStore.tryGetKey(hello.deviceId)
                        if (stored != null && hello.key != null && MessageDigest.isEqual(stored, hello.key)) {
                            approve(hello.deviceId, stored)
                        } else {
                            result(PairingStatus.NEEDS_CODE)
                        }
                    }
                    MessageType.PAIRING_CODE_SUBMIT -> {
                        val submit = PairingCodeSubmit.fromBytes(msg.payload)
                        if (submit.code == pairingCode) {
                            val key = ByteArray(32).also(random::nextBytes)
                            pairingStore.add(AuthorizedDevice(submit.deviceId, key, deviceName, System.currentTimeMillis()))
                            approve(submit.deviceId, key)
                        } else {
                            result(PairingStatus.INVALID_CODE)
                        }
                    }
                    MessageType.PING -> reply(MessageType.PONG, msg.payload)
                    MessageType.INPUT_MOUSE_MOVE ->
                        MouseMoveInput.fromBytes(msg.payload).let { service?.mouseMove(it.normX, it.normY) }
                    MessageType.INPUT_MOUSE_BUTTON ->
                        MouseButtonInput.fromBytes(msg.payload).let { service?.mouseButton(it.normX, it.normY, it.isDown) }
                    MessageType.INPUT_MOUSE_WHEEL ->
                        service?.mouseWheel(MouseWheelInput.fromBytes(msg.payload).delta)
                    else -> {}
                }
            }
        } catch (_: Exception) {
            // Connexion perdue ou message mal formé : la connexion se ferme
        } finally {
            synchronized(active) { active.remove(socket) }
        }
    }
}
