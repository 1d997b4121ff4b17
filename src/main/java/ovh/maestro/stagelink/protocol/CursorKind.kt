package ovh.maestro.stagelink.protocol

/**
 * Cursor shape reported by a desktop host (CURSOR_SHAPE, one value byte). Unknown values decode to
 * [ARROW].
 */
enum class CursorKind(val value: Int) {
    ARROW(0),
    IBEAM(1),
    HAND(2),
    WAIT(3),
    CROSSHAIR(4);

    companion object {
        fun fromValue(value: Int): CursorKind =
            entries.firstOrNull { it.value == value } ?: ARROW
    }
}
