/*
 * Exchanges reader options with the other side of the native bridge under the id "Options". apply
 * serializes either partial or full options into an "applyOptions" request and returns the options
 * from the reply. getOptions fetches the current options and hands them first to its caller and
 * then to each registered listener. The channel also answers incoming "getConfiguration" requests
 * with the configuration given at construction, and rejects every other incoming request type with
 * an error result.
 */
package com.evnedor.readercomponent.channel.options

import com.evnedor.readercomponent.channel.Callback
import com.evnedor.readercomponent.nativebridge.NativeBridge
import com.evnedor.readercomponent.nativebridge.NativeBridgeChannel
import com.evnedor.readercomponent.serialization.jsonSerializer
import java.util.LinkedList
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject

class OptionsChannel(bridge: NativeBridge, private val configuration: ReaderConfiguration?) : NativeBridgeChannel(bridge) {
    override val channelId: String
        get() = "Options"
    internal val optionsListeners: LinkedList<EventListener> = LinkedList<EventListener>()

    fun apply(options: IReaderOptions, callback: Callback<ReaderOptions>) {
        // Only PartialReaderOptions and ReaderOptions can be serialized here, and any other
        // IReaderOptions implementation throws before a request is sent.
        var optionsJsonString = when (options) {
            is PartialReaderOptions -> jsonSerializer.encodeToString(options)
            is ReaderOptions -> jsonSerializer.encodeToString(options)
            else -> throw java.lang.Exception("Could not determine type of options")
        }
        var requestObject = JSONObject().apply {
            put("type", "applyOptions")
            // The encoded string is parsed back into a JSONObject so the options nest as an object
            // rather than as a quoted string.
            put("options", JSONObject(optionsJsonString))
        }

        // Only the options field of the decoded reply reaches the callback.
        var successCb: (JSONObject) -> Unit = { result: JSONObject ->
            val response: ReaderApplyOptionsResponse = jsonSerializer.decodeFromString(result.toString())
            callback.onSuccess(response.options)
        }
        var errorCb: (JSONObject) -> Unit = { errorMessage: JSONObject ->
            callback.onError(errorMessage.toString())
        }

        this.sendRequest(requestObject, successCb, errorCb)
    }

    fun getOptions(onSuccess: (ReaderOptionsResponse) -> Unit, onError: (String) -> Unit) {
        val requestObject: JSONObject = JSONObject().apply {
            put("type", "getOptions")
        }

        // The caller's onSuccess runs before the listeners, and every listener then receives the
        // same decoded response object.
        val successCb: (JSONObject) -> Unit = { result: JSONObject ->
            val response: ReaderOptionsResponse = jsonSerializer.decodeFromString(result.toString())
            onSuccess(response)
            for (listener in this.optionsListeners) {
                listener.onOptionsRetrieved(response)
            }
        }

        val errorCb: (JSONObject) -> Unit = { errorMessage: JSONObject ->
            onError(errorMessage.toString())
        }

        this.sendRequest(requestObject, successCb, errorCb)
    }

    override fun handleIncomingRequest(
        request: JSONObject,
        successCb: (JSONObject) -> Unit,
    errorCb: (JSONObject) -> Unit) {
        val type: String = request.getString("type")

        when (type) {
            "getConfiguration" -> {
                // A null configuration stays null, and org.json's put with a null value removes
                // the key, so the result then carries no configuration field at all.
                val resultConfiguration = configuration?.let { jsonSerializer.encodeToString(it).let { JSONObject(it) } }
                val result: JSONObject = JSONObject().apply {
                    put("configuration", resultConfiguration)
                }

                successCb(result)
            }
            else -> {
                val description = "OptionsChannel: Unknown type: $type"
                val errorObject: JSONObject = createErrorResult(description)
                errorCb(errorObject)
            }
        }
    }

    fun addOptionsListener(l: EventListener) {
        this.optionsListeners.add(l)
    }

    fun removeOptionsListener(l: EventListener) {
        this.optionsListeners.remove(l)
    }

    fun removeAllListeners() {
        this.optionsListeners.clear()
    }

    interface EventListener {
        fun onOptionsRetrieved(options: ReaderOptionsResponse)
    }
}
