// Stand-in for androidx.activity.compose's setContent (not served by the registries here). Android
// draws Compose in the activity's window; here the composition is hosted offscreen by Compose
// desktop's ImageComposeScene (ComposeHost), with LocalContext set to the activity, so that a
// caller can render the current screen to a PNG and send pointer events or semantics actions.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import java.io.File
import java.util.WeakHashMap
import org.jetbrains.skia.EncodedImageFormat

@Suppress("UNUSED_PARAMETER")
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val host = ComposeHost.of(this)
    if (host != null) host.setContent(content) else ComposeHost(this, content)
}

/** The offscreen window of one activity: a phone-sized scene, 1080 x 2340 px at density 2.625. */
class ComposeHost internal constructor(val activity: ComponentActivity, content: @Composable () -> Unit) {
    private val scene = ImageComposeScene(WIDTH, HEIGHT, Density(DENSITY)) { provide(content) }

    init {
        AppCompatDelegate.applyTo(activity)
        synchronized(hosts) { hosts[activity] = this }
        render()
    }

    @Composable
    private fun provide(content: @Composable () -> Unit) =
        CompositionLocalProvider(LocalContext provides activity, content = content)

    internal fun setContent(content: @Composable () -> Unit) = scene.setContent { provide(content) }

    /** Recomposes, lays out and draws what changed since the last frame. */
    fun render(): org.jetbrains.skia.Image = scene.render(System.nanoTime())

    fun writePng(file: File) {
        file.parentFile?.mkdirs()
        file.writeBytes(render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    fun pointer(type: PointerEventType, x: Float, y: Float, scrollY: Float = 0f) {
        scene.sendPointerEvent(type, Offset(x, y), scrollDelta = Offset(0f, scrollY))
        render()
    }

    /** All semantics nodes, merged as accessibility sees them, of every layer (dialogs included). */
    fun nodes(): List<SemanticsNode> {
        render()
        return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
    }

    /** Every text and content description that is shown. */
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    private fun find(label: String, action: (SemanticsNode) -> Boolean): SemanticsNode =
        nodes().lastOrNull { node -> action(node) && label in texts(node) }
            ?: error("no node labelled \"$label\" among ${texts()}")

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Clicks the clickable node that shows [label], as an accessibility service would. */
    fun click(label: String) {
        find(label) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        render()
    }

    /** Replaces the text of the editable field labelled [label]. */
    fun input(label: String, text: String) {
        find(label) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(text))
        render()
    }

    fun close() {
        synchronized(hosts) { hosts.remove(activity) }
        scene.close()
    }

    companion object {
        const val WIDTH = 1080
        const val HEIGHT = 2340
        const val DENSITY = 2.625f
        private val hosts = WeakHashMap<ComponentActivity, ComposeHost>()

        fun of(activity: ComponentActivity): ComposeHost? = synchronized(hosts) { hosts[activity] }

        fun all(): List<ComposeHost> = synchronized(hosts) { hosts.values.toList() }
    }
}
