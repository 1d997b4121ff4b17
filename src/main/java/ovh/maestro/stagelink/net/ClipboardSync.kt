package ovh.maestro.stagelink.net

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps the device clipboard and the server's in step, from its creation until [scope] ends: text
 * from the server ([ControlClient.textReceived]) becomes the primary clip, and a new primary clip
 * of the device goes to the server ([ControlClient.sendTextSync]), unless it is the text just
 * received.
 */
class ClipboardSync(context: Context, scope: CoroutineScope, control: ControlClient) {
    init {
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        var received: String? = null
        val listener = ClipboardManager.OnPrimaryClipChangedListener {
            val clip = clipboard.primaryClip?.takeIf { it.itemCount > 0 }
            val text = clip?.getItemAt(0)?.coerceToText(context)?.toString()
            if (text != null && text != received) control.sendTextSync(text.toByteArray())
        }
        clipboard.addPrimaryClipChangedListener(listener)
        scope.launch(Dispatchers.Main) {
            try {
                control.textReceived.collect {
                    received = it
                    clipboard.setPrimaryClip(ClipData.newPlainText("StageLink", it))
                }
            } finally {
                clipboard.removePrimaryClipChangedListener(listener)
            }
        }
    }
}
