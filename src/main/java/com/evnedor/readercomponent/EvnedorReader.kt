/*
 * Wraps a WebView as an e-book reader: it configures the WebView, builds a NativeBridge and the
 * channels that talk to the page over it, and forwards their callbacks to registered
 * EventListeners. Publications reach the page as an IRandomAccessDataSource, which is either an
 * HTTP stream, an order's encrypted offline file or a caller's file descriptor. Each source is
 * handed to a PublicationStreamerChannel on the main thread, and the page then loads from the EPUB
 * or PDF asset folder. Marking changes are saved to a local database under the publication set by
 * loadPublication. All loading runs in the reader's own coroutine scope, which destroy cancels.
 */
package com.evnedor.readercomponent

import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Build.VERSION_CODES
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.evnedor.readercomponent.channel.console.ConsoleChannel
import com.evnedor.readercomponent.channel.marking.MarkingChannel
import com.evnedor.readercomponent.channel.marking.ReaderMarking
import com.evnedor.readercomponent.channel.navigation.NavigationChannel
import com.evnedor.readercomponent.channel.options.OptionsChannel
import com.evnedor.readercomponent.channel.options.ReaderConfiguration
import com.evnedor.readercomponent.channel.publicationstreamer.CachingHttpDataSource
import com.evnedor.readercomponent.channel.publicationstreamer.EncryptedFileRandomAccessDataSource
import com.evnedor.readercomponent.channel.publicationstreamer.IRandomAccessDataSource
import com.evnedor.readercomponent.channel.publicationstreamer.PublicationStreamerChannel
import com.evnedor.readercomponent.channel.search.SearchChannel
import com.evnedor.readercomponent.channel.view.IPointerListener
import com.evnedor.readercomponent.channel.view.ITimelineListener
import com.evnedor.readercomponent.channel.view.ViewChannel
import com.evnedor.readercomponent.exceptions.ColibrioException
import com.evnedor.readercomponent.exceptions.FileNotFoundException
import com.evnedor.readercomponent.exceptions.InvalidFileException
import com.evnedor.readercomponent.exceptions.OrderExpiredException
import com.evnedor.readercomponent.exceptions.WebViewException
import com.evnedor.readercomponent.io.encryption.AesCtrEncryptionEngine
import com.evnedor.readercomponent.io.http.HttpHeaderReader
import com.evnedor.readercomponent.io.http.MediaTypeDetector
import com.evnedor.readercomponent.model.MediaType
import com.evnedor.readercomponent.model.EvnedorBookOrder
import com.evnedor.readercomponent.model.EvnedorBookSample
import com.evnedor.readercomponent.model.Publication
import com.evnedor.readercomponent.nativebridge.ColibrioWebViewClient
import com.evnedor.readercomponent.nativebridge.NativeBridge
import com.evnedor.readercomponent.persistence.db.MarkingDatabase
import com.evnedor.readercomponent.persistence.entity.MarkingEntity
import com.evnedor.readercomponent.services.EvnedorSynchronizationService
import com.evnedor.readercomponent.services.PublicationDownloadService
import com.evnedor.readercomponent.services.PublicationExpirationService

import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException

/**
 * Entry point for hosts; it owns the WebView's settings and clients and must be built on a thread
 * allowed to touch that WebView, since init changes it directly.
 */
@Suppress("MemberVisibilityCanBePrivate")
class EvnedorReader(
    private val webView: WebView,
    configuration: ReaderConfiguration? = null
) : CoroutineScope {

    /**
     * Callbacks a host registers with addListener; they may be called from background coroutines
     * as well as from bridge callbacks.
     */
    interface EventListener {
        fun onVisibleMarkingsChanged(hasVisibleMarkings: Boolean)
        fun onTimelineLoading()
        fun onTimelineChanged(timelineLength: Int, timelineValue: Int)
        fun onExternalLinkIntent(href: String)
        fun onError(errorCode: ErrorCode, exception: Throwable)
        @Throws(JSONException::class)
        fun onClick(readerProcessed: Boolean, x: Int, y: Int, viewWidth: Int, viewHeight: Int)

    }

    /**
     * Categories handed to onError; loadPublication and the bridge's error callback pick one from
     * the exception's type.
     */
    enum class ErrorCode {
        UNKNOWN,
        CONNECTION_ERROR,
        INVALID_FILE,
        READER_ERROR,
        WEBVIEW_ERROR,
        FILE_NOT_FOUND,
        ORDER_EXPIRED
    }

    /**
     * Launched work runs on Dispatchers.Default unless switched; because the parent is a plain
     * Job, an uncaught failure in a child cancels the whole scope, and destroy cancels every child
     * at once.
     */
    override val coroutineContext: CoroutineContext = Job() + Dispatchers.Default
    internal val context = webView.context
    private val bridge: NativeBridge

    /**
     * Set only by loadPublication and read when markings change, to tag saved markings with the
     * publication's id and environment.
     */
    private var currentPublication: Publication? = null

    /**
     * Keeps the request made in onPause so onResume can abandon that same object; it is not
     * cleared afterwards.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Usable only after init has passed it the options channel.
     */
    val optionsController = ReaderOptionsController()

    /**
     * Copy-on-write, so forwarding loops can iterate while hosts add or remove listeners from
     * other threads.
     */
    private val listeners = CopyOnWriteArrayList<EventListener>()

    val navigationChannel: NavigationChannel
    val searchChannel: SearchChannel
    val markingChannel: MarkingChannel
    val optionsChannel: OptionsChannel
    val viewChannel: ViewChannel

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = false
        webView.settings.minimumFontSize = 1
        webView.settings.minimumLogicalFontSize = 1
        webView.settings.domStorageEnabled = true

        if (Build.VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
            webView.settings.allowFileAccessFromFileURLs = true
            // The publication comes over the bridge, so page scripts need no other origin
            webView.settings.allowUniversalAccessFromFileURLs = false
        }

        if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1) {
            webView.settings.mediaPlaybackRequiresUserGesture = false
        }

        if (Build.VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            val applicationInfo = context.applicationInfo
            // Infix and binds tighter than !=, so this reads (flags and FLAG_DEBUGGABLE) != 0,
            // which turns on remote WebView debugging only in debuggable builds.
            val isDebugMode = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            if (isDebugMode) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Routes page console output to Logcat at the matching level, with the message, line
            // and source joined into one string.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    val message = buildString {
                        append(it.message())
                        append(" -- From line ")
                        append(it.lineNumber())
                        append(" of ")
                        append(it.sourceId())
                    }

                    when (it.messageLevel()) {
                        ConsoleMessage.MessageLevel.ERROR -> {
                            Log.e("EvnedorReader", message)
                        }
                        ConsoleMessage.MessageLevel.WARNING -> {
                            Log.w("EvnedorReader", message)
                        }
                        else -> {
                            Log.d("EvnedorReader", message)
                        }
                    }
                }

                // Returning true tells the WebView the message was handled, so it is not logged a
                // second time.
                return true
            }
        }

        webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(v: View) {
                // Synchronization runs each time the WebView leaves its window.
                EvnedorSynchronizationService.getInstance(context).synchronize(true)
            }

            override fun onViewAttachedToWindow(v: View) {}
        })

        // The lambda gets errors from the bridge and reports them to every listener;
        // ColibrioException maps to READER_ERROR, WebViewException to WEBVIEW_ERROR and anything
        // else to UNKNOWN.
        bridge = NativeBridge(webView, ColibrioWebViewClient()) {
            listeners.forEach { listener ->
                when (it) {
                    is ColibrioException -> listener.onError(ErrorCode.READER_ERROR, it)
                    is WebViewException -> listener.onError(ErrorCode.WEBVIEW_ERROR, it)
                    else -> listener.onError(ErrorCode.UNKNOWN, it)
                }
            }
        }
        ConsoleChannel(bridge)

        // The channels all share the one bridge, and they are created before any page is loaded.
        navigationChannel = NavigationChannel(bridge)
        searchChannel = SearchChannel(bridge)
        markingChannel = MarkingChannel(bridge)
        optionsChannel = OptionsChannel(bridge, configuration)
        optionsController.setOptionsChannel(optionsChannel)
        viewChannel = ViewChannel(bridge)

        val database = MarkingDatabase.getInstance(context)
        val markingDao = database.markingDao()
        markingChannel.listeners.add(object : MarkingChannel.EventListener {
            override fun onVisibleMarkingsChanged(hasVisibleMarkings: Boolean) {
                listeners.forEach { it.onVisibleMarkingsChanged(hasVisibleMarkings) }
            }

            // Nothing is saved until loadPublication has set a publication; the database write
            // runs on the IO dispatcher so the callback returns at once.
            override fun onMarkingsChanged(added: List<ReaderMarking>, deleted: List<ReaderMarking>) {
                val publication = currentPublication ?: return

                launch(Dispatchers.IO) {
                    markingDao.saveAndSetDeleted(
                        added.map {
                            // Deleted markings without an id are dropped, so only markings already
                            // known by id are flagged as deleted.
                            MarkingEntity.fromReaderMarking(it, publication.id, publication.environment, false)
                        },
                        deleted.map { it.id }.filterNotNull()
                    )
                }
            }
        })

        // Collect intercepted navigation events
        navigationChannel.listeners.add(object : NavigationChannel.EventListener {
            override fun onExternalLinkIntent(href: String) {
                listeners.forEach { it.onExternalLinkIntent(href) }
            }
        })

        // Collect intercepted view channel events
        viewChannel.timelineListeners.add(object : ITimelineListener {
            override fun onTimelineLoading() {
                listeners.forEach { it.onTimelineLoading() }
            }

            override fun onTimelineChanged(timelineLength: Int, timelineValue: Int) {
                listeners.forEach { it.onTimelineChanged(timelineLength, timelineValue) }
            }
        })

        viewChannel.pointerListeners.add(object : IPointerListener {
            override fun onClick(readerProcessed: Boolean, x: Int, y: Int, viewWidth: Int, viewHeight: Int) {
                listeners.forEach { it.onClick(readerProcessed, x, y, viewWidth, viewHeight) }
            }
        })

        // Runs during construction, on the constructing thread, before any publication can be
        // loaded.
        PublicationExpirationService(context).deleteExpiredOrders()
    }

    /**
     * Returns the launched Job; errors are not thrown to the caller but sent to onError, with the
     * category taken from the first catch clause that matches.
     */
    fun loadPublication(publication: Publication) = launch {
        currentPublication = publication

        try {
            // Samples skip the expiry check, the download metadata and the marking sync, and
            // stream from their URL with no key.
            if (publication is EvnedorBookSample) {
                // Samples are streamed directly through httpDataSource
                loadPublicationFromUrl(publication.fileUri, null)

                // Reset the view to the start
                launch(Dispatchers.Main) { viewChannel.goToStart() }

                return@launch
            }

            val expirationService = PublicationExpirationService(context)
            // An expired order fails before any metadata or file is requested, and is reported as
            // ORDER_EXPIRED.
            if (expirationService.isExpired(publication.id)) {
                throw OrderExpiredException()
            }

            val downloadService = PublicationDownloadService.getInstance(context)
            val metadata = downloadService.getMetadata(publication)

            // Markings are fetched in a child coroutine alongside the file load, then passed to
            // the marking channel on the main thread.
            if (publication is EvnedorBookOrder) {
                launch {
                    val syncService = EvnedorSynchronizationService.getInstance(context)
                    val markings = syncService.getMarkings(publication.id, publication.environment)
                    launch(Dispatchers.Main) { markingChannel.loadMarkings(markings) }
                }
            }

            // Orders are read only from a downloaded copy; a null descriptor is reported as
            // FILE_NOT_FOUND rather than falling back to streaming.
            val offlineFile = downloadService.getOfflineFileDescriptor(metadata)
            if (offlineFile != null) {
                loadPublicationFromFile(offlineFile)
            } else {
                throw FileNotFoundException("Publication file not found. Please make sure the file is downloaded.")
            }
        } catch (exception: SocketTimeoutException) {
            listeners.forEach { it.onError(ErrorCode.CONNECTION_ERROR, exception) }
        } catch (exception: SocketException) {
            // Catch other socket exceptions
            listeners.forEach { it.onError(ErrorCode.CONNECTION_ERROR, exception) }
        } catch(exception: InvalidFileException) {
            listeners.forEach { it.onError(ErrorCode.INVALID_FILE, exception) }
        } catch(exception: FileNotFoundException) {
            listeners.forEach { it.onError(ErrorCode.FILE_NOT_FOUND, exception) }
        } catch(exception: OrderExpiredException) {
            listeners.forEach { it.onError(ErrorCode.ORDER_EXPIRED, exception) }
        } catch(exception : Exception) {
            listeners.forEach { it.onError(ErrorCode.UNKNOWN, exception) }
        }
    }

    /**
     * An AES-CTR engine built from the file's encrypted key is wrapped with the descriptor, so the
     * file is read through that engine.
     */
    private suspend fun loadPublicationFromFile(offlineFile: PublicationDownloadService.OfflineFile) {
        val encryptionEngine = AesCtrEncryptionEngine.createFromEncryptedKey(offlineFile.encryptedKey)
        val dataSource = EncryptedFileRandomAccessDataSource(offlineFile.fileDescriptor, encryptionEngine)

        loadPublicationFromDataSource(dataSource, offlineFile.mediaType)
    }

    private suspend fun loadPublicationFromUrl(
        publicationUrl: String,
        encryptedKey: ByteArray?
    ) {
        // With a null key no engine is built, and both the header read and the data source get
        // null.
        val encryptionEngine = encryptedKey?.let { AesCtrEncryptionEngine.createFromEncryptedKey(it) }
        val metadata = HttpHeaderReader.fromUrlAsync(publicationUrl, encryptionEngine)
        // The size from the HTTP headers is passed on, so the data source knows the publication's
        // length.
        val dataSource = CachingHttpDataSource(publicationUrl, metadata.size, encryptionEngine)

        loadPublicationFromDataSource(dataSource, metadata.mediaType)
    }

    /**
     * Unlike loadPublication, this leaves currentPublication as it was and catches nothing, so
     * failures go to the scope rather than to onError.
     */
    fun loadPublicationFromUrl(publicationUri: String): Job = launch {
        loadPublicationFromUrl(publicationUri, null)

        // Reset the view to the start
        launch(Dispatchers.Main) { viewChannel.goToStart() }
    }

    /**
     * Detecting the type first lets an unrecognized file be reported as INVALID_FILE before any
     * data source is built; the descriptor is wrapped without an encryption engine.
     */
    fun loadPublicationFromFile(parcelFileDescriptor: ParcelFileDescriptor): Job = launch {
        val mediaType = MediaTypeDetector.fromFileDescriptor(parcelFileDescriptor.fileDescriptor).mediaType
        if (mediaType == MediaType.UNKNOWN) {
            listeners.forEach { it.onError(ErrorCode.INVALID_FILE, InvalidFileException()) }
            return@launch
        }

        val dataSource = EncryptedFileRandomAccessDataSource(parcelFileDescriptor)
        loadPublicationFromDataSource(dataSource, mediaType)

        // Reset the view to the start
        launch(Dispatchers.Main) { viewChannel.goToStart() }
    }

    /**
     * Chooses the asset folder and entry page from the media type, e.g. PDF gives "colibrio/pdf/"
     * and "colibrio/pdf/index.html", then switches to the main thread because WebView calls must
     * run there.
     */
    internal suspend fun loadPublicationFromDataSource(dataSource: IRandomAccessDataSource, mediaType: MediaType) = withContext(Dispatchers.Default) {
        val (baseAssetPath, htmlAssetFilePath) = when (mediaType) {
            MediaType.UNKNOWN -> {
                // From loadPublication this becomes INVALID_FILE; the public URL loader has no
                // handler for it.
                throw InvalidFileException()
            }
            MediaType.EPUB -> {
                "colibrio/epub/" to "colibrio/epub/index.html"
            }
            MediaType.PDF -> {
                "colibrio/pdf/" to "colibrio/pdf/index.html"
            }
        }

        withContext(Dispatchers.Main) { loadWebView(dataSource, htmlAssetFilePath, baseAssetPath) }
    }

    internal fun loadWebView(dataSource: IRandomAccessDataSource, htmlAssetFilePath: String, baseAssetPath: String) {
        // A new streamer channel is tied to the bridge with this data source before the page load
        // starts.
        PublicationStreamerChannel(bridge, dataSource)
        bridge.loadWebViewByAssetPath(htmlAssetFilePath, baseAssetPath)
    }

    fun addListener(listener: EventListener) {
        // addIfAbsent keeps a listener from being registered twice, so it gets each event once.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: EventListener) {
        listeners.remove(listener)
    }

    /**
     * Also clears the channel listener lists, including the forwarders added in init; the marking
     * channel's listener stays, so markings go on being saved.
     */
    fun removeAllListeners() {
        listeners.clear()

        optionsChannel.removeAllListeners()
        navigationChannel.listeners.clear()
        viewChannel.pointerListeners.clear()
        viewChannel.timelineListeners.clear()
    }

    fun onPause() {
        // Audio focus calls with AudioFocusRequest exist only from API 26 (O), so older devices
        // just pause the WebView.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.O) {
            // Request transient audio focus
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            if (audioManager != null) {
                val audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .build()
                audioManager.requestAudioFocus(audioFocusRequest)

                this.audioFocusRequest = audioFocusRequest
            }
        }

        webView.onPause()
        webView.pauseTimers()
    }

    fun onResume() {
        if (Build.VERSION.SDK_INT >= VERSION_CODES.O) {
            // Release audio focus
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            if (audioFocusRequest != null && audioManager != null) {
                // The non-null assertion is needed because the field is a mutable property that
                // Kotlin cannot smart-cast.
                audioManager.abandonAudioFocusRequest(audioFocusRequest!!)
            }
        }

        webView.onResume()
        webView.resumeTimers()
    }

    /**
     * After this the scope is cancelled, so later load calls start no work; passing false leaves
     * the WebView usable by the caller.
     */
    fun destroy(destroyWebView: Boolean = true) {
        removeAllListeners()
        cancel()

        if (destroyWebView) {
            webView.pauseTimers()
            webView.destroy()
        }
    }
}
