/*
 * Manages media downloads for the player through ExoPlayer's DownloadService. A download request
 * is built by preparing a DownloadHelper for the media URI and is sent to
 * EvnedorBackgroundDownloadService; pause and delete go to that same service as commands keyed by
 * download id. getState reads activeDownloads, a map keyed by URI string that loadDownloads fills
 * from the download index during construction. Registered listeners receive pending and error
 * callbacks from downloadMediaFile, and progress callbacks from the inner ProgressUpdater, which
 * polls the download manager on the main looper.
 */
package com.evnedor.playercomponent.services

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.MimeTypeMap
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.util.Util
import com.evnedor.playercomponent.common.AppContextSingletonHolder
import com.evnedor.playercomponent.model.MediaFile
import com.evnedor.playercomponent.model.EvnedorOrder
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Entry point for accessing EvneDor download capabilities.
 *
 * All access goes through the companion singleton. On creation it starts
 * [EvnedorBackgroundDownloadService] and loads the downloads already known to the download index.
 */
class EvnedorDownloadService private constructor(private val context: Context) {

    /**
     * High-level download state surfaced to UI components.
     */
    enum class State {
        /**
         * getState maps a failed download and any unlisted ExoPlayer state to READY, the same
         * result as having no download at all.
         */
        READY, PENDING, DOWNLOADING, PAUSED, COMPLETE
    }

    /**
     * Observes download lifecycle events. Implement only the callbacks that matter to you.
     */
    interface EventListener {
        fun onDownloadPending(id: String) {}
        fun onDownloadStarting(id: String) {}
        fun onDownloadComplete(id: String) {}
        fun onDownloadProgress(id: String, percentDownloaded: Float) {}
        fun onDownloadPaused(id: String) {}
        fun onDownloadDeleted(id: String) {}
        fun onDownloadError(id: String, errorMessage: String?, e: Exception? = null) {}
    }

    /**
     * A copy-on-write list lets callbacks add or remove listeners while the list is being iterated
     * without a ConcurrentModificationException; removeListener depends on this.
     */
    internal val listeners = CopyOnWriteArrayList<EventListener>()
    /**
     * Keyed by the request URI string, not the download id, so getState finds an entry only when
     * MediaFile.remoteUri matches that string exactly.
     */
    internal val activeDownloads = HashMap<String, Download>()
    /**
     * Property initializers run in declaration order before init, so listeners and activeDownloads
     * already exist when loadDownloads and this inner updater use them.
     */
    internal val progressUpdater: ProgressUpdater = ProgressUpdater(this.context)

    init {
        // Start the background download service before loading the known downloads.
        DownloadService.start(this.context, EvnedorBackgroundDownloadService::class.java)
        loadDownloads()
    }

    fun addListener(listener: EventListener) {
        // An equal listener is ignored, so each listener receives each event at most once.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: EventListener) {
        // Iteration runs over a snapshot, so calling remove inside the loop is allowed and drops
        // every entry equal to the listener.
        for (l in listeners) {
            if (l == listener) {
                listeners.remove(l)
            }
        }
    }

    private fun getDownloadHelper(uri: Uri): DownloadHelper {
        // For example, a URL ending in "index.m3u8" yields the extension "m3u8", which
        // inferContentType maps to TYPE_HLS.
        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        val renderersFactory = DefaultRenderersFactory(context)

        // Any other inferred type, such as DASH, throws synchronously out of downloadMediaFile
        // after listeners have already received onDownloadPending.
        return when (val contentType = Util.inferContentType(uri, extension)) {
            C.TYPE_HLS -> DownloadHelper.forMediaItem(
                // Use the offline data source factory when constructing the HLS download helper
                context, MediaItem.fromUri(uri), renderersFactory, OfflineSourceManager.getInstance(context).offlineDataSourceFactory
            )
            // Progressive media is prepared without a renderers factory or the offline data source
            // factory.
            C.TYPE_OTHER -> DownloadHelper.forMediaItem(context, MediaItem.fromUri(uri))
            else -> throw IllegalStateException("Unsupported content type: " + contentType)
        }
    }

    /**
     * Remove the downloaded content for the supplied media file.
     */
    fun deleteDownload(mediaFile: EvnedorOrder) {
        // The order's id is used as the download id, the same id downloadMediaFile gives to
        // requests.
        deleteDownload(mediaFile.id)
    }

    internal fun deleteDownload(downloadId: String) {
        // The last argument false sends the command without starting the service in the
        // foreground.
        DownloadService.sendRemoveDownload(
            context, EvnedorBackgroundDownloadService::class.java, downloadId, false
        )
    }

    fun pauseDownload(mediaFile: MediaFile) {
        pauseDownload(mediaFile.id)
    }

    private fun pauseDownload(id: String) {
        // Any non-zero stop reason stops the download in ExoPlayer, which getState then reports as
        // PAUSED.
        DownloadService.sendSetStopReason(
            context, EvnedorBackgroundDownloadService::class.java, id, /* stopReason= */
            1, false /* foreground= */
        )
    }

    private fun prepareDownloadHelper(mediaFile: MediaFile, callback: DownloadHelper.Callback) {
        val uri = Uri.parse(mediaFile.remoteUri)

        getDownloadHelper(uri).prepare(callback)
    }

    /**
     * Enqueue downloading of the provided [mediaFile]. Listeners registered via [addListener]
     * will receive lifecycle callbacks.
     */
    fun downloadMediaFile(mediaFile: MediaFile) {
        for (listener in listeners) {
            listener.onDownloadPending(mediaFile.id)
        }

        prepareDownloadHelper(mediaFile, object : DownloadHelper.Callback {
            override fun onPrepared(helper: DownloadHelper) {
                // The request id is mediaFile.id, which is what later pause and delete commands
                // must pass.
                val downloadRequest = helper.getDownloadRequest(mediaFile.id, /* data= */null)
                // The helper is released once the request has been built and sent, since it is no
                // longer needed.
                DownloadService.sendAddDownload(context, EvnedorBackgroundDownloadService::class.java, downloadRequest, false)
                helper.release()
            }

            override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                for (listener in listeners) {
                    listener.onDownloadError(mediaFile.id, e.message, e)
                }
                // The helper is released on a failed prepare as on a successful one.
                helper.release()
            }
        })
    }

    private fun getActiveDownload(mediaFile: MediaFile): Download? {
        return activeDownloads[mediaFile.remoteUri]
    }

    private fun loadDownloads() {
        val downloadIndex = OfflineSourceManager.getInstance(context).downloadIndex

        try {
            downloadIndex.getDownloads().use { downloadCursor ->
                while (downloadCursor.moveToNext()) {
                    val download = downloadCursor.download
                    // A download recorded as downloading but with zero bytes received is sent a
                    // stop command at startup.
                    if (download.state == Download.STATE_DOWNLOADING && download.bytesDownloaded == 0L) {
                        val id = download.request.id
                        pauseDownload(id)
                    }

                    // Every download is stored whatever its state; two downloads with the same URI
                    // leave only the later one in the map.
                    activeDownloads[download.request.uri.toString()] = download
                }
            }
        } catch (e: Exception) {
            // On a query failure the error is only logged, and the map keeps whatever entries were
            // read before the failure.
            Log.w("EvnedorPlayer", "Failed to query downloads", e)
        }
    }

    fun getState(mediaFile: MediaFile): State {
        val download = getActiveDownload(mediaFile)

        if (download != null) {
            when (download.state) {
                Download.STATE_DOWNLOADING -> return State.DOWNLOADING
                Download.STATE_COMPLETED -> return State.COMPLETE
                Download.STATE_FAILED -> return State.READY
                Download.STATE_QUEUED, Download.STATE_RESTARTING -> return State.PENDING
                Download.STATE_STOPPED -> return State.PAUSED
                else -> return State.READY
            }
        }

        return State.READY
    }

    /**
     * Small helper that periodically checks ExoPlayer progress to notify listeners of download updates.
     */
    inner class ProgressUpdater(
        private val context: Context,
        private val updateInterval: Long = 500
    ) {
        /**
         * Bound to the main looper, so the scheduled updates and their progress callbacks run on
         * the main thread.
         */
        private val handler: Handler = Handler(Looper.getMainLooper())
        private val updateRunnable: Runnable = Runnable { update() }
        private var notificationDisplayed: Boolean = false
        private var periodicUpdatesStarted: Boolean = false

        fun startPeriodicUpdates() {
            // This guard stops a second call from starting a parallel chain of posted updates.
            if (periodicUpdatesStarted) {
                return
            }
            periodicUpdatesStarted = true
            // The first update runs at once on the calling thread; later ones are posted.
            update()
        }

        fun stopPeriodicUpdates() {
            periodicUpdatesStarted = false
            handler.removeCallbacks(updateRunnable)
        }

        private fun update() {
            val downloadManager = OfflineSourceManager.getInstance(context).downloadManager
            // Only a download in STATE_DOWNLOADING clears this flag, so an empty list, or one
            // holding only queued or stopped downloads, ends polling.
            var allDownloadsPaused = true
            val currentDownloads = downloadManager.currentDownloads

            for (download in currentDownloads) {
                when (download.state) {
                    Download.STATE_DOWNLOADING -> {
                        allDownloadsPaused = false

                        // Downloads with no bytes received yet send no progress.
                        if (download.bytesDownloaded > 0) {
                            for (listener in listeners) {
                                listener.onDownloadProgress(download.request.id, download.percentDownloaded)
                            }
                        }
                    }
                }
            }

            if (allDownloadsPaused) {
                stopPeriodicUpdates()
            }

            notificationDisplayed = true

            // stopPeriodicUpdates clears the flag, so polling stops rescheduling itself; otherwise
            // removing before posting keeps a single pending runnable, for example one update
            // every 500 ms by default.
            if (periodicUpdatesStarted) {
                handler.removeCallbacks(updateRunnable)
                handler.postDelayed(updateRunnable, updateInterval)
            }
        }
    }

    /**
     * The constructor is private, so only this companion, through the AppContextSingletonHolder
     * base, can create instances.
     */
    companion object : AppContextSingletonHolder<EvnedorDownloadService>(::EvnedorDownloadService)
}
