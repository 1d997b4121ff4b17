package ovh.maestro.stagelink.protocol

/**
 * Mouse button kind. Unknown values decode to [LEFT].
 */
enum class MouseButtonKind(val value: Int) {
    LEFT(0),
    RIGHT(1),
    MIDDLE(2);

    companion object {
        /**
         * Unrecognized values, negatives included, fall back to LEFT instead of throwing.
         */
        fun fromValue(value: Int): MouseButtonKind =
            entries.firstOrNull { it.value == value } ?: LEFT
    }
}
