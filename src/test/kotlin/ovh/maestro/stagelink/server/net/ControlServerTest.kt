/*
 * Tests ControlServer pairing over a real socket on port 8765, using small Socket helpers that
 * other tests also import. ask writes one framed message and reads one reply, and hello and submit
 * wrap the two pairing messages. The test covers code pairing, a code change, storing the key, and
 * pairing again with the key.
 */
package ovh.maestro.stagelink.server.net

import java.net.Socket
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ovh.maestro.stagelink.eventually
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.PairingCodeSubmit
import ovh.maestro.stagelink.protocol.PairingHello
import ovh.maestro.stagelink.protocol.PairingResult
import ovh.maestro.stagelink.protocol.PairingStatus.APPROVED
import ovh.maestro.stagelink.protocol.PairingStatus.INVALID_CODE
import ovh.maestro.stagelink.protocol.PairingStatus.NEEDS_CODE
import ovh.maestro.stagelink.protocol.ServerPlatform

/** Sends one message on the control connection and reads the answer. */
fun Socket.ask(type: MessageType, payload: ByteArray): MessageFramer.Message {
    // Every request uses sequence 0, and the !! turns a missing reply into a test failure.
    MessageFramer.writeMessage(getOutputStream(), type, 0, payload)
    return MessageFramer.tryReadMessage(getInputStream())!!
}

fun Socket.hello(id: UUID, key: ByteArray?) = PairingResult.fromBytes(ask(MessageType.PAIRING_HELLO, PairingHello(id, key, "Régie").toBytes()).payload)

fun Socket.submit(id: UUID, code: String) = PairingResult.fromBytes(ask(MessageType.PAIRING_CODE_SUBMIT, PairingCodeSubmit(id, code).toBytes()).payload)

/**
 * The 5 second timeout stops a silent server from hanging the test.
 */
fun connect() = Socket("127.0.0.1", 8765).apply { soTimeout = 5_000 }

@RunWith(RobolectricTestRunner::class)
class ControlServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ControlServer(PairingStore(app)).apply { start() }
    private val id = UUID.randomUUID()

    @After
    fun stop() = server.stop()

    @Test
    fun pairingRules() {
        val approved = mutableListOf<UUID>()
        server.onSessionApproved = { approved += it }
        val key = connect().use { s ->
            assertEquals(NEEDS_CODE to ServerPlatform.ANDROID, s.hello(id, null).let { it.status to it.platform })
            assertEquals(INVALID_CODE, s.submit(id, "x").status)
            val old = server.pairingCode!!
            // newCode makes the previous code invalid at once.
            server.newCode()
            assertEquals(INVALID_CODE, s.submit(id, old).status)
            val result = s.submit(id, server.pairingCode!!)
            assertEquals(APPROVED, result.status)
            assertEquals(listOf(id), approved)
            // The approved connection is reported as the active device, with its remote address.
            assertEquals(id to "127.0.0.1", server.firstActiveDevice()!!.let { it.first to it.second.hostAddress })
            assertEquals(MessageType.PONG, s.ask(MessageType.PING, ByteArray(0)).type)
            result.key!!
        }
        // Closing the socket ends the session, so no active device remains.
        eventually { server.firstActiveDevice() == null }
        // Kept in the app's files: a new store reads the key back.
        assertArrayEquals(key, PairingStore(app).tryGetKey(id))
        // On this new connection the known id with the wrong key falls back to NEEDS_CODE, while
        // the stored key is approved without a code.
        connect().use { s ->
            assertEquals(NEEDS_CODE, s.hello(id, ByteArray(32)).status)
            assertEquals(APPROVED, s.hello(id, key).status)
        }
        // Approval by key also calls onSessionApproved.
        assertEquals(listOf(id, id), approved)
    }
}
