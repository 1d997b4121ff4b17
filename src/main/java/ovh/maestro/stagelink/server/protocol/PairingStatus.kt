package ovh.maestro.stagelink.server.protocol

/**
 * Result of a pairing attempt.
 *
 * Wire status byte: 0=approved, 1=needs-code, 2=invalid-code, 3=denied.
 * Unknown bytes collapse to [DENIED].
 */
enum class PairingStatus(val value: Int) {
    APPROVED(0),
    NEEDS_CODE(1),
    INVALID_CODE(2),
    DENIED(3);

    companion object {
        /**
         * An unrecognised status byte never throws; it is treated as a refusal.
         */
        fun fromValue(value: Int): PairingStatus =
            entries.firstOrNull { it.value == value } ?: DENIED
    }
}
