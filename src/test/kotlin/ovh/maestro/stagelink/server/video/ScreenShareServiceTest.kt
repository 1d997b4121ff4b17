package ovh.maestro.stagelink.server.video

import android.Manifest
import android.app.Activity
import android.provider.Settings
import java.net.Socket
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.VideoAuth
import ovh.maestro.stagelink.protocol.VideoFormatInfo
import ovh.maestro.stagelink.server.net.VideoServer
import ovh.maestro.stagelink.stubs.ScreenCaptureStandIn

@RunWith(RobolectricTestRunner::class)
class ScreenShareServiceTest {
    @Test
    fun sharingStreamsToPairedDeviceOnlyAndTogglesAccessibility() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val id = UUID.randomUUID()
        val key = ByteArray(32) { it.toByte() }
        ScreenShareService.keyOf = { if (it == id) key else null }
        ScreenShareService.start(app, Activity.RESULT_OK, ScreenCaptureStandIn.consentResult())
        val service = Robolectric.buildService(ScreenShareService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        fun accessibility() = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        assertTrue(accessibility().contains("RemoteInputAccessibilityService"))

        fun connect(k: ByteArray) = Socket("127.0.0.1", VideoServer.PORT).apply {
            soTimeout = 5_000
            MessageFramer.writeMessage(getOutputStream(), MessageType.VIDEO_AUTH, 0, VideoAuth(id, k).toBytes())
        }
        connect(ByteArray(32)).use { assertNull(MessageFramer.tryReadMessage(it.getInputStream())) }
        connect(key).use {
            val input = it.getInputStream()
            val format = MessageFramer.tryReadMessage(input)!!
            assertEquals(MessageType.VIDEO_FORMAT_INFO, format.type)
            assertEquals(VideoFormatInfo(320, 470), VideoFormatInfo.fromBytes(format.payload))
            val frame = MessageFramer.tryReadMessage(input)!!
            assertEquals(MessageType.VIDEO_FRAME_H264, frame.type)
            assertArrayEquals(byteArrayOf(0, 0, 0, 1), frame.payload.copyOf(4))

            service.destroy()
            while (MessageFramer.tryReadMessage(input) != null) Unit
        }
        assertFalse(accessibility().contains("RemoteInputAccessibilityService"))
    }
}
