/*
 * Keeps the open folder as a stack of document IDs that starts at the tree's root, lists the
 * children of the top one through FolderTransferHelper and turns each child into a
 * FilePickerEntry. A tap pushes a folder onto the stack or toggles a file in the selection, and
 * the back icon pops the stack. send() finds the active device and its key, then streams each
 * selected file through FilePushSender in a coroutine. It reports progress and the final count
 * through ServerSession.lastFilePushText, which the status panel at the bottom shows.
 */
package ovh.maestro.stagelink.server.ui.sections

import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ovh.maestro.stagelink.server.R
import ovh.maestro.stagelink.server.net.FilePushSender
import ovh.maestro.stagelink.server.net.FolderTransferHelper
import ovh.maestro.stagelink.server.net.ServerSession
import ovh.maestro.stagelink.server.ui.CenteredText
import ovh.maestro.stagelink.server.ui.StageLinkColors
import ovh.maestro.stagelink.server.ui.StageLinkPanel

/**
 * The in-app browser of the shared root: a folder opens on a tap and the back icon goes up (at the
 * root it closes); files are selected on a tap, several at once, and sent one after another to the
 * first active device, as FilesSection sends a folder.
 */
@Composable
fun FilePickerScreen(sharedRootUri: Uri, onClose: () -> Unit, onChangeRoot: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts again at the tree's root document whenever a different root is passed in.
    val path = remember(sharedRootUri) { mutableStateListOf(DocumentsContract.getTreeDocumentId(sharedRootUri)) }
    // Keyed on the current folder, so the list is read again only when the top of the stack
    // changes; the listing runs during composition.
    val entries = remember(path.last()) {
        // A missing name falls back to the document ID and a missing size to 0; only the directory
        // MIME type marks a folder.
        FolderTransferHelper.children(context, sharedRootUri, path.last()).map {
            FilePickerEntry(
                DocumentsContract.buildDocumentUriUsingTree(sharedRootUri, it.documentId), it.documentId,
                it.displayName ?: it.documentId, it.mimeType == DocumentsContract.Document.MIME_TYPE_DIR, it.size ?: 0,
            )
        }
    }
    // Not keyed on the folder, so the selection is kept while browsing other folders.
    val selected = remember { mutableStateListOf<FilePickerEntry>() }

    fun send() {
        // When there is no active device or no key for it, only the status text changes and the
        // selection stays as it is.
        val (deviceId, host) = ServerSession.controlServer.firstActiveDevice() ?: run {
            ServerSession.lastFilePushText = context.getString(R.string.folder_push_no_client)
            return
        }
        val key = ServerSession.pairingStore.tryGetKey(deviceId) ?: run {
            ServerSession.lastFilePushText = context.getString(R.string.folder_push_missing_device)
            return
        }
        // Copied before clearing, so the coroutine works on a fixed list while the UI shows an
        // empty selection at once.
        val files = selected.toList()
        selected.clear()
        scope.launch {
            var accepted = 0
            // Files are sent one after another. The last argument counts the files still to come,
            // so for three files it is 2, then 1, then 0.
            files.forEachIndexed { index, file ->
                ServerSession.lastFilePushText = context.getString(R.string.files_push_sending, file.name)
                // A file that cannot be opened or sent is skipped.
                runCatching {
                    // A null stream fails the !! check and runCatching skips that file; use closes
                    // the stream after the send.
                    context.contentResolver.openInputStream(file.uri)!!.use { input ->
                        val result = FilePushSender.sendFile(
                            context, host.hostAddress ?: host.toString(), 8768, deviceId, key,
                            file.name, file.size, input, files.size - 1 - index,
                        )
                        if (result.accepted) accepted++
                    }
                }
            }
            // Counts only accepted files: three files sent with one refused or failed gives 2.
            ServerSession.lastFilePushText = context.getString(R.string.files_push_result, accepted)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StageLinkPanel(ComposableSingletonsFilePickerScreenKt.helpPanel)
        // Pops one folder level; at the root, the back icon closes the picker instead.
        IconButton(
            onClick = { if (path.size > 1) path.removeAt(path.lastIndex) else onClose() },
            modifier = Modifier.align(Alignment.Start),
            content = ComposableSingletonsFilePickerScreenKt.backIcon,
        )
        val rowWidth = Modifier.fillMaxWidth(0.85f)
        entries.forEach { entry ->
            OutlinedButton(
                onClick = {
                    when {
                        entry.isDirectory -> path += entry.documentId
                        entry in selected -> selected -= entry
                        else -> selected += entry
                    }
                },
                modifier = rowWidth,
            ) {
                // Folders end with a slash and selected files get a check mark, so both states can
                // be told apart in the list.
                OutlinedFileRow(if (entry.isDirectory) "${entry.name}/" else if (entry in selected) "✓ ${entry.name}" else entry.name)
            }
        }
        CenteredText(
            text = stringResource(R.string.files_multiselect_hint),
            style = MaterialTheme.typography.bodySmall,
            color = StageLinkColors.muted,
        )
        // Stays disabled until at least one file is selected.
        Button(onClick = { send() }, enabled = selected.isNotEmpty(), modifier = rowWidth) {
            Text(stringResource(R.string.btn_send_file))
        }
        OutlinedButton(onClick = onChangeRoot, modifier = rowWidth, content = ComposableSingletonsFilePickerScreenKt.changeRootButtonLabel)
        OutlinedButton(onClick = onClose, modifier = rowWidth, content = ComposableSingletonsFilePickerScreenKt.cancelButtonLabel)
        StageLinkPanel { TransferStatusPanel() }
    }
}
