/*
 * Packs a device id and key into one fixed 48-byte block and reads one back, with the key taken
 * from bytes 16 through 47.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.util.UUID

data class FileTransferAuth(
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
        fun fromBytes(b: ByteArray): FileTransferAuth {
            val deviceId = uuidFromBytes(b, 0)
            // copyOfRange copies, so the returned key does not share storage with b.
            val key = b.copyOfRange(16, 48)
            return FileTransferAuth(deviceId = deviceId, key = key)
        }
    }
}
