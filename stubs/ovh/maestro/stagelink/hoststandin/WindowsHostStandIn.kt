// Stand-in for the Windows StageLink host (a desktop program outside this project), as a peer for
// the controller: a plain JVM program on the project's protocol classes. Control port: pairs with
// the code it prints (keys kept in memory), answers PING, prints the input, text and clipboard
// messages it decodes, and sends each console line as CLIPBOARD_TEXT_SYNC (`:cursor X Y` and
// `:shape KIND` send the cursor's position and shape instead). Video port: after VIDEO_AUTH,
// VIDEO_FORMAT_INFO then the image as VIDEO_FRAME_JPEG, 5 a second. Audio port: after AUDIO_AUTH,
// AUDIO_FORMAT_INFO then the WAV's 16-bit PCM as AUDIO_FRAMEs of 20 ms, in real time, looping.
// Usage: WindowsHostStandInKt CONTROL_PORT VIDEO_PORT AUDIO_PORT IMAGE WAV
package ovh.maestro.stagelink.hoststandin

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread
import ovh.maestro.stagelink.protocol.*
import ovh.maestro.stagelink.protocol.MessageType.*

private val random = SecureRandom()
private val code = "%06d".format(random.nextInt(1_000_000))
private val keys = ConcurrentHashMap<UUID, ByteArray>()
private val paired = CopyOnWriteArrayList<Link>()

/** One connection: framed reads, and writes numbered and serialised. */
private class Link(val socket: Socket) {
    private var sequence = 0
    fun read() = MessageFramer.tryReadMessage(socket.getInputStream())
    @Synchronized
    fun send(type: MessageType, payload: ByteArray) =
        MessageFramer.writeMessage(socket.getOutputStream(), type, sequence++, payload)
}

private fun isKnown(id: UUID, key: ByteArray?) = key != null && keys[id]?.contentEquals(key) == true

private fun serve(name: String, port: Int, session: (Link) -> Unit) = thread(name = name) {
    ServerSocket(port).use { server ->
        println("$name: listening on $port")
        while (true) {
            val socket = server.accept()
            thread {
                println("$name: ${socket.remoteSocketAddress} connected")
                runCatching { socket.use { session(Link(it)) } }
                println("$name: ${socket.remoteSocketAddress} gone")
            }
        }
    }
}

private fun pairingResult(link: Link, status: PairingStatus, key: ByteArray?, message: String) {
    link.send(PAIRING_RESULT, PairingResult(status, key, message, ServerPlatform.WINDOWS).toBytes())
    if (status == PairingStatus.APPROVED) paired += link
    println("control: $status")
}

private fun control(link: Link) {
    try {
        while (true) {
            val m = link.read() ?: return
            val p = m.payload
            when {
                m.type == PAIRING_HELLO -> PairingHello.fromBytes(p).let {
                    println("control: hello from ${it.deviceName} (${it.deviceId})")
                    if (isKnown(it.deviceId, it.key)) pairingResult(link, PairingStatus.APPROVED, it.key, "")
                    else pairingResult(link, PairingStatus.NEEDS_CODE, null, "Enter the code shown on the host")
                }
                m.type == PAIRING_CODE_SUBMIT -> PairingCodeSubmit.fromBytes(p).let {
                    if (it.code != code) pairingResult(link, PairingStatus.INVALID_CODE, null, "Wrong code")
                    else pairingResult(link, PairingStatus.APPROVED, ByteArray(32).also { k ->
                        random.nextBytes(k)
                        keys[it.deviceId] = k
                    }, "")
                }
                link !in paired -> println("control: ${m.type} ignored, not paired")
                m.type == PING -> link.send(PONG, ByteArray(0))
                m.type == INPUT_MOUSE_MOVE -> println(MouseMoveInput.fromBytes(p))
                m.type == INPUT_MOUSE_BUTTON -> println(MouseButtonInput.fromBytes(p))
                m.type == INPUT_MOUSE_WHEEL -> println(MouseWheelInput.fromBytes(p))
                m.type == INPUT_KEY -> println(KeyInput.fromBytes(p))
                m.type == INPUT_TEXT -> println(TextInput.fromBytes(p))
                m.type == CLIPBOARD_TEXT_SYNC -> println("clipboard: ${String(p, Charsets.UTF_8)}")
                else -> println("control: ${m.type}, ${p.size} bytes")
            }
        }
    } finally {
        paired -= link
    }
}

fun main(args: Array<String>) {
    require(args.size == 5) { "usage: CONTROL_PORT VIDEO_PORT AUDIO_PORT IMAGE WAV" }
    val (controlPort, videoPort, audioPort) = args.take(3).map(String::toInt)
    val image = ImageIO.read(File(args[3])) ?: error("${args[3]}: not an image")
    // JPEG has no alpha: the image is drawn on an RGB one first.
    val rgb = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
    rgb.createGraphics().drawImage(image, 0, 0, null)
    val jpeg = ByteArrayOutputStream().also { ImageIO.write(rgb, "jpg", it) }.toByteArray()
    val wav = AudioSystem.getAudioInputStream(File(args[4]))
    val format = AudioFormat(wav.format.sampleRate, 16, wav.format.channels, true, false)
    val pcm = AudioSystem.getAudioInputStream(format, wav).readAllBytes()
    val bytesPerSecond = format.sampleRate.toInt() * format.frameSize
    require(pcm.isNotEmpty()) { "${args[4]}: no samples" }

    serve("control", controlPort, ::control)
    serve("video", videoPort) { link ->
        val auth = link.read()?.takeIf { it.type == VIDEO_AUTH }?.let { VideoAuth.fromBytes(it.payload) }
        if (auth == null || !isKnown(auth.deviceId, auth.key)) return@serve println("video: auth refused")
        link.send(VIDEO_FORMAT_INFO, VideoFormatInfo(image.width, image.height).toBytes())
        while (true) {
            link.send(VIDEO_FRAME_JPEG, jpeg)
            Thread.sleep(200)
        }
    }
    serve("audio", audioPort) { link ->
        val auth = link.read()?.takeIf { it.type == AUDIO_AUTH }?.let { AudioAuth.fromBytes(it.payload) }
        if (auth == null || !isKnown(auth.deviceId, auth.key)) return@serve println("audio: auth refused")
        link.send(AUDIO_FORMAT_INFO, AudioFormatInfo(format.sampleRate.toInt(), format.channels, 16).toBytes())
        val chunk = bytesPerSecond / 50
        var position = 0
        var due = System.nanoTime()
        while (true) {
            val end = minOf(position + chunk, pcm.size)
            link.send(AUDIO_FRAME, pcm.copyOfRange(position, end))
            due += (end - position) * 1_000_000_000L / bytesPerSecond
            position = end % pcm.size
            Thread.sleep(maxOf(0L, (due - System.nanoTime()) / 1_000_000))
        }
    }
    println("pairing code: $code")
    generateSequence(::readLine).forEach { line ->
        val words = line.trim().split(Regex("\\s+"))
        runCatching {
            when (words[0]) {
                ":cursor" -> CURSOR_POSITION to CursorPositionInput(words[1].toFloat(), words[2].toFloat()).toBytes()
                ":shape" -> CURSOR_SHAPE to byteArrayOf(CursorKind.valueOf(words[1].uppercase()).value.toByte())
                else -> CLIPBOARD_TEXT_SYNC to line.toByteArray(Charsets.UTF_8)
            }
        }.onFailure { println("usage: :cursor X Y | :shape ${CursorKind.entries.joinToString("|")} | text") }
            .onSuccess { (type, payload) -> paired.forEach { runCatching { it.send(type, payload) } } }
    }
}
