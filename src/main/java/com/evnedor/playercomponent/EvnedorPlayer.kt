/*
 * Extends ExoPlayer's SimpleExoPlayer into a speech-audio player that plays one media file at a
 * time, resumes orders at a synchronized position and records listening sessions ("play streams")
 * in a local database. loadMedia sets the current file, then starts a metadata fetch and the
 * building of a media source on an IO scope; the source is later prepared on the main thread. An
 * analytics listener opens a play stream when playback reaches READY while playing, and writes its
 * end position on seeks, on stops and every two seconds from a timer. It also sends playback
 * errors to the streaming API. currentMediaFile, currentMediaSource and currentPlayStreamId are
 * read and written both by main-thread callbacks and by IO coroutines.
 */
package com.evnedor.playercomponent

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.util.Util
import com.evnedor.playercomponent.common.Configuration
import com.evnedor.playercomponent.model.AudioChapter
import com.evnedor.playercomponent.model.AudioMetadata
import com.evnedor.playercomponent.model.ErrorLogDto
import com.evnedor.playercomponent.model.MediaFile
import com.evnedor.playercomponent.model.EvnedorOrder
import com.evnedor.playercomponent.persistence.db.PlayStreamDatabase
import com.evnedor.playercomponent.persistence.db.EvnedorOrderDatabase
import com.evnedor.playercomponent.persistence.entity.PlayStream
import com.evnedor.playercomponent.persistence.entity.EvnedorOrderEntity
import com.evnedor.playercomponent.services.OfflineSourceManager
import com.evnedor.playercomponent.services.OrderFileRemovalService
import com.evnedor.playercomponent.services.EvnedorDownloadService
import com.evnedor.playercomponent.services.EvnedorSynchronizationService
import com.evnedor.playercomponent.services.StreamingApiService

import java.util.Date
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The seek increments given to the builder set the step used by the player's seek-back and
 * seek-forward commands; the sources actually played come from buildMediaSource through
 * setMediaSource.
 */
class EvnedorPlayer(
    private val context: Context,
    val rewindIncrementMs: Long,
    val fastForwardIncrementMs: Long,
    renderersFactory: RenderersFactory,
    trackSelector: TrackSelector,
    loadControl: LoadControl,
    bandwidthMeter: BandwidthMeter,
    analyticsCollector: AnalyticsCollector,
    looper: Looper
) : SimpleExoPlayer(
    SimpleExoPlayer.Builder(
        context,
        renderersFactory,
        trackSelector,
        DefaultMediaSourceFactory(
            context,
            DefaultExtractorsFactory()
        ),
        loadControl,
        bandwidthMeter,
        analyticsCollector
    )
        .setSeekBackIncrementMs(rewindIncrementMs)
        .setSeekForwardIncrementMs(fastForwardIncrementMs)
        .setLooper(looper)
) {
    /**
     * Every coroutine started on scope is a child of this job, so job.cancel() in release stops
     * them; coroutines started on GlobalScope are not affected.
     */
    private val job = Job()
    private val scope = CoroutineScope(job + Dispatchers.IO)

    /**
     * Null until loadMediaFile builds a source for currentMediaFile; loadMedia resets it when
     * switching files, and a null value makes ensureMediaSourceLoaded build a new one.
     */
    private var currentMediaSource: MediaSource? = null
    private val mediaSourceMutex = Mutex()
    private var savePositionTimer: Timer? = null
    private val sleepHandler = Handler()
    /**
     * Absolute System.nanoTime() value at which the sleep timer fires; 0 when no timer is set.
     */
    private var sleepEndTime: Long = 0
    /**
     * Hash codes of error texts already sent; the set is never cleared, so an error with the same
     * text is reported at most once per player instance.
     */
    private val loggedErrors = HashSet<Int>()

    private var currentMediaFile: MediaFile? = null
    fun getCurrentMediaFile(): MediaFile? { return currentMediaFile }

    /**
     * Row id of the play stream currently open in the database, or null when none is open;
     * playStreamStartNew sets it from an IO coroutine once its insert returns.
     */
    private var currentPlayStreamId: Long? = null
    var metadata: AudioMetadata? = null
        private set
    /**
     * Created lazily by the listeners getter.
     */
    private var _listeners: CopyOnWriteArrayList<Player.Listener>? = null
    private var chapterHandler: ChapterHandler? = null
    private var syncService: EvnedorSynchronizationService? = null
    private val lockManager = WakeLockManager(
        context,
        "pubhubplayer:wifilock",
        "pubhubplayer:wakelock"
    )

    private val mediaSession = MediaSessionCompat(context, context.packageName)
    private val mediaSessionConnector: MediaSessionConnector = MediaSessionConnector(mediaSession)

    fun getMediaSession(): MediaSessionCompat { return mediaSession }

    /**
     * The unlocked first check avoids synchronizing on every access; the second check inside the
     * lock keeps two threads from each installing a new list.
     */
    private val listeners: CopyOnWriteArrayList<Player.Listener>
        get() {
            _listeners?.let { return it }
            synchronized(this) {
                _listeners?.let { return it }
                _listeners = CopyOnWriteArrayList()
                return _listeners!!
            }
        }

    /**
     * True in BUFFERING or READY only while playWhenReady is set, so a paused player in READY
     * counts as not playing.
     */
    val isPlayingOrBuffering: Boolean
        get() = playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE && playWhenReady

    init {
        addAnalyticsListener(object : AnalyticsListener {
            override fun onSeekStarted(eventTime: AnalyticsListener.EventTime) {
                // Closes the current play stream at the position the seek started from, before
                // the return to READY opens a new one.
                playStreamUpdateEndPositionAsync(eventTime.currentPlaybackPositionMs, currentPlayStreamId)
            }

            override fun onPositionDiscontinuity(
                eventTime: AnalyticsListener.EventTime,
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                // Only seeks close the stream here; automatic transitions and other
                // discontinuities leave it open.
                if (reason != Player.DISCONTINUITY_REASON_SEEK) return
            // Cleared so late updates cannot write to the stream that ended at the seek; the
            // transition back into READY while playing opens the next one.
            currentPlayStreamId = null
            }

            override fun onPlayerStateChanged(
                eventTime: AnalyticsListener.EventTime,
                playWhenReady: Boolean,
                playbackState: Int
            ) {
                // Wake and wifi locks are held exactly while isPlayingOrBuffering is true.
                lockManager.handleLock(isPlayingOrBuffering)
                val positionMs = eventTime.currentPlaybackPositionMs

                if (isPlayingOrBuffering) {
                    // A new stream opens each time playback reaches READY while playing, for
                    // example when resuming after a pause or when a seek finishes buffering.
                    if (playbackState == Player.STATE_READY) {
                        playStreamStartNew(positionMs)
                        resumeSavePositionTimer()
                    }
                } else if (playbackState != Player.STATE_BUFFERING) {
                    playStreamUpdateEndPositionAsync(positionMs, currentPlayStreamId, true)
                    stopSavePositionTimer()
                    currentPlayStreamId = null
                }
            }

            override fun onPlayerError(
                eventTime: AnalyticsListener.EventTime,
                error: PlaybackException
            ) {
                // Errors that occur with no current media file are not logged.
                currentMediaFile?.let { mediaFile ->
                    val shortErrorDescription = error.toString()
                    // The key is the hash of the error text, so two different errors whose texts
                    // share a hash count as one.
                    val cacheKey = shortErrorDescription.hashCode()

                    if (loggedErrors.contains(cacheKey)) {
                        return
                    }

                    loggedErrors.add(cacheKey)

                    val downloadService: EvnedorDownloadService =
                        EvnedorDownloadService.getInstance(context)
                    val downloadState = downloadService.getState(mediaFile)
                    // Records whether a completed download exists, which tells online from offline
                    // playback in the log.
                    val offlineAvailable =
                        downloadState == EvnedorDownloadService.State.COMPLETE

                    val securityPath: String
                    // SECURITY_PATCH exists only from API 23, so older devices report an empty
                    // field.
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        securityPath = android.os.Build.VERSION.SECURITY_PATCH
                    } else {
                        securityPath = ""
                    }

                    val errorDto: ErrorLogDto = ErrorLogDto(
                        mediaFile.id,
                        mediaFile.remoteUri,
                        offlineAvailable,
                        Date(),
                        android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL,
                        "Android",
                        android.os.Build.VERSION.RELEASE + " (SDK " + android.os.Build.VERSION.SDK_INT + "; " + securityPath + "; " + android.os.Build.DISPLAY + ")",
                        shortErrorDescription
                    )

                    // Files that are not EvnedorOrder are logged against the LIVE environment.
                    val environment = (currentMediaFile as? EvnedorOrder)?.environment
                        ?: Configuration.Environment.LIVE
                    scope.launch {
                        // A failed upload is dropped; its key is already in loggedErrors, so it is
                        // not retried.
                        try {
                            StreamingApiService.logError(errorDto, environment)
                        }
                        catch (e: Exception) {
                        }
                    }
                }
            }
        })

        // Exposes this player to the media session so transport controls can drive it.
        mediaSessionConnector.setPlayer(this)
        mediaSession.isActive = true

        // Passing true makes the player handle audio focus itself for this speech content.
        setAudioAttributes(
            com.google.android.exoplayer2.audio.AudioAttributes
                .Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_SPEECH)
                .build(),
            true
        )

        // Delete expired order files
        OrderFileRemovalService(context).deleteExpiredOrders()
    }

    /**
     * Only EvnedorOrder files get a play stream. Until the insert returns, currentPlayStreamId
     * keeps its previous value, which may be null.
     */
    private fun playStreamStartNew(startPosition: Long): Job {
        return scope.launch {
            val evnedorOrder = currentMediaFile as? EvnedorOrder
            evnedorOrder?.let {
                val dao = PlayStreamDatabase.getInstance(context).playStreamDao()
                val newPlayStream = PlayStream(
                    orderId = evnedorOrder.id,
                    environment = evnedorOrder.environment.ordinal,
                    startPositionMs = startPosition
                )
                currentPlayStreamId = dao.insert(newPlayStream)
            }
        }
    }

    /**
     * The id is taken as an argument so callers pass the stream open at the moment of the call
     * rather than whatever is current when the coroutine runs. Nothing is written when the id is
     * null or the position is 0 or less; after a write, the synchronization service runs, and the
     * caller can await the whole step.
     */
    private fun playStreamUpdateEndPositionAsync(endPosition: Long,
        playStreamId: Long?, forceSynchronize: Boolean = false): Deferred<Unit> {
        return scope.async {
            if(playStreamId != null && endPosition > 0) {
                PlayStreamDatabase.getInstance(context).playStreamDao().updateEndPosition(playStreamId, endPosition)
                syncService?.synchronizeAsync(forceSynchronize)?.await()
            }
        }
    }

    /**
     * Util.inferContentType reads the URI, so a path ending in .m3u8 takes the HLS branch; every
     * other type is treated as a progressive stream read only by the MP3 extractor. Both factories
     * read through the offline data source factory, so downloaded content can be served instead of
     * the network.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        val type = Util.inferContentType(uri)
        val dataSourceFactory = OfflineSourceManager.getInstance(context).offlineDataSourceFactory

        return when (type) {
            C.TYPE_HLS -> {
                HlsMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(EvnedorLoadErrorHandlingPolicy())
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(MediaItem.fromUri(uri))
            }
            else -> {
                ProgressiveMediaSource.Factory(dataSourceFactory, Mp3Extractor.FACTORY)
                    .setLoadErrorHandlingPolicy(EvnedorLoadErrorHandlingPolicy())
                    .createMediaSource(MediaItem.fromUri(uri))
            }
        }
    }

    fun loadMedia(mediaFile: MediaFile) {
        // Loading the file that is already current does nothing, even if its source failed
        // earlier.
        if (currentMediaFile?.id == mediaFile.id) {
            return
        }

        // A previous source means another file was loaded: playback stops, and the old source and
        // synchronization service are discarded before the new file is set.
        if (currentMediaSource != null) {
            stop()
            currentMediaSource = null
            syncService = null
            playWhenReady = false
        }

        currentMediaFile = mediaFile

        if (mediaFile is EvnedorOrder) {
            syncService = EvnedorSynchronizationService(context)
        }

        // The metadata fetch and the source loading run concurrently on the IO scope.
        loadMetadata()
        scope.launch { ensureMediaSourceLoaded() }
    }

    /**
     * Returns null while no chapter handler exists, which is the case for files that are not
     * orders and until metadata has loaded.
     */
    fun getChapterAt(positionMs: Long): AudioChapter? {
        return chapterHandler?.getChapterAt(positionMs)
    }

    private fun loadMetadata() {
        val mediaFile = currentMediaFile as? EvnedorOrder
        // The previous file's chapters go with it.
        chapterHandler?.destroy()
        chapterHandler = null
        scope.launch {
            // Metadata is fetched only for EvnedorOrder files; others end with metadata set to null
            // and no onMetadataLoaded call.
            val metadata: AudioMetadata? = if (mediaFile == null) {
                null
            } else {
                StreamingApiService.getMetadata(
                    mediaFile.id, mediaFile.environment)
            }

            this@EvnedorPlayer.metadata = if (metadata == null) {
                null
            } else {
                // Chapters are sorted by position, so ChapterHandler receives them in ascending
                // order whatever order the API returned.
                val sortedChapters = metadata.chapters.sortedBy { it.position }
                val sortedMetadata = AudioMetadata(
                    author = metadata.author,
                    title = metadata.title,
                    duration = metadata.duration,
                    coverUrl = metadata.coverUrl,
                    chapters = sortedChapters
                )

                // Chapter changes found by the handler are forwarded to every registered
                // EventListener.
                chapterHandler = ChapterHandler(
                    this@EvnedorPlayer,
                    sortedMetadata
                ) { chapter, chapters ->
                    invokeAll { eventListener ->
                        eventListener.onChapterChanged(chapter, chapters)
                    }
                }

                sortedMetadata
            }

            this@EvnedorPlayer.metadata?.let { metadata ->
                // Listeners are called on the main thread, like the player's own events.
                launch(Dispatchers.Main) {
                    invokeAll { eventListener ->
                        eventListener.onMetadataLoaded(metadata) }
                }
            }
        }
    }

    /**
     * Builds the source when it is missing; otherwise it only re-prepares, and only when the
     * player is IDLE, for example after stop().
     */
    private suspend fun ensureMediaSourceLoaded() {
        if (currentMediaFile != null) {
            if (currentMediaSource == null) {
                loadMediaFile()
            } else {
                // The player state is read and prepared on the main thread, immediately when
                // already on it.
                scope.launch(Dispatchers.Main.immediate) {
                    if(this@EvnedorPlayer.playbackState == Player.STATE_IDLE) {
                        prepareMediaSource()
                    }
                }
            }
        }
    }

    /**
     * The mutex and the repeated null check keep concurrent calls, such as those from loadMedia
     * and loadAndPlay, from building two sources for the same file.
     */
    private suspend fun loadMediaFile() {
        mediaSourceMutex.withLock {
            if (currentMediaFile != null && currentMediaSource == null) {
                val evnedorOrder = currentMediaFile as? EvnedorOrder
                // Records the order with its expiration date if it is not stored yet; this insert
                // runs in its own coroutine and is not awaited.
                evnedorOrder?.let {
                    scope.launch {
                        val dao = EvnedorOrderDatabase.getInstance(context).evnedorOrderDao()
                        dao.insertIfNew(
                            EvnedorOrderEntity(
                                orderId = evnedorOrder.id,
                                expirationDate = evnedorOrder.expirationDate
                            )
                        )
                    }
                }
                val uri = Uri.parse(currentMediaFile!!.remoteUri)
                currentMediaSource = buildMediaSource(uri)

                // Launched on GlobalScope, so preparation is not cancelled by release() cancelling
                // job.
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    prepareMediaSource()
                }
            }
        }
    }

    /**
     * Each path sets the source without resetting the position, prepares, and then seeks to the
     * start position, so the seekTo override also runs. Files that are not orders, orders without
     * a synchronization service and orders without a latest-position request all start at 0.
     */
    internal suspend fun prepareMediaSource() {
        val mediaSource = currentMediaSource ?: return
        val evnedorOrder = currentMediaFile as? EvnedorOrder

        if(evnedorOrder == null) {
            setMediaSource(mediaSource, false)
            prepare()
            seekTo(0)
            return
        }

        syncService?.let { syncService ->
            val latestPositionDeferred =
                syncService.getLatestPositionAsync(evnedorOrder.id, evnedorOrder.environment)

            // Waits for the synchronized position before setting the source; a null result starts
            // at 0.
            latestPositionDeferred?.let { latestPosition ->
                val startPosition = latestPosition.await()
                setMediaSource(mediaSource, false)
                prepare()
                seekTo(startPosition ?: 0)
            } ?: run {
                setMediaSource(mediaSource, false)
                prepare()
                seekTo(0)
            }
        } ?: run {
            setMediaSource(mediaSource, false)
            prepare()
            seekTo(0)
        }
    }

    /**
     * Seek calls such as the one in skip reach this override. The open stream's end position is
     * saved at the current position before the seek moves it.
     */
    override fun seekTo(
        mediaItemIndex: Int,
        positionMs: Long,
        @Player.Command seekCommand: Int,
        isRepeatingCurrentItem: Boolean
    ) {
        playStreamUpdateEndPositionAsync(currentPosition, currentPlayStreamId)
        super.seekTo(mediaItemIndex, positionMs, seekCommand, isRepeatingCurrentItem)
    }

    fun skip(positionMs: Long) {
        // Clamped to 0..duration, with no upper bound while the duration is unknown. Example: at
        // 5000 ms, skip(-10000) seeks to 0.
        val seekPosition: Long = Util.constrainValue(contentPosition + positionMs, 0, if (duration == C.TIME_UNSET) Long.MAX_VALUE else duration)
        seekTo(currentWindowIndex, seekPosition)
    }

    private fun stopSavePositionTimer() {
        savePositionTimer?.cancel()
        savePositionTimer = null
    }

    /**
     * Replaces any running timer, then saves the position every 2000 ms after an initial 2000 ms
     * delay. The running flag skips a tick while the previous save is still in progress, so saves
     * never overlap. The position is read on the main thread, and 0 is not saved.
     */
    private fun resumeSavePositionTimer() {
        savePositionTimer?.cancel()
        val running = AtomicBoolean(false)
        savePositionTimer = Timer(false).also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    if(running.compareAndSet(false, true)) {
                        scope.launch(Dispatchers.Main) {
                            val position = currentPosition
                            if (position > 0) {
                                playStreamUpdateEndPositionAsync(position, currentPlayStreamId)
                                    .await()
                            }
                            running.set(false)
                        }
                    }
                }
            }, 2000, 2000)
        }
    }

    /**
     * playWhenReady can be set before the separately launched preparation runs; the player starts
     * once it is prepared.
     */
    fun loadAndPlay() {
        scope.launch {
            ensureMediaSourceLoaded()

            GlobalScope.launch(Dispatchers.Main) {
                playWhenReady = true
            }
        }
    }

    /**
     * Every stop also ends the position timer and any pending sleep timer.
     */
    override fun stop() {
        stopSavePositionTimer()
        cancelSleepTimer()
        super.stop()
    }

    /**
     * Example: 60 seconds gives a 60000 ms delay and an end time 60000000000 ns after now. The
     * callback runs on the looper of the thread that created sleepHandler; it stops playback and
     * then notifies EventListeners.
     */
    fun setSleepTimer(durationSeconds: Long) {
        cancelSleepTimer()
        val durationMs = durationSeconds * 1000
        sleepEndTime = System.nanoTime() + durationMs * 1000000
        sleepHandler.postDelayed({
            stop()
            invokeAll(EventListener::onSleepTimerExpired)
        }, durationMs)
    }

    fun cancelSleepTimer() {
        sleepHandler.removeCallbacksAndMessages(null)
        sleepEndTime = 0
    }

    /**
     * Converts the nanosecond difference to milliseconds; with 30000000000 ns left the result is
     * 30000.
     */
    fun getRemainingSleepTimeMs(): Long {
        return (sleepEndTime - System.nanoTime()) / 1000000
    }

    /**
     * Only listeners that implement EventListener receive these calls, and the loop walks a
     * snapshot of the copy-on-write list, so a listener may remove itself during the call.
     */
    internal fun invokeAll(listenerInvocation: (listener: EventListener) -> Unit) {
        for (listener in listeners) {
            if (listener is EventListener) {
                listenerInvocation(listener)
            }
        }
    }

    /**
     * addIfAbsent keeps duplicates out of the local list, which mirrors the listeners registered
     * with ExoPlayer and feeds invokeAll.
     */
    override fun addListener(listener: Player.Listener) {
        listeners.addIfAbsent(listener)
        super.addListener(listener)
    }

    fun addListener(listener: EventListener) {
        listeners.addIfAbsent(listener)
        super.addListener(listener)
    }

    /**
     * Matches by equality and removes the listener from both the local list and the player.
     */
    fun removeListener(listener: EventListener) {
        for (registered in listeners) {
            if (registered == listener) {
                listeners.remove(registered)
                super.removeListener(registered)
            }
        }
    }

    /**
     * Removing while iterating is allowed because the copy-on-write list iterates over a snapshot.
     */
    fun removeAllListeners() {
        for (listener in listeners) {
            listeners.remove(listener)
            super.removeListener(listener)
        }
    }

    /**
     * Stops the position timer and the sleep callbacks if the object is collected without
     * release().
     */
    protected fun finalize() {
        releaseCallbacks()
    }

    override fun release() {
        // Player resources are released first; the media session, coroutines, locks, timers,
        // chapters and listeners are released or cleared afterwards.
        super.release()
        mediaSession.release()
        // Cancels pending IO work such as metadata fetches, play-stream writes and error uploads.
        job.cancel()
        lockManager.handleLock(false)
        releaseCallbacks()
        chapterHandler?.destroy()

        listeners.clear()
    }

    private fun releaseCallbacks() {
        stopSavePositionTimer()
        sleepHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Every method has an empty default, so implementers override only the events they need; these
     * events are delivered through invokeAll, not by ExoPlayer.
     */
    interface EventListener: Player.Listener {
        fun onMetadataLoaded(metadata: AudioMetadata) {}
        fun onChapterChanged(currentChapter: AudioChapter?, chapters: List<AudioChapter>) {}
        fun onSleepTimerExpired() {}
    }
}
