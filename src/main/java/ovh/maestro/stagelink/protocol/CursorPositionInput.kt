package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Remote cursor position (CURSOR_POSITION): two little-endian floats, [normX] then [normY], each
 * normalised to the shared screen (0..1), laid out like [MouseMoveInput].
 */
data class CursorPositionInput(
    val normX: Float,
    val normY: Float,
) {
    fun toBytes(): ByteArray =
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(normX).putFloat(normY).array()

    companion object {
        /** Reads the first 8 bytes; fewer throw BufferUnderflowException. */
        fun fromBytes(b: ByteArray): CursorPositionInput {
            val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            return CursorPositionInput(normX = buf.getFloat(), normY = buf.getFloat())
        }
    }
}
