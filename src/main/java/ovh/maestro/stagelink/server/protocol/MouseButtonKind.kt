/*
 * Maps mouse buttons to their wire numbers; fromValue never returns null and falls back to LEFT,
 * for example for 7.
 */
package ovh.maestro.stagelink.server.protocol

enum class MouseButtonKind(val value: Int) {
    LEFT(0),
    RIGHT(1),
    MIDDLE(2);

    companion object {
        fun fromValue(value: Int): MouseButtonKind {
            return entries.firstOrNull { it.value == value } ?: LEFT
        }
    }
}
