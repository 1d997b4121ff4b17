/*
 * Encodes a frame rate and bitrate into a fixed 8-byte little-endian settings payload, fps first.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Settings change payload: `[u32 fps][u32 bitrate_bps]` (little-endian).
 */
data class SettingsChangeInput(val fps: Int, val bitrateBps: Int) {
    fun toBytes(): ByteArray {
        // Example: fps 30 is written as 1E 00 00 00.
        val out = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(fps)
        out.putInt(bitrateBps)
        return out.array()
    }
}
