/*
 * Keeps one authenticated TCP connection to an audio server and retries when it drops. connect
 * starts a loop on the IO dispatcher that opens a socket, sends an AUDIO_AUTH frame, then
 * republishes each framed message on messageReceived, while progress and failures go to
 * statusChanged. disconnect clears wantConnected, cancels that loop and closes the current socket
 * under lock.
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
import ovh.maestro.stagelink.protocol.AudioAuth
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType

class AudioClient(private val scope: CoroutineScope) {
    /**
     * With eight extra slots, emit only suspends once eight events are waiting for a slow
     * subscriber.
     */
    private val _statusChanged = MutableSharedFlow<ConnectionStatusEvent>(extraBufferCapacity = 8)
    val statusChanged: SharedFlow<ConnectionStatusEvent> = _statusChanged

    private val _messageReceived = MutableSharedFlow<ReceivedAudioMessage>(extraBufferCapacity = 8)
    val messageReceived: SharedFlow<ReceivedAudioMessage> = _messageReceived

    private var connectJob: Job? = null
    private var socket: Socket? = null
    /**
     * The loop reads this before each attempt and after each failure to decide whether to retry.
     */
    private var wantConnected = false
    private val lock = Any()  // Guards the socket field

    fun connect(host: String, port: Int, deviceId: UUID, key: ByteArray) {
        // While a loop is running, a second connect is ignored, even with a different host or key.
        if (connectJob?.isActive == true) return
        wantConnected = true
        connectJob = scope.launch(Dispatchers.IO) {
            connectLoop(host, port, deviceId, key)
        }
    }

    fun disconnect() {
        wantConnected = false
        connectJob?.cancel()
        // Taken now, so that the close below cannot reach the socket of a connect that follows.
        val current = synchronized(lock) { socket }
        scope.launch(Dispatchers.IO) {
            synchronized(lock) {
                closeQuietly(current)
                if (socket === current) socket = null
            }
            _statusChanged.emit(ConnectionStatusEvent(ConnectionStatusKind.USER_DISCONNECTED))
        }
    }

    private suspend fun connectLoop(host: String, port: Int, deviceId: UUID, key: ByteArray) {
        // After a failure, waits are 1, 2, 4, 8 and then 10 seconds, because each wait doubles up
        // to maxBackoffMs.
        var backoffMs = 1000L
        val maxBackoffMs = 10000L

        while (wantConnected) {
            // Only set once the socket has connected
            var connected: Socket? = null
            try {
                _statusChanged.emit(ConnectionStatusEvent(ConnectionStatusKind.CONNECTING,
                    host = host, port = port))
                val sock = Socket()
                sock.tcpNoDelay = true
                sock.setReceiveBufferSize(65536)

                // Connect to platform host:port
                sock.connect(InetSocketAddress(host, port), 5000)
                // Set before the socket is shared, so the finally block still closes it if
                // authentication or reading throws.
                connected = sock
                synchronized(lock) { socket = sock }

                // Send AUDIO_AUTH
                val os = sock.getOutputStream()
                val authMsg = AudioAuth(deviceId, key).toBytes()
                MessageFramer.writeMessage(os, MessageType.AUDIO_AUTH, 0, authMsg)

                _statusChanged.emit(ConnectionStatusEvent(ConnectionStatusKind.CONNECTED))

                // Reset backoff after a successful connection
                backoffMs = 1000L

                // Receive loop
                val inputStream = sock.getInputStream()
                while (scope.isActive) {
                    val msg = MessageFramer.tryReadMessage(inputStream)
                    // A null frame is treated as the stream ending; the finally block then closes
                    // the socket and the loop waits before retrying.
                    if (msg == null) {
                        _statusChanged.emit(ConnectionStatusEvent(ConnectionStatusKind.CLOSED_BY_SERVER))
                        break
                    }
                    _messageReceived.emit(ReceivedAudioMessage(msg.type, msg.payload))
                }

            } catch (e: CancellationException) {
                // Rethrown so that cancellation by disconnect is not reported as a lost
                // connection.
                throw e
            } catch (e: Exception) {
                // When disconnect closes the socket, the blocked read throws here, and the flag
                // keeps that from being reported as a failure.
                if (wantConnected) _statusChanged.emit(ConnectionStatusEvent(ConnectionStatusKind.CONNECTION_LOST,
                    errorMessage = e.message ?: e.toString(),
                    retryDelaySeconds = backoffMs / 1000.0))
            } finally {
                // The identity check clears the field only if it still holds this attempt's
                // socket.
                synchronized(lock) {
                    closeQuietly(connected)
                    if (socket === connected) socket = null
                }
            }

            if (!wantConnected) return

            // Wait before retry; cancellation while waiting ends the loop quietly
            try {
                delay(backoffMs)
            } catch (e: CancellationException) {
                return
            }
            // Doubling happens after the wait, so the delay reported with CONNECTION_LOST matches
            // the wait that follows it.
            backoffMs = minOf(backoffMs * 2, maxBackoffMs)
        }
    }

    private fun closeQuietly(s: Socket?) {
        // Errors from closing are ignored, since the socket is being discarded anyway.
        try { s?.close() } catch (_: Exception) {}
    }
}
