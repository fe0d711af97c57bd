package com.evnedor.readercomponent.services

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.evnedor.playercomponent.common.AppContextSingletonHolder
import com.evnedor.readercomponent.model.DownloadErrorType
import com.evnedor.readercomponent.model.MediaType
import com.evnedor.readercomponent.model.Publication
import com.evnedor.readercomponent.persistence.db.PublicationDatabase
import com.evnedor.readercomponent.persistence.entity.PublicationEntity
import java.io.File
import java.io.FileNotFoundException
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.use
import kotlin.jvm.Throws
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

class PublicationDownloadService private constructor(private val context: Context) : CoroutineScope {
    override val coroutineContext = Job() + Dispatchers.IO
    /**
     * This context is not used by the code in this file.
     */
    val downloadCheckCoroutineContext = Job() + Dispatchers.Default
    private val mutex = Mutex()

    companion object : AppContextSingletonHolder<PublicationDownloadService>(::PublicationDownloadService) {
        private const val DOWNLOAD_CONTENT_DIRECTORY:String = "books"
    }

    /**
     * Copy-on-write lets listeners be added or removed during a notification loop without a
     * ConcurrentModificationException.
     */
    internal val listeners = CopyOnWriteArrayList<EventListener>()
    private val publicationDao = PublicationDatabase.getInstance(context).publicationDao()

    // Both are resolved on first use
    private val downloadDirectory: File by lazy { File(context.getExternalFilesDir(null) ?: context.filesDir, DOWNLOAD_CONTENT_DIRECTORY) }
    private val downloadManager: DownloadManager by lazy { context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager }

    /**
     * Looks up the download state of the publication and passes it to the callback.
     */
    fun getDownloadState(publication: Publication, callback: (State) -> Unit) {
        launch {
            callback(getDownloadState(publication))
        }
    }

    suspend fun getDownloadState(publication: Publication) =
        withContext(Dispatchers.Default) {
            // With no stored download id or no DownloadManager record, the state is READY, meaning
            // a new download may start.
            getMetadata(publication)?.downloadId?.let {
                getDownloadProgress(it)?.state
            } ?: State.READY
        }

    private fun getDownloadStateByStatus(downloadStatus: Int?, fileUri: String?): State {
        return when (downloadStatus) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                // A null URI is still treated as COMPLETE. Callers that need a path reject a null
                // URI themselves, as getDownloadInfo does.
                if (fileUri == null || File(URI(fileUri)).exists()) {
                    State.COMPLETE  // COMPLETE means the file exists and is ready to use
                }
                else {
                    State.READY  // Download manager says we previously completed but file is gone. Resume as if ready
                }
            }
            DownloadManager.STATUS_RUNNING -> {
                State.DOWNLOADING
            }
            DownloadManager.STATUS_PENDING -> {
                State.PENDING
            }
            DownloadManager.STATUS_PAUSED -> {
                State.PAUSED
            }
            DownloadManager.STATUS_FAILED -> {
                State.FAILED
            }
            else -> {
                State.READY
            }
        }
    }

    /**
     * Delete the file associated with the publication.
     */
    fun deleteFile(publication: Publication) {
        launch {
            val id = publication.id.lowercase()
            val metadata = publicationDao.getById(id)
            val downloadId = metadata?.downloadId
            if (downloadId != null) {
                // The DownloadManager removal deletes the downloaded file as well. The stored
                // downloadId on the row is not cleared here.
                downloadManager.remove(downloadId)  // Removes the file too
            }
            // Listeners are notified on the main thread even when nothing was removed.
            launch (Dispatchers.Main) {
                for (listener in listeners) {
                    listener.onDownloadDeleted(publication.id)
                }
            }
        }
    }

    /**
     * Passing null does nothing.
     */
    fun deleteFile(downloadId: Long?) {
        launch {
            if (downloadId != null) {
                downloadManager.remove(downloadId)
            }
        }
    }

    /**
     * Request to start downloading the file. There are notification listeners for when this has completed.
     */
    fun downloadFile(publication: Publication) {
        launch {
            // First check if the file has already been downloaded (or is in progress)
            if (getDownloadState(publication) != State.READY) {
                return@launch
            }

            // Listener callbacks always run on the main thread, here and in the monitor loop.
            withContext (Dispatchers.Main) {
                for (listener in listeners) {
                    listener.onDownloadPending(publication.id)
                }
            }

            // Set up the download request
            val publicationEntity = PublicationService.getPublication(context, publication)
            // The file name comes from the trimmed, lower-cased id. This gives a publication the
            // same destination on every request.
            val resource = "${publication.id.trim().lowercase()}.blob"
            val url = Uri.parse(publication.fileUri)
            val request = DownloadManager.Request(url)
            // Downloads are allowed over both mobile and Wi-Fi networks.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
            request.setTitle(publicationEntity.title)
            request.setDescription(publicationEntity.author)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            val file = File(downloadDirectory, resource)
            request.setDestinationUri(Uri.fromFile(file))

            // Request that the download manager enqueue the download
            val downloadId = downloadManager.enqueue(request)
            // Save the request ID on the metadata to later determine whether the file is ready for use
            publicationDao.setDownloadId(publication.id.lowercase(), downloadId)

            // The monitor runs as a child of this launch on the IO scope. Cancelling the service's
            // Job stops both.
            launch {
                var loggedState: State? = null
                var loggedPercentDownloaded: Float? = null

                // Run this on a loop until the download finishes
                while (true) {
                    val progress = getDownloadProgress(downloadId)
                    if (progress == null) {
                        withContext(Dispatchers.Main) {
                            for (listener in listeners) {
                                listener.onDownloadPaused(publication.id)
                            }
                        }
                        break
                    }

                    // Progress is checked and may be notified to listeners. How often the
                    // check for more progress will be called depends on the state.
                    var delayInterval:Long = 40
                    // The interval starts at 40 ms while downloading and is raised to 120 ms for
                    // pending or ready and to 200 ms for paused. Listeners hear each state change
                    // once, because loggedState holds the last one seen.
                    when (progress.state) {
                        // No meaningful progress has been made yet, check back later.
                        State.READY, State.PENDING -> {
                            if (loggedState != progress.state) {
                                loggedState = progress.state
                            }
                            delayInterval = 120
                        }

                        // Download paused by the download manager
                        State.PAUSED -> {
                            if (loggedState != progress.state) {
                                loggedState = progress.state
                                withContext (Dispatchers.Main) {
                                    for (listener in listeners) {
                                        listener.onDownloadPaused(publication.id)
                                    }
                                }
                            }
                            delayInterval = 200
                        }

                        // Actively downloading
                        State.DOWNLOADING -> {
                            if (loggedState != progress.state) {
                                loggedState = progress.state
                                withContext (Dispatchers.Main) {
                                    for (listener in listeners) {
                                        listener.onDownloadStarting(publication.id)
                                    }
                                }
                            }
                            // Notify listeners whenever the percentage downloaded changes
                            val percentDownloaded =
                                if (progress.bytesTotal > 0) { min(100f, max(0f, (progress.bytesDownloaded * 100f) / progress.bytesTotal)) }
                                else { 0f }
                            // Float equality works here because the value only changes when the
                            // byte count changes, which avoids flooding the main thread with
                            // identical updates.
                            if (percentDownloaded != loggedPercentDownloaded) {
                                loggedPercentDownloaded = percentDownloaded
                                withContext (Dispatchers.Main) {
                                    for (listener in listeners) {
                                        listener.onDownloadProgress(publication.id, percentDownloaded)
                                    }
                                }
                            }
                        }

                        // Download complete
                        State.COMPLETE -> {
                            // Listeners always get a final 100% before the completion event, even
                            // if the last poll showed less.
                            withContext (Dispatchers.Main) {
                                for (listener in listeners) {
                                    listener.onDownloadProgress(publication.id, 100f)
                                }
                                for (listener in listeners) {
                                    listener.onDownloadComplete(publication.id)
                                }
                            }
                            break
                        }

                        // File failed to download
                        State.FAILED -> {
                            val errorType = DownloadErrorType.fromDownloadManagerReason(progress.reason)
                            withContext (Dispatchers.Main) {
                                for (listener in listeners) {
                                    listener.onDownloadError(publication.id, "Download failed. Error code: ${progress.reason}.", errorType)
                                }
                            }
                            break
                        }
                    }
                    delay(delayInterval)
                }
            }
        }
    }

    // If downloadId is null, returns null. Otherwise, searches the download manager for status.
    // If the download has a local URI, returns the DownloadInfo. Otherwise, returns null.
    private fun getDownloadInfo(downloadId:Long?): DownloadInfo? {
        if (downloadId == null) {
            return null
        }
        // The cursor is closed by use, including on the early returns inside the block.
        return getDownloadCursor(downloadId).use { cursor ->
            if (!cursor.moveToFirst()) {
                return null
            }
            val downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
            // A download with no local file yet returns null, so getOfflineFileDescriptor finds
            // no file.
            if (localUri == null) {
                return null
            }
            return DownloadInfo(getDownloadStateByStatus(downloadStatus, localUri), localUri)
        }
    }

    // Queries the DownloadManager for the progress of the download, or null if it is unknown.
    private fun getDownloadProgress(downloadId: Long): DownloadProgress? {
        return getDownloadCursor(downloadId).use { cursor ->
            if (cursor.moveToFirst()) {
                // The DownloadManager reports the state of the download
                val downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                val bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                // The reason column is read only for failed or paused rows. Otherwise it stays
                // null.
                val failedReason = when (downloadStatus) {
                    DownloadManager.STATUS_FAILED, DownloadManager.STATUS_PAUSED -> cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                    else -> { null }
                }
                // Determine state from download status
                return DownloadProgress(bytesDownloaded, bytesTotal, getDownloadStateByStatus(downloadStatus, localUri), failedReason)
            } else {
                null  // No file by that download ID
            }
        }
    }

    internal fun getPublicationEntity(publication: Publication): PublicationEntity? {
        val publicationDao = PublicationDatabase.getInstance(context).publicationDao()
        return publicationDao.getById(publication.id.lowercase())
    }

    @Throws(FileNotFoundException::class)
    internal fun getOfflineFileDescriptor(publicationEntity: PublicationEntity?): OfflineFile? {
        if (publicationEntity == null) {
            return null
        }

        val downloadInfo = getDownloadInfo(publicationEntity.downloadId)
        if (downloadInfo?.state != State.COMPLETE) {
            return null
        }
        // The descriptor is opened read-only. The caller owns the returned ParcelFileDescriptor
        // and must close it.
        val descriptor = context.contentResolver.openFileDescriptor(Uri.parse(downloadInfo.localUri), "r")
                ?: return null

        return OfflineFile(descriptor, publicationEntity.key, publicationEntity.mediaType)
    }



    /**
     * Get the metadata from the database for this publication. If it is not already in the database,
     * fetch it and store it.
    */
    suspend fun getMetadata(publication: Publication): PublicationEntity? {
        // Calls can overlap, so a mutex prevents duplicate fetches and inserts.
        mutex.lock()
        // unlock sits in finally so an exception from the fetch or the insert cannot leave the
        // mutex held and block every later call.
        try {
            val publicationDao = PublicationDatabase.getInstance(context).publicationDao()
            val localPublication = publicationDao.getById(publication.id.lowercase())  // May be null
            if (localPublication == null) {
                // When the row is missing, it is fetched and inserted while the lock is held.
                // insertIfNew keeps a row that was already stored.
                val newPublication = PublicationService.getPublication(context, publication)
                publicationDao.insertIfNew(newPublication)
                return newPublication
            }
            return localPublication
        } finally {
            mutex.unlock()
        }
    }


    fun addListener(listener: EventListener) {
        // A listener added twice is stored once.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: EventListener) {
        listeners.remove(listener)
    }

    fun removeAllListeners() {
        listeners.clear()
    }

    class OfflineFile(val fileDescriptor: ParcelFileDescriptor, val encryptedKey:ByteArray, val mediaType: MediaType)
    class DownloadInfo(val state: State, val localUri:String)
    class DownloadProgress(val bytesDownloaded: Long, val bytesTotal: Long, val state: State, val reason: Int?)
    private fun getDownloadCursor(downloadId: Long): Cursor {
        return downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
    }

    enum class State {
        READY, PENDING, DOWNLOADING, PAUSED, COMPLETE, FAILED
    }

    interface EventListener {
        fun onDownloadStarting(id:String) {}
        fun onDownloadProgress(id:String, percentDownloaded:Float) {}
        fun onDownloadPaused(id:String) {}
        fun onDownloadPending(id:String) {}
        fun onDownloadComplete(id:String) {}
        fun onDownloadError(id:String, errorMessage:String?, errorType: DownloadErrorType) {}
        fun onDownloadDeleted(id:String) {}
    }

}
