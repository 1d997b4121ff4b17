/*
 * One folder or file shown by the picker, with its Uri.
 */
package ovh.maestro.stagelink.server.ui.sections

import android.net.Uri

internal data class FilePickerEntry(
    val uri: Uri,
    val documentId: String,
    val name: String,
    val isDirectory: Boolean,
    val size: Long,
)
