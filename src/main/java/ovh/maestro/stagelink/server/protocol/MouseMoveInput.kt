/*
 * Encodes a pointer position as two little-endian floats, 8 bytes in all, and decodes it back.
 */
package ovh.maestro.stagelink.server.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class MouseMoveInput(
    val normX: Float,
    val normY: Float
) {
    fun toBytes(): ByteArray {
        val buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putFloat(normX)
        buffer.putFloat(normY)
        return buffer.array()
    }

    companion object {
        /**
         * Reads only the first 8 bytes and ignores any extra; fewer than 8 bytes throw
         * BufferUnderflowException.
         */
        fun fromBytes(b: ByteArray): MouseMoveInput {
            val buffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            return MouseMoveInput(buffer.float, buffer.float)
        }
    }
}
