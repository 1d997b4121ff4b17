/*
 * Renders the shared-files section of the server screen and starts folder pushes to a connected
 * client. When the browse flag is set and a shared root exists, the in-app file browser replaces
 * the section; otherwise the section shows panels and buttons. Picking a folder through the system
 * tree picker runs a fixed chain of checks: active device, then its pairing key, then a non-empty
 * file list. Files are then sent one at a time in a coroutine. Every step reports progress or
 * failure by writing ServerSession.lastFilePushText, the status text shared with other parts of
 * the server.
 */
package ovh.maestro.stagelink.server.ui.sections

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ovh.maestro.stagelink.server.R
import ovh.maestro.stagelink.server.net.FilePushSender
import ovh.maestro.stagelink.server.net.FolderTransferHelper
import ovh.maestro.stagelink.server.net.ServerSession
import ovh.maestro.stagelink.server.ui.CenteredText
import ovh.maestro.stagelink.server.ui.StageLinkColors
import ovh.maestro.stagelink.server.ui.StageLinkPanel

@Composable
fun FilesSection(
    sharedFolderRoot: Uri?,
    sharedFolderName: String?,
    onChooseRoot: () -> Unit,
    onPickerActiveChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    // This scope lives as long as FilesSection stays in composition, so a push in progress
    // survives switching to the browser and back.
    val scope = rememberCoroutineScope()

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) onPick@{ uri ->
        if (uri == null) return@onPick
        // The target is the first active device, and its address is reused for every file in this
        // push.
        val (deviceId, host) = ServerSession.controlServer.firstActiveDevice() ?: run {
            ServerSession.lastFilePushText = context.getString(R.string.folder_push_no_client)
            return@onPick
        }
        // The pairing key is checked before the folder is walked, so a push is refused early when
        // the key cannot be found.
        val key = ServerSession.pairingStore.tryGetKey(deviceId) ?: run {
            ServerSession.lastFilePushText = context.getString(R.string.folder_push_missing_device)
            return@onPick
        }
        // The walk runs synchronously in the result callback, before any coroutine is started.
        val files = FolderTransferHelper.walk(context, uri)
        if (files.isEmpty()) {
            ServerSession.lastFilePushText = context.getString(R.string.folder_push_empty)
            return@onPick
        }
        // Files are sent one after another, never in parallel, so the status text always names the
        // file currently being sent.
        scope.launch {
            var accepted = 0
            files.forEachIndexed { index, file ->
                ServerSession.lastFilePushText = context.getString(
                    R.string.files_push_sending,
                    file.relativePath,
                )
                try {
                    // When no stream can be opened, only this file is skipped and it is not
                    // counted as accepted.
                    val stream = context.contentResolver.openInputStream(file.uri)
                        ?: return@forEachIndexed
                    stream.use { input ->
                        val result = FilePushSender.sendFile(
                            context = context,
                            host = host.hostAddress ?: host.toString(),
                            port = 8768,
                            deviceId = deviceId,
                            deviceKey = key,
                            relativePath = file.relativePath,
                            sizeBytes = file.size,
                            input = input,
                            remainingFilesAfterThis = files.size - 1 - index,
                        )
                        // Only files the receiver accepted are counted. Files that are rejected,
                        // that throw or that cannot be opened lower the final count.
                        if (result.accepted) accepted++
                    }
                } catch (e: Exception) {
                    // A file that cannot be opened or sent is skipped.
                }
            }
            // The label is the first path segment of the first file, so "Setlist/intro.wav" gives
            // "Setlist". A path without a slash is used whole.
            val topFolder = files.firstOrNull()?.relativePath?.substringBefore('/') ?: "dossier"
            ServerSession.lastFilePushText = context.getString(
                R.string.folder_push_result,
                topFolder,
                accepted,
            )
        }
    }

    // This is kept only in composition memory, so the browser starts closed again whenever the
    // section is recreated.
    var filePickerActive by remember { mutableStateOf(false) }
    val sharedRootReady = sharedFolderRoot != null

    // The in-app file browser replaces the whole section while it is open.
    if (filePickerActive && sharedFolderRoot != null) {
        // Because the key is Unit, true is reported once when the browser appears. False is
        // reported when this branch leaves composition, whether the browser was closed or the root
        // is being changed.
        DisposableEffect(Unit) {
            onPickerActiveChange(true)
            onDispose { onPickerActiveChange(false) }
        }
        FilePickerScreen(
            sharedRootUri = sharedFolderRoot,
            onClose = { filePickerActive = false },
            onChangeRoot = {
                filePickerActive = false
                onChooseRoot()
            },
        )
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            StageLinkPanel {
                CenteredText(
                    text = stringResource(R.string.shared_files_title),
                    style = MaterialTheme.typography.titleMedium,
                    color = StageLinkColors.accent,
                )
                CenteredText(
                    text = sharedFolderName ?: stringResource(R.string.shared_folder_none),
                    color = if (sharedFolderName != null) StageLinkColors.positive else StageLinkColors.text,
                )
                if (!sharedRootReady) {
                    // Shown only until a shared root folder has been chosen.
                    CenteredText(
                        text = stringResource(R.string.file_picker_root_explanation),
                        style = MaterialTheme.typography.bodySmall,
                        color = StageLinkColors.text,
                    )
                }
                // The same button opens the browser once a root exists, and otherwise asks for a
                // root to be chosen.
                Button(
                    onClick = {
                        if (sharedRootReady) filePickerActive = true else onChooseRoot()
                    },
                    modifier = Modifier
                        .fillMaxWidth(0.85f)
                        .widthIn(max = 360.dp),
                ) {
                    Text(
                        if (sharedRootReady) {
                            stringResource(R.string.btn_browse_shared_files)
                        } else {
                            stringResource(R.string.file_picker_choose_root)
                        },
                        textAlign = TextAlign.Center,
                    )
                }
                if (sharedRootReady) {
                    CenteredText(
                        text = stringResource(R.string.files_multiselect_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = StageLinkColors.muted,
                    )
                }
            }
            Button(
                onClick = { picker.launch(null) },
                modifier = Modifier
                    .fillMaxWidth(0.85f)
                    .widthIn(max = 360.dp),
            ) {
                OutlinedFileRow(stringResource(R.string.btn_push_folder))
            }
            StageLinkPanel {
                ServerActivityPanel()
            }
            StageLinkPanel {
                TransferStatusPanel()
            }
        }
    }
}
