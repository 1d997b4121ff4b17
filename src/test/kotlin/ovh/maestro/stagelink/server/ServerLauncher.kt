package ovh.maestro.stagelink.server

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.compose.ComposeHost
import com.android.externalstorage.ExternalStorageProvider
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ovh.maestro.stagelink.Services
import ovh.maestro.stagelink.serveStorage
import ovh.maestro.stagelink.stubs.ScreenCaptureStandIn

/**
 * Starts the server under Robolectric (no window): `mvn test -Dtest=ServerLauncher -Dseconds=N
 * [-Dfolder=DIR]` listens on 8765 and 8766 and writes its screen to target/server.png every second
 * for N seconds (README). As no one can click, it plays the user's part once: it picks DIR (or an
 * empty temp folder) as the shared folder and starts sharing, accepting the capture consent.
 */
@RunWith(RobolectricTestRunner::class)
class ServerLauncher {
    @Test
    fun run() {
        serveStorage(System.getProperty("folder")?.let { File(it).absoluteFile } ?: Files.createTempDirectory("shared").toFile())
        val server = Robolectric.buildActivity(ServerActivity::class.java).setup()
        val activity = shadowOf(server.get())
        val host = ComposeHost.of(server.get())!!
        fun answer(data: Intent) = activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        host.click("Choose the shared folder")
        answer(Intent().setData(ExternalStorageProvider.treeUri("")))
        host.click("Start sharing")
        host.click("Continue")
        answer(ScreenCaptureStandIn.consentResult())
        Services().use { services ->
            val end = System.currentTimeMillis() + System.getProperty("seconds", "60").toLong() * 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                services.run()
                host.writePng(File("target/server.png"))
                Thread.sleep(1000)
            }
        }
        server.destroy()
    }
}
