/*
 * Shared helpers that turn a UUID into the 16 big-endian bytes used as a device ID in pairing
 * payloads, and back again.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.util.UUID

private const val DEVICE_ID_SIZE = 16
private const val KEY_SIZE = 32

/** UUID -> 16 raw bytes (big-endian). */
fun UUID.toBytes(): ByteArray {
    val buf = ByteBuffer.allocate(DEVICE_ID_SIZE)
    buf.putLong(mostSignificantBits)
    buf.putLong(leastSignificantBits)
    return buf.array()
}

/** 16 raw bytes -> UUID (inverse of [toBytes]). */
fun uuidFromBytes(bytes: ByteArray, offset: Int = 0): UUID {
    // Throws IndexOutOfBoundsException when fewer than 16 bytes follow offset.
    val buf = ByteBuffer.wrap(bytes, offset, DEVICE_ID_SIZE)
    val msb = buf.getLong()
    val lsb = buf.getLong()
    return UUID(msb, lsb)
}
