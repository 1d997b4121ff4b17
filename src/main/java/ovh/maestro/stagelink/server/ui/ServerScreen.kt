/*
 * Builds the server's only screen as a scrolling column of panels: the pairing code with a button
 * for a new one, the remote-control state with a link to accessibility settings, the Start/Stop
 * sharing button, and the files section. Two activity-result launchers handle the side flows. The
 * folder picker saves the chosen tree URI to preferences and into state, and the capture launcher
 * hands a granted consent to ScreenShareService. Sharing always starts through a notice dialog, so
 * capture is requested only after the user confirms it.
 */
package ovh.maestro.stagelink.server.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ovh.maestro.stagelink.server.R
import ovh.maestro.stagelink.server.accessibility.RemoteInputAccessibilityService
import ovh.maestro.stagelink.server.net.FolderTransferHelper
import ovh.maestro.stagelink.server.net.ServerSession
import ovh.maestro.stagelink.server.ui.sections.FilesSection
import ovh.maestro.stagelink.server.video.ScreenShareService

/**
 * Private preferences file that keeps the chosen shared root between launches.
 */
private const val PREFS = "stagelink-server"
/**
 * Key of the root URI, stored in its string form.
 */
private const val KEY_ROOT = "sharedFolderRoot"

/**
 * L'écran du serveur : le code d'appairage, l'état du contrôle à distance, le partage d'écran (avis
 * sur le contenu protégé, puis consentement de capture) et les fichiers partagés, dont le dossier
 * racine choisi est gardé (permission persistante et préférences).
 */
@Composable
fun ServerScreen() {
    val context = LocalContext.current
    // Fixed button contents and the notice text used by the buttons and the dialog below.
    val labels = ComposableSingletonsServerScreenKt
    val prefs = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    // Restored from the saved string; it stays null until a folder has been chosen once.
    var root by remember { mutableStateOf(prefs.getString(KEY_ROOT, null)?.let(Uri::parse)) }
    // Keyed on root, so the display name is looked up again only when the folder changes.
    val rootName = remember(root) { root?.let { FolderTransferHelper.rootName(context, it) } }
    val chooseRoot = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Without a persistable grant the tree URI is readable only in this process. Taking
            // the grant before saving keeps the stored URI usable after a restart.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            prefs.edit().putString(KEY_ROOT, uri.toString()).apply()
            // Assigning the state recomposes the screen and refreshes rootName.
            root = uri
        }
    }
    val capture = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val data = it.data
        // A cancelled or refused consent comes back with another result code or no data, and then
        // nothing starts.
        if (it.resultCode == Activity.RESULT_OK && data != null) ScreenShareService.start(context, it.resultCode, data)
    }
    var notice by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(StageLinkColors.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StageLinkPanel {
            // controlServer is lateinit, so ServerSession.init must have run before this screen
            // composes. A null code shows the no-code text.
            val code = ServerSession.controlServer.pairingCode
            CenteredText(
                text = code?.let { stringResource(R.string.pairing_code_value, it) } ?: stringResource(R.string.pairing_code_none),
                style = MaterialTheme.typography.titleLarge,
                color = StageLinkColors.accent,
            )
            Button(onClick = ServerSession.controlServer::newCode, content = labels.newCodeButtonLabel)
        }
        StageLinkPanel {
            val active = RemoteInputAccessibilityService.instance != null
            CenteredText(
                text = stringResource(if (active) R.string.remote_control_active else R.string.remote_control_inactive),
                color = if (active) StageLinkColors.positive else StageLinkColors.text,
            )
            Button(
                onClick = { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                content = labels.openAccessibilitySettingsButtonLabel,
            )
            // sharing is Compose state that the service sets, so this button switches to Stop once
            // capture runs and back when it ends.
            if (ScreenShareService.sharing) {
                Button(onClick = { ScreenShareService.stop(context) }) { Text(stringResource(R.string.btn_stop_sharing)) }
            } else {
                // Only opens the notice; capture is requested from the notice's confirm button.
                Button(onClick = { notice = true }) { Text(stringResource(R.string.btn_start_sharing)) }
            }
        }
        // The current root is passed as the picker's starting folder; when it is null, the system
        // chooses where to start.
        FilesSection(root, rootName, onChooseRoot = { chooseRoot.launch(root) })
    }

    if (notice) {
        // Confirm closes the dialog, then launches the system capture consent, whose result
        // reaches the capture launcher above. Dismissing or cancelling only closes the dialog.
        AlertDialog(
            onDismissRequest = { notice = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        notice = false
                        capture.launch(context.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent())
                    },
                    content = labels.continueButtonLabel,
                )
            },
            dismissButton = { TextButton(onClick = { notice = false }, content = labels.noticeCancelButtonLabel) },
            text = labels.protectedContentNotice,
        )
    }
}
