/*
 * Encodes and decodes the pairing response: a status byte, an optional 32-byte key with a presence
 * flag, and a length-prefixed UTF-8 message. The key slot is always written and read as 32 bytes
 * and is zero-filled when absent, so msg_len sits at offset 34 and the message starts at 36.
 */
package ovh.maestro.stagelink.server.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

/**
 * Pairing response payload.
 *
 * ```
 * [u8 status]
 * [u8 key_present]
 * [32] key        zeros if absent
 * [2]  msg_len
 * [n]  message
 * ```
 */
data class PairingResult(
    val status: PairingStatus,
    val key: ByteArray?,
    val message: String,
) {
    val keyPresent: Boolean get() = key != null

    fun toBytes(): ByteArray {
        val msgBytes = message.toByteArray(StandardCharsets.UTF_8)
        // Example: the message "ok" gives a 38-byte buffer.
        val out = ByteBuffer.allocate(1 + 1 + 32 + 2 + msgBytes.size)
            .order(ByteOrder.LITTLE_ENDIAN)
        out.put(status.value.toByte())
        out.put(if (key != null) 1.toByte() else 0.toByte())
        out.put(key ?: ByteArray(32))
        out.putShort(msgBytes.size.toShort())
        out.put(msgBytes)
        return out.array()
    }

    companion object {
        fun fromBytes(b: ByteArray): PairingResult {
            val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            // The byte is masked to 0..255 before lookup, and any value that matches no status
            // becomes DENIED.
            val status = PairingStatus.fromValue(buf.get().toInt() and 0xFF)
            val keyPresent = buf.get().toInt() != 0
            val keyBytes = ByteArray(32).also { buf.get(it) }
            val msgLen = buf.short.toInt() and 0xFFFF
            val message = ByteArray(msgLen).also { buf.get(it) }.toString(StandardCharsets.UTF_8)
            return PairingResult(status, if (keyPresent) keyBytes else null, message)
        }
    }
}
