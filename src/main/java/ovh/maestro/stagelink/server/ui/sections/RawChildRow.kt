/*
 * Holds one child entry: a required document id plus a display name, MIME type and size, each of
 * which may be null.
 */
package ovh.maestro.stagelink.server.ui.sections

data class RawChildRow(
    val documentId: String,
    val displayName: String?,
    val mimeType: String?,
    val size: Long?,
)
