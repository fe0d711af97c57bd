/*
 * Exercises the e-book download module against a local ApiServer and Robolectric's DownloadManager
 * shadow. After the module enqueues a download, enqueued waits until the publication row holds a
 * download id whose shadow request exists. playDownload then sets that request's bytes and status
 * in two steps, each followed by waiting for the matching event. getState answers asynchronously,
 * so state polls until the promise resolves. The tests cover a full download with decryption of
 * the stored file, status mapping through pause, failure and a vanished file, and the removal and
 * refusal of expired orders.
 */
package dk.melnetix.eReolen.NativeModules

import android.app.DownloadManager
import android.os.Looper
import android.webkit.WebView
import com.evnedor.readercomponent.EvnedorReader
import com.evnedor.readercomponent.common.Environment
import com.evnedor.readercomponent.errorsOf
import com.evnedor.readercomponent.io.encryption.AesCtrEncryptionEngine
import com.evnedor.readercomponent.model.DownloadErrorType
import com.evnedor.readercomponent.model.EvnedorBookOrder
import com.evnedor.readercomponent.model.MediaType
import com.evnedor.readercomponent.persistence.db.PublicationDatabase
import com.evnedor.readercomponent.services.PublicationDownloadService
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import dk.melnetix.eReolen.MainActivity
import dk.melnetix.eReolen.MainApplication
import java.io.File
import java.io.FileInputStream
import java.net.URL
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import stubs.server.ApiServer
import stubs.server.StandInMedia

/**
 * E-book downloads as the JavaScript side uses PublicationDownloadServiceModule, with the
 * book API on the server stand-in. The test plays Android's DownloadManager through Robolectric's
 * shadow: it fetches the enqueued request's URI into its destination and sets status and bytes.
 */
@RunWith(RobolectricTestRunner::class)
class PublicationDownloadServiceModuleTest {
    /**
     * Each test instance gets its own server, closed in tearDown.
     */
    private val server = ApiServer().start()
    private val app = RuntimeEnvironment.getApplication()
    private val dao = PublicationDatabase.getInstance(app).publicationDao()
    /**
     * The shadow of the system DownloadManager lets the test read requests the code enqueues and
     * change their status and sizes.
     */
    private val downloads: ShadowDownloadManager = Shadow.extract(app.getSystemService(DownloadManager::class.java))
    /**
     * The EPUB is built once and compared, byte for byte, with the decrypted file.
     */
    private val epub = StandInMedia.epub("Bogen", "Der var engang en bog.")
    /** Events sent to JavaScript, as "Name id" (progress with its percentage, rounded). */
    private val events = mutableListOf<String>()
    private lateinit var activity: MainActivity

    init {
        // The key-encryption key setting, made for this run
        for (name in listOf("library.keyEncryptionKey", "library.keyEncryptionIv")) {
            // The key and IV are set only when absent, so the first random values generated in
            // this JVM stay the same for later test instances.
            if (System.getProperty(name) == null) {
                System.setProperty(name, Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) }))
            }
        }
    }

    /** The publications database outlives the test in this JVM: it is left empty for the next. */
    @After
    fun tearDown() {
        server.close()
        // clearAllTables is run through io, off the main thread.
        io { PublicationDatabase.getInstance(app).clearAllTables() }
    }

    /** MainActivity created as Android would; the module as the JavaScript side reaches it. */
    private fun openModule(): PublicationDownloadServiceModule {
        // The activity is kept for the expired-order test, which builds a WebView from it.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = (activity.application as MainApplication).reactNativeHost.reactInstanceManager
        manager.currentReactContext!!.addJSListener(object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) {
                // toHashMap gives numbers as Double, which is why progress is cast and rounded.
                // For example, 49.6 becomes "Progress ebook-dl 50".
                val map = (data as WritableMap).toHashMap()
                events += eventName.removePrefix("PublicationDownloadServiceModule_onDownload") + " " + map["id"] +
                    (map["progress"]?.let { " " + (it as Double).roundToInt() } ?: "")
            }
        })
        return manager.nativeModules.filterIsInstance<PublicationDownloadServiceModule>().single()
    }

    /**
     * runBlocking on Dispatchers.IO blocks the caller until the suspend block finishes and returns
     * its value.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events $events" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun state(module: PublicationDownloadServiceModule, id: String): String {
        // An AtomicReference holds the answer, so a resolve from another thread is seen by the
        // polling loop.
        val answer = AtomicReference<WritableMap>()
        module.getState(id, object : Promise {
            override fun resolve(value: Any?) = answer.set(value as WritableMap)
            override fun reject(throwable: Throwable) = throw throwable
        })
        // The looper is pumped until the promise is resolved, since getState may answer after it
        // returns.
        waitFor("state of $id") { answer.get() != null }
        return answer.get().getString("evnedorDownloaderState")!!
    }

    /** Android's part: the request enqueued for [orderId], once its download id is stored. */
    private fun enqueued(orderId: String): Pair<Long, ShadowDownloadManager.ShadowRequest> {
        var id: Long? = null
        // Each poll reads the row's downloadId, which is null until stored, and then checks that
        // the shadow has a request under that id.
        waitFor("download of $orderId") { id = io { dao.getById(orderId)?.downloadId }; id?.let { downloads.getRequest(it) } != null }
        return id!! to Shadow.extract(downloads.getRequest(id!!))
    }

    /** Android's part: fetches the request of [orderId] into its destination, half then whole. */
    private fun playDownload(orderId: String): Pair<Long, ShadowDownloadManager.ShadowRequest> {
        val (id, request) = enqueued(orderId)
        // Status first goes to pending, then to running at half the size. A 1000-byte file gives
        // bytesSoFar 500, which the module must report as "Progress … 50".
        request.status = DownloadManager.STATUS_PENDING
        // The bytes are fetched straight from the request's URI, which points at the local server.
        val bytes = URL(request.uri.toString()).openStream().use { it.readBytes() }
        request.totalSize = bytes.size.toLong()
        request.bytesSoFar = bytes.size / 2L
        request.status = DownloadManager.STATUS_RUNNING
        waitFor("progress of $orderId") { "Progress $orderId 50" in events }
        // The file is written only after the 50% event, then the request is marked successful at
        // full size.
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        request.bytesSoFar = bytes.size.toLong()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        waitFor("completion of $orderId") { "Complete $orderId" in events }
        return id to request
    }

    @Test
    fun orderDownloadsThroughTheModule() {
        server.addBookOrder("ebook-dl", "content-dl", "Bogen", "Forfatteren", null, epub)
        val module = openModule()
        assertEquals("READY", state(module, "ebook-dl"))
        // By this point the order's row exists with the title from the server.
        assertEquals("Bogen", io { dao.getById("ebook-dl") }!!.title)

        module.download("ebook-dl")
        val (id, request) = playDownload("ebook-dl")
        // The enqueued request carries the order's title as its title and the author as its
        // description.
        assertEquals("Bogen" to "Forfatteren", request.title.toString() to request.description.toString())
        // The full event sequence, progress included, must match exactly.
        assertEquals(listOf("Pending ebook-dl", "Starting ebook-dl", "Progress ebook-dl 50", "Progress ebook-dl 100", "Complete ebook-dl"), events)
        assertEquals("COMPLETE", state(module, "ebook-dl"))

        // The reader opens the file with its encrypted key and media type
        val service = PublicationDownloadService.getInstance(app)
        val file = io { service.getOfflineFileDescriptor(service.getPublicationEntity(EvnedorBookOrder("ebook-dl", Environment.LIVE))) }!!
        assertEquals(MediaType.EPUB, file.mediaType)
        // The file on disk is encrypted. Decrypting from offset 0 with the key from the
        // descriptor's encryptedKey must give back the original EPUB.
        val encrypted = FileInputStream(file.fileDescriptor.fileDescriptor).use { it.readBytes() }
        assertArrayEquals(epub, io { AesCtrEncryptionEngine.createFromEncryptedKey(file.encryptedKey).decryptAsync(encrypted, 0) })

        // delete: the download and the stored cover go, and JavaScript hears of it
        val cover = File(app.filesDir, "ebook-dl").apply { writeBytes(byteArrayOf(1)) }
        module.delete("ebook-dl")
        waitFor("deleted") { "Deleted ebook-dl" in events && !cover.exists() }
        // delete also removes the request from the DownloadManager.
        assertNull(downloads.getRequest(id))
        assertEquals("READY", state(module, "ebook-dl"))
    }

    @Test
    fun statesFollowTheDownloadManager() {
        server.addBookOrder("ebook-st", "content-st", "Bogen", "Forfatteren", null, epub)
        server.addBookOrder("ebook-gone", "content-gone", "Bogen", "Forfatteren", null, epub)
        val module = openModule()
        val service = PublicationDownloadService.getInstance(app)
        val errorTypes = mutableListOf<DownloadErrorType>()
        // The listener records each error type the service reports, alongside the module's
        // JavaScript events.
        val listener = object : PublicationDownloadService.EventListener {
            override fun onDownloadError(id: String, errorMessage: String?, errorType: DownloadErrorType) { errorTypes += errorType }
        }
        service.addListener(listener)
        try {
            module.download("ebook-st")
            val (_, request) = enqueued("ebook-st")
            // Changing the shadow request's status is what the module sees on its next query.
            request.status = DownloadManager.STATUS_PAUSED
            waitFor("paused") { "Paused ebook-st" in events }
            assertEquals("PAUSED", state(module, "ebook-st"))
            request.status = DownloadManager.STATUS_RUNNING
            // State is read from the current status on demand, so no event is waited for here.
            assertEquals("DOWNLOADING", state(module, "ebook-st"))
            request.status = DownloadManager.STATUS_FAILED
            waitFor("error") { "Error ebook-st" in events }
            // A failed e-book download is reported as FAILED.
            assertEquals("FAILED", state(module, "ebook-st"))
            // Robolectric's cursor reports reason 0 for every download
            assertEquals(listOf(DownloadErrorType.ERROR_UNKNOWN), errorTypes)
            // The mapping from a DownloadManager reason is checked directly, since the cursor
            // cannot give a real reason.
            assertEquals(DownloadErrorType.ERROR_INSUFFICIENT_SPACE, DownloadErrorType.fromDownloadManagerReason(DownloadManager.ERROR_INSUFFICIENT_SPACE))

            // A completed download whose file is gone may be downloaded again
            module.download("ebook-gone")
            val (_, done) = playDownload("ebook-gone")
            assertEquals("COMPLETE", state(module, "ebook-gone"))
            // Once its file is deleted, a completed order reads as READY again.
            File(done.destination.path!!).delete()
            assertEquals("READY", state(module, "ebook-gone"))
        } finally {
            service.removeListener(listener)
        }
    }

    @Test
    fun expiredOrdersAreRemovedAndRefused() {
        val yesterday = Date(System.currentTimeMillis() - 86_400_000)
        server.addBookOrder("ebook-old", "content-old", "Bogen", "Forfatteren", yesterday, epub)
        server.addBookOrder("ebook-late", "content-late", "Bogen", "Forfatteren", yesterday, epub)
        val module = openModule()
        module.download("ebook-old")
        // An already-expired order can still be downloaded through the module.
        val (id, _) = playDownload("ebook-old")
        // The second expired order is never downloaded and stays READY.
        assertEquals("READY", state(module, "ebook-late"))

        // A reader starting removes the downloaded expired order
        val reader = EvnedorReader(WebView(activity))
        // Both the database row and the DownloadManager request must be gone.
        waitFor("expired order removed") { io { dao.getById("ebook-old") } == null && downloads.getRequest(id) == null }

        // and refuses to open the other one
        val errors = errorsOf(reader)
        reader.loadPublication(EvnedorBookOrder("ebook-late", Environment.LIVE))
        waitFor("refusal") { errors.isNotEmpty() }
        // Exactly one error, ORDER_EXPIRED, is expected.
        assertEquals(listOf(EvnedorReader.ErrorCode.ORDER_EXPIRED), errors)
    }
}
