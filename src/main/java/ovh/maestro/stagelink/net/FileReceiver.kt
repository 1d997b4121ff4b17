package ovh.maestro.stagelink.net

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.UUID
import kotlin.concurrent.thread
import ovh.maestro.stagelink.protocol.FileTransferAuth
import ovh.maestro.stagelink.protocol.FileTransferOffer
import ovh.maestro.stagelink.protocol.FileTransferResult
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType

/**
 * Reçoit les fichiers que le serveur pousse (8768 par défaut), une connexion par fichier :
 * FILE_TRANSFER_AUTH, qui doit porter [deviceId] (l'id de ce contrôleur) et la clé que donne
 * [keyProvider] ; FILE_TRANSFER_OFFER ; les octets bruts, gardés sous filesDir/received/ avec le
 * chemin relatif de l'offre ; puis FILE_TRANSFER_RESULT (accepté ou non, avec un message).
 */
class FileReceiver(
    private val context: Context,
    private val deviceId: UUID,
    private val keyProvider: () -> ByteArray?,
) {
    private var serverSocket: ServerSocket? = null

    fun start(port: Int = 8768) {
        if (serverSocket != null) return
        val server = ServerSocket(port).also { serverSocket = it }
        thread(isDaemon = true, name = "file-receiver") {
            while (true) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true, name = "file-receive") { runCatching { receive(socket) } }
            }
        }
    }

    fun stop() {
        serverSocket?.close()
        serverSocket = null
    }

    private fun receive(socket: Socket) = socket.use {
        socket.soTimeout = 30_000
        val input = socket.getInputStream()
        val auth = MessageFramer.tryReadMessage(input)?.takeIf { it.type == MessageType.FILE_TRANSFER_AUTH }
            ?.let { FileTransferAuth.fromBytes(it.payload) } ?: return
        val offer = MessageFramer.tryReadMessage(input)?.takeIf { it.type == MessageType.FILE_TRANSFER_OFFER }
            ?.let { FileTransferOffer.fromBytes(it.payload) } ?: return
        val key = keyProvider()
        val refusal = when {
            auth.deviceId != deviceId || key == null || !MessageDigest.isEqual(key, auth.key) -> "Appareil non autorisé"
            offer.fileName.isBlank() || offer.fileName.startsWith('/') || offer.fileName.split('/', '\\').contains("..") ->
                "Chemin refusé : ${offer.fileName}"
            else -> null
        }
        // Les octets offerts sont lus même refusés : fermer avec des octets non lus couperait la
        // connexion (RST) avant que l'émetteur ne lise la réponse.
        val file = File(context.filesDir, "received/${offer.fileName}")
        val target = if (refusal != null) object : OutputStream() { override fun write(b: Int) {} }
            else file.also { it.parentFile?.mkdirs() }.outputStream()
        var left = offer.fileSize
        target.use { out ->
            val buffer = ByteArray(64 * 1024)
            while (left > 0) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (read < 0) break
                out.write(buffer, 0, read)
                left -= read
            }
        }
        val result = when {
            refusal != null -> FileTransferResult(false, refusal)
            left > 0 -> FileTransferResult(false, "Fichier incomplet").also { file.delete() }
            else -> FileTransferResult(true, "Fichier reçu : ${offer.fileName}")
        }
        MessageFramer.writeMessage(socket.getOutputStream(), MessageType.FILE_TRANSFER_RESULT, 0, result.toBytes())
    }
}
