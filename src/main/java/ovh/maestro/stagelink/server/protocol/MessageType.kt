/*
 * Gives each protocol message kind the number carried in the type byte of a frame header;
 * MessageFramer writes value and maps it back with fromValue.
 */
package ovh.maestro.stagelink.server.protocol

enum class MessageType(val value: Int) {
    VIDEO_FRAME_H264(1),
    VIDEO_FRAME_JPEG(2),
    VIDEO_FORMAT_INFO(3),
    INPUT_MOUSE_MOVE(4),
    INPUT_MOUSE_BUTTON(5),
    INPUT_MOUSE_WHEEL(6),
    INPUT_KEY(7),
    SETTINGS_CHANGE(8),
    PAIRING_HELLO(9),
    PAIRING_RESULT(10),
    PAIRING_CODE_SUBMIT(11),
    VIDEO_AUTH(12),
    FRAME_TIMESTAMP(13),
    PING(14),
    PONG(15),
    CURSOR_SHAPE(16),
    FILE_TRANSFER_AUTH(17),
    FILE_TRANSFER_OFFER(18),
    FILE_TRANSFER_RESULT(19),
    AUDIO_AUTH(20),
    AUDIO_FORMAT_INFO(21),
    AUDIO_FRAME(22),
    CLIPBOARD_TEXT_SYNC(23);

    companion object {
        /**
         * Built once from entries; fromValue returns null for numbers with no entry, such as 0 or
         * 24.
         */
        private val byValue = entries.associateBy { it.value }
        fun fromValue(value: Int): MessageType? = byValue[value]
    }
}
