/*
 * Maps each message kind to the one-byte code carried in the frame header, and maps codes back to
 * kinds. Codes run from 0x01 to 0x17 and from 0x1C to 0x26, so 0x18 through 0x1B have no entry.
 */
package ovh.maestro.stagelink.protocol

enum class MessageType(val value: Int) {
    VIDEO_FRAME_H264(0x01),
    VIDEO_FRAME_JPEG(0x02),
    VIDEO_FORMAT_INFO(0x03),
    INPUT_MOUSE_MOVE(0x04),
    INPUT_MOUSE_BUTTON(0x05),
    INPUT_MOUSE_WHEEL(0x06),
    INPUT_KEY(0x07),
    SETTINGS_CHANGE(0x08),
    PAIRING_HELLO(0x09),
    PAIRING_RESULT(0x0A),
    PAIRING_CODE_SUBMIT(0x0B),
    VIDEO_AUTH(0x0C),
    FRAME_TIMESTAMP(0x0D),
    PING(0x0E),
    PONG(0x0F),
    CURSOR_SHAPE(0x10),
    FILE_TRANSFER_AUTH(0x11),
    FILE_TRANSFER_OFFER(0x12),
    FILE_TRANSFER_RESULT(0x13),
    AUDIO_AUTH(0x14),
    AUDIO_FORMAT_INFO(0x15),
    AUDIO_FRAME(0x16),
    CLIPBOARD_TEXT_SYNC(0x17),
    FILE_PICKER_CUSTOM_ACTIVE(0x1C),
    FILE_PICKER_CUSTOM_INACTIVE(0x1D),
    FILE_SELECTION_DRAG_BEGIN(0x1E),
    FILE_SELECTION_DRAG_END(0x1F),
    FILE_SELECTION_DRAG_REJECT(0x20),
    CURSOR_POSITION(0x21),
    INPUT_TEXT(0x22),
    FILE_PULL_LIST_REQUEST(0x23),
    FILE_PULL_LIST_RESPONSE(0x24),
    FILE_PULL_REQUEST(0x25),
    FILE_PULL_STATUS(0x26),
    ;

    companion object {
        /**
         * Built once from entries; a repeated value would keep only the last entry for that code.
         */
        private val byValue = entries.associateBy { it.value }

        /**
         * Returns null for an unknown code instead of throwing, and MessageFramer passes that on
         * as a Message with a null type.
         */
        fun fromValue(value: Int): MessageType? = byValue[value]
    }
}
