/*
 * Encodes a mouse button press or release, with its position, as a fixed 10-byte little-endian
 * payload and decodes it back.
 */
package ovh.maestro.stagelink.server.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class MouseButtonInput(
    val normX: Float,
    val normY: Float,
    val button: MouseButtonKind,
    val isDown: Boolean
) {
    fun toBytes(): ByteArray {
        // Layout is the normX float, the normY float, the button byte and the down flag byte:
        // 4+4+1+1 = 10.
        val buffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putFloat(normX)
        buffer.putFloat(normY)
        buffer.put(button.value.toByte())
        buffer.put(if (isDown) 1 else 0)
        return buffer.array()
    }

    companion object {
        /**
         * Any nonzero flag byte counts as down, and an unknown button number decodes as LEFT. An
         * array shorter than 10 bytes throws BufferUnderflowException.
         */
        fun fromBytes(b: ByteArray): MouseButtonInput {
            val buffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            return MouseButtonInput(
                buffer.float,
                buffer.float,
                MouseButtonKind.fromValue(buffer.get().toInt() and 0xFF),
                buffer.get().toInt() != 0
            )
        }
    }
}
