package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Pairing code submission.
 *
 * Layout (22 bytes): `DeviceId(16) | code(6) ASCII (NUL-padded)`.
 */
data class PairingCodeSubmit(
    val deviceId: UUID,
    val code: String,
) {
    fun toBytes(): ByteArray {
        val buf = ByteBuffer.allocate(16 + 6)
        buf.put(deviceId.toBytes())
        // Pad then truncate so exactly 6 bytes go out: "42" becomes "42" plus four NULs, "1234567"
        // becomes "123456". US-ASCII encodes each char to one byte, so the length stays 6.
        buf.put(code.padEnd(6, '\u0000').take(6)
            .toByteArray(Charsets.US_ASCII))
        return buf.array()
    }

    companion object {
        fun fromBytes(b: ByteArray): PairingCodeSubmit {
            val buf = ByteBuffer.wrap(b)
            val deviceIdBytes = ByteArray(16).also { buf.get(it) }
            val fixed = ByteArray(6).also { buf.get(it) }
            // Strip the NUL padding written by toBytes as well as whitespace.
            val code = String(fixed, Charsets.US_ASCII).trim { it.isWhitespace() || it == '\u0000' }
            return PairingCodeSubmit(deviceId = uuidFromBytes(deviceIdBytes), code = code)
        }
    }
}
