/*
 * Holds the files section's fixed composable lambdas as single shared instances. The two panels
 * read ServerSession's Compose-state texts, so they recompose whenever a transfer updates them.
 * FilesPanels exposes them as ServerActivityPanel and TransferStatusPanel.
 */
package ovh.maestro.stagelink.server.ui.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import ovh.maestro.stagelink.server.R
import ovh.maestro.stagelink.server.net.ServerSession
import ovh.maestro.stagelink.server.ui.CenteredText
import ovh.maestro.stagelink.server.ui.StageLinkColors

internal object ComposableSingletonsFilesSectionKt {
    /**
     * A RowScope lambda, so it can be passed straight to a Button as its content.
     */
    @JvmField
    val sendFolderButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.btn_send_folder), textAlign = TextAlign.Center) }

    /**
     * Shows the placeholder string whenever lastFileReceivedText is null.
     */
    @JvmField
    val lastFileReceivedPanel: @Composable ColumnScope.() -> Unit = {
        CenteredText(ServerSession.lastFileReceivedText ?: stringResource(R.string.files_last_received_placeholder), color = StageLinkColors.accent)
    }

    /**
     * Same fallback for the push status: the placeholder appears while lastFilePushText is null.
     */
    @JvmField
    val pushStatusPanel: @Composable ColumnScope.() -> Unit = {
        CenteredText(ServerSession.lastFilePushText ?: stringResource(R.string.files_push_placeholder), color = StageLinkColors.accent)
    }
}
