/*
 * Builds, on first use, the ExoPlayer pieces for offline media: a download database, a cache that
 * never evicts, a DownloadManager that fills that cache over HTTP, and a factory that plays
 * content back from it. They share one database provider and one download directory, and each
 * property is lazy, so nothing touches storage until it is asked for. The manager's listener
 * passes each download state change on to EvnedorDownloadService: it records the download, starts
 * that service's progress updates and calls a matching method on each registered listener.
 * Instances come only through the companion's getInstance, since the constructor is private.
 */
package com.evnedor.playercomponent.services

import android.content.Context

import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import com.evnedor.playercomponent.R
import com.evnedor.playercomponent.common.AppContextSingletonHolder

import java.io.File
import java.util.concurrent.Executors

class OfflineSourceManager private constructor(val context: Context) {
    /**
     * getExternalFilesDir returns null when app-specific external storage is not available, in
     * which case the internal filesDir is used instead.
     */
    private val downloadDirectory: File by lazy {
        context.getExternalFilesDir(null) ?: context.filesDir
    }

    private val databaseProvider: ExoDatabaseProvider by lazy {
        ExoDatabaseProvider(context)
    }

    val downloadIndex: DefaultDownloadIndex by lazy {
        DefaultDownloadIndex(databaseProvider)
    }

    /**
     * Media is stored under the "downloads" subfolder with NoOpCacheEvictor, so nothing is evicted
     * to make room; the cache index uses the same databaseProvider as downloadIndex.
     */
    val downloadCache: Cache by lazy {
        SimpleCache(
            File(downloadDirectory, DOWNLOAD_CONTENT_DIRECTORY),
            NoOpCacheEvictor(),
            databaseProvider
        )
    }

    val downloadManager: DownloadManager by lazy {
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(downloadCache)
            .setUpstreamDataSourceFactory(buildHttpDataSourceFactory())

        // Six threads are shared by every downloader this factory creates.
        val dsExecutor = Executors.newFixedThreadPool(6)

        val manager = DownloadManager(
            context, downloadIndex, DefaultDownloaderFactory(cacheDataSourceFactory, dsExecutor)
        )

        val downloadListener = object : DownloadManager.Listener {
            override fun onDownloadChanged(
                downloadManager: DownloadManager,
                download: Download,
                finalException: Exception?
            ) {
                val downloadService = EvnedorDownloadService.getInstance(context)
                // The map is keyed by the request URI string, so a later change for the same URI
                // replaces the earlier entry. Periodic updates are started on every change,
                // whatever the new state is.
                downloadService.activeDownloads[download.request.uri.toString()] = download
                downloadService.progressUpdater.startPeriodicUpdates()

                val id = download.request.id
                // States not listed here, such as queued or restarting, notify no listener.
                when (download.state) {
                    Download.STATE_STOPPED -> downloadService.listeners.forEach {
                        it.onDownloadPaused(id)
                    }
                    Download.STATE_DOWNLOADING -> downloadService.listeners.forEach {
                        it.onDownloadStarting(id)
                    }
                    Download.STATE_COMPLETED -> downloadService.listeners.forEach {
                        it.onDownloadComplete(id)
                    }
                    Download.STATE_FAILED -> downloadService.listeners.forEach {
                        it.onDownloadError(id, "The download failed")
                    }
                    Download.STATE_REMOVING -> downloadService.listeners.forEach {
                        it.onDownloadDeleted(id)
                    }
                    else -> Unit
                }
            }
        }

        manager.addListener(downloadListener)

        manager
    }

    val userAgent: String by lazy {
        Util.getUserAgent(
            context,
            context.getString(R.string.user_agent_app_name)
        )
    }

    private fun buildHttpDataSourceFactory(): HttpDataSource.Factory {
        return DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
    }

    /**
     * Cached files are read through FileDataSource, and anything not in the cache is fetched over
     * HTTP. FLAG_IGNORE_CACHE_ON_ERROR makes reads bypass the cache after a cache error instead of
     * failing.
     */
    val offlineDataSourceFactory: DataSource.Factory by lazy {
        val httpDataSourceFactory = buildHttpDataSourceFactory()
        val downloadCache = getInstance(context).downloadCache

        CacheDataSource.Factory()
            .setCache(downloadCache)
            .setUpstreamDataSourceFactory(httpDataSourceFactory)
            .setCacheReadDataSourceFactory(FileDataSource.Factory())
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    companion object : AppContextSingletonHolder<OfflineSourceManager>(::OfflineSourceManager) {
        private const val DOWNLOAD_CONTENT_DIRECTORY = "downloads"
    }
}
