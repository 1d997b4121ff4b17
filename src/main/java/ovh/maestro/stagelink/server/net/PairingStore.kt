package ovh.maestro.stagelink.server.net

import android.content.Context
import java.io.File
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ovh.maestro.stagelink.server.security.AuthorizedDevice

/**
 * Les postes appairés, gardés dans context.filesDir/stagelink-paired-devices.json (un tableau JSON,
 * la clé en Base64), comme DemoConfigStore garde sa config. Un fichier absent ou illisible donne
 * une liste vide.
 */
class PairingStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, "stagelink-paired-devices.json")
    private val devices = LinkedHashMap<UUID, AuthorizedDevice>()

    init {
        try {
            val array = JSONArray(file.readText())
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                val deviceId = UUID.fromString(json.getString("deviceId"))
                devices[deviceId] = AuthorizedDevice(
                    deviceId = deviceId,
                    key = Base64.getDecoder().decode(json.getString("key")),
                    deviceName = json.optString("deviceName"),
                    pairedAtUtcMillis = json.optLong("pairedAtUtcMillis"),
                )
            }
        } catch (_: Exception) {
            // Fichier absent ou corrompu : aucun poste appairé
        }
    }

    fun tryGetKey(deviceId: UUID): ByteArray? = synchronized(devices) { devices[deviceId]?.key }

    /** Garde [device] (remplace un appairage précédent du même poste) et réécrit le fichier. */
    fun add(device: AuthorizedDevice) = synchronized(devices) {
        devices[device.deviceId] = device
        try {
            file.writeText(JSONArray(devices.values.map {
                JSONObject()
                    .put("deviceId", it.deviceId.toString())
                    .put("key", Base64.getEncoder().encodeToString(it.key))
                    .put("deviceName", it.deviceName)
                    .put("pairedAtUtcMillis", it.pairedAtUtcMillis)
            }).toString())
        } catch (_: Exception) {
            // Silencieux, comme DemoConfigStore
        }
    }
}
