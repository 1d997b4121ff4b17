package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Pairing hello sent by a device.
 *
 * Layout (51 bytes + name): `DeviceId(16) | bool has_key(1) |
 * byte[32] key | name (2-byte LE length + UTF-8 bytes)`. When there is
 * no key, 32 zero bytes are written in its place.
 */
data class PairingHello(
    val deviceId: UUID,
    /** Optional 32-byte key; `null` when absent. */
    val key: ByteArray?,
    val deviceName: String,
) {
    fun toBytes(): ByteArray {
        val nameBytes = deviceName.toByteArray(Charsets.UTF_8)
        val buf = ByteBuffer.allocate(16 + 1 + 32 + 2 + nameBytes.size)
            .order(ByteOrder.LITTLE_ENDIAN)

        // The UUID bytes are big-endian from toBytes, regardless of this buffer's little-endian
        // order.
        buf.put(deviceId.toBytes())
        buf.put(if (key != null) 1.toByte() else 0.toByte())
        // An absent key still takes 32 zero bytes, so the name length always sits at offset 49.
        buf.put(key ?: ByteArray(32))
        // Length counts UTF-8 bytes, not chars: "é" counts as 2.
        buf.putShort(nameBytes.size.toShort())
        buf.put(nameBytes)
        return buf.array()
    }

    companion object {
        fun fromBytes(b: ByteArray): PairingHello {
            val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            val deviceIdBytes = ByteArray(16).also { buf.get(it) }
            val hasKey = (buf.get().toInt() and 0xFF) != 0
            // The key slot is consumed even when has_key is 0, to reach the length field.
            val keyBytes = ByteArray(32).also { buf.get(it) }
            // Masked to read the length as unsigned, 0 to 65535.
            val nameLen = buf.short.toInt() and 0xFFFF
            val nameBytes = ByteArray(nameLen).also { buf.get(it) }

            return PairingHello(
                deviceId = uuidFromBytes(deviceIdBytes),
                key = if (hasKey) keyBytes else null,
                deviceName = String(nameBytes, Charsets.UTF_8),
            )
        }
    }
}
