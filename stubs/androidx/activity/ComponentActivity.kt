// Stand-in for androidx.activity's ComponentActivity (not served by the registries here): a
// framework Activity that hands activity results to the launchers of
// rememberLauncherForActivityResult and closes its Compose host when destroyed.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.ComposeHost

open class ComponentActivity : Activity() {
    private var nextRequestCode = 0xA000
    private val resultCallbacks = HashMap<Int, (Int, Intent?) -> Unit>()

    internal fun startForResult(intent: Intent, callback: (Int, Intent?) -> Unit) {
        val requestCode = nextRequestCode++
        resultCallbacks[requestCode] = callback
        startActivityForResult(intent, requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        resultCallbacks.remove(requestCode)?.invoke(resultCode, data)
    }

    override fun onDestroy() {
        ComposeHost.of(this)?.close()
        super.onDestroy()
    }
}
