package com.evnedor.playercomponent.services

import android.app.Notification
import android.content.ComponentName
import android.content.Intent

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.Scheduler

// Download service without foreground notifications or scheduler
internal class EvnedorBackgroundDownloadService : DownloadService(0) {
    /**
     * Shares the one DownloadManager with the rest of the component, so state and listeners stay
     * consistent.
     */
    override fun getDownloadManager(): DownloadManager {
        return OfflineSourceManager.getInstance(this).downloadManager
    }

    // The super class is abstract but doesn't make this component abstract so need to override anyways and just throw
    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int
    ): Notification {
        // Never reached while startForegroundService below returns null, since no foreground
        // notification is requested.
        throw UnsupportedOperationException()
    }

    /**
     * Without a scheduler, downloads waiting on unmet requirements are not resumed when the
     * requirements are met.
     */
    override fun getScheduler(): Scheduler? {
        return null
    }

    // Suppresses starting as a foreground service.
    override fun startForegroundService(service: Intent?): ComponentName? {
        // Returning null keeps downloads running in a plain background service with no
        // notification.
        return null
    }
}
