/*
 * Draws the connection form and routes its actions to the callbacks. The IP and port fields feed
 * Connect, which is swapped for Disconnect whenever the status is neither absent nor
 * user-disconnected. The status and pairing result passed in decide the status line, the denial
 * text and whether the code dialog is open. All field and dialog state lives in remember, so it
 * survives recomposition but not leaving the composition. statusText maps each
 * ConnectionStatusKind to its string resource, and PairingDialog collects a code for onSubmitCode.
 */
package ovh.maestro.stagelink.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ovh.maestro.stagelink.R
import ovh.maestro.stagelink.net.ConnectionStatusEvent
import ovh.maestro.stagelink.net.ConnectionStatusKind
import ovh.maestro.stagelink.protocol.PairingResult
import ovh.maestro.stagelink.protocol.PairingStatus

/** Default port of the server's control socket. */
private const val CONTROL_PORT = 8765

/**
 * STAGELINK — écran de connexion : IP et port, Se connecter / Se déconnecter, statut de la
 * connexion, issue de l'appairage (dialogue du code sur NEEDS_CODE / INVALID_CODE) et langue.
 */
@Composable
fun ConnectScreen(
    status: ConnectionStatusEvent?,
    pairing: PairingResult?,
    onConnect: (host: String, port: Int) -> Unit,
    onDisconnect: () -> Unit,
    onSubmitCode: (String) -> Unit,
) {
    // Typed text is kept exactly as entered; trimming happens only when it is sent or parsed.
    var ip by remember { mutableStateOf("") }
    // Starts at the default control port and is held as text, so the field can hold partial or
    // invalid input.
    var port by remember { mutableStateOf(CONTROL_PORT.toString()) }
    // Used only for the language button's label; it is set again below when a new language is
    // applied.
    var language by remember { mutableStateOf(currentAppLanguage()) }
    var choosingLanguage by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                ip, { ip = it }, Modifier.fillMaxWidth(),
                label = ComposableSingletonsConnectScreenKt.ipLabel, singleLine = true,
            )
            OutlinedTextField(
                port, { port = it }, Modifier.fillMaxWidth(),
                label = ComposableSingletonsConnectScreenKt.portLabel, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // This is null for an empty field, a non-numeric entry or a value beyond Int, such as
            // "" or "80a". Connect is disabled in those cases, which is what makes the !! below
            // hold.
            val portNumber = port.trim().toIntOrNull()
            // The client keeps trying until an explicit disconnect, so only that shows Connect again.
            if (status == null || status.kind == ConnectionStatusKind.USER_DISCONNECTED) {
                Button(
                    { onConnect(ip.trim(), portNumber!!) },
                    enabled = ip.isNotBlank() && portNumber != null,
                    content = ComposableSingletonsConnectScreenKt.connectButtonLabel,
                )
            } else {
                // Every other kind gets Disconnect, including CONNECTING and CONNECTION_LOST, so
                // the user can stop the retries.
                Button(onDisconnect, content = ComposableSingletonsConnectScreenKt.disconnectButtonLabel)
            }
            // With no status yet, no status Text is composed at all.
            if (status != null) Text(statusText(status))
            // In the non-null branches pairing is smart-cast to non-null, so pairing.message and
            // pairing.status are read directly.
            when (pairing?.status) {
                PairingStatus.DENIED -> Text(
                    stringResource(R.string.pairing_denied, pairing.message),
                    color = MaterialTheme.colorScheme.error,
                )
                // Both statuses share one call site. When NEEDS_CODE turns into INVALID_CODE, the
                // same dialog stays up with its remembered text and only adds the error line.
                PairingStatus.NEEDS_CODE, PairingStatus.INVALID_CODE ->
                    PairingDialog(pairing.status == PairingStatus.INVALID_CODE, onSubmitCode, onDisconnect)
                // Approved, MainActivity shows the remote screen instead.
                PairingStatus.APPROVED, null -> {}
            }
            // The label follows the local language state; after picking Français, the button shows
            // that entry's name.
            OutlinedButton({ choosingLanguage = true }) { Text(stringResource(language.nameRes)) }
        }
    }
    // Composed outside the Surface. Dismissing it, by tapping outside or by Cancel, only closes it
    // and leaves the language unchanged.
    if (choosingLanguage) {
        // There is no confirm button; picking an entry is the confirmation.
        AlertDialog(
            onDismissRequest = { choosingLanguage = false },
            confirmButton = {},
            dismissButton = {
                TextButton(
                    { choosingLanguage = false },
                    content = ComposableSingletonsConnectScreenKt.languageCancelButtonLabel,
                )
            },
            title = ComposableSingletonsConnectScreenKt.languageDialogTitle,
            text = {
                Column {
                    // Lists every AppLanguage entry in declaration order, each labelled by its own
                    // name resource.
                    AppLanguage.entries.forEach {
                        TextButton({
                            // The language is applied first, then the local state is updated so
                            // the button label matches and the dialog closes.
                            applyAppLanguage(it)
                            language = it
                            choosingLanguage = false
                        }) { Text(stringResource(it.nameRes)) }
                    }
                }
            },
        )
    }
}

/**
 * Composable because stringResource reads the current configuration, so the text follows the app
 * language.
 */
@Composable
internal fun statusText(status: ConnectionStatusEvent): String = when (status.kind) {
    ConnectionStatusKind.CONNECTING -> stringResource(R.string.status_connecting, status.host!!, status.port!!)
    ConnectionStatusKind.CONNECTED -> stringResource(R.string.status_connected)
    // A missing error message becomes "" and a missing retry delay becomes 0.0, so the format
    // always gets both arguments.
    ConnectionStatusKind.CONNECTION_LOST ->
        stringResource(R.string.status_lost, status.errorMessage.orEmpty(), status.retryDelaySeconds ?: 0.0)
    ConnectionStatusKind.CLOSED_BY_SERVER -> stringResource(R.string.status_closed)
    ConnectionStatusKind.USER_DISCONNECTED -> stringResource(R.string.status_disconnected)
}

/** Asks for the code the server shows; Cancel disconnects. */
@Composable
private fun PairingDialog(invalidCode: Boolean, onSubmit: (String) -> Unit, onCancel: () -> Unit) {
    // Kept while the dialog stays composed, so a rejected code stays in the field for editing.
    var code by remember { mutableStateOf("") }
    // Validate sends the trimmed code, so " 123456 " becomes "123456"; an empty code is sent as
    // is. Dismissing the dialog counts as Cancel and disconnects.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton({ onSubmit(code.trim()) }, content = ComposableSingletonsConnectScreenKt.validateButtonLabel)
        },
        dismissButton = {
            TextButton(onCancel, content = ComposableSingletonsConnectScreenKt.pairingCancelButtonLabel)
        },
        title = ComposableSingletonsConnectScreenKt.pairingDialogTitle,
        text = {
            Column {
                // The error line appears only for INVALID_CODE, above the field.
                if (invalidCode) {
                    Text(stringResource(R.string.pairing_invalid_code), color = MaterialTheme.colorScheme.error)
                }
                OutlinedTextField(
                    code, { code = it },
                    label = { Text(stringResource(R.string.pairing_code_label)) }, singleLine = true,
                )
            }
        },
    )
}
