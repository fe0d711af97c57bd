/*
 * Drives the audiobook download module under Robolectric as the JavaScript side and Android would.
 * openModule builds MainActivity so the React host creates its native modules, and it records
 * every emitted event as "name id". playAndroid pulls the background download service intents that
 * the code sends from the shadow application. When driving, it feeds them to one
 * EvnedorBackgroundDownloadService kept for the whole test. waitFor keeps pumping those intents
 * and the main looper until a condition holds or 20 seconds pass. The tests cover a full download
 * cycle, the mapping from ExoPlayer download states, pausing zero-byte downloads on reload, and
 * removing expired orders when the player starts.
 */
package dk.melnetix.eReolen.NativeModules

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import com.evnedor.playercomponent.EvnedorPlayerFactory
import com.evnedor.playercomponent.common.Configuration
import com.evnedor.playercomponent.model.EvnedorOrder
import com.evnedor.playercomponent.persistence.db.EvnedorOrderDatabase
import com.evnedor.playercomponent.persistence.entity.EvnedorOrderEntity
import com.evnedor.playercomponent.services.EvnedorBackgroundDownloadService
import com.evnedor.playercomponent.services.EvnedorDownloadService
import com.evnedor.playercomponent.services.OfflineSourceManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadProgress
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.upstream.DataSourceUtil
import com.google.android.exoplayer2.upstream.DataSpec
import dk.melnetix.eReolen.ImageStorageManager
import dk.melnetix.eReolen.MainActivity
import dk.melnetix.eReolen.MainApplication
import java.io.File
import java.time.Duration
import java.util.Date
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.ApiServer
import stubs.server.StandInMedia

/**
 * Audiobook downloads. EvnedorDownloadService, OfflineSourceManager, its SimpleCache and
 * ExoPlayer's download service helpers are process-wide, so they outlive each test: every test
 * uses its own order ids, and the download service is destroyed after each test.
 */
@RunWith(RobolectricTestRunner::class)
class EvnedorDownloadServiceModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance starts its own server at construction, and tearDown closes it.
     */
    private val server = ApiServer().start()
    /**
     * Entries have the module prefix stripped, so an event reads like "onDownloadProgress
     * order-dl".
     */
    private val events = mutableListOf<String>()
    /**
     * Every background download service intent seen so far is kept, whether or not it was started,
     * so later checks can look back over all of them.
     */
    private val sentIntents = mutableListOf<Intent>()
    /**
     * start creates this on the first intent and reuses it, so later intents reach the same
     * instance through repeated onStartCommand calls.
     */
    private var service: EvnedorBackgroundDownloadService? = null
    /**
     * It is incremented before each onStartCommand, so the first start id is 1.
     */
    private var startId = 0
    /**
     * Epoch seconds one day ahead, as a string, is passed to every module call so that the orders
     * count as unexpired.
     */
    private val expiration = (System.currentTimeMillis() / 1000 + 86400).toString()

    @After
    fun tearDown() {
        // This stays null when a test never started the service, as in the expired-order test.
        service?.onDestroy()
        server.close()
    }

    /** MainActivity created as Android would; the module reached and listened to as the JavaScript would. */
    private fun openModule(): EvnedorDownloadServiceModule {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = (activity.application as MainApplication).reactNativeHost.reactInstanceManager
        // Each event payload is cast to WritableMap and its "id" is read, so every event this
        // module emits must carry a map with an id.
        manager.currentReactContext!!.addJSListener(object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) {
                events += eventName.removePrefix("EvnedorDownloadServiceModule_") + " " + (data as WritableMap).getString("id")
            }
        })
        // single() fails if the module is registered zero times or more than once.
        return manager.nativeModules.filterIsInstance<EvnedorDownloadServiceModule>().single()
    }

    /**
     * This relies on getState resolving before it returns; otherwise answer stays null and the !!
     * below throws. reject rethrows, so a module error fails the test at once.
     */
    private fun EvnedorDownloadServiceModule.state(id: String): String {
        var answer: WritableMap? = null
        getState(id, expiration, object : Promise {
            override fun resolve(value: Any?) { answer = value as WritableMap }
            override fun reject(throwable: Throwable) = throw throwable
        })
        return answer!!.getString("evnedorDownloaderState")!!
    }

    /** Android's part: the device is online with validated internet, as the download manager requires. */
    private fun online() {
        // The ConnectivityManager is taken from the context that OfflineSourceManager holds, so
        // the capabilities are set on the manager reached through that context.
        val cm = OfflineSourceManager.getInstance(app).context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are attached to whatever network is currently active.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /** Android's part: takes the service intents the code sent and, if [drive], starts the download service with them. */
    private fun playAndroid(drive: Boolean = true) {
        // The queue of started services is drained until nextStartedService returns null.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Intents for other services are dropped and are not recorded.
            if (intent.component?.className != EvnedorBackgroundDownloadService::class.java.name) continue
            sentIntents += intent
            if (drive) start(intent)
        }
    }

    private fun start(intent: Intent) {
        // create() runs onCreate only when no service exists yet; afterwards only onStartCommand
        // is called.
        val s = service ?: Robolectric.buildService(EvnedorBackgroundDownloadService::class.java, intent).create().get()
        service = s
        s.onStartCommand(intent, 0, ++startId)
    }

    /**
     * The condition is checked before any pumping, so one that already holds returns at once. Each
     * round handles the pending intents, advances the main looper 100 ms, and sleeps 10 ms of real
     * time for background threads.
     */
    private fun waitFor(what: String, drive: Boolean = true, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events $events" }
            playAndroid(drive)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * Pending intents are recorded without starting the service. Then all intents recorded so far
     * are searched for the action and content id.
     */
    private fun sent(action: String, id: String) = playAndroid(drive = false).let {
        sentIntents.any { it.action == action && it.getStringExtra(DownloadService.KEY_CONTENT_ID) == id }
    }

    private fun <T> offMainThread(block: () -> T): T {
        var result: Result<T>? = null
        // The block runs on a fresh thread that is joined. Its result or exception is captured
        // with runCatching and returned or rethrown on the caller's thread.
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    @Test
    fun orderDownloadsPausesResumesPlaysOfflineAndIsDeleted() {
        val id = "order-dl"
        val cover = "https://covers.example/$id.png"
        val mp3 = StandInMedia.mp3(60)
        server.addFile(cover, StandInMedia.png(40, 40, 0x3366CC), "image/png")
        server.addAudioOrder(id, "Title", "Artist", cover, listOf(0 to "One"), mp3)
        val module = openModule()
        online()
        val downloadManager = OfflineSourceManager.getInstance(app).downloadManager
        val source = OfflineSourceManager.getInstance(app).offlineDataSourceFactory.createDataSource()
        // One data source is reused for every read: each read opens it, reads to the end, and
        // closes it, so reads must not overlap.
        val read = { uri: String -> source.open(DataSpec(Uri.parse(uri))); DataSourceUtil.readToEnd(source).also { source.close() } }
        assertEquals("READY", module.state(id))

        // The first segment is in the cache, as after listening to the start, and so is the
        // playlist at the URL the stand-in's routing gives it (which the downloader reads again);
        // the server is held while the download runs, so it stays in progress until let go.
        read("https://audio.api.streaming.example/v1/stream/hls/$id/0.mp3")
        read("http://127.0.0.1:${server.port}/audio.api.streaming.example/v1/stream/hls/$id/playlist.m3u8")
        // The first download call prepares the order. Waiting with drive = false records the
        // ADD_DOWNLOAD intents without starting them, so the test can start them inside the
        // synchronized block.
        module.download(id, cover, expiration)
        waitFor("prepared", drive = false) { sentIntents.any { it.action == DownloadService.ACTION_ADD_DOWNLOAD } }
        // While this monitor is held the download cannot finish, so the pause must be issued
        // before the block ends.
        synchronized(server) {
            sentIntents.filter { it.action == DownloadService.ACTION_ADD_DOWNLOAD }.forEach(::start)
            waitFor("progress") { "onDownloadProgress $id" in events }
            assertEquals("DOWNLOADING", module.state(id))
            // A second download call on a DOWNLOADING order pauses it.
            module.download(id, cover, expiration)
            waitFor("paused") { "onDownloadPaused $id" in events }
            assertEquals("PAUSED", module.state(id))
        }
        // distinct() keeps the first occurrence of each event kind, so this checks the order in
        // which they began and that nothing went past the pause.
        assertEquals(listOf("onDownloadPending", "onDownloadStarting", "onDownloadProgress", "onDownloadPaused"),
            events.map { it.substringBefore(' ') }.distinct())

        // A third call on the PAUSED order resumes it, now that the server is no longer held.
        module.download(id, cover, expiration)
        waitFor("complete") { "onDownloadComplete $id" in events }
        assertEquals("COMPLETE", module.state(id))
        // The cover is saved under the order id in filesDir; its width of 40 matches the PNG
        // registered above.
        waitFor("cover") { File(app.filesDir, id).exists() }
        assertEquals(40, ImageStorageManager.getImageFromInternalStorage(app, id)!!.width)

        // Played from the download cache with no server.
        server.close()
        val playlist = String(read(EvnedorOrder(id, Date(), Configuration.Environment.LIVE).remoteUri))
        val segments = playlist.lines().filter { it.startsWith("https://") }.map(read)
        // Concatenating the segments in order must give back exactly the original MP3 bytes.
        assertArrayEquals(mp3, segments.reduce { a, b -> a + b })

        module.delete(id, expiration)
        waitFor("deleted") { "onDownloadDeleted $id" in events && !File(app.filesDir, id).exists() }
        // Removal from the download manager is waited for separately from the deleted event.
        waitFor("removed") { downloadManager.currentDownloads.none { it.request.id == id } }
        assertEquals("READY", module.state(id))
        // No cache key containing "/order-dl/" may remain.
        assertTrue(OfflineSourceManager.getInstance(app).downloadCache.keys.none { "/$id/" in it })
    }

    /**
     * Builds an ExoPlayer Download in the given state without any real transfer. The stop reason
     * is 1 only for STATE_STOPPED, the failure reason is UNKNOWN only for STATE_FAILED, the
     * content length is unset (-1), and bytesDownloaded comes from bytes.
     */
    private fun download(id: String, state: Int, bytes: Long = 0) = Download(
        DownloadRequest.Builder(id, Uri.parse(EvnedorOrder(id, Date(), Configuration.Environment.LIVE).remoteUri)).build(),
        state, 0, 0, -1, if (state == Download.STATE_STOPPED) 1 else 0,
        if (state == Download.STATE_FAILED) Download.FAILURE_REASON_UNKNOWN else Download.FAILURE_REASON_NONE,
        DownloadProgress().also { it.bytesDownloaded = bytes })

    /**
     * Returns the stop reason of the one SET_STOP_REASON intent for id. It returns null when none
     * matched or more than one did, and -1 when the extra is missing.
     */
    private fun stopReasonSent(id: String) = playAndroid(drive = false).let { sentIntents }.singleOrNull {
        it.action == DownloadService.ACTION_SET_STOP_REASON && it.getStringExtra(DownloadService.KEY_CONTENT_ID) == id
    }?.getIntExtra(DownloadService.KEY_STOP_REASON, -1)

    @Test
    fun stateIsMappedAndDownloadTogglesByState() {
        val module = openModule()
        // The active downloads are keyed by request URI string. Writing to the map directly puts
        // an order into a state with no download running.
        val active = EvnedorDownloadService.getInstance(app).activeDownloads
        val states = mapOf(
            Download.STATE_QUEUED to "PENDING", Download.STATE_RESTARTING to "PENDING",
            Download.STATE_DOWNLOADING to "DOWNLOADING", Download.STATE_STOPPED to "PAUSED",
            Download.STATE_COMPLETED to "COMPLETE", Download.STATE_FAILED to "READY", Download.STATE_REMOVING to "READY")
        try {
            for ((state, answer) in states) {
                // Ids are built from the state constant's int value, so each state gets its own
                // order id.
                val d = download("map-$state", state)
                active[d.request.uri.toString()] = d
                assertEquals(answer, module.state("map-$state"))
            }
            // An id absent from the map is READY.
            assertEquals("READY", module.state("map-unknown"))

            // Downloading is paused (stop reason 1); pending and complete are left as they are; a
            // failed one is tried again, and its failure reaches JavaScript.
            for (state in listOf(Download.STATE_DOWNLOADING, Download.STATE_QUEUED, Download.STATE_COMPLETED, Download.STATE_FAILED)) {
                module.download("map-$state", "https://covers.example/none.png", expiration)
            }
            // Pausing the STOPPED one also sends stop reason 1.
            module.pause("map-${Download.STATE_STOPPED}", expiration)
            waitFor("error", drive = false) { "onDownloadError map-${Download.STATE_FAILED}" in events }
            assertEquals(1, stopReasonSent("map-${Download.STATE_DOWNLOADING}"))
            assertEquals(1, stopReasonSent("map-${Download.STATE_STOPPED}"))
            // Only the failed order produces events; none of the other calls emit anything.
            assertEquals(listOf("onDownloadPending map-${Download.STATE_FAILED}", "onDownloadError map-${Download.STATE_FAILED}"), events)
            // Exactly two stop-reason intents are expected, one for the downloading order and one
            // for the stopped order. The queued and completed orders send none.
            assertEquals(2, sentIntents.count { it.action == DownloadService.ACTION_SET_STOP_REASON })
            // None of these calls sends an add-download intent.
            assertFalse(sentIntents.any { it.action == DownloadService.ACTION_ADD_DOWNLOAD })
        } finally {
            // The map is shared across tests in the process, so the entries are removed even when
            // an assertion fails.
            active.keys.removeAll { it.contains("/map-") }
        }
    }

    @Test
    fun downloadsStillAtZeroBytesArePausedOnReload() {
        val index = OfflineSourceManager.getInstance(app).downloadIndex
        val stored = listOf(download("reload-zero", Download.STATE_DOWNLOADING), download("reload-some", Download.STATE_DOWNLOADING, 1000),
            download("reload-done", Download.STATE_COMPLETED, 5000))
        // Three rows go into the persisted index: downloading at 0 bytes, downloading at 1000
        // bytes, and completed at 5000 bytes.
        stored.forEach(index::putDownload)
        try {
            // A new process: the service is built again over the stored download index.
            val constructor = EvnedorDownloadService::class.java.getDeclaredConstructor(android.content.Context::class.java)
            // The constructor is private; calling it directly skips getInstance, so a fresh
            // instance reads the index as a new process would.
            constructor.isAccessible = true
            val reloaded = constructor.newInstance(app)
            // Only the download still at zero bytes gets stop reason 1; the one with bytes stays
            // DOWNLOADING.
            assertEquals(1, stopReasonSent("reload-zero"))
            assertEquals(null, stopReasonSent("reload-some"))
            assertEquals(null, stopReasonSent("reload-done"))
            val order = { id: String -> EvnedorOrder(id, Date(), Configuration.Environment.LIVE) }
            assertEquals(EvnedorDownloadService.State.DOWNLOADING, reloaded.getState(order("reload-some")))
            assertEquals(EvnedorDownloadService.State.COMPLETE, reloaded.getState(order("reload-done")))
        } finally {
            // The stored rows are removed from the persistent index whatever the outcome.
            stored.forEach { index.removeDownload(it.request.id) }
        }
    }

    @Test
    fun expiredOrdersAreRemovedWhenThePlayerStarts() {
        val dao = EvnedorOrderDatabase.getInstance(app).evnedorOrderDao()
        val day = 86_400_000L
        // The DAO calls run through offMainThread.
        offMainThread {
            dao.insertIfNew(EvnedorOrderEntity("expired-1", Date(System.currentTimeMillis() - day)))
            dao.insertIfNew(EvnedorOrderEntity("current-1", Date(System.currentTimeMillis() + day)))
        }
        val player = EvnedorPlayerFactory.newInstance(app)
        // A cutoff two days ahead lies after both inserted expiries (now minus one day, now plus
        // one day), so rows() works as a check that the rows are still present.
        val rows = { offMainThread { dao.getExpired(Date(System.currentTimeMillis() + 2 * day)).map { it.orderId } } }
        waitFor("expired row deleted", drive = false) { "expired-1" !in rows() }
        player.release()
        assertTrue("current-1" in rows())
        // The player start must have sent a remove intent for the expired order and none for the
        // current one.
        assertTrue(sent(DownloadService.ACTION_REMOVE_DOWNLOAD, "expired-1"))
        assertFalse(sent(DownloadService.ACTION_REMOVE_DOWNLOAD, "current-1"))
        // The current row is deleted so the next test starts without it.
        offMainThread { dao.delete(EvnedorOrderEntity("current-1", Date())) }
    }
}
