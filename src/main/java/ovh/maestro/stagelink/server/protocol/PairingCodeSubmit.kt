/*
 * Encodes a device UUID and a pairing code as a 22-byte payload, 16 bytes for the id followed by 6
 * ASCII bytes for the code, and decodes it back.
 */
package ovh.maestro.stagelink.server.protocol

import java.nio.ByteBuffer
import java.util.UUID

data class PairingCodeSubmit(
    val deviceId: UUID,
    val code: String
) {
    fun toBytes(): ByteArray {
        val result = ByteBuffer.allocate(22)
        result.put(deviceId.toBytes())
        // Code is padded with NULs or truncated to exactly 6 ASCII bytes
        val codeBytes = code.padEnd(6, '\u0000').substring(0, 6).toByteArray(Charsets.US_ASCII)
        result.put(codeBytes)
        return result.array()
    }

    companion object {
        fun fromBytes(b: ByteArray): PairingCodeSubmit {
            val buffer = ByteBuffer.wrap(b)
            val deviceIdBytes = ByteArray(16)
            buffer.get(deviceIdBytes)
            val deviceId = uuidFromBytes(deviceIdBytes)
            val codeBytes = ByteArray(6)
            buffer.get(codeBytes)
            // Strips the NUL padding added by toBytes and then surrounding whitespace, so the
            // padded "42" reads back as "42".
            val code = String(codeBytes, Charsets.US_ASCII).trimEnd('\u0000').trim()
            return PairingCodeSubmit(deviceId, code)
        }
    }
}
