package dk.melnetix.eReolen.EReolenReader

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.evnedor.readercomponent.common.Environment
import com.evnedor.readercomponent.model.EvnedorBookOrder
import com.evnedor.readercomponent.persistence.db.PublicationDatabase
import com.evnedor.readercomponent.services.PublicationDownloadService
import dk.melnetix.eReolen.MainActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.security.SecureRandom
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.renderer.RendererStandIn
import stubs.server.ApiServer
import stubs.server.StandInMedia

/** Opens the EReolenReader view as the JavaScript does: MainActivity, its view manager, the item prop. */
open class ReaderHarness {
    lateinit var server: ApiServer
    lateinit var activity: MainActivity
    lateinit var manager: EReolenReaderManager
    val events = mutableListOf<String>()
    val text = (1..60).joinToString(" ") { "Sentence $it of the book, long enough to fill a line or two." }
    val epub = StandInMedia.epub("Sample", text)

    @Before
    fun startServer() {
        for (name in listOf("library.keyEncryptionKey", "library.keyEncryptionIv")) {
            System.setProperty(name, Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) }))
        }
        server = ApiServer().start()
        server.addBookSample("sample-1", "Sample", "Author", epub)
    }

    @After
    fun stopServer() = server.close()

    fun item(id: String?, type: String?, environment: String? = "live"): WritableMap = Arguments.createMap().apply {
        putString("title", "The title")
        putMap("order", Arguments.createMap().apply {
            putString("id", id); putString("type", type); putString("environment", environment)
        })
    }

    /** Creates the view, attaches it to the activity's content and sets its item; the renderer when it has loaded. */
    fun open(item: WritableMap? = null, toc: List<Pair<String, Int>> = listOf()): Pair<EReolenReaderView, RendererStandIn> {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val instanceManager = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager
        val reactContext = instanceManager.currentReactContext!!
        reactContext.addJSListener(object : RCTEventEmitter {
            override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) { events.add("$targetTag $eventName") }
        })
        manager = instanceManager.viewManagers.first { it.name == "EReolenReader" } as EReolenReaderManager
        val view = manager.createView(7, ThemedReactContext(reactContext, activity))
        activity.findViewById<ViewGroup>(android.R.id.content).addView(view)
        val renderer = RendererStandIn.of(view.binding.webView)
        renderer.text = text
        renderer.toc = toc
        if (item != null) {
            manager.setItem(view, item)
            renderer.idleUntil { publication != null && view.binding.seekBar.isEnabled }
        }
        return view to renderer
    }

    /** Order [orderId] as its download leaves it: encrypted file in place, its row holding the download id; a bookmark at 1500 on the server. */
    fun downloadedOrder(orderId: String) {
        server.addBookOrder(orderId, "content-1", "Book", "Author", null, epub)
        (URL("https://bookstreaming.publisher.example/v1/markings/$orderId").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write("""[{"markingType": 1, "selectorType": 5, "fragmentSpecificationType": null, "value": "1500", "deleted": false}]""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        val app = RuntimeEnvironment.getApplication()
        val order = EvnedorBookOrder(orderId, Environment.LIVE)
        val file = File(app.filesDir, "$orderId.blob").apply { writeBytes(URL(order.fileUri).readBytes()) }
        val downloads = app.getSystemService(DownloadManager::class.java)
        val downloadId = downloads.enqueue(DownloadManager.Request(Uri.parse(order.fileUri)).setDestinationUri(Uri.fromFile(file)))
        shadowOf(shadowOf(downloads).getRequest(downloadId)).status = DownloadManager.STATUS_SUCCESSFUL
        runBlocking(Dispatchers.IO) {
            PublicationDownloadService.getInstance(app).getMetadata(order)
            PublicationDatabase.getInstance(app).publicationDao().setDownloadId(orderId, downloadId)
        }
    }

    fun dialogMessage() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
}

@RunWith(RobolectricTestRunner::class)
class ReaderScreenTest : ReaderHarness() {

    @Test
    fun sampleStreamsAndTheScreenFollowsTheRenderer() {
        val (view, renderer) = open(item("sample-1", "sample"))
        val b = view.binding
        assertTrue(renderer.publication!!.contentEquals(epub))
        assertEquals("epub", renderer.mediaType)
        val requests = server.requests.filter { "/v1/sample/file/sample-1" in it }
        assertTrue(requests.first().startsWith("HEAD"))
        assertTrue(requests.drop(1).all { it.startsWith("GET") })
        assertEquals("The title", b.titleLabel.text.toString())
        assertEquals(false, b.bookmarkButton.isEnabled)

        // Timeline, seek bar and page labels
        val pages = renderer.pageCount
        assertEquals(pages - 1, b.seekBar.max)
        assertEquals("Side 1 af $pages", b.progressTextView.text.toString())
        shadowOf(b.seekBar).onSeekBarChangeListener.onStopTrackingTouch(b.seekBar.also { it.progress = 2 })
        renderer.idleUntil { page == 2 }
        assertEquals("3", b.currentPageNo.text.toString())
        assertEquals("Side 3 af $pages", b.progressTextView.text.toString())

        // Taps: past the outer quarters next/previous, from their edges inward the bars toggle; a tap the page handled does nothing
        renderer.click(751, 500, 1000, 1000)
        renderer.idleUntil { page == 3 }
        renderer.click(249, 500, 1000, 1000)
        renderer.idleUntil { page == 2 }
        renderer.click(750, 500, 1000, 1000)
        renderer.idleUntil { b.topBar.visibility == ViewGroup.INVISIBLE }
        renderer.click(250, 500, 1000, 1000)
        renderer.idleUntil { b.topBar.visibility == ViewGroup.VISIBLE }
        renderer.click(500, 500, 1000, 1000, readerProcessed = true)
        renderer.idleUntil { true }
        assertEquals(ViewGroup.VISIBLE, b.bottomTabBar.visibility)
        assertEquals(2, renderer.page)

        // External link asks first, and a link no app opens shows the error dialog; so does a reader error
        renderer.externalLink("https://example.org/")
        renderer.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogMessage().contains("https://example.org/"))
        shadowOf(activity.application).checkActivities(true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        renderer.idleUntil { dialogMessage().contains("ActivityNotFoundException") }
        renderer.error("page failed")
        renderer.idleUntil { dialogMessage().contains("page failed") }

        // Back restores the brightness, detaches and tells JavaScript
        activity.window.attributes = activity.window.attributes.apply { screenBrightness = 0.3f }
        b.back.performClick()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
        assertEquals(listOf("7 onClose"), events)
        renderer.timelineLoading()
        renderer.idleUntil { true }
        assertEquals(ViewGroup.VISIBLE, b.progressTextView.visibility)
    }

    @Test
    fun aViewAttachedAgainTakesTheReaderEventsAndContentsTapsAgain() {
        val (view, renderer) = open(item("sample-1", "sample"))
        val broadcasts = LocalBroadcastManager.getInstance(activity)
        val tap = Intent("REQUEST_TYPE_ANNOTATION_TARGET").putExtra("chapters", """{"type": "TextPositionSelector", "start": 2000, "end": 2001}""")
        val content = view.parent as ViewGroup
        content.removeView(view)
        broadcasts.sendBroadcastSync(tap)
        assertEquals(0, renderer.position)
        content.addView(view)
        broadcasts.sendBroadcast(tap)
        renderer.idleUntil { position == 2000 && view.binding.progressTextView.text.toString() == "Side ${page + 1} af $pageCount" }
    }

    @Test
    fun orderDecryptsTheDownloadedFileAndLoadsItsMarkings() {
        downloadedOrder("order-1")
        val (view, renderer) = open(item("order-1", "order"))
        assertTrue(renderer.publication!!.contentEquals(epub))
        renderer.idleUntil { markings.any { it.getString("value") == "1500" && it.getString("markingType") == "bookmark" } }
        assertTrue(view.binding.bookmarkButton.isEnabled)

        // An item missing its order, id, type or environment is refused.
        val noOrder = Arguments.createMap().apply { putString("title", "x") }
        for (bad in listOf(noOrder, item(null, "order"), item("order-1", "book"), item("order-1", "order", null))) {
            assertThrows(Error::class.java) { manager.setItem(view, bad) }
        }
    }
}
