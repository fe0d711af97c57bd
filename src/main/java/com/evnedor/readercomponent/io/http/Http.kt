/*
 * Runs blocking HttpURLConnection calls on the IO dispatcher for GET, POST and HEAD. Each suspend
 * method gets its connection from request, which sets the timeouts, the given headers and the
 * method. GET and POST read the whole response body into a byte array. HEAD reads only the
 * Content-Length and Content-Type headers into a HeadResponse. Only POST checks the status code
 * and turns a non-200 reply into an HttpException.
 */
package com.evnedor.readercomponent.io.http

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Http {
    internal fun request(url: String, requestMethod: String? = null, headers: Map<String, String> = mapOf()): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.apply {
            // Connect timeout is 30 s and read timeout is 5 min, both in milliseconds.
            connectTimeout = 30000
            readTimeout = 300000
            headers.forEach { entry -> setRequestProperty(entry.key, entry.value) }
            // When no method is given, the connection keeps its default of GET.
            if (requestMethod != null) { setRequestMethod(requestMethod) }

        }
        return connection
    }

    class HttpException(responseCode: Int, response: String) :
        IOException("Received HTTP response code $responseCode: $response")


    suspend fun getAsync(url: String, startOffset: Long? = null, endOffset: Long? = null): ByteArray =
        withContext(Dispatchers.IO) {
            /**
             * The Range header is sent only when both offsets are given. The end is inclusive, so
             * 0 and 60 ask for 61 bytes.
             */
            val connection = if (startOffset != null && endOffset != null){
                request(url, "GET", headers = mapOf("Range" to "bytes=$startOffset-$endOffset"))
            }
            else{
                request(url, "GET")
            }
            /**
             * Reading the status line sends the request before the body stream is opened.
             */
            connection.getResponseCode()
            connection.getInputStream().use{ it.readBytes() }
        }

    suspend fun postAsync(url: String, postData: String): ByteArray =
        withContext(Dispatchers.IO) {
            val connection = request(url, "POST").apply {
                doInput = true
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            connection.getOutputStream().use { it.writer().use { w -> w.write(postData) } }

            // Any status other than 200, including other 2xx codes, throws with the text of the
            // error stream.
            if (connection.responseCode != 200) { throw HttpException(connection.responseCode, connection.getErrorStream().bufferedReader().readText()) }
            connection.getInputStream().use { it.readBytes() }
    }

    suspend fun headAsync(url: String) : HeadResponse =
        withContext(Dispatchers.IO) {
            val connection = request(url, "HEAD")
            // Reading the status sends the request so that the header fields are filled in.
            connection.responseCode
            // Header names are matched in any case (HTTP/2 sends them in lowercase)
            val headers = connection.headerFields.mapValues { it.value.first() }.toSortedMap(nullsFirst(String.CASE_INSENSITIVE_ORDER))

            // The map uses nullsFirst because HttpURLConnection stores the status line under a
            // null key. A non-numeric length throws NumberFormatException instead of this message.
            val contentLength = headers["Content-Length"]?.toLong() ?:
                throw Exception("Invalid or missing Content-Length")
            val contentType = headers["Content-Type"] ?:
                throw Exception("Invalid or missing Content-Type")

            HeadResponse(contentLength, contentType)
        }
}
