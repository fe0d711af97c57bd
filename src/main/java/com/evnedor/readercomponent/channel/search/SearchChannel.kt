/*
 * Sends search traffic over the bridge channel with id "Search". search sends a request and
 * decodes the JSON reply into a SearchResponseMessage for the caller's callbacks, while highlight
 * and clearHighlight send notifications that expect no reply.
 */
package com.evnedor.readercomponent.channel.search

import com.evnedor.readercomponent.nativebridge.NativeBridge
import com.evnedor.readercomponent.nativebridge.NativeBridgeChannel
import com.evnedor.readercomponent.serialization.jsonSerializer
import org.json.JSONObject

/** Class for sending search-related messages through a [NativeBridge] */
class SearchChannel(bridge: NativeBridge) : NativeBridgeChannel(bridge) {

    override val channelId: String
        get() = "Search"

    /*
    * Functions to communicate to the package
    * */

    fun search(query: String, onSuccess: (SearchResponseMessage) -> Unit, onError: (String) -> Unit) {
        val onResponse = { response: JSONObject ->
            val message : SearchResponseMessage = jsonSerializer.decodeFromString(response.toString())
            onSuccess(message)
        }

        // Errors reach the caller only as the raw JSON text of the error object.
        val onFailure = { error: JSONObject -> onError(error.toString()) }

        val request = JSONObject().apply {
            put("type", "search")
            put("query", query)
        }

        sendRequest(
            request = request,
            successCb = onResponse,
            errorCb = onFailure
        )
    }

    fun highlight(query: String) {
        val notification = JSONObject().apply {
            put("type", "highlight")
            put("query", query)
        }

        sendNotification(
            notification = notification,
        )
    }

    fun clearHighlight() {
        val notification = JSONObject().apply {
            put("type", "clearHighlight")
        }

        sendNotification(
                notification = notification,
                )
    }


}
