package ovh.maestro.stagelink.server.net

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ovh.maestro.stagelink.protocol.FileTransferAuth
import ovh.maestro.stagelink.protocol.FileTransferOffer
import ovh.maestro.stagelink.protocol.FileTransferResult
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType

/** Envoie un fichier au récepteur du contrôleur (8768), une connexion par fichier. */
object FilePushSender {
    /**
     * FILE_TRANSFER_AUTH (id et clé du poste), FILE_TRANSFER_OFFER, les [sizeBytes] octets de
     * [input] bruts, puis le FILE_TRANSFER_RESULT relu et renvoyé. Une connexion perdue ou une
     * autre réponse lève une IOException.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun sendFile(
        context: Context,
        host: String,
        port: Int,
        deviceId: UUID,
        deviceKey: ByteArray,
        relativePath: String,
        sizeBytes: Long,
        input: InputStream,
        remainingFilesAfterThis: Int,
    ): FileTransferResult = withContext(Dispatchers.IO) {
        Socket(host, port).use { socket ->
            socket.soTimeout = 30_000
            val out = socket.getOutputStream().buffered()
            MessageFramer.writeMessage(out, MessageType.FILE_TRANSFER_AUTH, 0, FileTransferAuth(deviceId, deviceKey).toBytes())
            MessageFramer.writeMessage(
                out, MessageType.FILE_TRANSFER_OFFER, 1,
                FileTransferOffer(sizeBytes, relativePath, remainingFilesAfterThis).toBytes(),
            )
            input.copyTo(out)
            out.flush()
            val reply = MessageFramer.tryReadMessage(socket.getInputStream())
            if (reply?.type != MessageType.FILE_TRANSFER_RESULT) throw IOException("no FILE_TRANSFER_RESULT")
            FileTransferResult.fromBytes(reply.payload)
        }
    }
}
