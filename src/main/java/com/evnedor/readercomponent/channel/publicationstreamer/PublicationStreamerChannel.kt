/*
 * Answers bridge requests on the PublicationStreamer channel by branching on the request's type
 * field. GET_SIZE replies at once with the data source's size. FETCH_CHUNK forwards the start and
 * end offsets to the data source and wraps the string it returns under the "base64" key. Errors,
 * and any unknown type, become results built by createErrorResult.
 */
package com.evnedor.readercomponent.channel.publicationstreamer

import com.evnedor.readercomponent.nativebridge.NativeBridge
import com.evnedor.readercomponent.nativebridge.NativeBridgeChannel
import org.json.JSONObject

class PublicationStreamerChannel(bridge: NativeBridge, private val randomAccessDataSource: IRandomAccessDataSource) :
    NativeBridgeChannel(bridge) {
    override val channelId: String
        get() = "PublicationStreamer"

    override fun handleIncomingRequest(
        request: JSONObject,
        successCb: (result: JSONObject) -> Unit,
        errorCb: (result: JSONObject) -> Unit
    ) {
        // getString throws if the request has no type field.
        val type = request.getString("type")

        // Check if there was a request for the total size of the resource.
        if (type == "GET_SIZE") {
            val result = JSONObject()
            result.put("size", randomAccessDataSource.size)
            successCb(result)
        }

        // If the request was for data from the resource.
        else if (type == "FETCH_CHUNK") {
            val start = request.getLong("start")
            val end = request.getLong("end")

            val success: (String) -> Unit = { encodedResponse ->
                val result = JSONObject()
                result.put("base64", encodedResponse)
                successCb(result)
            }

            val error: (String) -> Unit = { error ->
                errorCb(createErrorResult(error))
            }

            // Replies come through the wrapped callbacks, not from this call.
            randomAccessDataSource.fetchChunk(start, end, success, error)
        } else {
            errorCb(createErrorResult("PublicationStreamerChannel: Unknown type: $type"))
        }
    }
}
