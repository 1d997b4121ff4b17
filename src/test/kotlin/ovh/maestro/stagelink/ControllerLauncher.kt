package ovh.maestro.stagelink

import android.os.Looper
import androidx.activity.compose.ComposeHost
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the controller under Robolectric (no window): `mvn test -Dtest=ControllerLauncher -Dseconds=N`
 * writes its screen to target/controller.png every second for N seconds (README). With `-Dhost=IP` it
 * connects to that host's control port 8765, and with `-Dcode=CODE` it answers the pairing dialog.
 */
@RunWith(RobolectricTestRunner::class)
class ControllerLauncher {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = ComposeHost.of(controller.get())!!
        System.getProperty("host")?.let { screen.input("IP address", it); screen.click("Connect") }
        var code = System.getProperty("code")
        val end = System.currentTimeMillis() + System.getProperty("seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (code != null && "Validate" in screen.texts()) {
                screen.input("Code", code)
                screen.click("Validate")
                code = null
            }
            screen.writePng(File("target/controller.png"))
            Thread.sleep(1000)
        }
        controller.destroy()
    }
}
