package ovh.maestro.stagelink

import android.os.Looper
import androidx.activity.compose.ComposeHost
import java.net.ServerSocket
import java.net.Socket
import org.robolectric.Shadows.shadowOf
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
        if (System.currentTimeMillis() > end) return check() ?: error("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** A loopback peer: accepts one connection at a time on [port] (a free one by default) and reads or writes framed messages. */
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
