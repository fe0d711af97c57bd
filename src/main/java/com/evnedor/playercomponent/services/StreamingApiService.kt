/*
 * Builds the streaming and error-logging API URLs for each environment and makes the plain
 * HttpURLConnection calls that use them. The two endpoint functions map LIVE and QA to base hosts,
 * and every URI builder appends a fixed path to one of them. getMetadata decodes an order's
 * metadata, or logs the problem and returns null. getRequestErrorText reads the body of a failed
 * reply for log messages, and logError posts an error record and lets IO failures propagate.
 */
package com.evnedor.playercomponent.services

import android.util.Log
import com.evnedor.playercomponent.common.Configuration
import com.evnedor.playercomponent.model.AudioMetadata
import com.evnedor.playercomponent.model.ErrorLogDto
import com.evnedor.playercomponent.serialization.jsonSerializer
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.decodeFromString

object StreamingApiService{
    /**
     * The when is exhaustive over the two environments, so adding an environment needs a new
     * branch here and in getErrorEndpoint.
     */
    fun getEndpoint(environment: Configuration.Environment): String{
        return when(environment){
            Configuration.Environment.LIVE -> "https://audio.api.streaming.example"
            Configuration.Environment.QA -> "https://audio.api.streaming.qa.example"
        }
    }

    fun getErrorEndpoint(environment: Configuration.Environment): String {
        return when (environment) {
            Configuration.Environment.LIVE -> "https://playererrorapi.example"
            Configuration.Environment.QA -> "https://playererrorapi.qa.example"
        }
    }


    /**
     * The order id is appended unescaped, so an id of abc yields the path /v2/states/latest/abc.
     */
    fun getLatestStateUri(orderId: String, environment: Configuration.Environment): String{
        return "${getEndpoint(environment)}/v2/states/latest/$orderId"
    }

    fun getSaveStatesUri(environment: Configuration.Environment): String{
        // Ends in a slash, unlike the other paths; sendPlayStream posts its batches here.
        return "${getEndpoint(environment)}/v2/states/"
    }

    fun getMetadataUri(orderId: String, environment: Configuration.Environment): String{
        return "${getEndpoint(environment)}/v2/orders/$orderId"
    }

    fun getSampleStreamUri(identifier: String, environment: Configuration.Environment): String{
        return "${getEndpoint(environment)}/Sample.ashx?isbn=$identifier"
    }

    fun getOrderStreamUri(orderId: String, environment: Configuration.Environment): String{
        return "${getEndpoint(environment)}/v1/stream/hls/$orderId/playlist.m3u8"
    }

    fun getErrorLogUri(environment: Configuration.Environment): String {
        return "${getErrorEndpoint(environment)}/api/PlayerApiError"
    }

    /**
     * Issues a GET, the HttpURLConnection default, and logs instead of throwing: any non-200
     * status or exception yields null.
     */
    fun getMetadata(orderId: String, environment: Configuration.Environment): AudioMetadata? {
        try {
            val connection = URL(getMetadataUri(orderId, environment)).openConnection() as HttpURLConnection
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept","application/json")

            if (connection.responseCode != 200) {
                val responseError = getRequestErrorText(connection)
                Log.e("EvnedorPlayer", "Error retrieving metadata, code ${connection.responseCode} (${connection.responseMessage}): $responseError")
                return null
            }

            // use closes the stream after the whole body has been read as text.
            val jsonString = connection.inputStream.bufferedReader().use { it.readText() }
            return jsonSerializer.decodeFromString<AudioMetadata>(jsonString)
        }
        catch (ex: Exception){
            Log.e("EvnedorPlayer", "Error retrieving metadata: $ex")
        }

        return null
    }

    /**
     * errorStream can be null when the server sent no error body; the resulting exception, like
     * any read failure, becomes the text "no response".
     */
    internal fun getRequestErrorText(urlConnection: HttpURLConnection): String {
        try{
            return urlConnection.errorStream.bufferedReader().use { it.readText() }
        }
        catch (ex: Exception){
            return "no response"
        }
    }

    /**
     * Unlike getMetadata, nothing is caught here: IO errors from connecting or writing reach the
     * caller.
     */
    @Throws(IOException::class)
    fun logError(error: ErrorLogDto, environment: Configuration.Environment){
        val json = jsonSerializer.encodeToString(ErrorLogDto.serializer(), error)
        val connection = URL(getErrorLogUri(environment)).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("x-service-key", "YOUR_SERVICE_KEY")

        val writer = OutputStreamWriter(connection.outputStream, Charsets.UTF_8)
        writer.use { it.write(json) }

        // Reading responseCode completes the request and waits for the reply; the status itself is
        // discarded.
        connection.responseCode
    }
}
