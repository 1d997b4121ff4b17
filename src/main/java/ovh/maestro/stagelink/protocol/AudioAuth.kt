package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Audio connection auth payload, laid out like [FileTransferAuth]: 16 bytes of device UUID, then
 * the 32-byte pairing key (48 bytes).
 */
data class AudioAuth(
    val deviceId: UUID,
    val key: ByteArray,
) {
    fun toBytes(): ByteArray {
        val buffer = ByteBuffer.allocate(48)
        buffer.put(deviceId.toBytes())
        buffer.put(key)
        return buffer.array()
    }

    companion object {
        fun fromBytes(b: ByteArray): AudioAuth = AudioAuth(uuidFromBytes(b, 0), b.copyOfRange(16, 48))
    }
}
