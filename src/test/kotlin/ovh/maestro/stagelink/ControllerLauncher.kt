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
 * writes its screen to target/controller.png every second for N seconds (README).
 */
@RunWith(RobolectricTestRunner::class)
class ControllerLauncher {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = System.currentTimeMillis() + System.getProperty("seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            ComposeHost.of(controller.get())!!.writePng(File("target/controller.png"))
            Thread.sleep(1000)
        }
        controller.destroy()
    }
}
