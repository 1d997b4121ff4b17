/*
 * Frames protocol messages on byte streams. writeMessage puts a 10-byte little-endian header in
 * front of each payload, and tryReadMessage reads one header and its payload back, blocking until
 * the bytes arrive. Both methods rely on the same HEADER_SIZE and field order, so a layout change
 * must be made in both.
 */
package ovh.maestro.stagelink.server.protocol

import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object MessageFramer {
    private const val HEADER_SIZE = 10
    /**
     * Upper bound on a declared payload length, checked before the payload buffer is allocated.
     */
    private const val MAX_PAYLOAD_BYTES = 64 * 1024 * 1024
    const val PROTOCOL_VERSION = 1

    data class Message(
        val type: MessageType?,
        val sequence: Int,
        val payload: ByteArray
    )

    /**
     * Writes the header, then the payload, then flushes, so each call hands one complete frame to
     * the stream.
     */
    fun writeMessage(output: OutputStream, type: MessageType, sequence: Int, payload: ByteArray) {
        // Header: payload length (4), protocol version (1), message type (1), sequence (4)
        val header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        header.putInt(payload.size)
        header.put(PROTOCOL_VERSION.toByte())
        header.put(type.value.toByte())
        header.putInt(sequence)
        output.write(header.array())
        output.write(payload)
        output.flush()
    }

    /**
     * Returns null if the stream ends inside the header or payload, or if the declared length
     * exceeds MAX_PAYLOAD_BYTES. An unknown type byte still yields a Message, with a null type.
     */
    fun tryReadMessage(input: InputStream): Message? {
        val headerBytes = ByteArray(HEADER_SIZE)
        if (!readExact(input, headerBytes)) return null

        val header = ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN)
        // The length is read as unsigned, so header bytes FF FF FF FF give 4294967295 rather than
        // -1 and fail the size check below.
        val payloadSize = header.int.toUInt().toLong()
        // Protocol version byte is not checked
        header.get()
        val typeValue = header.get().toInt() and 0xFF
        val sequence = header.int

        if (payloadSize > MAX_PAYLOAD_BYTES) return null

        val payload = ByteArray(payloadSize.toInt())
        if (payloadSize > 0 && !readExact(input, payload)) return null

        return Message(MessageType.fromValue(typeValue), sequence, payload)
    }

    /**
     * Loops because a single read may return fewer bytes than requested; false means the stream
     * ended before the buffer filled.
     */
    private fun readExact(input: InputStream, buffer: ByteArray): Boolean {
        var read = 0
        while (read < buffer.size) {
            val count = input.read(buffer, read, buffer.size - read)
            if (count == -1) return false
            read += count
        }
        return true
    }
}
