package ovh.maestro.stagelink.server.ui.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

/** One line of a file list (an entry of the picker, the push button's label), centred on one line. */
@Composable
fun OutlinedFileRow(text: String) {
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
}

/** The last file received, or its placeholder. */
@Composable
fun ColumnScope.ServerActivityPanel() = ComposableSingletonsFilesSectionKt.lastFileReceivedPanel(this)

/** The push status, or its placeholder. */
@Composable
fun ColumnScope.TransferStatusPanel() = ComposableSingletonsFilesSectionKt.pushStatusPanel(this)
