package ovh.maestro.stagelink.server.security

import java.security.MessageDigest

/**
 * Seals a JSON text so that an edit of the stored file is seen: the text is followed by a line
 * holding the SHA-256 of the text, in hex. [tryUnwrap] gives the text back only when the seal still
 * matches it.
 */
object TamperEvidentStorage {
    private const val SEPARATOR = "\n"

    fun wrap(json: String): String = json + SEPARATOR + seal(json)

    fun tryUnwrap(stored: String): String? {
        val at = stored.lastIndexOf(SEPARATOR)
        if (at < 0) return null
        val json = stored.substring(0, at)
        return json.takeIf { seal(it) == stored.substring(at + SEPARATOR.length) }
    }

    private fun seal(json: String): String =
        MessageDigest.getInstance("SHA-256").digest(json.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
