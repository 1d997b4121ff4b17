package ovh.maestro.stagelink

import android.content.Context
import android.os.Build
import java.util.Base64
import java.util.UUID

/**
 * STAGELINK — identité de l'appareil auprès des serveurs, gardée dans les préférences de l'app :
 * un UUID créé une fois, le nom du modèle, et la clé reçue avec le dernier APPROVED.
 */
class DeviceIdentity(context: Context) {
    private val prefs = context.getSharedPreferences("device_identity", Context.MODE_PRIVATE)

    val deviceId: UUID = prefs.getString("id", null)?.let(UUID::fromString)
        ?: UUID.randomUUID().also { prefs.edit().putString("id", it.toString()).apply() }

    val deviceName: String = Build.MODEL

    /** The 32-byte pairing key; null until a server approved this device. */
    var key: ByteArray?
        get() = prefs.getString("key", null)?.let(Base64.getDecoder()::decode)
        set(value) = prefs.edit().putString("key", value?.let(Base64.getEncoder()::encodeToString)).apply()
}
