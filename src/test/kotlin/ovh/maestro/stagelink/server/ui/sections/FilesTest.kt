package ovh.maestro.stagelink.server.ui.sections

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import com.android.externalstorage.ExternalStorageProvider
import java.io.File
import java.nio.file.Files
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ovh.maestro.stagelink.eventually
import ovh.maestro.stagelink.serveStorage
import ovh.maestro.stagelink.net.FileReceiver
import ovh.maestro.stagelink.server.net.FolderTransferHelper
import ovh.maestro.stagelink.server.net.ServerSession
import ovh.maestro.stagelink.server.net.connect
import ovh.maestro.stagelink.server.net.hello
import ovh.maestro.stagelink.server.net.submit

/**
 * Tests the server UI's Files section against a temp storage tree. It covers walking a folder
 * tree, pushing a folder to the controller, and sending one file picked in the browser. Each test
 * starts the control server and a FileReceiver for one device. pair() connects that device, which
 * gives the receiver its key and the push a connected controller. Received files land under
 * filesDir/received.
 */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tree = ExternalStorageProvider.treeUri("Show")
    private val id = UUID.randomUUID()
    /**
     * Null until pair() runs. The receiver reads it through the lambda, so it sees the key issued
     * later.
     */
    private var key: ByteArray? = null
    private val receiver = FileReceiver(app, id) { key }
    private lateinit var activity: ComponentActivity
    private val host get() = ComposeHost.of(activity)!!

    @Before
    fun setUp() {
        // Show holds a.txt of 5 bytes and sub/b.txt of 6 bytes. Empty has no files.
        val storage = Files.createTempDirectory("storage").toFile()
        File(storage, "Show/sub").mkdirs()
        File(storage, "Empty").mkdirs()
        File(storage, "Show/a.txt").writeText("hello")
        File(storage, "Show/sub/b.txt").writeText("world!")
        serveStorage(storage)
        // The shared session and its control server are set up here, since both pair() and the
        // section use ServerSession.controlServer.
        ServerSession.init(app)
        ServerSession.controlServer.start()
        receiver.start()
        activity = Robolectric.setupActivity(ComponentActivity::class.java)
        activity.setContent { FilesSection(tree, "Show", onChooseRoot = {}) }
    }

    @After
    fun tearDown() {
        ServerSession.controlServer.stop()
        receiver.stop()
    }

    /** Pairs the test's device with the control server through its code; the connection stays open. */
    private fun pair() = connect().also { s ->
        s.hello(id, null)
        // The issued key goes into key for the receiver. Callers keep the socket open during the
        // push, since without a paired connection the push reports that no controller is
        // connected.
        key = s.submit(id, ServerSession.controlServer.pairingCode!!).key
    }

    @Test
    fun walk() {
        // Paths start with the tree's own folder name, "Show/", and sizes are file lengths, here 5
        // and 6.
        assertEquals(
            listOf("Show/a.txt" to 5L, "Show/sub/b.txt" to 6L),
            FolderTransferHelper.walk(app, tree).map { it.relativePath to it.size },
        )
        // A folder with no files walks to an empty list.
        assertEquals(emptyList<Any>(), FolderTransferHelper.walk(app, ExternalStorageProvider.treeUri("Empty")))
    }

    @Test
    fun pushFolder() {
        fun pick() {
            host.click("Send a folder to the controller")
            // Answers the folder picker with the Show tree.
            val intent = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(tree))
        }
        pick()
        // Before pairing, nothing is sent.
        assertEquals("No controller connected.", ServerSession.lastFilePushText)
        pair().use {
            pick()
            // The check waits with eventually because the push finishes after the click, and only
            // its final text is checked.
            eventually { ServerSession.lastFilePushText == "Folder Show: 2 file(s) accepted." }
        }
        // Pushed files keep their folder path, "Show" included, under received.
        assertEquals("hello", File(app.filesDir, "received/Show/a.txt").readText())
        assertEquals("world!", File(app.filesDir, "received/Show/sub/b.txt").readText())
    }

    @Test
    fun pickerSendsSelection() {
        host.click("Browse shared files")
        assertTrue(host.texts().containsAll(listOf("a.txt", "sub/")))
        host.click("sub/")
        host.click("b.txt")
        pair().use {
            host.click("Send the file")
            eventually { ServerSession.lastFilePushText == "1 file(s) accepted." }
        }
        // A single file picked in the browser is stored by its name alone, with no folder path.
        assertEquals("world!", File(app.filesDir, "received/b.txt").readText())
        host.click("Back")
        // Back returns from sub to the root listing.
        assertTrue("a.txt" in host.texts())
    }
}
