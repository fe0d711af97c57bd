/*
 * Cleans up expired orders on a new background thread: each one's download is deleted by its order
 * id, and then its database row is removed.
 */
package com.evnedor.playercomponent.services

import android.content.Context

import com.evnedor.playercomponent.persistence.dao.EvnedorOrderDao
import com.evnedor.playercomponent.persistence.db.EvnedorOrderDatabase

import kotlin.concurrent.thread

internal class OrderFileRemovalService(context: Context) {
    private val evnedorOrderDao: EvnedorOrderDao =
        EvnedorOrderDatabase.getInstance(context).evnedorOrderDao()
    private val downloadService = EvnedorDownloadService.getInstance(context)

    fun deleteExpiredOrders() {
        thread {
            evnedorOrderDao.getExpired()
                .forEach {
                    // A failure for one order is swallowed so the rest still run. If
                    // deleteDownload throws, the row is kept and is fetched again on the next
                    // call.
                    try {
                        downloadService.deleteDownload(it.orderId)
                        evnedorOrderDao.delete(it)
                    } catch (e: Exception) {}
                }
        }
    }
}
