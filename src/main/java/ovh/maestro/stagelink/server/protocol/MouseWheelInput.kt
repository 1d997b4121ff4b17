/*
 * Carries a wheel delta as one signed 4-byte little-endian int; decoding reads the first 4 bytes
 * and throws BufferUnderflowException if there are fewer.
 */
package ovh.maestro.stagelink.server.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class MouseWheelInput(
    val delta: Int
) {
    fun toBytes(): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(delta).array()

    companion object {
        fun fromBytes(b: ByteArray): MouseWheelInput = MouseWheelInput(
            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).int
        )
    }
}
