/*
 * Runs one end-to-end scenario for a paired controller. Three LoopbackPeers play the server's
 * control, video and audio sockets, while ShadowMediaCodec and ShadowAudioTrack capture what the
 * app decodes and plays. Video and audio connect only after an APPROVED pairing, so their accept
 * calls come after it. Pixels are read from host.render() through Skia, pointer events come from
 * host.pointer, and every wait goes through eventually. After Disconnect, the video and audio
 * sockets must reach end of stream.
 */
package ovh.maestro.stagelink

import android.content.ClipData
import android.content.ClipboardManager
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.input.pointer.PointerEventType
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.jetbrains.skia.Bitmap
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import ovh.maestro.stagelink.protocol.*
import ovh.maestro.stagelink.protocol.MessageType.*

@RunWith(RobolectricTestRunner::class)
class RemoteScreenTest {
    private val control = LoopbackPeer()
    // Video and audio listen on the fixed ports the app dials, while control uses a free port that
    // is typed into the form.
    private val video = LoopbackPeer(VIDEO_PORT)
    private val audio = LoopbackPeer(AUDIO_PORT)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val host get() = ComposeHost.of(activity.get())!!
    // Collects the bytes the H.264 decoder receives; it is filled from the codec's callback, so
    // access is synchronized.
    private val decoded = mutableListOf<Byte>()
    private val played = mutableListOf<Byte>()
    // Appends each buffer written to an AudioTrack; registered in the test and removed in
    // tearDown.
    private val player = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(played) { played += data.toList() } }

    @After
    fun tearDown() {
        activity.destroy()
        ShadowAudioTrack.removeAudioDataListener(player)
        listOf(control, video, audio).forEach { it.close() }
    }

    private fun shows(text: String) = eventually { text in host.texts() }

    private fun pixel(x: Int, y: Int) = Bitmap.makeFromImage(host.render()).getColor(x, y)

    @Test
    fun pairedControllerShowsDrivesPlaysAndSyncs() {
        // Registers a video/avc decoder whose callback copies each input buffer's remaining bytes
        // into decoded.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(100_000, 100_000) { i, _ ->
            synchronized(decoded) { repeat(i.remaining()) { decoded += i.get() } }
        })
        ShadowAudioTrack.addAudioDataListener(player)
        host.input("IP address", "127.0.0.1")
        host.input("Port", control.port.toString())
        host.click("Connect")
        control.accept()
        shows("Connected")
        val hello = PairingHello.fromBytes(control.readUntil(PAIRING_HELLO).payload)
        val key = ByteArray(32) { 7 }
        control.send(PAIRING_RESULT, PairingResult(PairingStatus.APPROVED, key, "").toBytes())
        shows("Keyboard")
        // Each auth carries the hello's device id and the approved key.
        assertArrayEquals(VideoAuth(hello.deviceId, key).toBytes(), video.accept().readUntil(VIDEO_AUTH).payload)
        assertArrayEquals(AudioAuth(hello.deviceId, key).toBytes(), audio.accept().readUntil(AUDIO_AUTH).payload)
        shows("Video: Connected · Audio: Connected")

        // A red 64x36 JPEG fills the picture (1080 x 608 px from y 803); (278, 1139) is inside the arrow at (0.25, 0.5).
        val red = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB).apply { for (x in 0..63) for (y in 0..35) setRGB(x, y, 0xFF0000) }
        video.send(VIDEO_FORMAT_INFO, VideoFormatInfo(64, 36).toBytes())
        video.send(VIDEO_FRAME_JPEG, ByteArrayOutputStream().also { ImageIO.write(red, "jpg", it) }.toByteArray())
        // The mask tolerates JPEG error in the low four bits: red must be at least 0xF0, and green
        // and blue below 0x10.
        eventually { pixel(278, 1139) and 0xF0F0F0 == 0xF00000 }
        control.send(CURSOR_POSITION, CursorPositionInput(0.25f, 0.5f).toBytes())
        // -1 is opaque white (0xFFFFFFFF), the arrow's fill drawn over the red.
        eventually { pixel(278, 1139) == -1 }
        // The same format again, as the Android server sends it before each keyframe: the count goes on.
        video.send(VIDEO_FORMAT_INFO, VideoFormatInfo(64, 36).toBytes())
        // The 300 bytes must reach the decoder unchanged, which also shows that the repeated
        // format kept the same decoder.
        video.send(VIDEO_FRAME_H264, ByteArray(300) { it.toByte() })
        eventually { synchronized(decoded) { decoded.toByteArray().contentEquals(ByteArray(300) { it.toByte() }) } }

        // Worked against the 1080 x 608 picture starting at y 803. (270, 955) becomes (270/1080,
        // 152/608) = (0.25, 0.25), and (810, 1259) becomes (0.75, 0.75).
        host.pointer(PointerEventType.Press, 270f, 955f)
        host.pointer(PointerEventType.Move, 810f, 1259f)
        host.pointer(PointerEventType.Release, 810f, 1259f)
        // A scroll of -1 (up) must arrive as a wheel delta of +120.
        host.pointer(PointerEventType.Scroll, 810f, 1259f, scrollY = -1f)
        val mouse = mutableSetOf<Any>()
        // Reads control messages, skipping other types, until four distinct mouse messages are in.
        // Collecting them in a set makes their order irrelevant.
        while (mouse.size < 4) control.read().let {
            when (it.type) {
                INPUT_MOUSE_BUTTON -> mouse += MouseButtonInput.fromBytes(it.payload)
                INPUT_MOUSE_MOVE -> mouse += MouseMoveInput.fromBytes(it.payload)
                INPUT_MOUSE_WHEEL -> mouse += MouseWheelInput.fromBytes(it.payload)
                else -> {}
            }
        }
        assertEquals(setOf(MouseButtonInput(0.25f, 0.25f, MouseButtonKind.LEFT, true), MouseMoveInput(0.75f, 0.75f),
            MouseButtonInput(0.75f, 0.75f, MouseButtonKind.LEFT, false), MouseWheelInput(120)), mouse)

        host.click("Diagnostic")
        // The first ping is sent as soon as Diagnostic is on; an empty PONG answers it.
        control.readUntil(PING)
        control.send(PONG, ByteArray(0))
        // Expects 2 frames, the JPEG and the H.264 one, because the repeated format did not reset
        // the count.
        eventually { host.texts().any { Regex("Ping: [0-9.]+ ms · 64×36 · 2 frames").matches(it) } }

        host.click("Keyboard")
        val keyboard = activity.get().keyboard
        // The Keyboard button must focus the activity's keyboard view and show the soft input.
        assertTrue(keyboard.isFocused && shadowOf(activity.get().getSystemService(InputMethodManager::class.java)!!).isSoftInputVisible)
        keyboard.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(KeyInput(13, true), KeyInput.fromBytes(control.readUntil(INPUT_KEY).payload))
        // Non-ASCII text set on the view goes out as an INPUT_TEXT message.
        keyboard.setText("hé")
        assertEquals("hé", TextInput.fromBytes(control.readUntil(INPUT_TEXT).payload).text)

        audio.send(AUDIO_FORMAT_INFO, AudioFormatInfo(48_000, 2, 16).toBytes())
        audio.send(AUDIO_FRAME, ByteArray(64) { it.toByte() })
        // After the audio format, the frame's 64 bytes must reach the AudioTrack unchanged.
        eventually { synchronized(played) { played.toByteArray().contentEquals(ByteArray(64) { it.toByte() }) } }

        val clipboard = activity.get().getSystemService(ClipboardManager::class.java)!!
        control.send(CLIPBOARD_TEXT_SYNC, "from host".toByteArray())
        // Clipboard sync runs both ways. Host text lands in the phone's clipboard, and a copy on
        // the phone is sent back on the control socket.
        eventually { clipboard.primaryClip?.getItemAt(0)?.text == "from host" }
        clipboard.setPrimaryClip(ClipData.newPlainText("", "from phone"))
        assertEquals("from phone", String(control.readUntil(CLIPBOARD_TEXT_SYNC).payload))

        host.click("Disconnect")
        shows("Connect")
        // read returning -1 means the app closed the video socket; the same check follows for
        // audio.
        assertEquals(-1, video.socket!!.getInputStream().read())
        assertEquals(-1, audio.socket!!.getInputStream().read())
    }
}
