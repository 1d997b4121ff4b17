package ovh.maestro.stagelink.server.protocol

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Shared helpers for the pairing payloads.
 *
 * A UUID is encoded as 16 bytes: the most significant half first, each half big-endian.
 */

private const val KEY_SIZE = 32
private const val DEVICE_ID_SIZE = 16

/**
 * ByteBuffer defaults to big-endian, which gives each half its big-endian order.
 */
internal fun UUID.toBytes(): ByteArray {
    val buf = ByteBuffer.allocate(DEVICE_ID_SIZE)
    buf.putLong(mostSignificantBits)
    buf.putLong(leastSignificantBits)
    return buf.array()
}

internal fun uuidFromBytes(bytes: ByteArray, offset: Int = 0): UUID {
    // Throws if fewer than 16 bytes follow offset.
    val buf = ByteBuffer.wrap(bytes, offset, DEVICE_ID_SIZE)
    val most = buf.long
    val least = buf.long
    return UUID(most, least)
}
