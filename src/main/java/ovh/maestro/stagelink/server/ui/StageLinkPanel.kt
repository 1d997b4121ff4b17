/*
 * Draws each block of the server screens as a full-width rounded panel. ServerScreen and
 * FilePickerScreen pass their blocks as ColumnScope lambdas, so the content can use column
 * modifiers such as align.
 */
package ovh.maestro.stagelink.server.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A block of the server screen: its content centred in a column on the panel colour. */
@Composable
fun StageLinkPanel(content: @Composable ColumnScope.() -> Unit) {
    // The background is set before the padding so the colour covers the padded area too; children
    // are spaced 8dp apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(StageLinkColors.panel, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}
