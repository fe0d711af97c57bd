/*
 * Turns the reader component's callback API into a suspend call: onSuccess resumes with the
 * result, and onError throws an Exception carrying the error text.
 */
package dk.melnetix.eReolen.EReolenReader

import com.evnedor.readercomponent.channel.Callback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> awaitCallback(block: (Callback<T>) -> Unit): T =
    suspendCancellableCoroutine { cont ->
        block(object : Callback<T> {
            override fun onSuccess(result: T) {
                cont.resume(result)
            }

            override fun onError(error: String) {
                cont.resumeWithException(Exception(error))
            }
        })
    }
