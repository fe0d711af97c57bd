/*
 * Stand-in for the product's remote APIs, answering at their fixed https hosts (routed here by
 * ApiRoute, a JVM setting that start() installs):
 *  - audio streaming API, audio.api.streaming.example (qa: audio.api.streaming.qa.example):
 *    GET /v2/orders/{orderId} (metadata), GET /v2/states/latest/{orderId}, POST /v2/states/,
 *    GET /Sample.ashx?isbn={identifier} (progressive MP3, Range),
 *    GET /v1/stream/hls/{orderId}/playlist.m3u8 and its segments /v1/stream/hls/{orderId}/{n}.mp3;
 *  - player error API, playererrorapi.example (qa: playererrorapi.qa.example):
 *    POST /api/PlayerApiError;
 *  - book API, bookstreaming.publisher.example (qa: bookstreaming-qa.publisher.example):
 *    GET /v1/order/metadata/{orderId}, GET /v1/sample/metadata/{identifier},
 *    GET and HEAD /v1/order/file/{orderId} and /v1/sample/file/{identifier} (Range),
 *    POST /v1/markings/{orderId} and POST /v1/markings (sync).
 * One small HTTP/1.1 server on 127.0.0.1 (ephemeral port), started in-process by the start
 * example and the tests. States, markings and error logs posted to it are kept in memory per
 * environment (live or qa host) and read back; media, publications and covers are served from the
 * bytes its caller gives it, on both environments' hosts. An order's publication is served
 * encrypted as the reader decrypts it: AES-CTR content under a random key, and that key AES-CBC
 * encrypted under the key-encryption key of the reader's setting (system property
 * library.keyEncryptionKey / library.keyEncryptionIv, else environment variable
 * LIBRARY_KEY_ENCRYPTION_KEY / LIBRARY_KEY_ENCRYPTION_IV, Base64), read when the metadata is asked for.
 */
package stubs.server

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Usage: `val server = ApiServer().start()`, give it content with the add* methods, run the code,
 * read back with [playStates], [errorLogs], [markings] and [requests]; `server.close()` at the end.
 */
class ApiServer : Closeable {
    private val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int = socket.localPort

    private class Resource(val bytes: ByteArray, val contentType: String)
    private class Response(val code: Int, val body: ByteArray = ByteArray(0), val contentType: String = "application/json", val headers: Map<String, String> = mapOf())
    private class BookOrder(val metadata: JsonObject, val contentKey: ByteArray)

    /** Served bytes by host + path (with query), e.g. "audio.api.streaming.example/Sample.ashx?isbn=1". */
    private val files = Collections.synchronizedMap(mutableMapOf<String, Resource>())
    private val bookOrders = mutableMapOf<String, BookOrder>()
    private val states = mutableMapOf<String, MutableList<JsonObject>>()
    private val errors = mutableMapOf<String, MutableList<JsonObject>>()
    /** Markings by "environment/orderId", then by marking id. */
    private val markingsByOrder = mutableMapOf<String, LinkedHashMap<String, JsonObject>>()
    private val requestLog = Collections.synchronizedList(mutableListOf<String>())

    /** Starts serving and routes https URLs of this JVM here (see ApiRoute). */
    fun start(): ApiServer {
        thread(isDaemon = true, name = "api-server-stand-in") {
            while (true) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { serve(client) }
            }
        }
        ApiRoute.install(port)
        return this
    }

    override fun close() {
        ApiRoute.uninstall(port)
        socket.close()
    }

    /** Every request served so far, as "METHOD https://host/path?query". */
    val requests: List<String> get() = synchronized(requestLog) { requestLog.toList() }

    /** Serves [bytes] at any https [url] the code opens, e.g. a cover image. */
    fun addFile(url: String, bytes: ByteArray, contentType: String) {
        files[url.removePrefix("https://")] = Resource(bytes, contentType)
    }

    /** Audio sample [identifier]: [mp3] streamed progressively at /Sample.ashx?isbn=identifier. */
    fun addAudioSample(identifier: String, mp3: ByteArray) {
        for (host in STREAMING.keys) addFile("$host/Sample.ashx?isbn=$identifier", mp3, "audio/mpeg")
    }

    /**
     * Audio order [orderId]: metadata (duration in seconds worked out from [mp3]; [chapters] as
     * offset in seconds to chapter name) and an HLS stream of [mp3] cut at frame boundaries into
     * segments of about 10 seconds.
     */
    fun addAudioOrder(orderId: String, title: String, artist: String, coverUrl: String, chapters: List<Pair<Int, String>>, mp3: ByteArray) {
        val segments = mp3Segments(mp3, 10.0)
        val metadata = buildJsonObject {
            put("artist", artist)
            put("title", title)
            put("duration", segments.sumOf { it.second }.roundToInt())
            put("cover", coverUrl)
            put("chapters", buildJsonArray {
                for ((offset, name) in chapters) add(buildJsonObject { put("offset", offset); put("chapterName", name) })
            })
        }
        for (host in STREAMING.keys) {
            val base = "$host/v1/stream/hls/$orderId"
            val playlist = buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n")
                append("#EXT-X-TARGETDURATION:${ceil(segments.maxOf { it.second }).toInt()}\n")
                segments.forEachIndexed { i, (_, seconds) -> append(String.format(Locale.US, "#EXTINF:%.3f,\nhttps://%s/%d.mp3\n", seconds, base, i)) }
                append("#EXT-X-ENDLIST\n")
            }
            addFile("$host/v2/orders/$orderId", metadata.toString().toByteArray(), "application/json")
            addFile("$base/playlist.m3u8", playlist.toByteArray(), "application/vnd.apple.mpegurl")
            segments.forEachIndexed { i, (bytes, _) -> addFile("$base/$i.mp3", bytes, "audio/mpeg") }
        }
    }

    /** Book sample [identifier]: [publication] (EPUB or PDF bytes) served as it is, and its metadata. */
    fun addBookSample(identifier: String, title: String, author: String, publication: ByteArray) {
        val metadata = publicationMetadata(identifier, identifier, title, author, publication, null, ByteArray(0))
        for (host in BOOKS.keys) {
            addFile("$host/v1/sample/file/$identifier", publication, contentType(publication))
            addFile("$host/v1/sample/metadata/$identifier", metadata.toString().toByteArray(), "application/json")
        }
    }

    /**
     * Book order [orderId]: [publication] (EPUB or PDF bytes) served AES-CTR encrypted under a new
     * random key; its metadata carries that key encrypted under the key-encryption key setting.
     */
    @Synchronized
    fun addBookOrder(orderId: String, contentId: String, title: String, author: String, expirationDate: Date?, publication: ByteArray) {
        val contentKey = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(contentKey, "AES"), IvParameterSpec(ByteArray(16)))
        val encrypted = cipher.doFinal(publication)
        bookOrders[orderId] = BookOrder(publicationMetadata(orderId, contentId, title, author, publication, expirationDate, null), contentKey)
        for (host in BOOKS.keys) addFile("$host/v1/order/file/$orderId", encrypted, "application/octet-stream")
    }

    /** Play states posted to /v2/states/ of the live or [qa] streaming host, in posting order. */
    @Synchronized
    fun playStates(qa: Boolean = false): List<JsonObject> = states[env(qa)].orEmpty().toList()

    /** Error logs posted to the live or [qa] error API, in posting order. */
    @Synchronized
    fun errorLogs(qa: Boolean = false): List<JsonObject> = errors[env(qa)].orEmpty().toList()

    /** Markings of [orderId] held for the live or [qa] book API (fields as the API answers them). */
    @Synchronized
    fun markings(orderId: String, qa: Boolean = false): List<JsonObject> = markingsByOrder["${env(qa)}/$orderId"].orEmpty().values.toList()

    private fun env(qa: Boolean) = if (qa) "qa" else "live"

    private fun serve(client: Socket) = client.use {
        try {
            client.soTimeout = 30_000
            val input = BufferedInputStream(client.getInputStream())
            val requestLine = readLine(input)?.split(" ") ?: return
            val headers = mutableMapOf<String, String>()
            while (true) {
                val line = readLine(input)
                if (line.isNullOrEmpty()) break
                headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
            }
            // Only a Content-Length body is read here. A chunked request body, which an HTTP/1.1
            // server would decode, is taken as empty.
            val body = input.readNBytes(headers["content-length"]?.toInt() ?: 0)
            val method = requestLine[0]
            // The route puts the original host first: /HOST/PATH?QUERY
            val host = requestLine[1].removePrefix("/").substringBefore('/')
            val path = requestLine[1].removePrefix("/$host").ifEmpty { "/" }
            requestLog.add("$method https://$host$path")
            val response = try {
                handle(method, host, path, headers, body)
            } catch (e: IllegalArgumentException) {
                Response(400, e.toString().toByteArray(), "text/plain")
            } catch (e: Exception) {
                Response(500, e.toString().toByteArray(), "text/plain")
            }
            val head = StringBuilder("HTTP/1.1 ${response.code} ${REASONS[response.code]}\r\n")
            head.append("Content-Type: ${response.contentType}\r\nContent-Length: ${response.body.size}\r\n")
            response.headers.forEach { (name, value) -> head.append("$name: $value\r\n") }
            // Every answer closes the connection, so there is no keep-alive as an HTTP/1.1 server
            // may offer. Each request needs its own connection.
            head.append("Connection: close\r\n\r\n")
            val output = client.getOutputStream()
            output.write(head.toString().toByteArray(Charsets.ISO_8859_1))
            if (method != "HEAD") output.write(response.body)
            output.flush()
        } catch (e: IOException) {
            // The client went away (e.g. ExoPlayer closing a stream early).
        }
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return if (line.size() == 0) null else line.toString(Charsets.ISO_8859_1)
            if (b == '\n'.code) return line.toString(Charsets.ISO_8859_1).removeSuffix("\r")
            line.write(b)
        }
    }

    @Synchronized
    private fun handle(method: String, host: String, path: String, headers: Map<String, String>, body: ByteArray): Response {
        STREAMING[host]?.let { env ->
            if (method == "POST" && path == "/v2/states/") {
                states.getOrPut(env) { mutableListOf() }.addAll(Json.parseToJsonElement(String(body)).jsonArray.map { it.jsonObject })
                return Response(200)
            }
            if (method == "GET" && path.startsWith("/v2/states/latest/")) {
                val orderId = path.removePrefix("/v2/states/latest/")
                val latest = states[env].orEmpty().filter { it["id"]?.jsonPrimitive?.contentOrNull == orderId }
                    .maxByOrNull { PLAYER_DATE.parse(it["endUtc"]!!.jsonPrimitive.content) }
                    ?: return Response(404, "No state for order $orderId".toByteArray(), "text/plain")
                return json(buildJsonObject { put("position", latest["endPosition"]!!) })
            }
        }
        ERRORS[host]?.let { env ->
            if (method == "POST" && path == "/api/PlayerApiError") {
                errors.getOrPut(env) { mutableListOf() }.add(Json.parseToJsonElement(String(body)).jsonObject)
                return Response(200)
            }
        }
        BOOKS[host]?.let { env ->
            if (method == "GET" && path.startsWith("/v1/order/metadata/")) {
                val order = bookOrders[path.removePrefix("/v1/order/metadata/")] ?: return Response(404)
                val key = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
                    init(Cipher.ENCRYPT_MODE, SecretKeySpec(setting("library.keyEncryptionKey", "LIBRARY_KEY_ENCRYPTION_KEY"), "AES"),
                        IvParameterSpec(setting("library.keyEncryptionIv", "LIBRARY_KEY_ENCRYPTION_IV")))
                    doFinal(order.contentKey)
                }
                return json(JsonObject(order.metadata + ("key" to JsonPrimitive(Base64.getEncoder().encodeToString(key)))))
            }
            if (method == "POST" && path.startsWith("/v1/markings/")) {
                val orderId = path.removePrefix("/v1/markings/")
                Json.parseToJsonElement(String(body)).jsonArray.forEach { applyMarking(env, orderId, it.jsonObject) }
                return json(JsonArray(markingsByOrder["$env/$orderId"].orEmpty().values.toList()))
            }
            if (method == "POST" && path == "/v1/markings") {
                val saved = Json.parseToJsonElement(String(body)).jsonArray.mapNotNull {
                    val orderId = it.jsonObject["orderId"]?.jsonPrimitive?.contentOrNull ?: throw IllegalArgumentException("orderId missing")
                    applyMarking(env, orderId, it.jsonObject)?.let { marking -> JsonObject(marking + ("orderId" to JsonPrimitive(orderId))) }
                }
                return json(JsonArray(saved))
            }
        }
        val file = files["$host$path"]
        if (file != null && (method == "GET" || method == "HEAD")) return serveFile(file, headers["range"])
        return Response(404, "Not found: $method https://$host$path".toByteArray(), "text/plain")
    }

    /**
     * Adds, changes or (when deleted) removes one marking; a marking without id gets a new
     * 32-character id. Returns the stored marking, or null when it was deleted.
     */
    private fun applyMarking(env: String, orderId: String, marking: JsonObject): JsonObject? {
        val stored = markingsByOrder.getOrPut("$env/$orderId") { LinkedHashMap() }
        val id = marking["id"]?.jsonPrimitive?.contentOrNull
        if (marking["deleted"]?.jsonPrimitive?.boolean == true) {
            id?.let { stored.remove(it) }
            return null
        }
        val newId = id ?: UUID.randomUUID().toString().replace("-", "")
        val saved = buildJsonObject {
            put("id", newId)
            for (field in listOf("markingType", "selectorType", "fragmentSpecificationType", "value")) put(field, marking[field] ?: JsonNull)
        }
        stored[newId] = saved
        return saved
    }

    /** Whole file (200), or the byte range asked for as "bytes=first-[last]" (206, or 416 past the end). */
    private fun serveFile(file: Resource, range: String?): Response {
        val size = file.bytes.size
        // Only the "bytes=first-[last]" form is honoured here. A suffix range such as
        // "bytes=-500", or a list of ranges, gets the whole file with 200 instead of the 206 that
        // HTTP servers supporting those forms answer.
        val match = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
            ?: return Response(200, file.bytes, file.contentType, mapOf("Accept-Ranges" to "bytes"))
        val first = match.groupValues[1].toLong()
        val last = minOf(match.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE, size - 1L)
        if (first > last) return Response(416, ByteArray(0), file.contentType, mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes */$size"))
        return Response(206, file.bytes.copyOfRange(first.toInt(), last.toInt() + 1), file.contentType,
            mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $first-$last/$size"))
    }

    private fun json(element: JsonElement) = Response(200, element.toString().toByteArray())

    private fun publicationMetadata(orderId: String, contentId: String, title: String, author: String, publication: ByteArray, expirationDate: Date?, key: ByteArray?) =
        buildJsonObject {
            put("orderId", orderId)
            put("contentId", contentId)
            put("title", title)
            put("author", author)
            put("mediaType", when (contentType(publication)) { "application/epub+zip" -> "1"; "application/pdf" -> "2"; else -> "0" })
            put("expirationDate", expirationDate?.let { BOOK_DATE.format(it) })
            key?.let { put("key", Base64.getEncoder().encodeToString(it)) }
        }

    companion object {
        /** Hosts of each API with the environment they serve. */
        private val STREAMING = mapOf("audio.api.streaming.example" to "live", "audio.api.streaming.qa.example" to "qa")
        private val ERRORS = mapOf("playererrorapi.example" to "live", "playererrorapi.qa.example" to "qa")
        private val BOOKS = mapOf("bookstreaming.publisher.example" to "live", "bookstreaming-qa.publisher.example" to "qa")

        private val REASONS = mapOf(200 to "OK", 206 to "Partial Content", 400 to "Bad Request", 404 to "Not Found",
            416 to "Range Not Satisfiable", 500 to "Internal Server Error")

        /** Date forms of the player's and the reader's DateSerializer. */
        private val PLAYER_DATE = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        private val BOOK_DATE = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

        /** Content type from the publication's first bytes, as the reader's MediaTypeDetector tells them apart. */
        private fun contentType(bytes: ByteArray): String {
            val start = String(bytes, 0, minOf(bytes.size, 41), Charsets.ISO_8859_1)
            return when {
                start.startsWith("PK\u0003\u0004") && start.startsWith("mimetypeapp", 30) -> "application/epub+zip"
                start.startsWith("%PDF-") -> "application/pdf"
                else -> "application/octet-stream"
            }
        }

        /** Base64 key material from a system property, else an environment variable. */
        private fun setting(property: String, variable: String): ByteArray =
            Base64.getMimeDecoder().decode(System.getProperty(property) ?: System.getenv(variable)
                ?: throw IllegalStateException("Key setting missing: set system property $property or environment variable $variable"))

        /**
         * Cuts an MP3 (MPEG audio Layer III frames, after an optional ID3v2 tag) at frame
         * boundaries into pieces of at least [seconds] (the last may be shorter); each piece with
         * its duration in seconds.
         */
        internal fun mp3Segments(mp3: ByteArray, seconds: Double): List<Pair<ByteArray, Double>> {
            fun byte(i: Int) = mp3[i].toInt() and 0xff
            var pos = if (mp3.size >= 10 && byte(0) == 'I'.code && byte(1) == 'D'.code && byte(2) == '3'.code) {
                10 + (byte(6) shl 21 or (byte(7) shl 14) or (byte(8) shl 7) or byte(9))
            } else 0
            val segments = mutableListOf<Pair<ByteArray, Double>>()
            var start = 0
            var duration = 0.0
            while (pos + 4 <= mp3.size) {
                val header = byte(pos) shl 24 or (byte(pos + 1) shl 16) or (byte(pos + 2) shl 8) or byte(pos + 3)
                val version = header ushr 19 and 3 // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
                val bitrate = (if (version == 3) V1_KBPS else V2_KBPS)[header ushr 12 and 15] * 1000
                val rateIndex = header ushr 10 and 3
                // Frame sync and Layer III, else the audio has ended (e.g. an ID3v1 tag)
                if (header ushr 21 != 0x7ff || header ushr 17 and 3 != 1 || version == 1 || bitrate == 0 || rateIndex == 3) break
                val rate = intArrayOf(44100, 48000, 32000)[rateIndex] / (if (version == 3) 1 else if (version == 2) 2 else 4)
                val samples = if (version == 3) 1152 else 576
                pos += samples / 8 * bitrate / rate + (header ushr 9 and 1)
                duration += samples.toDouble() / rate
                if (duration >= seconds) {
                    segments += mp3.copyOfRange(start, minOf(pos, mp3.size)) to duration
                    start = pos
                    duration = 0.0
                }
            }
            if (duration > 0) segments += mp3.copyOfRange(start, minOf(pos, mp3.size)) to duration
            return segments
        }

        private val V1_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)
        private val V2_KBPS = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0)
    }
}
