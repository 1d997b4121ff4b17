/*
 * Serializes the server's pairing answer and parses it back. The layout is a status byte, a
 * key-present flag, a fixed 32-byte key slot, a length-prefixed UTF-8 message and an optional
 * trailing platform byte. fromBytes decides whether the platform byte exists only by whether bytes
 * remain, so toBytes leaves it out for UNKNOWN and the round trip still matches.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Server's pairing result.
 *
 * `platform` identifies the server host family; it defaults to
 * [ServerPlatform.UNKNOWN] and is only appended after `message` when
 * it is known. A missing trailing byte decodes to [ServerPlatform.UNKNOWN].
 */
data class PairingResult(
    val status: PairingStatus,
    /** Optional 32-byte key; `null` when absent. */
    val key: ByteArray?,
    val message: String,
    val platform: ServerPlatform = ServerPlatform.UNKNOWN,
) {
    val keyPresent: Boolean get() = key != null

    fun toBytes(): ByteArray {
        val msgBytes = message.toByteArray(Charsets.UTF_8)
        val hasPlatform = platform != ServerPlatform.UNKNOWN
        // The fixed part is 36 bytes, followed by the message and the optional platform byte; for
        // example, message "ok" with WINDOWS gives 36 + 2 + 1 = 39 bytes.
        val buf = ByteBuffer.allocate(1 + 1 + 32 + 2 + msgBytes.size + if (hasPlatform) 1 else 0)
            .order(ByteOrder.LITTLE_ENDIAN)

        buf.put(status.value.toByte())
        buf.put(if (keyPresent) 1.toByte() else 0.toByte())
        buf.put(key ?: ByteArray(32))
        buf.putShort(msgBytes.size.toShort())
        buf.put(msgBytes)
        if (hasPlatform) buf.put(platform.value.toByte())
        return buf.array()
    }

    companion object {
        fun fromBytes(b: ByteArray): PairingResult {
            val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            val status = PairingStatus.fromValue(buf.get().toInt() and 0xFF)
            val hasKey = (buf.get().toInt() and 0xFF) != 0
            val rawKey = ByteArray(32).also { buf.get(it) }
            // Masking reads the length as unsigned, so values from 32768 to 65535 do not turn
            // negative.
            val msgLen = buf.short.toInt() and 0xFFFF
            val msgBytes = ByteArray(msgLen).also { buf.get(it) }
            // Any byte left after the message is taken as the platform, and unmatched values fall
            // back to UNKNOWN.
            val platform = if (buf.hasRemaining()) {
                ServerPlatform.fromValue(buf.get().toInt() and 0xFF)
            } else {
                ServerPlatform.UNKNOWN
            }

            return PairingResult(
                status = status,
                key = if (hasKey) rawKey else null,
                message = String(msgBytes, Charsets.UTF_8),
                platform = platform,
            )
        }
    }
}
