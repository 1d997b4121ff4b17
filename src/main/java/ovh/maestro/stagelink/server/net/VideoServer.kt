package ovh.maestro.stagelink.server.net

import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.VideoAuth
import ovh.maestro.stagelink.protocol.VideoFormatInfo

/**
 * Serveur vidéo : une connexion dont le VIDEO_AUTH porte la clé d'un appareil appairé ([keyOf])
 * reçoit le dernier VIDEO_FORMAT_INFO, puis chaque VIDEO_FRAME_H264 que donne ScreenEncoder
 * ([onFormatReady], [onFrame]). Toute autre connexion est fermée.
 */
class VideoServer(private val keyOf: (UUID) -> ByteArray?) {
    @Volatile private var server: ServerSocket? = null
    // Authenticated clients; joining and sending hold the instance's lock, so a client gets the
    // format before any frame.
    private val clients = CopyOnWriteArrayList<Socket>()
    @Volatile private var format: VideoFormatInfo? = null

    fun start(port: Int = PORT) {
        val socket = ServerSocket(port)
        server = socket
        thread(name = "StageLink-Video", isDaemon = true) {
            while (true) {
                val client = try { socket.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { admit(client) }
            }
        }
    }

    private fun admit(client: Socket) {
        val auth = runCatching {
            client.soTimeout = AUTH_TIMEOUT_MS
            MessageFramer.tryReadMessage(client.getInputStream())
                ?.takeIf { it.type == MessageType.VIDEO_AUTH }
                ?.let { VideoAuth.fromBytes(it.payload) }
        }.getOrNull()
        val key = auth?.let { keyOf(it.deviceId) }
        synchronized(this) {
            if (server == null || auth == null || key == null || !MessageDigest.isEqual(key, auth.key)) return client.close()
            client.tcpNoDelay = true
            val info = format
            if (info == null || send(client, MessageType.VIDEO_FORMAT_INFO, info.toBytes())) clients += client
        }
    }

    @Synchronized
    fun onFormatReady(info: VideoFormatInfo) {
        format = info
        broadcast(MessageType.VIDEO_FORMAT_INFO, info.toBytes())
    }

    @Synchronized
    fun onFrame(frame: ByteArray) = broadcast(MessageType.VIDEO_FRAME_H264, frame)

    private fun broadcast(type: MessageType, payload: ByteArray) {
        clients.removeAll { !send(it, type, payload) }
    }

    /** Writes one message; a client that fails is closed and false returned. */
    private fun send(client: Socket, type: MessageType, payload: ByteArray): Boolean = try {
        MessageFramer.writeMessage(client.getOutputStream(), type, 0, payload)
        true
    } catch (_: IOException) {
        client.close()
        false
    }

    fun stop() {
        server?.close()
        server = null
        // Closed before taking the lock: this unblocks a frame write stuck on a client that stopped
        // reading, which holds it.
        clients.forEach { it.close() }
        synchronized(this) {
            clients.forEach { it.close() }
            clients.clear()
            format = null
        }
    }

    companion object {
        const val PORT = 8766
        private const val AUTH_TIMEOUT_MS = 5_000
    }
}
