package ovh.maestro.stagelink

import android.Manifest
import android.app.Service
import android.content.pm.ProviderInfo
import android.os.Looper
import androidx.activity.compose.ComposeHost
import com.android.externalstorage.ExternalStorageProvider
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType

/** Polls [check] for up to [timeoutMs], running the main looper and every host's frame between tries. */
fun <T> eventually(timeoutMs: Long = 5_000, check: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        ComposeHost.all().forEach { it.render() }
        val value = runCatching(check).getOrNull()
        if (value != null && value != false) return value
        if (System.currentTimeMillis() > end) return check().takeIf { it != null && it != false } ?: error("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** A loopback peer: accepts one connection at a time on [port] (default: a free one) and reads or writes framed messages. */
class LoopbackPeer(port: Int = 0) : AutoCloseable {
    val server = ServerSocket(port)
    val port get() = server.localPort
    var socket: Socket? = null

    fun accept(): LoopbackPeer = apply { socket = server.accept().also { it.soTimeout = 5_000 } }

    fun read(): MessageFramer.Message = MessageFramer.tryReadMessage(socket!!.getInputStream())!!

    fun readUntil(type: MessageType): MessageFramer.Message {
        while (true) read().let { if (it.type == type) return it }
    }

    fun send(type: MessageType, payload: ByteArray) = MessageFramer.writeMessage(socket!!.getOutputStream(), type, 0, payload)

    override fun close() {
        socket?.close()
        server.close()
    }
}

/** Serves [folder] as the storage of the documents-provider stand-in (the folder picker's). */
fun serveStorage(folder: File) {
    ExternalStorageProvider.folder = folder
    Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(ProviderInfo().apply {
        authority = ExternalStorageProvider.AUTHORITY
        exported = true
        grantUriPermissions = true
        readPermission = Manifest.permission.MANAGE_DOCUMENTS
        writePermission = readPermission
    })
}

/** Runs the services the app starts and destroys those it stops, as Android would: Robolectric runs none. */
class Services : AutoCloseable {
    private val app = RuntimeEnvironment.getApplication()
    private val running = HashMap<String, ServiceController<Service>>()

    /** Handles the starts and stops asked since the last call. */
    fun run() {
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                .withIntent(intent).startCommand(0, 1)
        }
        generateSequence { shadowOf(app).nextStoppedService }.forEach { running.remove(it.component!!.className)?.destroy() }
    }

    override fun close() {
        running.values.forEach { it.destroy() }
        running.clear()
    }
}
