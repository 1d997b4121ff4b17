package ovh.maestro.stagelink.protocol

/**
 * Typed text payload (INPUT_TEXT): the text as UTF-8 bytes, nothing else, as CLIPBOARD_TEXT_SYNC
 * carries text.
 */
data class TextInput(
    val text: String,
) {
    fun toBytes(): ByteArray = text.toByteArray(Charsets.UTF_8)

    companion object {
        fun fromBytes(b: ByteArray): TextInput = TextInput(String(b, Charsets.UTF_8))
    }
}
