/*
 * Serves byte ranges of a remote resource as Base64 strings, checking a cache keyed by start
 * offset before falling back to an HTTP range request on the IO dispatcher. Fetched bytes are
 * optionally decrypted with their start offset, encoded, stored, and delivered through callbacks
 * on the main dispatcher. Cache hits call successCb at once on the caller's thread, so callers can
 * get either a synchronous or an asynchronous reply.
 */
package com.evnedor.readercomponent.channel.publicationstreamer

import android.util.Base64
import com.evnedor.readercomponent.common.LRUCache
import com.evnedor.readercomponent.common.PerpetualCache
import com.evnedor.readercomponent.io.encryption.IEncryptionEngine
import com.evnedor.readercomponent.io.http.Http
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class CachingHttpDataSource(
    private val url: String,
    override val size: Long,
    private val encryptionEngine: IEncryptionEngine? = null
) : IRandomAccessDataSource, CoroutineScope {

    override val coroutineContext: CoroutineContext = Job() + Dispatchers.IO

    private val cache = LRUCache<String>(PerpetualCache(), 20);

    private fun getCacheKey(startOffset: Long): String {
        return startOffset.toString()
    }

    override fun fetchChunk(startOffset: Long, endOffset: Long, successCb: (String) -> Unit, errorCb: (String) -> Unit) {
        val cacheKey = getCacheKey(startOffset)
        val cachedData: String? = cache.get(cacheKey)

        if(cachedData != null) {
            successCb(cachedData)
            return
        }

        launch {
            try {
                // endOffset is exclusive; the request passes endOffset - 1 as the inclusive last
                // byte, so offsets 0 and 100 fetch bytes 0 through 99.
                var dataBufferArray = Http.getAsync(url, startOffset, endOffset - 1)
                if(encryptionEngine != null) {
                    val result = encryptionEngine?.decryptAsync(dataBufferArray, startOffset);
                    // A null decryption result leaves the fetched bytes in place.
                    if(result != null) {
                        dataBufferArray = result
                    }
                }

                val encodedResult = Base64.encodeToString(dataBufferArray, Base64.NO_WRAP)
                cache.set(cacheKey, encodedResult)

                withContext(Dispatchers.Main) {
                    successCb(encodedResult)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    errorCb("Failed to read data from dataChannel")
                }
            }
        }
    }
}
