/*
 * Starts a FileReceiver for one device id and key, then pushes a three-byte file through
 * FilePushSender five times. The pushes use a wrong id, a wrong key and three different paths.
 * Only the relative path inside a folder may be accepted and written.
 */
package ovh.maestro.stagelink.net

import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ovh.maestro.stagelink.server.net.FilePushSender

@RunWith(RobolectricTestRunner::class)
class FileReceiverTest {
    @Test
    fun refusesOtherDevicesKeysAndPaths() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val id = UUID.randomUUID()
        val key = ByteArray(32) { 7 }
        val receiver = FileReceiver(app, id) { key }.apply { start() }
        suspend fun send(deviceId: UUID, deviceKey: ByteArray, path: String) = FilePushSender.sendFile(
            app, "127.0.0.1", 8768, deviceId, deviceKey, path, 3, "abc".byteInputStream(), 0,
        ).accepted
        try {
            assertEquals(
                listOf(false, false, false, false, true),
                listOf(
                    send(UUID.randomUUID(), key, "a.txt"),
                    send(id, ByteArray(32), "a.txt"),
                    send(id, key, "../a.txt"),
                    send(id, key, "/a.txt"),
                    send(id, key, "ok/a.txt"),
                ),
            )
            // Finding only "ok" under received shows that none of the refused sends wrote anything
            // there.
            assertEquals(listOf("ok"), File(app.filesDir, "received").list()!!.toList())
        } finally {
            // Stopping in finally frees the receiver's port for later tests even when an assertion
            // fails.
            receiver.stop()
        }
    }
}
