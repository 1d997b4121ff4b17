/*
 * Checks that the controller's protocol package and the server's agree byte for byte on payloads
 * and frames. Payloads go through rt, which encodes by reflection and decodes with each given
 * class's companion fromBytes, then compares the fields as strings. Other tests pin exact bytes,
 * fall back on unknown enum codes, and check how both framers read unknown or broken frames.
 */
package ovh.maestro.stagelink.protocol

import java.io.*
import java.lang.reflect.Modifier
import java.nio.*
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.util.UUID
import org.junit.Assert.*
import org.junit.Test
import ovh.maestro.stagelink.server.protocol.MessageFramer as SFramer
import ovh.maestro.stagelink.server.protocol.MessageType as SType
import ovh.maestro.stagelink.server.protocol.MouseButtonInput as SButton
import ovh.maestro.stagelink.server.protocol.MouseButtonKind as SKind
import ovh.maestro.stagelink.server.protocol.MouseMoveInput as SMove
import ovh.maestro.stagelink.server.protocol.MouseWheelInput as SWheel
import ovh.maestro.stagelink.server.protocol.PairingCodeSubmit as SCode
import ovh.maestro.stagelink.server.protocol.PairingHello as SHello
import ovh.maestro.stagelink.server.protocol.PairingResult as SResult
import ovh.maestro.stagelink.server.protocol.PairingStatus as SStatus

/** Both protocol packages, which must agree on the wire. */
class ProtocolCodecTest {
    /**
     * The two halves give bytes 1 to 16 in big-endian order and key holds bytes 17 to 48. An auth
     * payload of UUID then key therefore reads 1 to 48.
     */
    private val id = UUID(0x0102030405060708, 0x090A0B0C0D0E0F10)
    private val key = ByteArray(32) { (it + 17).toByte() }
    private val long = "é".repeat(20_000) // 40000 bytes: lengths read unsigned

    /**
     * Packs each Int as four little-endian bytes, to check encodings made only of Int fields.
     */
    private fun le(vararg i: Int) = ByteBuffer.allocate(4 * i.size).order(LITTLE_ENDIAN).apply { i.forEach { putInt(it) } }.array()

    /**
     * Returns the instance fields in declaration order, read by reflection. A ByteArray becomes a
     * List so toString shows its content rather than its identity, which lets objects of different
     * classes be compared field by field.
     */
    private fun fields(x: Any) = x.javaClass.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }
        .map { f -> f.isAccessible = true; f.get(x).let { v: Any? -> if (v is ByteArray) v.toList() else v }.toString() }

    /** Encodes [v]; its class and [others] decode the bytes to the same fields. */
    private fun rt(v: Any, vararg others: Class<*>): ByteArray {
        // Reflection lets one helper handle classes from both packages, which share no common
        // type.
        val b = v.javaClass.getMethod("toBytes").invoke(v) as ByteArray
        for (c in listOf(v.javaClass, *others)) {
            val companion = c.getField("Companion").get(null)
            val back = fields(companion.javaClass.getMethod("fromBytes", ByteArray::class.java).invoke(companion, b))
            // Only the leading fields both sides have are compared, so both packages must declare
            // them in the same order.
            val n = minOf(back.size, fields(v).size) // PairingResult: platform is controller-only
            assertEquals(fields(v).take(n), back.take(n))
        }
        return b
    }

    @Test fun payloadsRoundTrip() {
        // UUID in two big-endian halves, then the key.
        for (auth in listOf(VideoAuth(id, key), AudioAuth(id, key), FileTransferAuth(id, key)))
            // All three auth types produce the same 48 bytes.
            assertArrayEquals(ByteArray(48) { (it + 1).toByte() }, rt(auth))
        rt(CursorPositionInput(.5f, .75f)); rt(KeyInput(13, true)); rt(TextInput("héllo ✓"))
        rt(FileTransferOffer(5_000_000_000L, long, 3)); rt(FileTransferResult(true, long))
        rt(VideoFormatInfo(1920, 1080))
        // SettingsChangeInput is checked only as bytes: two little-endian Ints with nothing else.
        assertArrayEquals(le(60, 8_000_000), SettingsChangeInput(60, 8_000_000).toBytes())
        // Mouse payloads are checked both ways: encoded by one package, then decoded by both.
        rt(MouseMoveInput(.25f, 1f), SMove::class.java); rt(SMove(.25f, 1f), MouseMoveInput::class.java)
        rt(MouseButtonInput(.1f, .9f, MouseButtonKind.RIGHT, true), SButton::class.java)
        rt(SButton(.1f, .9f, SKind.MIDDLE, false), MouseButtonInput::class.java)
        // -1 is written as four 0xFF bytes.
        assertArrayEquals(le(-1), rt(MouseWheelInput(-1), SWheel::class.java)); rt(SWheel(-120), MouseWheelInput::class.java)
        // PairingHello is checked with a key and with null, and with a 40000-byte name and a
        // one-character name.
        rt(PairingHello(id, key, long), SHello::class.java); rt(SHello(id, null, "é"), PairingHello::class.java)
    }

    @Test fun pairingCodeIsNulPaddedOrTruncatedToSix() {
        // The 16-byte UUID comes first, so the code fills bytes 16 to 21.
        val b = rt(PairingCodeSubmit(id, "42"), SCode::class.java); rt(SCode(id, "42"), PairingCodeSubmit::class.java)
        // 52 and 50 are the ASCII digits '4' and '2', and four NUL bytes pad the code to six.
        assertArrayEquals(byteArrayOf(52, 50, 0, 0, 0, 0), b.copyOfRange(16, 22))
        // Seven digits are cut to six, and both packages read them back as "123456".
        val c = PairingCodeSubmit.fromBytes(PairingCodeSubmit(id, "1234567").toBytes()).code
        assertEquals(listOf("123456", "123456"), listOf(c, SCode.fromBytes(SCode(id, "1234567").toBytes()).code))
    }

    @Test fun pairingResultPlatformByteIsOptional() {
        // The payload is 36 bytes besides the 40000-byte message and the one platform byte written
        // for WINDOWS.
        assertEquals(36 + 40_000 + 1, rt(PairingResult(PairingStatus.APPROVED, key, long, ServerPlatform.WINDOWS), SResult::class.java).size)
        val server = rt(SResult(SStatus.DENIED, null, "no"), PairingResult::class.java)
        // The server's PairingResult has no platform and the controller writes none for UNKNOWN,
        // so both produce the same bytes. Decoding bytes without the platform byte gives UNKNOWN.
        assertArrayEquals(server, PairingResult(PairingStatus.DENIED, null, "no").toBytes()) // UNKNOWN isn't written
        assertEquals(ServerPlatform.UNKNOWN, PairingResult.fromBytes(server).platform)
    }

    /**
     * In both packages each enum maps an unknown code to a fallback member, and message types map
     * an unknown code to null.
     */
    @Test fun unknownValuesFallBack() {
        assertEquals(
            listOf(MouseButtonKind.LEFT, PairingStatus.DENIED, ServerPlatform.UNKNOWN, CursorKind.ARROW, null, SKind.LEFT, SStatus.DENIED, null),
            listOf(MouseButtonKind.fromValue(-1), PairingStatus.fromValue(200), ServerPlatform.fromValue(9), CursorKind.fromValue(99),
                MessageType.fromValue(0x18), SKind.fromValue(7), SStatus.fromValue(4), SType.fromValue(0x21)),
        )
    }

    /**
     * The header is ten bytes: the length as a little-endian Int, a byte 1, the type byte, then
     * sequence 7 as an Int. The length can be set apart from the payload size to build a lying
     * header.
     */
    private fun frame(type: Int, payload: ByteArray, length: Int = payload.size) =
        ByteBuffer.allocate(10 + payload.size).order(LITTLE_ENDIAN).putInt(length).put(1).put(type.toByte()).putInt(7).put(payload).array()

    @Test fun framers() {
        val ping = frame(0x0E, byteArrayOf(1, 2))
        val out = ByteArrayOutputStream()
        MessageFramer.writeMessage(out, MessageType.PING, 7, byteArrayOf(1, 2))
        SFramer.writeMessage(out, SType.PING, 7, byteArrayOf(1, 2))
        // Both writers produce exactly this frame, with PING as type 0x0E.
        assertArrayEquals(ping + ping, out.toByteArray())
        // Each reader maps a message to its fields as strings, in the order type, sequence,
        // payload.
        for (read in listOf({ s: InputStream -> MessageFramer.tryReadMessage(s)?.let(::fields) }, { SFramer.tryReadMessage(it)?.let(::fields) })) {
            val s = ByteArrayInputStream(frame(0x18, byteArrayOf(9)) + ping)
            assertEquals(listOf("null", "7", "[9]"), read(s)) // unknown type: payload consumed, stream aligned
            assertEquals(listOf("PING", "7", "[1, 2]"), read(s))
            // Short streams, then lengths over 64 MiB (-1 is 0xFFFFFFFF unsigned).
            for (bad in listOf(byteArrayOf(), ping.copyOf(5), ping.copyOf(11), frame(1, byteArrayOf(), 64 * 1024 * 1024 + 1), frame(1, byteArrayOf(), -1)))
                // An empty stream, a cut header, a payload missing its last byte, a length of 64
                // MiB + 1 and a length of 0xFFFFFFFF all read as null.
                assertNull(read(ByteArrayInputStream(bad)))
        }
    }
}
