/*
 * Encodes and decodes the pairing request: a device UUID, an optional 32-byte key with a presence
 * flag, and a length-prefixed UTF-8 device name. Both directions use the same fixed offsets. The
 * key slot is always 32 bytes, even when no key is present, so name_len sits at offset 49 and the
 * name starts at 51.
 */
package ovh.maestro.stagelink.server.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Pairing request payload.
 *
 * ```
 * [16] device_id  uuid
 * [1]  key_present
 * [32] key        zeros if absent
 * [2]  name_len
 * [n]  device_name
 * ```
 */
data class PairingHello(
    val deviceId: UUID,
    val key: ByteArray?,
    val deviceName: String,
) {
    fun toBytes(): ByteArray {
        val nameBytes = deviceName.toByteArray(StandardCharsets.UTF_8)
        // Example: a 2-byte UTF-8 name gives a 53-byte buffer.
        val out = ByteBuffer.allocate(16 + 1 + 32 + 2 + nameBytes.size)
            .order(ByteOrder.LITTLE_ENDIAN)
        out.put(deviceId.toBytes())
        out.put(if (key != null) 1.toByte() else 0.toByte())
        out.put(key ?: ByteArray(32))
        out.putShort(nameBytes.size.toShort())
        out.put(nameBytes)
        return out.array()
    }

    companion object {
        fun fromBytes(b: ByteArray): PairingHello {
            val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            val deviceId = uuidFromBytes(ByteArray(16).also { buf.get(it) })
            // Any nonzero flag byte counts as present.
            val keyPresent = buf.get().toInt() != 0
            val keyBytes = ByteArray(32).also { buf.get(it) }
            // The mask reads the length as unsigned, so 0x8000 becomes 32768 rather than a
            // negative size.
            val nameLen = buf.short.toInt() and 0xFFFF
            val name = ByteArray(nameLen).also { buf.get(it) }.toString(StandardCharsets.UTF_8)
            return PairingHello(deviceId, if (keyPresent) keyBytes else null, name)
        }
    }
}
