/*
 * Drives MainActivity under Robolectric against a LoopbackPeer that plays the server's control
 * socket. Each test types the peer's address and clicks Connect, reads what the app sends, answers
 * with pairing results, and waits through eventually for the expected text. The helpers keep a
 * fixed order: accept before waiting for Connected, read the hello only once connected, and submit
 * a code only while the dialog shows. JUnit builds fresh fields for every test, so each gets a new
 * peer on a free port and a new activity.
 */
package ovh.maestro.stagelink

import androidx.activity.compose.ComposeHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.PairingCodeSubmit
import ovh.maestro.stagelink.protocol.PairingHello
import ovh.maestro.stagelink.protocol.PairingResult
import ovh.maestro.stagelink.protocol.PairingStatus
import ovh.maestro.stagelink.ui.AppLanguage
import ovh.maestro.stagelink.ui.applyAppLanguage

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val peer = LoopbackPeer()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val host get() = ComposeHost.of(activity.get())!!

    @After
    fun tearDown() {
        activity.destroy()
        peer.close()
        // Returns the app language to SYSTEM, since languageChoiceSwitchesLabels changes it.
        applyAppLanguage(AppLanguage.SYSTEM)
    }

    private fun shows(text: String) = eventually { text in host.texts() }

    /** Enters the peer's address, clicks Connect and returns the hello the app sends once connected. */
    private fun connect(): PairingHello {
        host.input("IP address", "127.0.0.1")
        host.input("Port", peer.port.toString())
        host.click("Connect")
        // Blocks until the app's connection arrives; reads on it then time out after 5 s.
        peer.accept()
        shows("Connected")
        return PairingHello.fromBytes(peer.readUntil(MessageType.PAIRING_HELLO).payload)
    }

    private fun answer(status: PairingStatus, key: ByteArray? = null, message: String = "") =
        peer.send(MessageType.PAIRING_RESULT, PairingResult(status, key, message).toBytes())

    private fun submitCode(code: String): PairingCodeSubmit {
        host.input("Code", code)
        host.click("Validate")
        return PairingCodeSubmit.fromBytes(peer.readUntil(MessageType.PAIRING_CODE_SUBMIT).payload)
    }

    @Test
    fun connectsThenDisconnects() {
        val hello = connect()
        assertEquals("robolectric", hello.deviceName)
        // A first connection sends no key.
        assertNull(hello.key)
        host.click("Disconnect")
        shows("Disconnected")
        shows("Connect")
    }

    @Test
    fun pairsWithCodeAndKeepsTheKey() {
        val hello = connect()
        answer(PairingStatus.NEEDS_CODE)
        shows("Pairing code")
        // The submit carries the device id from the hello and the typed code.
        assertEquals(PairingCodeSubmit(hello.deviceId, "111111"), submitCode("111111"))
        answer(PairingStatus.INVALID_CODE)
        shows("Wrong code, try again.")
        // After INVALID_CODE, the same dialog accepts a new code.
        assertEquals("222222", submitCode("222222").code)
        val key = ByteArray(32) { it.toByte() }
        answer(PairingStatus.APPROVED, key)
        shows("Diagnostic") // the remote screen

        host.click("Disconnect")
        shows("Connect")
        // Reconnecting keeps the device id and sends back the key that the APPROVED result
        // carried.
        val next = connect()
        assertEquals(hello.deviceId, next.deviceId)
        assertArrayEquals(key, next.key)
        // Cancel in the pairing dialog disconnects.
        answer(PairingStatus.NEEDS_CODE)
        shows("Pairing code")
        host.click("Cancel")
        shows("Disconnected")
    }

    @Test
    fun showsDeniedMessageAndClosedConnection() {
        connect()
        answer(PairingStatus.DENIED, message = "Device blocked")
        shows("Pairing denied: Device blocked")
        // Closing the peer's socket must read as a close by the server.
        peer.socket!!.close()
        shows("Closed by the server")
    }

    @Test
    fun languageChoiceSwitchesLabels() {
        // The language button first shows the SYSTEM entry's label.
        host.click("Follow the system")
        shows("Language")
        host.click("Français")
        shows("Se connecter")
    }
}
