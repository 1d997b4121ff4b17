/*
 * Builds one dark Material 3 color scheme from the StageLink palette and wraps content in
 * MaterialTheme, so nested composables read these colors through MaterialTheme.colorScheme.
 */
package ovh.maestro.stagelink.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not named here keep darkColorScheme's defaults; Muted and Blue get no role, so code must
 * refer to them directly.
 */
private val StageLinkColorScheme: ColorScheme = darkColorScheme(
    primary = StageLinkColors.Accent,
    onPrimary = StageLinkColors.AccentText,
    secondary = StageLinkColors.Accent2,
    background = StageLinkColors.Background,
    onBackground = StageLinkColors.Text,
    surface = StageLinkColors.Panel,
    onSurface = StageLinkColors.Text,
    surfaceVariant = StageLinkColors.Panel2,
    error = StageLinkColors.Danger,
)

@Composable
fun StageLinkTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = StageLinkColorScheme,
        content = content,
    )
}
