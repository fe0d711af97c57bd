package com.evnedor.readercomponent.persistence

import com.evnedor.readercomponent.common.Environment
import com.evnedor.readercomponent.model.MarkingType
import com.evnedor.readercomponent.model.SelectorType
import com.evnedor.readercomponent.persistence.db.MarkingDatabase
import com.evnedor.readercomponent.persistence.entity.MarkingEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The markings rules the reader's marking jobs rest on, through MarkingDatabase and its DAO.
 * Room refuses the main thread, so the DAO runs on the IO dispatcher.
 */
@RunWith(RobolectricTestRunner::class)
class MarkingDaoTest {

    /**
     * Every marking belongs to order "order" on LIVE, and synced defaults to false, as the reader
     * stores markings.
     */
    private fun marking(id: String, type: MarkingType, synced: Boolean = false) =
        MarkingEntity("order", Environment.LIVE, type, SelectorType.FRAGMENT_SELECTOR, null, "cfi-$id", id, synced)

    @Test
    fun newReadingPositionReplacesEarlierOnes() = runBlocking(Dispatchers.IO) {
        val database = MarkingDatabase.getInstance(RuntimeEnvironment.getApplication())
        val dao = database.markingDao()
        val live = Environment.LIVE.ordinal

        // A local bookmark is uploaded; the server's markings replace it.
        val uploaded = marking("local", MarkingType.BOOKMARK)
        // An empty id list deletes nothing, so this only stores the bookmark unsynchronized.
        dao.saveAndSetDeleted(listOf(uploaded), emptyList())
        dao.saveSynchronized(
            listOf(marking("p1", MarkingType.READING_POSITION, true), marking("b1", MarkingType.BOOKMARK, true)),
            listOf(uploaded)
        )
        assertEquals(setOf("p1", "b1"), dao.getAll("order", live).map { it.id }.toSet())

        // Two new reading positions in turn, and the bookmark deleted in the reader.
        dao.saveAndSetDeleted(listOf(marking("p2", MarkingType.READING_POSITION)), emptyList())
        // Saving p3 replaces p2 as the order's reading position, and the same call marks b1
        // deleted.
        dao.saveAndSetDeleted(listOf(marking("p3", MarkingType.READING_POSITION)), listOf("b1"))

        // getAll leaves out rows flagged deleted.
        assertEquals(listOf("p3"), dao.getAll("order", live).map { it.id })
        assertEquals(listOf("p3"), dao.getUnsynchronized(live, "order").map { it.id })
        // Synced rows stay, flagged deleted, for the next sync; the unsynced p2 is gone.
        val rows = database.query("SELECT marking_id, deleted FROM marking ORDER BY marking_id", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) to cursor.getInt(1) else null }.toList()
        }
        // Sorted by marking_id. p2 was never synced, so it is removed outright, while b1 and p1
        // stay with deleted = 1.
        assertEquals(listOf("b1" to 1, "p1" to 1, "p3" to 0), rows)
    }
}
