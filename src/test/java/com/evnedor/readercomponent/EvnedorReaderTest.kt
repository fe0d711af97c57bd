package com.evnedor.readercomponent

import android.media.AudioManager
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evnedor.readercomponent.channel.navigation.NavigationCollectionType
import com.evnedor.readercomponent.channel.publicationstreamer.IRandomAccessDataSource
import com.evnedor.readercomponent.channel.publicationstreamer.PublicationStreamerChannel
import com.evnedor.readercomponent.channel.search.SearchResponseMessage
import com.evnedor.readercomponent.channel.view.ViewChannel
import com.evnedor.readercomponent.common.Environment
import com.evnedor.readercomponent.io.encryption.AesCtrEncryptionEngine
import com.evnedor.readercomponent.io.http.Http
import com.evnedor.readercomponent.io.http.MediaTypeDetector
import com.evnedor.readercomponent.model.EvnedorBookSample
import com.evnedor.readercomponent.model.FragmentSelectorTypeMapper
import com.evnedor.readercomponent.model.FragmentSpecificationType
import com.evnedor.readercomponent.model.MediaType
import com.evnedor.readercomponent.nativebridge.JAVASCRIPT_INTERFACE_NAME
import com.evnedor.readercomponent.nativebridge.NativeBridge
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Collections
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.renderer.RendererStandIn
import stubs.server.ApiServer
import stubs.server.StandInMedia

/** The error codes [reader] reports to its listener. */
internal fun errorsOf(reader: EvnedorReader) = Collections.synchronizedList(mutableListOf<EvnedorReader.ErrorCode>()).also { errors ->
    reader.addListener(object : EvnedorReader.EventListener {
        override fun onVisibleMarkingsChanged(hasVisibleMarkings: Boolean) {}
        override fun onTimelineLoading() {}
        override fun onTimelineChanged(timelineLength: Int, timelineValue: Int) {}
        override fun onExternalLinkIntent(href: String) {}
        // Only errors are kept; the list is synchronized, so codes added by the callback on
        // whatever thread it runs on are visible to the asserting thread.
        override fun onError(errorCode: EvnedorReader.ErrorCode, exception: Throwable) { errors += errorCode }
        override fun onClick(readerProcessed: Boolean, x: Int, y: Int, viewWidth: Int, viewHeight: Int) {}
    })
}

@RunWith(RobolectricTestRunner::class)
class EvnedorReaderTest {
    private val text = "A first line. Then a whale. Later another whale, and the end."

    /**
     * Writes the bytes to a temp file deleted on exit and opens it read-only, the form
     * loadPublicationFromFile takes.
     */
    private fun file(bytes: ByteArray): ParcelFileDescriptor =
        File.createTempFile("publication", ".bin").apply { writeBytes(bytes); deleteOnExit() }
            .let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY) }

    @Test
    fun searchFindsTheMatchesAndHighlights() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        val reader = EvnedorReader(webView)
        val renderer = RendererStandIn.of(webView).apply { text = this@EvnedorReaderTest.text; publicationUri = "urn:book" }
        val pdf = StandInMedia.pdf("whale")
        reader.loadPublicationFromFile(file(pdf))
        renderer.idleUntil { publication != null }
        // The bytes reach the renderer unchanged, labelled pdf.
        assertArrayEquals(pdf, renderer.publication)
        assertEquals("pdf", renderer.mediaType)

        var response: SearchResponseMessage? = null
        reader.searchChannel.search("whale", { response = it }, { fail(it) })
        renderer.idleUntil { response != null }
        assertEquals(listOf("whale", "whale"), response!!.items.map { it.matchText })
        // toNavigationCollection wraps the matches in one custom collection titled with the given
        // label.
        val collection = response!!.toNavigationCollection("Søgning").collections!!.single()
        assertEquals("Søgning" to NavigationCollectionType.CUSTOM, collection.title to collection.type)
        // The starts are 21 and 42: indexOf finds the whale after "Then a ", and lastIndexOf the
        // one after "another ".
        assertEquals(listOf(text.indexOf("whale"), text.lastIndexOf("whale")),
            collection.items.map { JSONObject(it.annotationTargetJson).getInt("start") })

        reader.searchChannel.highlight("whale")
        renderer.idleUntil { highlight == "whale" }
        reader.searchChannel.clearHighlight()
        renderer.idleUntil { highlight == null }

        // The reader's other public calls: a bookmark set and removed; pause takes transient audio focus, resume gives it back
        var replies = 0
        reader.markingChannel.setBookmark({ replies++ }, { fail(it) })
        renderer.idleUntil { replies == 1 && markings.size == 1 }
        reader.markingChannel.removeBookmark({ replies++ }, { fail(it) })
        renderer.idleUntil { replies == 2 && markings.isEmpty() }
        val audio = shadowOf(webView.context.getSystemService(AudioManager::class.java))
        reader.onPause()
        val focus = audio.lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.focusGain)
        reader.onResume()
        // Equality with the abandoned request shows resume released exactly the request pause
        // made, not a new one.
        assertEquals(focus, audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun bridgeHoldsEnvelopesUntilReadyAndRepliesOncePerRequest() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        val renderer = RendererStandIn.of(webView)
        // Any error the bridge reports fails the test at once.
        val bridge = NativeBridge(webView, WebViewClient()) { fail(it.toString()) }
        // A data source that calls back twice: only the first reaches the page
        PublicationStreamerChannel(bridge, object : IRandomAccessDataSource {
            override val size = 4L
            override fun fetchChunk(startOffset: Long, endOffset: Long, successCb: (String) -> Unit, errorCb: (String) -> Unit) {
                successCb("AAAA")
                errorCb("late")
            }
        })
        val jsInterface = renderer.getJavascriptInterface(JAVASCRIPT_INTERFACE_NAME)
        fun fromPage(envelope: String) {
            // handleMessage is the page-facing method of the JavaScript interface, reached by
            // reflection as the page would call it; idling the main looper then runs whatever the
            // bridge posted.
            jsInterface.javaClass.getMethod("handleMessage", String::class.java).apply { isAccessible = true }.invoke(jsInterface, envelope)
            shadowOf(Looper.getMainLooper()).idle()
        }

        val viewChannel = ViewChannel(bridge)
        viewChannel.goToPage(3)
        viewChannel.next()
        // Messages sent before the page reports ready are held, not dropped.
        assertEquals(0, renderer.received.size)
        // Two BRIDGE_READY messages still deliver the held goToPage and next once each, so two
        // messages arrive, not four.
        repeat(2) { fromPage("""{"type": "BRIDGE_READY"}""") }
        assertEquals(listOf("goToPage", "next"), renderer.received.map { it.getJSONObject("data").getString("type") })

        fromPage("""{"type": "REQUEST", "id": 41, "channel": "PublicationStreamer", "data": {"type": "FETCH_CHUNK", "start": 0, "end": 3}}""")
        fromPage("""{"type": "REQUEST", "id": 42, "channel": "PublicationStreamer", "data": {"type": "NOPE"}}""")
        // drop(2) skips the two view messages. Exactly two replies follow, so the data source's
        // late errorCb for request 41 produced no second reply, and the unknown NOPE type got an
        // error reply.
        val replies = renderer.received.drop(2)
        assertEquals(listOf("RESPONSE_SUCCESS 41", "RESPONSE_ERROR 42"), replies.map { it.getString("type") + " " + it.getLong("id") })
        assertEquals("AAAA", replies[0].getJSONObject("data").getString("base64"))
    }

    @Test
    fun aesCtrDecryptsFromAnOffsetInsideABlock() = runBlocking {
        val key = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val plain = ByteArray(5000).also { SecureRandom().nextBytes(it) }
        // Reference ciphertext from the platform's AES/CTR, which the engine's output must match
        // over every tested range.
        val encrypted = Cipher.getInstance("AES/CTR/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
            doFinal(plain)
        }
        val engine = AesCtrEncryptionEngine(key)
        // Offsets at a block start, inside a block, and past block 255 (the counter carries into the next byte)
        for ((start, end) in listOf(0 to 16, 37 to 100, 258 * 16 + 5 to 5000)) {
            // The engine gets the ciphertext slice and its absolute offset; the assertion message
            // names the start of a failing range.
            assertArrayEquals("$start", plain.copyOfRange(start, end), engine.decryptAsync(encrypted.copyOfRange(start, end), start.toLong()))
        }
    }

    @Test
    fun mediaTypeIsToldByTheFirstBytesAndAnUnknownFileIsRefused() {
        assertEquals(MediaType.EPUB, MediaTypeDetector(StandInMedia.epub("T", "text")).mediaType)
        assertEquals(MediaType.PDF, MediaTypeDetector(StandInMedia.pdf("text")).mediaType)
        // A zip whose first entry is not the EPUB mimetype, and plain text
        val zip = StandInMedia.epub("T", "text").copyOf().also { it[30] = 'X'.code.toByte() }
        assertEquals(MediaType.UNKNOWN, MediaTypeDetector(zip).mediaType)
        // Sixty bytes of the letter a: plain text with no known signature.
        assertEquals(MediaType.UNKNOWN, MediaTypeDetector(ByteArray(60) { 'a'.code.toByte() }).mediaType)

        // A local file of no known type is refused, and the listener hears of it
        val webView = WebView(RuntimeEnvironment.getApplication())
        val reader = EvnedorReader(webView)
        val errors = errorsOf(reader)
        // join waits for the load to finish before the errors are read; bytes 0 to 99 match no
        // known type.
        runBlocking { reader.loadPublicationFromFile(file(ByteArray(100) { it.toByte() })).join() }
        assertEquals(listOf(EvnedorReader.ErrorCode.INVALID_FILE), errors)
        // The refused file never reached the renderer.
        assertNull(RendererStandIn.of(webView).mediaType)
    }

    @Test
    fun aSampleThatCannotBeFetchedIsReportedAndTheReaderStillLoadsBooks() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        val reader = EvnedorReader(webView)
        val renderer = RendererStandIn.of(webView)
        val errors = errorsOf(reader)
        ApiServer().start().use {
            // The stub does not serve this sample id, so the load fails while the server is up;
            // use closes the server afterwards.
            reader.loadPublication(EvnedorBookSample("not-served", Environment.LIVE))
            renderer.idleUntil { errors.isNotEmpty() }
        }
        // A fetch failure is reported as a single UNKNOWN code, and loading from a file still
        // works afterwards.
        assertEquals(listOf(EvnedorReader.ErrorCode.UNKNOWN), errors)
        reader.loadPublicationFromFile(file(StandInMedia.pdf("text")))
        renderer.idleUntil { publication != null }
    }

    @Test
    fun headersAreReadWhateverTheCaseOfTheirNames() {
        // Port 0 picks a free port; a backlog of 1 on the loopback address is enough for one local
        // request.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread {
                server.accept().use { client ->
                    val request = client.getInputStream().bufferedReader()
                    // Request headers end at the first empty line; a closed stream also ends the
                    // loop through null.
                    while (!request.readLine().isNullOrEmpty()) {}
                    // Lower-case header names and no body, since a HEAD reply carries none.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\ncontent-length: 61\r\ncontent-type: application/pdf\r\n\r\n".toByteArray())
                }
            }
            val head = runBlocking { Http.headAsync("http://127.0.0.1:${server.localPort}/book") }
            assertEquals(61L to "application/pdf", head.contentLength to head.contentType)
        }
    }

    @Test
    fun everyFragmentSpecificationUriIsMapped() {
        // Round trip for every enum value: its readerValue must map back to the same value, so a
        // new value without a mapping fails here.
        FragmentSpecificationType.values().forEach { assertEquals(it, FragmentSelectorTypeMapper.map(it.readerValue)) }
    }
}
