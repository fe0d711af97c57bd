/*
 * Removes publications the DAO reports as expired, deleting each one's downloaded file before its
 * database row, and answers whether a single publication id is expired. All DAO work runs on the
 * IO dispatcher, either in this object's own scope or through withContext.
 */
package com.evnedor.readercomponent.services

import android.content.Context
import com.evnedor.readercomponent.persistence.db.PublicationDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PublicationExpirationService (context: Context) : CoroutineScope {
    override val coroutineContext = Job() + Dispatchers.IO

    private val publicationDao = PublicationDatabase.getInstance(context)
            .publicationDao()

    private val downloadService = PublicationDownloadService.getInstance(context)

    fun deleteExpiredOrders() {
        this.launch {
            publicationDao.getExpired().forEach {
                // A failure skips only that publication; because the file is deleted first, a
                // failing file delete leaves its row in place.
                try {
                    downloadService.deleteFile(it.downloadId)
                    publicationDao.delete(it)
                }
                catch (ex: Exception) {}
            }
        }
    }
    suspend fun isExpired(id: String): Boolean {
        return withContext(Dispatchers.IO) {
            publicationDao.isExpired(id.lowercase())
        }
    }
}
