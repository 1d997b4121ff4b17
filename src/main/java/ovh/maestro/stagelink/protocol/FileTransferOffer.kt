/*
 * Encodes a file offer as a little-endian record (file size, UTF-8 name length, name bytes,
 * remaining batch count) and decodes it in that same order.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

data class FileTransferOffer(
    val fileSize: Long,
    val fileName: String,
    val batchRemaining: Int,
) {
    fun toBytes(): ByteArray {
        val nameBytes = fileName.toByteArray(StandardCharsets.UTF_8)
        // The size is 8 + 2 + name bytes + 4, so the name "a.txt" gives a 19-byte record.
        val buffer = ByteBuffer.allocate(8 + 2 + nameBytes.size + 4).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(fileSize)
        buffer.putShort(nameBytes.size.toShort())
        buffer.put(nameBytes)
        buffer.putInt(batchRemaining)
        return buffer.array()
    }

    companion object {
        fun fromBytes(b: ByteArray): FileTransferOffer {
            val buffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            val fileSize = buffer.long
            // Masking reads the stored length as unsigned, so 40000, written as the short -25536,
            // reads back as 40000.
            val nameLength = buffer.short.toInt() and 0xFFFF
            val nameBytes = ByteArray(nameLength)
            buffer.get(nameBytes)
            val batchRemaining = buffer.int
            return FileTransferOffer(
                fileSize = fileSize,
                fileName = String(nameBytes, StandardCharsets.UTF_8),
                batchRemaining = batchRemaining,
            )
        }
    }
}
