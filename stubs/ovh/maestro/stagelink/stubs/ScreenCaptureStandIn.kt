// Stand-in for Android's screen capture and hardware H.264 encoder, which Robolectric lacks:
// - Projection is the MediaProjection token that the system's capture consent dialog hands back;
//   consentResult() is that dialog's RESULT_OK data, for MediaProjectionManager.getMediaProjection.
// - inputSurface(codec) is an encoder's input surface: while a virtual display shows (mirrors the
//   screen into it), it queues the encoder's output into the codec, since Robolectric's MediaCodec
//   copies each queued input buffer to its output: H.264 NAL units (Annex B), SPS and PPS first
//   (CODEC_CONFIG), then a frame every 33 ms, every 60th an IDR keyframe.
// Robolectric's MediaCodec gives no input surface: a test-side shadow of createInputSurface calls it.
package ovh.maestro.stagelink.stubs

import android.app.ActivityOptions
import android.content.Intent
import android.hardware.display.DisplayManagerGlobal
import android.media.MediaCodec
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.view.Display
import android.view.Surface
import kotlin.concurrent.thread

object ScreenCaptureStandIn {
    class Projection : IMediaProjection.Stub() {
        private var callback: IMediaProjectionCallback? = null
        override fun start(callback: IMediaProjectionCallback) { this.callback = callback }
        override fun stop() { callback?.onStop() }
        override fun canProjectAudio() = false
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback) {}
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
        override fun getTaskId() = -1
        override fun setTaskId(taskId: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }

    fun consentResult(): Intent =
        Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Projection()) })

    fun inputSurface(codec: MediaCodec): Surface {
        thread(name = "StageLink-StubScreen", isDaemon = true) {
            val displays = DisplayManagerGlobal.getInstance()
            fun mirroring() = displays.displayIds.any { displays.getDisplayInfo(it)?.type == Display.TYPE_VIRTUAL }
            val end = System.currentTimeMillis() + 5_000
            while (!mirroring() && System.currentTimeMillis() < end) Thread.sleep(10)
            var n = 0
            while (runCatching { mirroring() }.getOrDefault(false)) {
                val index = codec.dequeueInputBuffer(33_000)
                if (index < 0) continue
                val (nal, flags) = when {
                    n == 0 -> nal(0x67, 0x42, 0xC0, 0x1F) + nal(0x68, 0xCE, 0x3C, 0x80) to MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                    (n - 1) % 60 == 0 -> nal(0x65, n, *IntArray(96) { it }) to MediaCodec.BUFFER_FLAG_KEY_FRAME
                    else -> nal(0x41, n, *IntArray(16) { it }) to 0
                }
                if (runCatching {
                        codec.getInputBuffer(index)!!.put(nal)
                        codec.queueInputBuffer(index, 0, nal.size, n * 33_333L, flags)
                    }.isFailure) break
                n++
                Thread.sleep(33)
            }
        }
        return Surface()
    }

    private fun nal(vararg bytes: Int) = byteArrayOf(0, 0, 0, 1) + ByteArray(bytes.size) { bytes[it].toByte() }
}
