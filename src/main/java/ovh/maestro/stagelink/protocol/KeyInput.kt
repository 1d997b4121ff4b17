/*
 * Serializes a key press or release as five bytes: a little-endian four-byte key code, then a down
 * flag byte.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class KeyInput(
    val virtualKeyCode: Int,
    val isDown: Boolean,
) {
    fun toBytes(): ByteArray {
        val buffer = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(virtualKeyCode)
        buffer.put(if (isDown) 1 else 0)
        return buffer.array()
    }

    companion object {
        fun fromBytes(b: ByteArray): KeyInput {
            val buffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            // Named arguments are evaluated in the order written, so the code is read before the
            // flag; swapping them would misread the bytes.
            return KeyInput(
                virtualKeyCode = buffer.int,
                isDown = buffer.get().toInt() != 0,
            )
        }
    }
}
