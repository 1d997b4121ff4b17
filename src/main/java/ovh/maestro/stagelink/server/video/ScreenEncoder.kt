package ovh.maestro.stagelink.server.video

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Build
import android.view.Surface
import ovh.maestro.stagelink.protocol.VideoFormatInfo
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Encodes the device's screen into an H.264 stream using MediaCodec, drawing
 * from an input surface attached to a virtual display mirroring the
 * device's screen.
 *
 * Output is delivered via two callbacks:
 * - [onFormatReady]: called once the stream geometry is known, and again
 *   before every keyframe.
 * - [onFrame]: called for each encoded H.264 frame, with SPS/PPS prepended
 *   to every keyframe.
 */
class ScreenEncoder(
    private val onFormatReady: (VideoFormatInfo) -> Unit,
    private val onFrame: (ByteArray) -> Unit,
) {
    private var codec: MediaCodec? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var inputSurface: Surface? = null
    private var drainThread: Thread? = null
    private val running = AtomicBoolean(false)

    // SPS+PPS bytes collected from the codec config output. Prepended to
    // every keyframe so that a late-joining client can start decoding.
    private var spsPpsBytes: ByteArray? = null

    // Current stream geometry, re-announced before each keyframe.
    private var currentFormat: VideoFormatInfo? = null

    fun start(
        projection: MediaProjection,
        width: Int,
        height: Int,
        dpi: Int,
    ) {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
            )
            setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE_BPS)
            setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEY_FRAME_INTERVAL_SECONDS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Lower end-to-end encoder latency (API 30+).
                setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
        }

        val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // MediaCodec requires the input surface to be created after configure and before start.
        val inputSurface = enc.createInputSurface().also { this.inputSurface = it }
        enc.start()
        codec = enc

        virtualDisplay = projection.createVirtualDisplay(
            "StageLinkCapture",
            width,
            height,
            dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            inputSurface,
            null,
            null,
        )

        val initialFormat = VideoFormatInfo(width, height)
        currentFormat = initialFormat
        // This runs on the caller's thread before the drain thread exists, so the first format
        // always precedes any frame.
        onFormatReady(initialFormat)

        running.set(true)
        // Daemon thread, so a missed stop does not keep the process alive. Callbacks after the
        // first format run on this thread.
        drainThread = thread(name = "StageLink-Encoder", isDaemon = true) {
            drainLoop(enc)
        }
    }

    private fun drainLoop(enc: MediaCodec) {
        val bufferInfo = MediaCodec.BufferInfo()
        while (running.get()) {
            val outputIndex = try {
                // The timeout bounds each wait, so a cleared running flag is seen within about 10
                // ms.
                enc.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US)
            } catch (e: Exception) {
                // Codec was stopped/released out from under us.
                break
            }

            when {
                outputIndex >= 0 -> {
                    val outputBuffer = enc.getOutputBuffer(outputIndex) ?: run {
                        enc.releaseOutputBuffer(outputIndex, false)
                        continue
                    }
                    // Copy out before releasing, because the released buffer goes back to the
                    // codec for reuse.
                    val bytes = ByteArray(bufferInfo.size)
                    outputBuffer.position(bufferInfo.offset)
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                    outputBuffer.get(bytes)
                    enc.releaseOutputBuffer(outputIndex, false)

                    when {
                        (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 -> {
                            // SPS/PPS config buffer - remember it, to be
                            // prepended to every keyframe below.
                            spsPpsBytes = (spsPpsBytes ?: byteArrayOf()) + bytes
                        }
                        bufferInfo.size == 0 -> {
                            // Nothing to send.
                        }
                        else -> {
                            val isKeyFrame = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                            if (isKeyFrame) {
                                // Re-announce the format before each keyframe.
                                currentFormat?.let { onFormatReady(it) }
                            }
                            val spsPps = spsPpsBytes
                            val frame = if (isKeyFrame && spsPps != null) {
                                // For example, 30 config bytes plus a 5000-byte keyframe gives a
                                // 5030-byte frame.
                                spsPps + bytes
                            } else {
                                bytes
                            }
                            onFrame(frame)
                        }
                    }
                }
                // Negative indices (try again later, format or buffers
                // changed): nothing to do - loop again.
            }
        }
    }

    fun stop() {
        // Clear the flag first so the loop exits. Join waits at most one second, then teardown
        // goes ahead regardless.
        running.set(false)
        try {
            drainThread?.join(1000)
        } catch (_: InterruptedException) {
            // ignore
        }
        drainThread = null

        try {
            // Release the display before the codec so nothing keeps drawing into the codec's input
            // surface.
            virtualDisplay?.release()
        } catch (_: Exception) {
        }
        virtualDisplay = null

        try {
            codec?.stop()
        } catch (_: Exception) {
        }
        try {
            codec?.release()
        } catch (_: Exception) {
        }
        codec = null
        // The codec does not release the surface that it created for its input.
        inputSurface?.release()
        inputSurface = null

        spsPpsBytes = null
        currentFormat = null
    }

    companion object {
        // Fixed encoder settings.
        private const val FRAME_RATE = 30
        /**
         * 6 Mbit/s at 30 fps averages about 25 KB per frame.
         */
        private const val BIT_RATE_BPS = 6_000_000
        /**
         * At 30 fps this is one keyframe about every 60 frames, so a late-joining client waits up
         * to about 2 s.
         */
        private const val KEY_FRAME_INTERVAL_SECONDS = 2
        private const val DEQUEUE_TIMEOUT_US = 10_000L
    }
}
