/*
 * Holds fixed composable content for the file picker screen as lambdas stored once in a singleton
 * object, so callers reuse the same instances across recompositions. Each lambda reads its text or
 * icon from Android resources when it is composed, so the labels follow the current locale.
 */
package ovh.maestro.stagelink.server.ui.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import ovh.maestro.stagelink.server.R
import ovh.maestro.stagelink.server.ui.StageLinkColors

internal object ComposableSingletonsFilePickerScreenKt {
    @JvmField
    val changeRootButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.file_picker_change_root)) }

    /**
     * Passing a content description lets accessibility services announce the back label.
     */
    @JvmField
    val backIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_back), stringResource(R.string.btn_back), tint = StageLinkColors.text) }

    /**
     * The label is centered in case it wraps inside a narrow button.
     */
    @JvmField
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.btn_cancel), textAlign = TextAlign.Center) }

    /**
     * The three lines stack in the column at full width, and the last one uses the muted color and
     * smaller label style.
     */
    @JvmField
    val helpPanel: @Composable ColumnScope.() -> Unit = {
        Text(stringResource(R.string.file_picker_help_title), modifier = Modifier.fillMaxWidth(), color = StageLinkColors.text, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.file_picker_help_body), modifier = Modifier.fillMaxWidth(), color = StageLinkColors.text, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.file_picker_help_secondary), modifier = Modifier.fillMaxWidth(), color = StageLinkColors.muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
    }
}
