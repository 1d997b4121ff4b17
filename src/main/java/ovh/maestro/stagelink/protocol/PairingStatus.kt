package ovh.maestro.stagelink.protocol

/**
 * Pairing-result status code. Unknown values decode to [DENIED].
 */
enum class PairingStatus(val value: Int) {
    APPROVED(0),
    NEEDS_CODE(1),
    INVALID_CODE(2),
    DENIED(3);

    companion object {
        /**
         * Unrecognized codes become DENIED, so an unknown status never reads as approval.
         */
        fun fromValue(value: Int): PairingStatus =
            entries.firstOrNull { it.value == value } ?: DENIED
    }
}
