/*
 * Drives the control, video and audio clients against a local socket peer and checks three things:
 * their status events, the framed messages they send, and what they emit for incoming messages.
 * Each test records the client's flows through record and then hands session a connect call and a
 * disconnect call. session walks one fixed lifecycle: a refused try, a connection, a drop by the
 * peer, a reconnection and a user disconnect. It runs the test's own exchange during the first
 * connection. All coroutines run on scope, which the @After method cancels.
 */
package ovh.maestro.stagelink.net

import java.net.ServerSocket
import java.util.*
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ovh.maestro.stagelink.LoopbackPeer
import ovh.maestro.stagelink.eventually
import ovh.maestro.stagelink.net.ConnectionStatusKind.*
import ovh.maestro.stagelink.protocol.*
import ovh.maestro.stagelink.protocol.MessageType.*

// Robolectric: on a plain JVM, coroutines would load android.os.Build outside the sandbox.
@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    // SupervisorJob keeps one failed collector from cancelling the others. Cancelling the scope
    // after each test stops every recorder and whatever the clients launch on it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val id = UUID.randomUUID()
    private val key = ByteArray(32) { it.toByte() }

    @After fun stop() = scope.cancel()

    // The list is copy-on-write because collectors add to it from IO threads while the test thread
    // reads it. UNDISPATCHED runs the new coroutine on the caller up to its first suspension
    // inside collect, so collecting has already begun when record returns.
    private fun <T> record(flow: Flow<T>) = CopyOnWriteArrayList<T>().also { list ->
        scope.launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { list += it } }
    }

    /** A refused try, a session ([auth], [onPeer]), a drop by the peer, a reconnect ([auth]), a disconnect. */
    private fun session(
        status: Flow<ConnectionStatusEvent>, connect: (Int) -> Unit, disconnect: () -> Unit,
        auth: Pair<MessageType, List<Byte>>?, onPeer: (LoopbackPeer) -> Any,
    ) {
        val events = record(status)
        // Binding port 0 and closing the socket at once yields a free port with nothing listening,
        // so the first try is refused. The events are then CONNECTING and CONNECTION_LOST, and the
        // second one carries a 1.0 second retry delay.
        val port = ServerSocket(0).use { it.localPort }
        connect(port)
        eventually { events.size == 2 }
        assertEquals(1.0, events[1].retryDelaySeconds)
        // The 5 second accept timeout makes a client that never retries fail the test instead of
        // hanging it.
        LoopbackPeer(port).use { peer ->
            peer.server.soTimeout = 5_000
            for (n in 1..2) {
                // Closing the accepted socket before the second accept makes the client report
                // CLOSED_BY_SERVER and connect again, so a second CONNECTED is awaited.
                if (n == 2) peer.socket!!.close()
                peer.accept()
                eventually { events.count { it.kind == CONNECTED } == n }
                // The video and audio clients send their auth message on every connection, so it
                // is read in both rounds. The control client passes null and sends none.
                if (auth != null) assertEquals(auth, peer.read().run { type to payload.toList() })
                if (n == 1) onPeer(peer)
            }
            disconnect()
            // After disconnect the peer's next read returns null, the framer's answer at end of
            // stream.
            assertNull(MessageFramer.tryReadMessage(peer.socket!!.getInputStream()))
        }
        eventually { events.last().kind == USER_DISCONNECTED }
        // The expected list holds a single refused try, so the peer must already be listening when
        // the client first retries.
        assertEquals(listOf(CONNECTING, CONNECTION_LOST, CONNECTING, CONNECTED, CLOSED_BY_SERVER, CONNECTING, CONNECTED,
            USER_DISCONNECTED), events.map { it.kind })
    }

    @Test fun control() {
        val c = ControlClient(scope)
        val got = listOf(c.pairingResultReceived, c.pongReceived, c.textReceived, c.cursorShapeReceived, c.cursorPositionReceived).map(::record)
        session(c.statusChanged, { c.connect("127.0.0.1", it) }, c::disconnect, null) { peer ->
            var seq = 0
            // seq mirrors the client's sequence numbers, which count up from 0 with each message
            // sent. The send runs first and seq++ then supplies the current value, so the first
            // message must carry 0 and the PING 9.
            fun sends(type: MessageType, bytes: ByteArray, send: () -> Unit) = send().also {
                assertEquals(listOf(type, seq++, bytes.toList()), peer.read().let { listOf(it.type, it.sequence, it.payload.toList()) })
            }
            sends(INPUT_MOUSE_MOVE, MouseMoveInput(.5f, .25f).toBytes()) { c.sendMouseMove(.5f, .25f) }
            sends(INPUT_MOUSE_BUTTON, MouseButtonInput(.5f, .25f, MouseButtonKind.RIGHT, true).toBytes()) {
                // sendMouseButton takes the kind and the pressed flag before the coordinates, the
                // reverse of MouseButtonInput's constructor order.
                c.sendMouseButton(MouseButtonKind.RIGHT, true, .5f, .25f)
            }
            sends(INPUT_MOUSE_WHEEL, MouseWheelInput(-120).toBytes()) { c.sendMouseWheel(-120) }
            sends(SETTINGS_CHANGE, SettingsChangeInput(30, 4_000_000).toBytes()) { c.sendSettingsChange(30, 4_000_000) }
            sends(INPUT_KEY, KeyInput(13, false).toBytes()) { c.sendKey(13, false) }
            // Text goes out as bare UTF-8 bytes with no length prefix: "été" is five bytes.
            sends(INPUT_TEXT, "été".toByteArray()) { c.sendText("été") }
            sends(PAIRING_HELLO, PairingHello(id, null, "tab").toBytes()) { c.sendPairingHello(id, null, "tab") }
            sends(PAIRING_CODE_SUBMIT, PairingCodeSubmit(id, "123456").toBytes()) { c.sendPairingCodeSubmit(id, "123456") }
            sends(CLIPBOARD_TEXT_SYNC, byteArrayOf(1, 2)) { c.sendTextSync(byteArrayOf(1, 2)) }
            sends(PING, byteArrayOf()) { c.sendPing() }

            val result = PairingResult(PairingStatus.APPROVED, key, "ok", ServerPlatform.ANDROID)
            peer.send(PAIRING_RESULT, result.toBytes())
            peer.send(PONG, byteArrayOf())
            peer.send(CLIPBOARD_TEXT_SYNC, "copié".toByteArray())
            peer.send(CURSOR_SHAPE, byteArrayOf(2))
            // The four-byte position is dropped, so the valid one sent next is the only
            // CURSOR_POSITION emitted and its list reaches size 1.
            peer.send(CURSOR_POSITION, byteArrayOf(0, 0, 0, 0)) // too short: dropped
            peer.send(CURSOR_POSITION, CursorPositionInput(.5f, .75f).toBytes())
            eventually { got.all { it.size == 1 } }
            // got follows the order of the flows listed above. r is therefore the pairing result,
            // and pong is the PONG value, which must be a non-negative Double.
            val (r, pong) = got.map { it[0] }
            assertArrayEquals(result.toBytes(), (r as PairingResult).toBytes())
            assertTrue(pong as Double >= 0)
            // Incoming clipboard bytes arrive decoded as a String, and the cursor shape byte 2
            // arrives as CursorKind.HAND.
            assertEquals(listOf("copié", CursorKind.HAND, CursorPositionInput(.5f, .75f)), got.drop(2).map { it[0] })
        }
    }

    @Test fun video() = VideoClient(scope).run {
        val got = record(messageReceived.map { it.type to it.payload.toList() })
        // The frame's payload reuses the key's bytes only as arbitrary data, and messageReceived
        // must pass it through unchanged along with its type.
        session(statusChanged, { connect("127.0.0.1", it, id, key) }, ::disconnect, VIDEO_AUTH to VideoAuth(id, key).toBytes().toList()) {
            it.send(VIDEO_FRAME_H264, key)
            eventually { got == listOf(VIDEO_FRAME_H264 to key.toList()) }
        }
    }

    @Test fun audio() = AudioClient(scope).run {
        val got = record(messageReceived.map { it.type to it.payload.toList() })
        // Same check as the video test, with AUDIO_AUTH and AUDIO_FRAME.
        session(statusChanged, { connect("127.0.0.1", it, id, key) }, ::disconnect, AUDIO_AUTH to AudioAuth(id, key).toBytes().toList()) {
            it.send(AUDIO_FRAME, key)
            eventually { got == listOf(AUDIO_FRAME to key.toList()) }
        }
    }
}
