package ovh.maestro.stagelink.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds one button-content lambda whose label is a literal string, not a resource, so it ignores
 * the app language.
 */
internal object ComposableSingletonsVideoSurfaceKt {
  internal val diagnosticButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Diagnostic")
  }
}
