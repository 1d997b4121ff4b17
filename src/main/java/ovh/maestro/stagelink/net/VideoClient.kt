/*
 * Keeps one TCP connection to a video server on an IO coroutine. It sends an authentication frame
 * first, then forwards every decoded frame to messageReceived and reports lifecycle changes on
 * statusChanged. connect starts connectLoop, which retries with a doubling delay until disconnect
 * clears wantConnected and cancels the job. The socket field is shared between the loop and
 * disconnect under lock, so disconnect can close a socket that is blocked in a read.
 */
package ovh.maestro.stagelink.net

import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.VideoAuth

/**
 * Client TCP vidéo.
 * - Authentification à la connexion, puis lecture des messages du serveur.
 * - Reconnexion automatique (backoff exponentiel).
 */
class VideoClient(private val scope: CoroutineScope) {

    /**
     * With no collector, emitted events are dropped. With slow collectors, emit suspends once the
     * eight extra slots are full, which stalls the loop.
     */
    private val _statusChanged = MutableSharedFlow<ConnectionStatusEvent>(extraBufferCapacity = 8)
    val statusChanged: SharedFlow<ConnectionStatusEvent> = _statusChanged

    // Emission des messages entrants
    private val _messageReceived = MutableSharedFlow<ReceivedVideoMessage>(extraBufferCapacity = 4)
    val messageReceived: SharedFlow<ReceivedVideoMessage> = _messageReceived

    private var connectJob: Job? = null
    private var wantConnected = false

    // Socket courant protégé par verrou.
    private val lock = Any()
    private var socket: Socket? = null

    /**
     * Démarre une boucle de connexion/reconnexion si non déjà en cours.
     */
    fun connect(host: String, port: Int, deviceId: UUID, key: ByteArray) {
        // While a loop is running, a further call is ignored, even with a different host, port or
        // key.
        if (connectJob?.isActive == true) return

        wantConnected = true
        connectJob = scope.launch(Dispatchers.IO) {
            connectLoop(host, port, deviceId, key)
        }
    }

    /**
     * Déconnecte proprement et stoppe la reconnexion.
     */
    fun disconnect() {
        wantConnected = false
        // Cancelling does not interrupt a blocking socket read. Closing the socket below is what
        // makes that read fail so the loop can finish.
        connectJob?.cancel()
        // Taken now, so that the close below cannot reach the socket of a connect that follows.
        val current = synchronized(lock) { socket }

        scope.launch(Dispatchers.IO) {
            synchronized(lock) {
                current?.let { closeQuietly(it) }
                // Clears the field only if it still holds the socket that was just closed.
                if (socket === current) socket = null
            }
            _statusChanged.emit(ConnectionStatusEvent(ConnectionStatusKind.USER_DISCONNECTED))
        }
    }

    /**
     * Boucle principale de connexion.
     * Tant que wantConnected est vrai, on connecte, authentifie, puis on lit les messages
     * du serveur jusqu'à la fermeture du socket.
     */
    private suspend fun connectLoop(host: String, port: Int, deviceId: UUID, key: ByteArray) {
        // The wait doubles after each failure and is capped: 1000, 2000, 4000, 8000, then 10000 ms
        // for every later attempt.
        var retryDelayMs = 1000L
        val maxRetryDelayMs = 10_000L

        while (wantConnected) {
            var localSocket: Socket? = null
            try {
                _statusChanged.emit(
                    ConnectionStatusEvent(
                        kind = ConnectionStatusKind.CONNECTING,
                        host = host,
                        port = port
                    )
                )

                localSocket = Socket().apply {
                    tcpNoDelay = true
                    receiveBufferSize = 256 * 1024
                    // Throws if the TCP connect takes longer than 5000 ms, and that failure goes
                    // through the retry path.
                    connect(InetSocketAddress(host, port), 5_000)
                }

                // Published under the lock so that disconnect, running on another thread, can find
                // and close it.
                synchronized(lock) { socket = localSocket }

                val out = localSocket.getOutputStream()
                MessageFramer.writeMessage(
                    output = out,
                    type = MessageType.VIDEO_AUTH,
                    sequence = 0,
                    payload = VideoAuth(deviceId, key).toBytes()
                )

                _statusChanged.emit(ConnectionStatusEvent(ConnectionStatusKind.CONNECTED))
                // Reset once the auth frame is written, so the next failure waits 1000 ms again.
                retryDelayMs = 1000L

                val input = localSocket.getInputStream()
                while (scope.isActive) {
                    val frame = MessageFramer.tryReadMessage(input)
                    // A null frame is treated as a close by the server. The break leads to the
                    // finally block and then to a retry.
                    if (frame == null) {
                        _statusChanged.emit(ConnectionStatusEvent(ConnectionStatusKind.CLOSED_BY_SERVER))
                        break
                    }
                    _messageReceived.emit(ReceivedVideoMessage(frame.type, frame.payload))
                }

            } catch (e: CancellationException) {
                // Rethrown before the general catch, because CancellationException is itself an
                // Exception and would otherwise be reported as a lost connection.
                throw e
            } catch (e: Exception) {
                // The reported delay is the wait before the next attempt, e.g. 2000 ms gives 2.0
                // seconds. Nothing is emitted when the failure comes from disconnect closing the
                // socket.
                if (wantConnected) _statusChanged.emit(
                    ConnectionStatusEvent(
                        kind = ConnectionStatusKind.CONNECTION_LOST,
                        errorMessage = e.message ?: e.toString(),
                        retryDelaySeconds = retryDelayMs / 1000.0
                    )
                )
            } finally {
                synchronized(lock) {
                    localSocket?.let { closeQuietly(it) }
                    // Leaves the field alone if it no longer points to this attempt's socket.
                    if (socket === localSocket) {
                        socket = null
                    }
                }
            }

            // Checked again because disconnect may have run during the attempt, in which case
            // there is no wait.
            if (!wantConnected) break
            try {
                delay(retryDelayMs)
            } catch (e: CancellationException) {
                // Annulation pendant l'attente : fin silencieuse de la boucle
                return
            }
            retryDelayMs = (retryDelayMs * 2).coerceAtMost(maxRetryDelayMs)
        }
    }

    /**
     * Ferme proprement un socket.
     */
    private fun closeQuietly(s: Socket) {
        // Errors from closing are ignored, since the socket is discarded either way.
        try { s.close() } catch (_: Exception) { }
    }
}
