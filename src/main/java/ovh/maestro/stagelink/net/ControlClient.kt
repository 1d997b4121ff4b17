/*
 * Keeps one TCP control connection to a StageLink host. It decodes incoming framed messages into
 * typed shared flows, and it frames outgoing input, pairing, settings and clipboard messages onto
 * the same socket. connect starts a coroutine on Dispatchers.IO that loops: it emits CONNECTING,
 * opens the socket, publishes it under sendLock, and reads messages until end of stream or an
 * error. It then closes the socket and, while wantConnected holds, waits with a growing delay and
 * tries again. Every send method goes through send, which launches a write under the same lock.
 */
package ovh.maestro.stagelink.net

import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import ovh.maestro.stagelink.protocol.CursorKind
import ovh.maestro.stagelink.protocol.CursorPositionInput
import ovh.maestro.stagelink.protocol.KeyInput
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.MouseButtonInput
import ovh.maestro.stagelink.protocol.MouseButtonKind
import ovh.maestro.stagelink.protocol.MouseMoveInput
import ovh.maestro.stagelink.protocol.MouseWheelInput
import ovh.maestro.stagelink.protocol.PairingCodeSubmit
import ovh.maestro.stagelink.protocol.PairingHello
import ovh.maestro.stagelink.protocol.PairingResult
import ovh.maestro.stagelink.protocol.SettingsChangeInput
import ovh.maestro.stagelink.protocol.TextInput
import java.io.OutputStream

/**
 * Client de la socket de control. Une seule connexion à la fois, protocole binaire
 * StageLink (cf ovh.maestro.stagelink.protocol).
 *
 * Expose plusieurs [SharedFlow] dédiés par type ([statusChanged],
 * [pairingResultReceived], [pongReceived], [textReceived], [cursorShapeReceived],
 * [cursorPositionReceived]).
 *
 * Reconnexion automatique : backoff exponentiel 1s -> 2s -> 4s -> 8s -> 10s (max).
 * Ne se reconnecte que si [wantConnected] == true (donc pas après un [disconnect]
 * explicite). [connect] ne fait rien si une boucle de connexion est encore active.
 * Les [SharedFlow] n'ont pas de rejeu de la dernière valeur, donc une nouvelle
 * souscription ne reçoit que ce qui est émis après elle.
 */
class ControlClient(private val scope: CoroutineScope) {
    /**
     * Each flow here has no replay and eight extra buffer slots. An emit from the read loop
     * suspends while a subscriber is eight values behind, which pauses reading. With no subscriber
     * at all, the value is dropped.
     */
    private val _statusChanged = MutableSharedFlow<ConnectionStatusEvent>(extraBufferCapacity = 8)
    val statusChanged: SharedFlow<ConnectionStatusEvent> = _statusChanged

    private val _pairingResultReceived = MutableSharedFlow<PairingResult>(extraBufferCapacity = 8)
    val pairingResultReceived: SharedFlow<PairingResult> = _pairingResultReceived

    /** Round-trip PING/PONG mesuré localement, en ms. */
    private val _pongReceived = MutableSharedFlow<Double>(extraBufferCapacity = 8)
    val pongReceived: SharedFlow<Double> = _pongReceived

    private val _textReceived = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val textReceived: SharedFlow<String> = _textReceived

    private val _cursorShapeReceived = MutableSharedFlow<CursorKind>(extraBufferCapacity = 8)
    val cursorShapeReceived: SharedFlow<CursorKind> = _cursorShapeReceived

    private val _cursorPositionReceived = MutableSharedFlow<CursorPositionInput>(extraBufferCapacity = 8)
    val cursorPositionReceived: SharedFlow<CursorPositionInput> = _cursorPositionReceived

    /**
     * Volatile so that the read in disconnect, taken outside sendLock, sees the socket last
     * published by the loop.
     */
    @Volatile private var socket: Socket? = null
    /**
     * Non-null only while a connection is published; send checks it to decide between writing and
     * dropping the message.
     */
    private var outputStream: OutputStream? = null

    // Sérialise les écritures et l'accès à socket/outputStream.
    private val sendLock = Any()

    /** Compteur de séquence des messages sortants. Protégé par [sendLock]. */
    private var sequence = 0

    /**
     * Checked by the loop before each attempt and again before each backoff wait. disconnect
     * clears it, which ends the retries.
     */
    private var wantConnected = false
    private var connectJob: Job? = null

    /** Horodatage nanoTime du dernier PING émis, pour mesurer le PONG suivant. */
    private var pingSentNanos: Long = 0L

    fun connect(host: String, port: Int) {
        // While a loop is running, a second connect is ignored, including its host and port.
        if (connectJob?.isActive == true) return
        wantConnected = true
        connectJob = scope.launch(Dispatchers.IO) { connectLoop(host, port) }
    }

    fun disconnect() {
        wantConnected = false
        connectJob?.cancel()
        // Taken now, so that the close below cannot reach the socket of a connect that follows.
        val current = socket
        // The close runs under sendLock, so it waits for any write in progress. USER_DISCONNECTED
        // is emitted even when no socket was open.
        scope.launch(Dispatchers.IO) {
            synchronized(sendLock) {
                current.closeQuietly()
                // Fields are cleared only if they still hold the captured socket. A newer
                // connection published meanwhile stays untouched.
                if (socket === current) {
                    socket = null
                    outputStream = null
                }
            }
            _statusChanged.emit(
                ConnectionStatusEvent(kind = ConnectionStatusKind.USER_DISCONNECTED)
            )
        }
    }

    private suspend fun connectLoop(host: String, port: Int) {
        var backoffMs = 1_000L
        val maxBackoffMs = 10_000L

        while (wantConnected) {
            var localSocket: Socket? = null
            try {
                _statusChanged.emit(
                    ConnectionStatusEvent(ConnectionStatusKind.CONNECTING, host = host, port = port)
                )

                val s = Socket()
                s.tcpNoDelay = true
                // Connect waits at most 5 s, and Nagle batching is off so small input messages
                // leave at once.
                s.connect(InetSocketAddress(host, port), 5_000)
                localSocket = s

                // Publishing under the lock lets send start writing to this stream from this point
                // on.
                synchronized(sendLock) {
                    socket = s
                    outputStream = s.getOutputStream()
                }
                _statusChanged.emit(
                    ConnectionStatusEvent(ConnectionStatusKind.CONNECTED)
                )
                // A successful connect restarts the delay at 1 s, so the next loss after a good
                // session waits 1 s again.
                backoffMs = 1_000L

                val input = s.getInputStream()
                // Lecture jusqu'à l'annulation du scope ou la fin du flux (message null).
                while (scope.isActive) {
                    // A null message means the server ended the stream cleanly. An I/O failure
                    // instead throws and lands in the Exception branch.
                    val msg = MessageFramer.tryReadMessage(input)
                    if (msg == null) {
                        // After this the socket is closed below, and the loop retries after the
                        // backoff wait, since wantConnected is still true.
                        _statusChanged.emit(ConnectionStatusEvent(ConnectionStatusKind.CLOSED_BY_SERVER))
                        break
                    }
                    when (msg.type) {
                        MessageType.PAIRING_RESULT ->
                            _pairingResultReceived.emit(PairingResult.fromBytes(msg.payload))
                        MessageType.PONG ->
                            _pongReceived.emit((System.nanoTime() - pingSentNanos) / 1_000_000.0)
                        MessageType.CLIPBOARD_TEXT_SYNC ->
                            _textReceived.emit(String(msg.payload, StandardCharsets.UTF_8))
                        MessageType.CURSOR_SHAPE ->
                            if (msg.payload.isNotEmpty()) _cursorShapeReceived.emit(CursorKind.fromValue(msg.payload[0].toInt() and 0xFF))
                        MessageType.CURSOR_POSITION ->
                            if (msg.payload.size >= 8) _cursorPositionReceived.emit(
                                CursorPositionInput.fromBytes(msg.payload)
                            )
                        else -> {}
                    }
                }

                // Normal exit from the read loop, either end of stream or an inactive scope.
                synchronized(sendLock) {
                    s.closeQuietly()
                    if (socket === s) {
                        socket = null
                        outputStream = null
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown after cleanup, so the coroutine ends without emitting
                // CONNECTION_LOST and without retrying.
                synchronized(sendLock) {
                    localSocket.closeQuietly()
                    if (socket === localSocket) {
                        socket = null
                        outputStream = null
                    }
                }
                throw e
            } catch (e: Exception) {
                // Falls back to toString when the exception carries no message.
                val reason = e.message ?: e.toString()
                // After disconnect the read fails on the socket it closed: that is no loss.
                if (wantConnected) _statusChanged.emit(
                    ConnectionStatusEvent(
                        ConnectionStatusKind.CONNECTION_LOST,
                        errorMessage = reason,
                        retryDelaySeconds = backoffMs / 1000.0
                    )
                )
                synchronized(sendLock) {
                    localSocket.closeQuietly()
                    if (socket === localSocket) {
                        socket = null
                        outputStream = null
                    }
                }
            } finally {
                // Ferme aussi la socket sur toute autre sortie (Error, échec d'émission...).
                synchronized(sendLock) {
                    // Runs after every branch above, so the socket may be closed twice. A second
                    // close does nothing, and the identity check keeps a newer socket.
                    localSocket.closeQuietly()
                    if (socket === localSocket) {
                        socket = null
                        outputStream = null
                    }
                }
            }

            // A disconnect during the attempt ends the loop here without waiting.
            if (!wantConnected) break
            try {
                delay(backoffMs)
            } catch (e: CancellationException) {
                // Cancellation during the wait ends the loop quietly instead of propagating.
                break
            }
            // The delay doubles up to the cap: 1000, 2000, 4000, 8000, then min(16000, 10000) =
            // 10000 ms.
            backoffMs = minOf(backoffMs * 2, maxBackoffMs)
        }
    }

    /**
     * Each send method returns at once, and the actual write happens later on an IO thread.
     */
    fun sendMouseMove(normX: Float, normY: Float) =
        send(MessageType.INPUT_MOUSE_MOVE, MouseMoveInput(normX, normY).toBytes())

    fun sendMouseButton(button: MouseButtonKind, isDown: Boolean, normX: Float, normY: Float) =
        send(
            MessageType.INPUT_MOUSE_BUTTON,
            MouseButtonInput(normX, normY, button, isDown).toBytes()
        )

    fun sendMouseWheel(delta: Int) =
        send(MessageType.INPUT_MOUSE_WHEEL, MouseWheelInput(delta).toBytes())

    fun sendSettingsChange(fps: Int, bitrateBps: Int) =
        send(
            MessageType.SETTINGS_CHANGE,
            SettingsChangeInput(fps, bitrateBps).toBytes()
        )

    fun sendKey(virtualKeyCode: Int, isDown: Boolean) =
        send(MessageType.INPUT_KEY, KeyInput(virtualKeyCode, isDown).toBytes())

    fun sendText(text: String) =
        send(MessageType.INPUT_TEXT, TextInput(text).toBytes())

    fun sendPairingHello(deviceId: UUID, key: ByteArray?, deviceName: String) =
        send(
            MessageType.PAIRING_HELLO,
            PairingHello(deviceId, key, deviceName).toBytes()
        )

    fun sendPairingCodeSubmit(deviceId: UUID, code: String) =
        send(
            MessageType.PAIRING_CODE_SUBMIT,
            PairingCodeSubmit(deviceId, code).toBytes()
        )

    /**
     * The bytes go out as the payload unchanged, unlike sendText, which builds its payload through
     * TextInput.
     */
    fun sendTextSync(textBytes: ByteArray) =
        send(MessageType.CLIPBOARD_TEXT_SYNC, textBytes)

    /** Mesure la latence réelle du canal (RTT). */
    fun sendPing() {
        // Only one timestamp is kept, so a second ping sent before the first pong overwrites it.
        pingSentNanos = System.nanoTime()
        send(MessageType.PING, ByteArray(0))
    }

    private fun send(type: MessageType, payload: ByteArray) {
        // Chaque envoi est lancé sur le scope (Dispatchers.IO) plutôt qu'exécuté inline.
        scope.launch(Dispatchers.IO) {
            synchronized(sendLock) {
                // With no published stream the message is dropped silently and the sequence number
                // is not used.
                val out = outputStream ?: return@launch
                try {
                    // The sequence starts at 0 and advances only on writes that are attempted, all
                    // under sendLock.
                    MessageFramer.writeMessage(out, type, sequence++, payload)
                } catch (e: Exception) {
                    // A write failure tears down the connection, so the read loop's blocked read
                    // fails and it goes into the retry path.
                    socket.closeQuietly()
                    socket = null
                    outputStream = null
                }
            }
        }
    }

    /**
     * Accepts a null socket as a no-op, and discards any exception thrown by close.
     */
    private fun Socket?.closeQuietly() {
        if (this == null) return
        try {
            close()
        } catch (_: Exception) {
        }
    }
}
