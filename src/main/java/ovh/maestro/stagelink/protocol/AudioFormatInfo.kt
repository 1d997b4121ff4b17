package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Audio format info payload (AUDIO_FORMAT_INFO): `[u32 sample_rate][u32 channels]
 * [u32 bits_per_sample]` (little-endian). The AUDIO_FRAMEs that follow carry interleaved PCM in
 * this format.
 */
data class AudioFormatInfo(val sampleRate: Int, val channels: Int, val bitsPerSample: Int) {
    fun toBytes(): ByteArray =
        ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(sampleRate).putInt(channels).putInt(bitsPerSample).array()

    companion object {
        fun fromBytes(b: ByteArray): AudioFormatInfo {
            val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            return AudioFormatInfo(buf.int, buf.int, buf.int)
        }
    }
}
