/*
 * Sends markings that are not yet synchronized from the local database to a remote API and returns
 * an order's markings, falling back to local rows when the round trip fails. getMarkings posts one
 * order's unsynchronized markings and stores the server's reply, while synchronize posts every
 * unsynchronized marking for LIVE and then QA in a background coroutine. Runs are throttled to one
 * per ten seconds through the shared lastSync and syncTimerTask fields: a call inside that window
 * schedules a single delayed run on a Timer, and a later successful immediate run cancels it.
 */
package com.evnedor.readercomponent.services

import android.content.Context
import android.util.Log
import com.evnedor.playercomponent.common.AppContextSingletonHolder
import com.evnedor.readercomponent.common.Environment
import com.evnedor.readercomponent.io.http.Http
import com.evnedor.readercomponent.model.FragmentSpecificationType
import com.evnedor.readercomponent.model.MarkingType
import com.evnedor.readercomponent.model.SelectorType
import com.evnedor.readercomponent.model.api.MarkingApiDto
import com.evnedor.readercomponent.model.api.MarkingResponseApiDto
import com.evnedor.readercomponent.model.api.OrderMarkingApiDto
import com.evnedor.readercomponent.persistence.db.MarkingDatabase
import com.evnedor.readercomponent.persistence.entity.MarkingEntity
import com.evnedor.readercomponent.serialization.OrdinalSerializer
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/**
 * Built only through the companion holder, which receives the private constructor reference.
 */
class EvnedorSynchronizationService private constructor(private val context: Context): CoroutineScope {
    private var lastSync: Date? = null
    private var syncTimerTask: TimerTask? = null

    /**
     * Every launch in this class runs on the IO dispatcher under this one Job.
     */
    override val coroutineContext: CoroutineContext = Job() + Dispatchers.IO

    /**
     * Enum fields are written as ordinals through OrdinalSerializer, and unknown keys in responses
     * are ignored.
     */
    private val apiJsonEncoder = Json {
        ignoreUnknownKeys = true
        isLenient = true
        serializersModule = SerializersModule {
            contextual(MarkingType::class, OrdinalSerializer(MarkingType::class.java))
            contextual(SelectorType::class, OrdinalSerializer(SelectorType::class.java))
            contextual(FragmentSpecificationType::class, OrdinalSerializer(FragmentSpecificationType::class.java))
        }
    }

    /**
     * Any exception from the network, decoding or saving is logged, and the stored rows for this
     * order and environment ordinal are returned instead.
     */
    internal suspend fun getMarkings(orderId: String, environment: Environment): List<MarkingEntity> {
        return try {
            syncAndGetMarkings(orderId, environment)
        }
        catch (exception: Exception) {
            Log.i("EvnedorReader", "Could not synchronize markings online, using local markings. \nError: \n$exception")
            val database = MarkingDatabase.getInstance(context)
            database.markingDao().getAll(orderId, environment.ordinal)
        }
    }

    fun synchronize() {
        synchronize(false)
    }

    /**
     * Example: with lastSync at 0 ms, a call at 4000 ms schedules a run 6000 ms later, while a
     * call at 12000 ms launches at once; forceSynchronize skips the check.
     */
    internal fun synchronize(forceSynchronize: Boolean) {
        val now = Date()
        val lastSync = this.lastSync
        val msSinceLastSync = if (lastSync == null) null else now.time - lastSync.time

        if(forceSynchronize || msSinceLastSync == null || msSinceLastSync > 10_000) {
            launch {
                if(synchronizeInternal()) {
                    // The start time of the call is recorded, and only when something was posted,
                    // so a run with nothing to send leaves the next call unthrottled.
                    this@EvnedorSynchronizationService.lastSync = now

                    syncTimerTask?.cancel()
                    syncTimerTask = null
                }
            }
        }
        else {
            // Synced recently: schedule a single delayed sync unless one is already pending
            if(syncTimerTask != null) return

            // msSinceLastSync is at most 10000 here, so the difference can reach 0, and the floor
            // of 1 ms keeps a positive delay.
            val timeToSync = maxOf(10_000L - msSinceLastSync, 1L)
            val task = object: TimerTask() {
                override fun run() {
                    launch {
                        if(synchronizeInternal()) {
                            this@EvnedorSynchronizationService.lastSync = now
                        }
                    }

                    // Cleared as soon as the coroutine is launched, before it finishes, so another
                    // timer can be scheduled while this run is still in flight.
                    syncTimerTask = null
                }
            }
            Timer("timedSync", false).schedule(task, timeToSync)

            syncTimerTask = task
        }
    }

    /**
     * Each environment is tried on its own, so a failure in LIVE is logged and QA still runs; the
     * result is true if either posted markings.
     */
    private suspend fun synchronizeInternal(): Boolean {
        var success = false

        try {
            if(synchronizeEnvironment(Environment.LIVE)) {
                success = true
            }
        }
        catch(e: Exception) {
            Log.d("EvnedorReader", "Synchronization failed: $e")
        }


        try {
            // synchronizeEnvironment sits first in the condition, so QA is synchronized even when
            // LIVE already succeeded.
            if(synchronizeEnvironment(Environment.QA) || success) {
                success = true
            }
        }
        catch(e: Exception) {
            Log.d("EvnedorReader", "Synchronization failed: $e")
        }

        return success
    }

    private suspend fun syncAndGetMarkings(orderId: String, environment: Environment): List<MarkingEntity> {
        val markingDao = MarkingDatabase.getInstance(context).markingDao()
        val unsynchronizedMarkings = markingDao.getUnsynchronized(environment.ordinal, orderId)


        val apiMarkings = unsynchronizedMarkings.map { MarkingApiDto.fromMarkingEntity(it) }
        val encodedMarkings = apiJsonEncoder.encodeToString(ListSerializer(MarkingApiDto.serializer()), apiMarkings)
        val endpoint = EndpointService.getOrderMarkingsUri(orderId, environment)

        val postResult = Http.postAsync(endpoint, encodedMarkings)
        val response = apiJsonEncoder.decodeFromString(ListSerializer(MarkingResponseApiDto.serializer()), String(postResult))
        val savedMarkings = response.map { MarkingEntity.fromMarkingDto(it, orderId, environment, true) }

        // Reached only after the post and decoding succeed, so a failure leaves the local rows
        // unchanged for the fallback in getMarkings.
        markingDao.saveSynchronized(savedMarkings, unsynchronizedMarkings)

        return savedMarkings
    }

    private suspend fun synchronizeEnvironment(environment: Environment): Boolean {
        val markingDao = MarkingDatabase.getInstance(context).markingDao()
        val markings = markingDao.getAllUnsynchronized(environment.ordinal)
        val apiMarkings = markings.map { OrderMarkingApiDto.fromMarkingEntity(it) }

        // With nothing to send, no request is made and false is returned.
        if (!apiMarkings.any()) return false

        val serializedMarkings = apiJsonEncoder.encodeToString(ListSerializer(OrderMarkingApiDto.serializer()), apiMarkings)
        val endpoint = EndpointService.getSynchronizeMarkingsUri(environment)

        Http.postAsync(endpoint, serializedMarkings)

        // Only the ids read before the post are marked, so markings added during the request stay
        // unsynchronized for a later run.
        markingDao.setSynchronized(markings.map { it.id })

        return true
    }

    companion object: AppContextSingletonHolder<EvnedorSynchronizationService>(::EvnedorSynchronizationService)
}
