/*
 * Serializes a mouse button event as ten little-endian bytes: two floats, a button code byte and a
 * down flag byte, decoded in the same order.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class MouseButtonInput(
    val normX: Float,
    val normY: Float,
    val button: MouseButtonKind,
    val isDown: Boolean,
) {
    fun toBytes(): ByteArray {
        val buffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putFloat(normX)
        buffer.putFloat(normY)
        buffer.put(button.value.toByte())
        buffer.put(if (isDown) 1 else 0)
        return buffer.array()
    }

    companion object {
        fun fromBytes(b: ByteArray): MouseButtonInput {
            val buffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            return MouseButtonInput(
                normX = buffer.float,
                normY = buffer.float,
                button = MouseButtonKind.fromValue(buffer.get().toInt() and 0xFF),
                isDown = buffer.get().toInt() != 0,
            )
        }
    }
}
