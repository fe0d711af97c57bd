/*
 * Pushes locally recorded play-stream rows to the streaming API and reads back an order's latest
 * playback position. synchronizeAsync posts unsynchronized rows for LIVE and then QA through
 * synchronizeInternal and sendPlayStream. Rows are marked synchronized only after a 200 reply, and
 * the time of a successful pass is kept in lastSync to throttle later unforced calls.
 * getLatestPositionAsync first forces a synchronization so the server holds local progress. It
 * then asks the server for the latest state and falls back to the local database when
 * synchronization or the lookup throws. All work runs as coroutines on the IO dispatcher.
 */
package com.evnedor.playercomponent.services

import android.content.Context
import android.util.Log
import com.evnedor.playercomponent.common.Configuration
import com.evnedor.playercomponent.common.Constants
import com.evnedor.playercomponent.model.LatestStateDto
import com.evnedor.playercomponent.model.PlayStreamDto
import com.evnedor.playercomponent.persistence.db.PlayStreamDatabase
import com.evnedor.playercomponent.serialization.jsonSerializer
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.serialization.builtins.ListSerializer

class EvnedorSynchronizationService(private val context: Context) {
    /**
     * A SupervisorJob keeps one failed async child from cancelling the whole scope, so later calls
     * can still launch work.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.IO)
    /**
     * Time of the last pass in which at least one environment uploaded successfully; while it is
     * null, the next unforced call always synchronizes.
     */
    private var lastSync: Date? = null

    /**
     * Blocking GET of the order's latest state; network and parse failures propagate to the
     * caller, which catches them.
     */
    @Throws(IOException::class)
    private fun getLatestOnlineState(orderId: String, environment: Configuration.Environment): LatestStateDto?{
        val url = URL(StreamingApiService.getLatestStateUri(orderId, environment))
        val bytes = url.readBytes()
        val jsonString = String(bytes, Charsets.UTF_8)
        return jsonSerializer.decodeFromString(LatestStateDto.serializer(), jsonString)
    }

    fun getLatestPositionAsync(orderId: String, environment: Configuration.Environment): Deferred<Long?> {
        return scope.async {
            try{
                // Forced so local progress reaches the server before it is asked for the latest
                // position; an exception here skips the online lookup entirely.
                synchronizeAsync(true).await()
            }
            catch (ex: Exception){
                return@async PlayStreamDatabase.getInstance(context).playStreamDao().getLatestPosition(orderId)
            }
            try{
                val onlineState = getLatestOnlineState(orderId, environment)
                // The online position is multiplied by 1000, so a reported 42 is returned as
                // 42000.
                return@async onlineState?.let {it.position * 1000}
            }
            catch (ex: Exception){
                // fall back to the locally stored position
            }
            // Reached only when the online lookup threw.
            return@async PlayStreamDatabase.getInstance(context).playStreamDao().getLatestPosition(orderId)
        }
    }

    fun synchronizeAsync(forceSynchronize: Boolean): Deferred<Unit> {
        return scope.async {
            val now = Date()
            val lastSynchronized = lastSync

            // Unless forced, a sync runs only when none has succeeded yet or more than
            // SYNCHRONIZATION_INTERVAL ms have passed since the last success.
            if (forceSynchronize || lastSynchronized == null || now.time - lastSynchronized.time > Constants.SYNCHRONIZATION_INTERVAL) {
                // Both environments are attempted in turn, so a failed LIVE upload does not
                // prevent the QA one.
                val liveSuccess = synchronizeInternal(Configuration.Environment.LIVE)
                val qaSuccess = synchronizeInternal(Configuration.Environment.QA)

                // A pass with nothing to send gets false from both calls and leaves lastSync
                // unchanged, so the next unforced call tries again.
                if (liveSuccess || qaSuccess) {
                    lastSync = now
                }
            }
        }
    }

    /**
     * Returns true only when there were rows to send and the POST succeeded; an empty batch or a
     * failed request returns false and leaves the rows unsynchronized.
     */
    private fun synchronizeInternal(environment: Configuration.Environment): Boolean {
        val playStreamDao = PlayStreamDatabase.getInstance(context).playStreamDao()
        val unsyncedStreams = playStreamDao.getUnsynchronized(environment.ordinal)
        val serializer = ListSerializer(PlayStreamDto.serializer())
        // Rows that the mapper turns into null are left out of the request body.
        val unsyncedStreamDtos = unsyncedStreams.mapNotNull { playStream -> PlayStreamDto.ModelMapper.from(playStream) }
        if (unsyncedStreamDtos.any())
        {
            val serialized = jsonSerializer.encodeToString(serializer, unsyncedStreamDtos)
            val success = sendPlayStream(serialized, environment)
            if (success) {
                // Ids are taken from every fetched row, so rows dropped by the mapper are marked
                // synchronized as well.
                playStreamDao.setSynchronized(unsyncedStreams.map { playStream -> playStream.id })
                return true
            }
        }

        return false
    }

    /**
     * Every exception is caught and reported as false, so network errors never reach
     * synchronizeInternal.
     */
    private fun sendPlayStream(jsonBody: String, environment: Configuration.Environment): Boolean {
        try {
            val connection = URL(StreamingApiService.getSaveStatesUri(environment)).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.doOutput = true
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept","application/json")

            val writer = OutputStreamWriter(connection.outputStream, Charsets.UTF_8)
            writer.use { it.write(jsonBody) }

            // Reading responseCode sends the request and waits for the reply; any status other
            // than 200, including 201 or 204, counts as failure.
            if (connection.responseCode != 200) {
                val responseError = StreamingApiService.getRequestErrorText(connection)
                Log.e("EvnedorPlayer", "Error synchronizing, code ${connection.responseCode} (${connection.responseMessage}): $responseError")
                return false
            }

            return true
        } catch (e: Exception) {
            Log.e("EvnedorPlayer", "Error synchronizing: $e")
        }

        return false
    }
}
