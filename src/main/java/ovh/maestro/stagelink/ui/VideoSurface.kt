/*
 * Turns the video and control streams into state Compose can draw, and turns touches back into
 * mouse messages. RemoteScreen runs one collector per flow. Video messages go one by one, on
 * Dispatchers.Default, through a per-format H264Decoder or a Skia JPEG decode into the picture and
 * frame count, while cursor position and shape come from the control client. H264Decoder drives
 * MediaCodec and converts each YUV output through toImageBitmap. VideoSurface reads that state,
 * fits the picture to the format's aspect ratio, sends pointer events through the ControlClient
 * and, while the diagnostic line is on, pings once a second.
 */
package ovh.maestro.stagelink.ui

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import ovh.maestro.stagelink.R
import ovh.maestro.stagelink.net.ControlClient
import ovh.maestro.stagelink.net.VideoClient
import ovh.maestro.stagelink.protocol.CursorKind
import ovh.maestro.stagelink.protocol.CursorPositionInput
import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.MouseButtonKind
import ovh.maestro.stagelink.protocol.VideoFormatInfo

/**
 * What the remote screen shows, fed from the clients' flows in [scope] from its creation (their
 * flows replay nothing, so it must exist before [video] connects): the stream's format and last
 * picture (H.264 through a MediaCodec decoder, JPEG through Skia), the frames received, and the
 * remote cursor. [VideoSurface] draws it.
 */
class RemoteScreen(scope: CoroutineScope, val control: ControlClient, video: VideoClient) {
    /**
     * Null until the first VIDEO_FORMAT_INFO. Until then VideoSurface shows no picture area and
     * takes no input.
     */
    var format by mutableStateOf<VideoFormatInfo?>(null)
        private set
    /**
     * Holds the last decoded picture; a frame that yields none leaves the previous one on screen.
     */
    var picture by mutableStateOf<ImageBitmap?>(null)
        private set
    /**
     * Counts frames received since the last format change, decoded or not. An H.264 frame that
     * arrives before any format is not counted.
     */
    var frames by mutableIntStateOf(0)
        private set
    /**
     * Normalised 0..1 position from the server. It is null until the first message, so no cursor
     * is drawn before then.
     */
    var cursor by mutableStateOf<CursorPositionInput?>(null)
        private set
    var cursorKind by mutableStateOf(CursorKind.ARROW)
        private set

    init {
        // Decoding runs off the main thread. The fields above are snapshot state, so their writes
        // reach the UI on a later frame.
        scope.launch(Dispatchers.Default) {
            // Local to this coroutine, so only this collector touches the codec.
            var decoder: H264Decoder? = null
            try {
                video.messageReceived.collect { m ->
                    // A frame that does not decode is dropped; the stream goes on.
                    runCatching {
                        when (m.type) {
                            // The Android server announces the format again before each keyframe.
                            MessageType.VIDEO_FORMAT_INFO -> VideoFormatInfo.fromBytes(m.payload).takeIf { it != format }?.let {
                                // The old codec is freed before the new one is created, so at most
                                // one is held at a time.
                                decoder?.release()
                                decoder = H264Decoder(it)
                                format = it
                                // Cleared, so nothing of the old size is drawn until the new
                                // stream yields a picture.
                                picture = null
                                frames = 0
                            }
                            // Ignored while no format has created a decoder.
                            MessageType.VIDEO_FRAME_H264 -> decoder?.let {
                                // Counted before decoding, so a frame that gives no picture or
                                // fails to decode still adds one.
                                frames++
                                it.decode(m.payload)?.let { p -> picture = p }
                            }
                            // JPEG frames need no decoder; Skia decodes each payload on its own.
                            MessageType.VIDEO_FRAME_JPEG -> {
                                frames++
                                picture = org.jetbrains.skia.Image.makeFromEncoded(m.payload).toComposeImageBitmap()
                            }
                            else -> {}
                        }
                    }
                }
            } finally {
                // Frees the codec when collection ends, whether by the scope's cancellation or by
                // an error thrown out of collect.
                decoder?.release()
            }
        }
        // The two cursor collectors run apart from the video collector, on the scope's own
        // dispatcher.
        scope.launch { control.cursorPositionReceived.collect { cursor = it } }
        scope.launch { control.cursorShapeReceived.collect { cursorKind = it } }
    }
}

/** The platform's H.264 decoder, fed one access unit at a time; its YUV pictures come back as images. */
private class H264Decoder(format: VideoFormatInfo) {
    /**
     * The codec is configured and started while the object is built, so decode can be called right
     * away.
     */
    private val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
        val f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, format.width, format.height)
        // Asks for flexible YUV 4:2:0 output, which getOutputImage hands back as the three planes
        // toImageBitmap reads.
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        configure(f, null, null, 0)
        start()
    }
    /**
     * Reused for every dequeueOutputBuffer call; none of its fields are read.
     */
    private val info = MediaCodec.BufferInfo()

    /** Queues [frame] and returns the last picture the decoder gives back, if any yet. */
    fun decode(frame: ByteArray): ImageBitmap? {
        // Waits up to 100 ms (the timeout is in microseconds) for a free input buffer. If none
        // comes, the frame is dropped, but ready output is still drained.
        val input = codec.dequeueInputBuffer(100_000)
        if (input >= 0) {
            codec.getInputBuffer(input)!!.put(frame)
            // Queues the whole frame from offset 0 with no flags, stamped with the current time in
            // microseconds.
            codec.queueInputBuffer(input, 0, frame.size, System.nanoTime() / 1000, 0)
        }
        var picture: ImageBitmap? = null
        while (true) {
            // A timeout of 0 takes only outputs that are already ready and never blocks.
            val output = codec.dequeueOutputBuffer(info, 0)
            // Returns the last picture of this drain, or null when the decoder has produced none.
            if (output == MediaCodec.INFO_TRY_AGAIN_LATER) return picture
            // Other negative codes, such as INFO_OUTPUT_FORMAT_CHANGED, carry no picture, so the
            // loop asks again.
            if (output < 0) continue // new output format
            // Each ready buffer is converted and its Image closed by use. When several are ready,
            // only the last one is kept.
            codec.getOutputImage(output)?.use { picture = it.toImageBitmap() }
            // Released without rendering, because the picture has already been copied out above.
            codec.releaseOutputBuffer(output, false)
        }
    }

    /**
     * Called when a new format replaces this decoder and when collection ends.
     */
    fun release() = codec.release()
}

/** YUV_420_888 to RGBA (BT.601); its U and V planes share strides. */
private fun android.media.Image.toImageBitmap(): ImageBitmap {
    // Each plane's buffer is read by absolute index, so buffer positions are left untouched.
    val (y, u, v) = planes
    val rgba = ByteArray(width * height * 4)
    for (row in 0 until height) for (col in 0 until width) {
        // Chroma is subsampled two by two, so four luma pixels share one U and V pair. For
        // example, pixel (col 5, row 3) reads chroma sample (2, 1). V is read at U's offset.
        val c = row / 2 * u.rowStride + col / 2 * u.pixelStride
        // Kotlin bytes are signed; masking with 255 gives 0..255.
        val l = y.buffer.get(row * y.rowStride + col * y.pixelStride).toInt() and 255
        // Chroma is centred on 128, so cb and cr range from -128 to 127.
        val cb = (u.buffer.get(c).toInt() and 255) - 128
        val cr = (v.buffer.get(c).toInt() and 255) - 128
        val i = (row * width + col) * 4
        // Coefficients are scaled by 256 and shifted back, so cr = 100 adds 359*100 shr 8 = 140 to
        // red. Each channel is clamped to 0..255 before narrowing.
        rgba[i] = (l + (359 * cr shr 8)).coerceIn(0, 255).toByte()
        // Both products are summed before the shift. shr rounds negative sums toward negative
        // infinity.
        rgba[i + 1] = (l - (88 * cb + 183 * cr shr 8)).coerceIn(0, 255).toByte()
        rgba[i + 2] = (l + (454 * cb shr 8)).coerceIn(0, 255).toByte()
        // -1 as a byte is 0xFF, full opacity.
        rgba[i + 3] = -1
    }
    // Rows are packed without padding at width * 4 bytes, matching the index above.
    val info = ImageInfo(width, height, ColorType.RGBA_8888, ColorAlphaType.OPAQUE)
    return org.jetbrains.skia.Image.makeRaster(info, rgba, width * 4).toComposeImageBitmap()
}

/**
 * The remote screen: [screen]'s picture, fitted, with the remote cursor over it; a press, move or
 * release on it goes to the server as the mouse's, at coordinates normalised to the picture, and
 * the wheel as its delta (120 a notch, up positive). Below it: the diagnostic line (ping round
 * trip, stream size, frames) that the Diagnostic button shows, the connections' [status], and the
 * keyboard and disconnect buttons.
 */
@Composable
fun VideoSurface(screen: RemoteScreen, status: String, onKeyboard: () -> Unit, onDisconnect: () -> Unit) {
    val control = screen.control
    var diagnostic by remember { mutableStateOf(false) }
    var roundTrip by remember { mutableStateOf<Double?>(null) }
    // The effect exists only while diagnostic is on; turning it off cancels both the pong
    // collector and the ping loop. Because it is keyed on control, it restarts for another client.
    if (diagnostic) LaunchedEffect(control) {
        // Runs in a child coroutine so the loop below can proceed alongside. roundTrip keeps its
        // last value after the line is switched off.
        launch { control.pongReceived.collect { roundTrip = it } }
        while (true) {
            // One ping per second, and each pong replaces the shown round trip.
            control.sendPing()
            delay(1_000)
        }
    }
    Column(Modifier.fillMaxSize().background(StageLinkColors.Background)) {
        // Takes all the height left over by the diagnostic line and the button row.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // With no format yet, the area stays empty: no picture, no cursor and no pointer
            // input.
            val format = screen.format ?: return@Box
            // The largest box with the stream's aspect ratio. For example, 64x36 in a 1080 px wide
            // area gives 1080 x 608 px; touches outside the box are not seen.
            Box(Modifier.aspectRatio(format.width.toFloat() / format.height).background(Color.Black)
                .pointerInput(control) {
                    // Restarted whenever control changes, since control is the pointerInput key.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only the first pointer is followed; other fingers send nothing of
                            // their own.
                            val change = event.changes.first()
                            // Positions are normalised by this box's size and clamped, so a drag
                            // past an edge sends 0 or 1. For example, x 270 in a 1080 px box gives
                            // 0.25.
                            val x = (change.position.x / size.width).coerceIn(0f, 1f)
                            val y = (change.position.y / size.height).coerceIn(0f, 1f)
                            when (event.type) {
                                // Every press is sent as the left button, whatever pointer caused
                                // it.
                                PointerEventType.Press -> control.sendMouseButton(MouseButtonKind.LEFT, true, x, y)
                                PointerEventType.Release -> control.sendMouseButton(MouseButtonKind.LEFT, false, x, y)
                                // Up is a negative scrollDelta.y, so one notch up (-1) becomes
                                // +120 and one notch down becomes -120. A delta that rounds to 0
                                // sends nothing.
                                PointerEventType.Scroll -> (-change.scrollDelta.y * 120).roundToInt()
                                    .let { if (it != 0) control.sendMouseWheel(it) }
                                // Move, and Enter or Exit with a move (a press may come before any hover).
                                else -> if (change.positionChanged()) control.sendMouseMove(x, y)
                            }
                            // Consumed so no other handler acts on the same change.
                            change.consume()
                        }
                    }
                }
            ) {
                // FillBounds stretches the picture to the box, which already has the format's
                // aspect ratio.
                screen.picture?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds) }
                Canvas(Modifier.fillMaxSize()) {
                    // The normalised position maps to this box's pixels; (0.25, 0.5) in 1080 x 608
                    // is (270, 304).
                    screen.cursor?.let { drawCursor(screen.cursorKind, Offset(it.normX * size.width, it.normY * size.height)) }
                }
            }
        }
        // Shows "…" until the first pong and 0 x 0 while there is no format. The round trip is
        // formatted to one decimal in the default locale.
        if (diagnostic) Text(
            stringResource(R.string.diagnostic_line, roundTrip?.let { "%.1f".format(it) } ?: "…",
                screen.format?.width ?: 0, screen.format?.height ?: 0, screen.frames),
            Modifier.padding(8.dp), color = StageLinkColors.Muted,
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Toggling starts or stops the ping effect above.
            TextButton({ diagnostic = !diagnostic }, content = ComposableSingletonsVideoSurfaceKt.diagnosticButtonLabel)
            // Takes the width left between the buttons and wraps to at most two lines.
            Text(status, Modifier.weight(1f), color = StageLinkColors.Muted, maxLines = 2)
            IconButton(onKeyboard) { Icon(RailIcons.keyboard, stringResource(R.string.btn_keyboard), tint = StageLinkColors.Text) }
            IconButton(onDisconnect) { Icon(RailIcons.logout, stringResource(R.string.btn_disconnect), tint = StageLinkColors.Text) }
        }
    }
}

/** A plain shape per cursor kind, white with a dark edge, its hot spot at [at]. */
private fun DrawScope.drawCursor(kind: CursorKind, at: Offset) {
    // One cursor unit is 2 dp in pixels, so shapes keep their size across densities; it is also
    // the line width.
    val u = 2.dp.toPx()
    // Offsets are in units from the hot spot. For example, line(0f, -5f, 0f, 5f) is a vertical bar
    // 20 dp tall centred on it.
    fun line(dx1: Float, dy1: Float, dx2: Float, dy2: Float) =
        drawLine(Color.White, at + Offset(dx1 * u, dy1 * u), at + Offset(dx2 * u, dy2 * u), u)
    when (kind) {
        // The arrow's tip is the hot spot. The outline is filled white, then stroked black half a
        // unit wide.
        CursorKind.ARROW -> Path().apply {
            moveTo(at.x, at.y); lineTo(at.x, at.y + 11 * u); lineTo(at.x + 3 * u, at.y + 8 * u)
            lineTo(at.x + 7.5f * u, at.y + 8 * u); close()
            drawPath(this, Color.White)
            drawPath(this, Color.Black, style = Stroke(u / 2))
        }
        // A bar with serifs at both ends, centred on the hot spot.
        CursorKind.IBEAM -> { line(0f, -5f, 0f, 5f); line(-2f, -5f, 2f, -5f); line(-2f, 5f, 2f, 5f) }
        // A circle centred 4 units below the hot spot, with a stem running from the hot spot down
        // into it.
        CursorKind.HAND -> { drawCircle(Color.White, 3 * u, at + Offset(0f, 4 * u)); line(0f, 0f, 0f, 3f) }
        // A ring of radius 4 units around the hot spot.
        CursorKind.WAIT -> drawCircle(Color.White, 4 * u, at, style = Stroke(u))
        // A cross 12 units wide and tall, centred on the hot spot.
        CursorKind.CROSSHAIR -> { line(-6f, 0f, 6f, 0f); line(0f, -6f, 0f, 6f) }
    }
}
