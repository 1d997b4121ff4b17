/*
 * Converts a frame width and height to and from an 8-byte little-endian payload, with width first.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Video format info payload: `[u32 width][u32 height]` (little-endian).
 */
data class VideoFormatInfo(val width: Int, val height: Int) {
    fun toBytes(): ByteArray {
        // Example: a width of 1920 (0x780) is written as 80 07 00 00.
        val out = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(width)
        out.putInt(height)
        return out.array()
    }

    companion object {
        fun fromBytes(b: ByteArray): VideoFormatInfo {
            val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            // Arguments are evaluated left to right, so width is read first; input shorter than 8
            // bytes throws BufferUnderflowException.
            return VideoFormatInfo(buf.int, buf.int)
        }
    }
}
