/*
 * Tests how locally stored markings reach the markings API of an `ApiServer` and come back,
 * through `EvnedorSynchronizationService` and the same `MarkingDatabase` DAO the reader writes to.
 * Each test stores unsynchronized rows with `store`, then starts a sync in one of three ways: the
 * app pausing, `synchronize`, or `getMarkings`. It then polls with `waitFor`, which advances the
 * main looper while background coroutines and the server run. The DAO and the sync service are
 * process singletons, so `tearDown` empties the tables to keep tests independent.
 */
package com.evnedor.readercomponent.services

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.evnedor.readercomponent.EvnedorReader
import com.evnedor.readercomponent.common.Environment
import com.evnedor.readercomponent.model.FragmentSpecificationType
import com.evnedor.readercomponent.model.MarkingType
import com.evnedor.readercomponent.model.SelectorType
import com.evnedor.readercomponent.persistence.db.MarkingDatabase
import com.evnedor.readercomponent.persistence.entity.MarkingEntity
import dk.melnetix.eReolen.MainActivity
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer

/**
 * Markings sync against the markings API on the server stand-in. Markings are stored
 * unsynchronized as the reader stores them (MarkingDao.saveAndSetDeleted).
 */
@RunWith(RobolectricTestRunner::class)
class EvnedorSynchronizationServiceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly started server, while
     * `dao` and `sync` below are the same singletons every time.
     */
    private val server = ApiServer().start()
    private val app = RuntimeEnvironment.getApplication()
    private val dao = MarkingDatabase.getInstance(app).markingDao()
    private val sync = EvnedorSynchronizationService.getInstance(app)
    /**
     * Counts only POSTs to the live markings endpoint, so QA pushes and GETs do not count; the
     * timing test relies on this count rising by exactly one per push.
     */
    private val livePosts get() = server.requests.count { it == "POST https://bookstreaming.publisher.example/v1/markings" }

    /** The markings database outlives the test in this JVM: it is left empty for the next. */
    @After
    fun tearDown() {
        server.close()
        // `clearAllTables` goes through `io` so it runs off the main thread, as the DAO calls in
        // the tests do.
        io { MarkingDatabase.getInstance(app).clearAllTables() }
    }

    /**
     * Blocks the test thread until the suspend block finishes on the IO dispatcher, and returns
     * its value, so tests can read DAO results directly.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Saves through the same call the reader uses, marking nothing as deleted; the rows stay
     * unsynchronized until a push succeeds.
     */
    private fun store(vararg markings: MarkingEntity) = io { dao.saveAndSetDeleted(markings.toList(), emptyList()) }

    private fun bookmark(orderId: String, id: String, environment: Environment = Environment.LIVE) =
        MarkingEntity(orderId, environment, MarkingType.BOOKMARK, SelectorType.TEXT_POSITION_SELECTOR, FragmentSpecificationType.EPUB3, "42", id)

    /**
     * Unsynchronized rows of both environments; an empty result means every stored row, live and
     * QA, was pushed and flagged synced.
     */
    private fun pending() = io { dao.getAllUnsynchronized(Environment.LIVE.ordinal) + dao.getAllUnsynchronized(Environment.QA.ordinal) }

    /**
     * Polls the condition, and after each failed check advances the main looper by 50 ms and
     * sleeps 20 ms of real time, so both posted main-thread work and background threads make
     * progress. A condition that already holds returns at once; on timeout the message lists every
     * request the server received.
     */
    private fun waitFor(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; requests ${server.requests}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun markingsArePushedWhenTheAppLeavesTheForeground() {
        // A 32-character id is kept as sent, whereas "short-id" is replaced by an id the server
        // assigns; the QA row checks that each environment is pushed to its own endpoint.
        val apiId = "a".repeat(32)
        store(bookmark("ebook-s1", apiId), bookmark("ebook-s1", "short-id"), bookmark("ebook-s1", "q".repeat(32), Environment.QA))
        // Pausing `MainActivity` is the only trigger in this test, so both waits below depend on
        // the pause starting a push.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        waitFor("push") { server.markings("ebook-s1").size == 2 && server.markings("ebook-s1", qa = true).size == 1 }
        // Waited on separately: the server can hold the markings before the local rows are flagged
        // synced.
        waitFor("rows synchronized") { pending().isEmpty() }

        val live = server.markings("ebook-s1").associateBy { it["id"]!!.jsonPrimitive.content }
        // A short id goes as null and the API gives one; enum fields go as ordinals
        assertEquals(listOf(32), (live.keys - apiId).map { it.length })
        assertEquals(listOf("1", "5", "8"), listOf("markingType", "selectorType", "fragmentSpecificationType").map { live[apiId]!![it].toString() })
    }

    @Test
    fun aSyncWithinTenSecondsWaitsForTheRestOfTheWindowUnlessForced() {
        store(bookmark("ebook-s2", "first"))
        val firstSync = System.currentTimeMillis()
        sync.synchronize(true)
        waitFor("first push") { livePosts == 1 && pending().isEmpty() }
        // Nothing pending: nothing is posted
        sync.synchronize(true)
        // The sync is done once the service scope has no child jobs left, and only then is the
        // post count read, so a late post cannot slip past the assert.
        waitFor("empty sync") { sync.coroutineContext.job.children.none() }
        assertEquals(1, livePosts)

        // Within the window the push waits for its end
        store(bookmark("ebook-s2", "second"))
        // Not forced, and under ten seconds after the first push, so it is deferred: the 12-second
        // wait must see it land more than 9 seconds after `firstSync`.
        sync.synchronize()
        waitFor("scheduled push", 12_000) { livePosts == 2 }
        assertTrue(System.currentTimeMillis() - firstSync > 9_000)

        // The reader's WebView leaving the window forces a sync at once
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity)
        // Creating `EvnedorReader` on the WebView lets the service react when this view leaves the
        // window.
        EvnedorReader(webView)
        activity.setContentView(webView)
        store(bookmark("ebook-s2", "third"))
        // Replacing the content view detaches the WebView; the push must arrive within 3 seconds,
        // though the last push was moments ago.
        activity.setContentView(View(activity))
        waitFor("forced push", 3_000) { livePosts == 3 }
    }

    @Test
    fun getMarkingsReplacesTheUploadedRowsAndFallsBackToLocalOffline() {
        // A row of another order must stay unsynchronized, since `getMarkings` handles only the
        // order it is given.
        val unrelated = bookmark("ebook-other", "b".repeat(32))
        store(bookmark("ebook-s3", "local-bookmark"), unrelated)
        // `single` asserts that the server returned exactly one marking for the order, the
        // uploaded "local-bookmark".
        val saved = io { sync.getMarkings("ebook-s3", Environment.LIVE) }.single()
        assertTrue(saved.synced && saved.id.length == 32)
        // Apart from the server-assigned id and the synced flag, the returned row equals what was
        // stored.
        assertEquals(bookmark("ebook-s3", saved.id).copy(synced = true), saved)
        // The local row "local-bookmark" is gone: the order's rows are now exactly the server's
        // copy.
        assertEquals(listOf(saved), io { dao.getAll("ebook-s3", Environment.LIVE.ordinal) })
        assertEquals(listOf(unrelated), io { dao.getUnsynchronized(Environment.LIVE.ordinal, "ebook-other") })

        server.close()
        store(bookmark("ebook-s3", "offline"))
        // With the server closed, the result is the local rows: the synced copy plus the new
        // unsynchronized "offline" row.
        assertEquals(setOf(saved.id, "offline"), io { sync.getMarkings("ebook-s3", Environment.LIVE) }.map { it.id }.toSet())
    }
}
