/*
 * Converts one signed Int delta to and from a 4-byte little-endian record, so a negative delta
 * round-trips through its two's-complement bytes.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * `MouseWheel` payload: a signed little-endian `Int` wheel delta.
 */
data class MouseWheelInput(
    val delta: Int,
) {
    fun toBytes(): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(delta).array()

    companion object {
        fun fromBytes(b: ByteArray): MouseWheelInput =
            MouseWheelInput(delta = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).int)
    }
}
