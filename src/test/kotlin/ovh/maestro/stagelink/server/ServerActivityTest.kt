/*
 * Runs ServerActivity under Robolectric and drives its Compose screen by its visible texts. One
 * test checks the pairing code and the accessibility settings shortcut, and that the chosen shared
 * folder survives recreating the activity. The other pairs a device and starts sharing. It checks
 * that the accessibility service is enabled and that video reaches only the paired key, then stops
 * sharing. After each test Services is closed and the current activity destroyed.
 */
package ovh.maestro.stagelink.server

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ComposeHost
import com.android.externalstorage.ExternalStorageProvider
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ovh.maestro.stagelink.Services
import ovh.maestro.stagelink.eventually
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.VideoAuth
import ovh.maestro.stagelink.protocol.VideoFormatInfo
import ovh.maestro.stagelink.serveStorage
import ovh.maestro.stagelink.server.net.ServerSession
import ovh.maestro.stagelink.server.net.VideoServer
import ovh.maestro.stagelink.server.net.connect
import ovh.maestro.stagelink.server.net.hello
import ovh.maestro.stagelink.server.net.submit
import ovh.maestro.stagelink.stubs.ScreenCaptureStandIn

@RunWith(RobolectricTestRunner::class)
class ServerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val services = Services()
    /**
     * This is a var because the first test replaces the activity. activity and host are getters,
     * so they follow the replacement.
     */
    private var server = Robolectric.buildActivity(ServerActivity::class.java).setup()
    private val activity get() = shadowOf(server.get())
    private val host get() = ComposeHost.of(server.get())!!

    @After
    fun tearDown() {
        services.close()
        server.destroy()
    }

    /** Answers the activity's last request for a result with [data], returning the request. */
    private fun answer(data: Intent) =
        activity.nextStartedActivityForResult.intent.also { activity.receiveResult(it, Activity.RESULT_OK, data) }

    @Test
    fun startShowsCodeAndControlsAndKeepsTheRoot() {
        // Reads the six digits out of the "Pairing code: …" text; firstNotNullOf fails the test if
        // no such text is shown.
        fun code() = host.texts().firstNotNullOf { Regex("Pairing code: (\\d{6})").matchEntire(it)?.groupValues?.get(1) }
        val first = code()
        host.click("New code")
        assertNotEquals(first, code())
        assertTrue(host.texts().containsAll(listOf("Remote control inactive", "Start sharing")))
        host.click("Open accessibility settings")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, activity.nextStartedActivity.action)

        // A temp folder holding a "Show" directory is served as storage before the folder is
        // picked.
        serveStorage(Files.createTempDirectory("storage").toFile().also { File(it, "Show").mkdir() })
        host.click("Choose the shared folder")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, answer(Intent().setData(ExternalStorageProvider.treeUri("Show"))).action)
        eventually { "Show" in host.texts() }
        // The new activity lists "Show" at once, without eventually, so the choice is kept outside
        // the activity instance.
        server.destroy()
        server = Robolectric.buildActivity(ServerActivity::class.java).setup()
        assertTrue("Show" in host.texts())
    }

    @Test
    fun sharingStreamsToPairedDevicesUntilStopped() {
        // Without this permission the accessibility service stays off, as SecurityTest shows, and
        // the check below would fail.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val id = UUID.randomUUID()
        // Pairs over the control port with the server's current code and keeps the issued key for
        // video auth.
        val key = connect().use { it.hello(id, null); it.submit(id, ServerSession.controlServer.pairingCode!!).key!! }
        // The approved session is counted in the demo state.
        eventually { "\"sessionsUsed\":1" in File(app.filesDir, "stagelink-demo-state.json").readText() }

        host.click("Start sharing")
        assertTrue("Protected content (DRM videos, secure screens) will show as black while sharing." in host.texts())
        host.click("Continue")
        // Answers the capture request with a consent result. services.run() then lets the sharing
        // start before its effects are checked.
        answer(ScreenCaptureStandIn.consentResult())
        services.run()
        fun accessibility() = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        assertTrue("RemoteInputAccessibilityService" in accessibility())

        // Opens a video connection with a 5 second read timeout and authenticates at once with
        // sequence 0.
        fun video(k: ByteArray) = Socket("127.0.0.1", VideoServer.PORT).apply {
            soTimeout = 5_000
            MessageFramer.writeMessage(getOutputStream(), MessageType.VIDEO_AUTH, 0, VideoAuth(id, k).toBytes())
        }
        // A key that was not issued at pairing gets no message, and the first read returns null.
        video(ByteArray(32)).use { assertNull(MessageFramer.tryReadMessage(it.getInputStream())) }
        // The messages iterator reads frames until tryReadMessage returns null. The first frame
        // must be the format, and the first H.264 frame must open with the 0, 0, 0, 1 start code.
        video(key).use { socket ->
            val messages = generateSequence { MessageFramer.tryReadMessage(socket.getInputStream()) }.iterator()
            val format = messages.next()
            assertEquals(MessageType.VIDEO_FORMAT_INFO to VideoFormatInfo(320, 470), format.type to VideoFormatInfo.fromBytes(format.payload))
            // The format comes again before each keyframe.
            val frame = messages.asSequence().first { it.type == MessageType.VIDEO_FRAME_H264 }
            assertArrayEquals(byteArrayOf(0, 0, 0, 1), frame.payload.copyOf(4))

            host.click("Stop sharing")
            services.run()
            // Drains the stream to its end, so the block is left only once the server has stopped
            // streaming to this socket.
            messages.forEach {}
        }
        assertFalse("RemoteInputAccessibilityService" in accessibility())
        assertTrue("Start sharing" in host.texts())
    }
}
