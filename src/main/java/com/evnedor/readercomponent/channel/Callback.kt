/*
 * Adapts the Callback interface to coroutines: awaitCallback suspends until the callback given to
 * block fires, then returns the success value or throws an Exception built from the error string.
 */
package com.evnedor.readercomponent.channel

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

interface Callback<T> {
    fun onSuccess(result: T)
    fun onError(error: String)
}

suspend fun <T> awaitCallback(block: (Callback<T>) -> Unit): T =
    suspendCancellableCoroutine { cont: CancellableContinuation<T> ->
        block(object : Callback<T> {
            override fun onSuccess(result: T) {
                cont.resume(result)
            }

            override fun onError(error: String) {
                cont.resumeWithException(Exception(error))
            }

        })
    }
