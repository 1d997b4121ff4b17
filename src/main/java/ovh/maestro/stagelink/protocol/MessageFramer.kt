/*
 * Frames typed messages on a byte stream as a 10-byte little-endian header (payload length,
 * version, type, sequence) followed by the payload. writeMessage emits one frame and flushes it.
 * tryReadMessage blocks until a whole frame arrives and returns null when the stream ends or the
 * length is too large, while an unrecognized type still yields a Message whose type is null.
 */
package ovh.maestro.stagelink.protocol

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object MessageFramer {
    const val PROTOCOL_VERSION = 1
    private const val HEADER_SIZE = 10
    private const val MAX_PAYLOAD_BYTES = 64 * 1024 * 1024

    data class Message(
        val type: MessageType?,
        val sequence: Int,
        val payload: ByteArray,
    )

    @Throws(IOException::class)
    fun writeMessage(
        output: OutputStream,
        type: MessageType,
        sequence: Int,
        payload: ByteArray,
    ) {
        val header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        header.putInt(payload.size)
        header.put(PROTOCOL_VERSION.toByte())
        header.put(type.value.toByte())
        header.putInt(sequence)
        output.write(header.array())
        output.write(payload)
        output.flush()
    }

    fun tryReadMessage(input: InputStream): Message? {
        val header = ByteArray(HEADER_SIZE)
        if (!readExact(input, header)) return null

        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        // Reading the length as unsigned keeps it positive, so 0xFFFFFFFF becomes 4294967295 and
        // fails the 64 MiB check below.
        val payloadLength = buffer.int.toUInt().toLong()
        buffer.get() // protocol version, not checked
        val rawType = buffer.get().toInt() and 0xFF
        val sequence = buffer.int

        if (payloadLength > MAX_PAYLOAD_BYTES) return null

        val payload = ByteArray(if (payloadLength == 0L) 0 else payloadLength.toInt())
        if (payloadLength > 0 && !readExact(input, payload)) return null

        return Message(MessageType.fromValue(rawType), sequence, payload)
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked for; false means the stream
     * ended before the buffer was full.
     */
    private fun readExact(input: InputStream, buffer: ByteArray): Boolean {
        var offset = 0
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read == -1) return false
            offset += read
        }
        return true
    }
}
