package ovh.maestro.stagelink.server.security

import java.util.UUID

/**
 * Represente un poste autorise, apparie au serveur.
 */
data class AuthorizedDevice(
    val deviceId: UUID,
    val key: ByteArray,
    val deviceName: String,
    val pairedAtUtcMillis: Long,
)
