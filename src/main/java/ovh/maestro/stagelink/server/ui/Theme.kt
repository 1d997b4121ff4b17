/*
 * Builds one fixed dark Material 3 color scheme from StageLinkColors and applies it to composable
 * content through MaterialTheme.
 */
package ovh.maestro.stagelink.server.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Built once at file level and shared by every StageLinkTheme call; any color role not set here
 * keeps its darkColorScheme default.
 */
private val StageLinkColorScheme = darkColorScheme(
    primary = StageLinkColors.accent,
    onPrimary = StageLinkColors.accentText,
    secondary = StageLinkColors.accent2,
    background = StageLinkColors.background,
    onBackground = StageLinkColors.text,
    surface = StageLinkColors.panel,
    onSurface = StageLinkColors.text,
    surfaceVariant = StageLinkColors.panel2,
    error = StageLinkColors.danger,
)

/**
 * Changes only the colors; typography and shapes stay at MaterialTheme defaults.
 */
@Composable
fun StageLinkTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = StageLinkColorScheme,
        content = content,
    )
}
