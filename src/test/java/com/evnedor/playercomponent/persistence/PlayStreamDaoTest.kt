/*
 * Drives the play stream DAO against the database the app's singleton opens under Robolectric. It
 * inserts streams, updates their end positions, reads the latest position per order, and tracks
 * which live streams still need synchronizing. Every DAO call runs on a worker thread through
 * offMainThread.
 */
package com.evnedor.playercomponent.persistence

import com.evnedor.playercomponent.common.Configuration
import com.evnedor.playercomponent.model.PlayStreamDto
import com.evnedor.playercomponent.persistence.db.PlayStreamDatabase
import com.evnedor.playercomponent.persistence.entity.PlayStream
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayStreamDaoTest {
    /** Room refuses queries on the main thread, which is the test's thread here. */
    private fun offMainThread(block: () -> Unit) {
        var failure: Throwable? = null
        // The worker's failure is caught and rethrown on the test thread after join, so a failed
        // assertion inside the block fails the test instead of ending only the worker.
        thread { try { block() } catch (e: Throwable) { failure = e } }.join()
        failure?.let { throw it }
    }

    @Test
    fun playStreamIsRecordedUpdatedAndMarkedSynchronized() = offMainThread {
        val dao = PlayStreamDatabase.getInstance(RuntimeEnvironment.getApplication()).playStreamDao()
        val live = Configuration.Environment.LIVE.ordinal
        val id = dao.insert(PlayStream(orderId = "order-1", environment = live, startPositionMs = 5000))
        dao.insert(PlayStream(orderId = "order-2", environment = Configuration.Environment.QA.ordinal, startPositionMs = 0))
        // With no end position yet, the latest position is the start, 5000.
        assertEquals(5000L, dao.getLatestPosition("order-1"))

        dao.updateEndPosition(id, 65999)
        val stream = dao.getById(id)
        assertEquals(65999L, stream.endPositionMs)
        assertNotNull(stream.updated)
        assertEquals(65999L, dao.getLatestPosition("order-1"))
        // Only the LIVE stream is listed; order-2 was inserted under QA.
        assertEquals(listOf(id), dao.getUnsynchronized(live).map { it.id })
        // The DTO carries seconds, truncated: 65999 ms gives 65.
        assertEquals(65L, PlayStreamDto.ModelMapper.from(stream)!!.endPosition)

        dao.setSynchronized(listOf(id))
        assertTrue(dao.getUnsynchronized(live).isEmpty())
        // A new end position makes the stream unsynchronized again.
        dao.updateEndPosition(id, 70000)
        assertEquals(listOf(id), dao.getUnsynchronized(live).map { it.id })
    }

    @Test
    fun insertingAStreamWithAnExistingIdReplacesTheRow() = offMainThread {
        val dao = PlayStreamDatabase.getInstance(RuntimeEnvironment.getApplication()).playStreamDao()
        val live = Configuration.Environment.LIVE.ordinal
        val id = dao.insert(PlayStream(orderId = "order-3", environment = live, startPositionMs = 1000))
        // Setting the id first makes the insert hit an existing key; the same id comes back, and
        // the row now holds the new start.
        assertEquals(id, dao.insert(PlayStream(orderId = "order-3", environment = live, startPositionMs = 2000).also { it.id = id }))
        assertEquals(2000L, dao.getById(id).startPositionMs)
    }
}
