/*
 * Maps the platform byte of a PairingResult to a host kind, with unmatched values decoding to
 * UNKNOWN.
 */
package ovh.maestro.stagelink.protocol

/**
 * Server-reported host platform in a [PairingResult].
 */
enum class ServerPlatform(val value: Int) {
    UNKNOWN(0),
    WINDOWS(1),
    ANDROID(2);

    companion object {
        fun fromValue(value: Int): ServerPlatform =
            entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
