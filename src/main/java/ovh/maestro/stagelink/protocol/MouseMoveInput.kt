/*
 * Converts a pair of Float values to and from an 8-byte little-endian record, with fromBytes
 * reading back exactly what toBytes writes.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * `MouseMove` payload: two little-endian `Float`s, [normX] then [normY].
 */
data class MouseMoveInput(
    val normX: Float,
    val normY: Float,
) {
    fun toBytes(): ByteArray {
        val buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        buf.putFloat(normX).putFloat(normY)
        return buf.array()
    }

    companion object {
        fun fromBytes(b: ByteArray): MouseMoveInput {
            // Input shorter than 8 bytes throws BufferUnderflowException, and bytes past the
            // eighth are ignored.
            val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            return MouseMoveInput(normX = buf.getFloat(), normY = buf.getFloat())
        }
    }
}
