// Stand-in for Jetpack Compose Android's LocalContext (not served by the registries here): the
// Context of the hosting activity, provided by the setContent stand-in.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext: ProvidableCompositionLocal<Context> =
    staticCompositionLocalOf { error("CompositionLocal LocalContext not present") }
