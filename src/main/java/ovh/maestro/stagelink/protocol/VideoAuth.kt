/*
 * Packs a device UUID and a pairing key into a fixed 48-byte auth payload, and reads one back from
 * the same offsets.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Video connection auth payload:
 * `[u128 device_id][u8; 32 pairing_key]`.
 */
data class VideoAuth(
    val deviceId: UUID,
    val key: ByteArray,
) {
    fun toBytes(): ByteArray {
        val out = ByteBuffer.allocate(16 + 32)
        out.put(deviceId.toBytes())
        // A key shorter than 32 bytes leaves trailing zeros, and a longer one throws
        // BufferOverflowException.
        out.put(key)
        return out.array()
    }

    companion object {
        fun fromBytes(b: ByteArray): VideoAuth {
            val id = uuidFromBytes(b, 0)
            val key = b.copyOfRange(16, 16 + 32)
            return VideoAuth(id, key)
        }
    }
}
