// Stand-in for Jetpack Compose Android's stringResource and painterResource(Int) (not served by
// the registries here): they read the Android resources of LocalContext.
package androidx.compose.ui.res

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext
import org.jetbrains.skia.Image

/** Bumped when the resources' configuration changes (the app's locales), so strings are read again. */
internal val resourcesConfigurationVersion = mutableIntStateOf(0)

@Composable
fun stringResource(@StringRes id: Int): String {
    resourcesConfigurationVersion.intValue
    return LocalContext.current.resources.getString(id)
}

@Composable
fun stringResource(@StringRes id: Int, vararg formatArgs: Any): String {
    resourcesConfigurationVersion.intValue
    return LocalContext.current.resources.getString(id, *formatArgs)
}

/** Bitmap drawables (PNG, JPEG) only. */
@Composable
fun painterResource(@DrawableRes id: Int): Painter {
    val resources = LocalContext.current.resources
    return remember(id) {
        val bytes = resources.openRawResource(id).use { it.readBytes() }
        BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }
}
