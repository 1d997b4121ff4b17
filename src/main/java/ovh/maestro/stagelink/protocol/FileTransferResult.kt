/*
 * Encodes an accept-or-reject reply as a flag byte, a two-byte little-endian length and the UTF-8
 * message, and decodes it in that order.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

data class FileTransferResult(
    val accepted: Boolean,
    val message: String,
) {
    fun toBytes(): ByteArray {
        val messageBytes = message.toByteArray(StandardCharsets.UTF_8)
        // An empty message still yields 3 bytes: the flag plus a zero length.
        val buffer = ByteBuffer.allocate(1 + 2 + messageBytes.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(if (accepted) 1 else 0)
        // The length counts UTF-8 bytes, not characters, so "é" is stored with length 2.
        buffer.putShort(messageBytes.size.toShort())
        buffer.put(messageBytes)
        return buffer.array()
    }

    companion object {
        fun fromBytes(b: ByteArray): FileTransferResult {
            val buffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            // Any nonzero flag byte counts as accepted, not just 1.
            val accepted = buffer.get().toInt() != 0
            val messageLength = buffer.short.toInt() and 0xFFFF
            val messageBytes = ByteArray(messageLength)
            buffer.get(messageBytes)
            return FileTransferResult(
                accepted = accepted,
                message = String(messageBytes, StandardCharsets.UTF_8),
            )
        }
    }
}
