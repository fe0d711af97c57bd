/*
 * Holds a reader options model fetched from an OptionsChannel and sends it back to the channel on
 * request. setOptionsChannel must be called first: its success callback stores or merges the
 * fetched options, refreshes supportedOptions and sets ready. Every apply variant goes through the
 * Callback-based apply, which refuses to run until ready.
 */
package com.evnedor.readercomponent

import android.util.Log
import com.evnedor.readercomponent.channel.Callback
import com.evnedor.readercomponent.channel.awaitCallback
import com.evnedor.readercomponent.channel.options.OptionsChannel
import com.evnedor.readercomponent.channel.options.ReaderOptions
import com.evnedor.readercomponent.channel.options.ReaderSupportedOptions

class ReaderOptionsController {

    private var optionsChannel: OptionsChannel? = null
    private var innerModel: ReaderOptions? = null

    var ready: Boolean = false
        private set

    /**
     * Throws if read before the first successful getOptions response, so check ready first.
     */
    val model get() = innerModel!!

    val supportedOptions: ReaderSupportedOptions = ReaderSupportedOptions()

    fun setOptionsChannel(optionsChannel: OptionsChannel) {
        this.optionsChannel = optionsChannel

        optionsChannel.getOptions(
            { response ->
                if (innerModel == null) {
                    innerModel = response.options
                } else {
                    innerModel!!.update(response.options)
                }

                // Handle supported options
                supportedOptions.update(response.supportedOptions)

                // Set last, after the model and supported options are filled in, so ready implies
                // both are present and the channel has been set.
                ready = true
            },
            { error ->
                Log.e("EvnedorReader", error)
            })
    }

    /**
     * Callback[T] from core functionality
     */
    fun apply(callback: Callback<ReaderOptions>) {
        // Fails through the caller's callback rather than sending an unloaded model to the
        // channel.
        if (!ready) {
            callback.onError("Options have not been loaded yet.")
            return;
        }

        optionsChannel?.apply(
            innerModel!!,
            object : Callback<ReaderOptions> {
                override fun onSuccess(result: ReaderOptions) {
                    // The channel's returned options replace the held model, so later reads of
                    // model reflect what the channel accepted.
                    innerModel = result
                    callback.onSuccess(result)
                }

                override fun onError(error: String) {
                    callback.onError(error)
                }

            })
    }

    /**
     * Suspend variant for coroutine support
     */
    suspend fun applyAsync() {
        // Resumes when apply reports back, or throws an Exception carrying the error text; the
        // applied options are discarded.
        awaitCallback<ReaderOptions> { this.apply(it) }
    }

    /**
     * Lambda variant; errors are ignored
     */
    fun apply(onSuccess: (ReaderOptions) -> Unit) {
        return apply(object : Callback<ReaderOptions> {
            override fun onSuccess(result: ReaderOptions) {
                onSuccess(result)
            }

            override fun onError(error: String) {
            }
        })
    }

    /**
     * Variant without results
     */
    fun apply() {
        return apply({})
    }

}
