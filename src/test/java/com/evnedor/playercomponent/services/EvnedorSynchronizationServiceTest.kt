/*
 * Runs the synchronization service against the shared play stream database and, where one is
 * started, a stub API server. It checks what gets pushed, the latest position with and without the
 * server, recovery after a failed run, and that PlayStreamDto dates survive JSON under concurrent
 * use.
 */
package com.evnedor.playercomponent.services

import android.database.sqlite.SQLiteException
import com.evnedor.playercomponent.common.Configuration
import com.evnedor.playercomponent.model.PlayStreamDto
import com.evnedor.playercomponent.persistence.db.PlayStreamDatabase
import com.evnedor.playercomponent.persistence.entity.PlayStream
import com.evnedor.playercomponent.serialization.jsonSerializer
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class EvnedorSynchronizationServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dao = PlayStreamDatabase.getInstance(context).playStreamDao()
    private val service = EvnedorSynchronizationService(context)

    /** A play stream of [orderId] from [startMs], ended at [endMs] unless null (still playing). */
    private fun record(orderId: String, startMs: Long, endMs: Long?, environment: Configuration.Environment = Configuration.Environment.LIVE) =
        runBlocking(Dispatchers.IO) {
            // A null endMs skips the update and leaves the stream unended.
            val id = dao.insert(PlayStream(orderId = orderId, environment = environment.ordinal, startPositionMs = startMs))
            endMs?.let { dao.updateEndPosition(id, it) }
        }

    /**
     * Keeps the stub's play states whose id is orderId and turns each into a start to end pair in
     * seconds; qa selects the QA host's list.
     */
    private fun pushed(server: ApiServer, orderId: String, qa: Boolean = false) =
        server.playStates(qa).filter { it["id"]!!.jsonPrimitive.content == orderId }.map { it["startPosition"]!!.jsonPrimitive.long to it["endPosition"]!!.jsonPrimitive.long }

    @Test
    fun playStreamsArePushedOnceAMinuteUnlessForcedAndOnlyWhenEnded() = runBlocking {
        val server = ApiServer().start()
        try {
            record("sync-1", 1000, 61_999)
            record("sync-1", 70_000, null)
            record("sync-1", 5000, 9000, Configuration.Environment.QA)
            service.synchronizeAsync(false).await()
            // Seconds, truncated; the stream still playing is not sent; each environment to its host.
            assertEquals(listOf(1L to 61L), pushed(server, "sync-1"))
            assertEquals(listOf(5L to 9L), pushed(server, "sync-1", qa = true))

            record("sync-1", 80_000, 90_000)
            // An unforced run right after the last one pushes nothing, so the new 80 to 90 s
            // stream waits until the forced run.
            service.synchronizeAsync(false).await()
            assertEquals(1, pushed(server, "sync-1").size)
            service.synchronizeAsync(true).await()
            assertEquals(listOf(1L to 61L, 80L to 90L), pushed(server, "sync-1"))
        } finally {
            server.close()
        }
    }

    @Test
    fun latestPositionIsTheServersSecondsInMillisecondsElseTheLocalOne() = runBlocking {
        record("sync-2", 0, 7000)
        // No server to reach: the position stored on this device.
        assertEquals(7000L, service.getLatestPositionAsync("sync-2", Configuration.Environment.LIVE).await())

        val server = ApiServer().start()
        try {
            // The local stream is pushed first, then the server's latest position is read back.
            assertEquals(7000L, service.getLatestPositionAsync("sync-2", Configuration.Environment.LIVE).await())
            // The stub holds 0 to 7 s, and its 7 s, times 1000, is the 7000 asserted above.
            assertEquals(listOf(0L to 7L), pushed(server, "sync-2"))
        } finally {
            server.close()
        }
    }

    @Test
    fun aFailedSynchronizationDoesNotCancelLaterCalls() = runBlocking {
        // The writable database of the same singleton the DAO uses, so the renames below break the
        // service's own queries.
        val database = PlayStreamDatabase.getInstance(context).openHelper.writableDatabase
        record("sync-3", 0, 3000)
        // A database error fails one synchronization.
        withContext(Dispatchers.IO) { database.execSQL("ALTER TABLE PlayStream RENAME TO PlayStreamAside") }
        // With the table renamed, the DAO's SQL fails, and the error comes out of await as an
        // SQLiteException.
        assertTrue(runCatching { service.synchronizeAsync(true).await() }.exceptionOrNull() is SQLiteException)
        withContext(Dispatchers.IO) { database.execSQL("ALTER TABLE PlayStreamAside RENAME TO PlayStream") }
        // After the rename back, a later call still completes, returning the local 3000 ms because
        // no server runs.
        assertEquals(3000L, service.getLatestPositionAsync("sync-3", Configuration.Environment.LIVE).await())
    }

    @Test
    fun datesAreWrittenAndReadBackOnSeveralThreadsAtOnce() {
        val failures = AtomicInteger()
        // Failures are counted rather than asserted, since an assertion thrown on a worker thread
        // would not fail the test.
        List(4) { t ->
            thread {
                repeat(1000) { i ->
                    val date = Date(1_600_000_000_000 + t * 3_100_000_000 + i * 86_401_001L)
                    val dto = PlayStreamDto("dates", date, date, 0, 0)
                    val json = runCatching { jsonSerializer.encodeToString(PlayStreamDto.serializer(), dto) }.getOrNull()
                    // An encode or decode exception, or a decoded DTO unequal to the original,
                    // counts as one failure.
                    if (json == null || runCatching { jsonSerializer.decodeFromString(PlayStreamDto.serializer(), json) }.getOrNull() != dto) failures.incrementAndGet()
                }
            }
        }.forEach { it.join() }
        assertEquals(0, failures.get())
    }
}
