/*
 * Stand-in for the web reader renderer: plays the page's side of NativeBridge for the
 * colibrio/epub and colibrio/pdf pages that EvnedorReader loads into its WebView. The renderer is
 * not rebuilt, and under Robolectric no page script runs, so this WebView shadow does what the
 * page script would: when a colibrio page is loaded it sends BRIDGE_READY through the JavaScript
 * interface, asks for the configuration and streams the publication over the PublicationStreamer
 * channel; it decodes every envelope native evaluates ("__colibrioHandleIncomingMessage(...)"),
 * answers each request once from the state it keeps and follows the notifications; a test plays
 * the renderer's own notifications with its public methods.
 *
 * Usage: `@Config(shadows = [RendererStandIn::class])` on the test (or example) class, then
 * `val renderer = RendererStandIn.of(webView)`; give it [text] and [toc], load a publication,
 * run the main looper (see [idleUntil]) and read back [publication], [options], [markings], ...
 *
 * Positions are offsets in [text]; a page holds [pageChars] characters. Annotation targets are
 * `{"type": "TextPositionSelector", "start": <offset>, "end": <offset>}`, and a bookmark is a
 * ReaderMarking with selectorType TextPositionSelector whose value is its offset.
 */
package stubs.renderer

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.evnedor.readercomponent.nativebridge.ENVELOPE_TYPE_BRIDGE_READY
import com.evnedor.readercomponent.nativebridge.ENVELOPE_TYPE_NOTIFICATION
import com.evnedor.readercomponent.nativebridge.ENVELOPE_TYPE_REQUEST
import com.evnedor.readercomponent.nativebridge.ENVELOPE_TYPE_RESPONSE_ERROR
import com.evnedor.readercomponent.nativebridge.ENVELOPE_TYPE_RESPONSE_SUCCESS
import com.evnedor.readercomponent.nativebridge.JAVASCRIPT_INTERFACE_NAME
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RendererStandIn : ShadowWebView() {
    /** Plain text of the publication: pages, search results and snippets come from it. */
    var text = ""

    /** Table of contents: chapter title to the chapter's offset in [text]. */
    var toc: List<Pair<String, Int>> = listOf()

    /** Characters on a page at font size and line height scale 1 (an EPUB page shrinks as they grow). */
    private val charsPerPage = 1000

    /** Canonical URI of the publication, given with each search result. */
    var publicationUri = ""

    /** Reader options (ReaderOptions JSON): defaults, then the configuration's defaultOptions, then each applyOptions merged in. */
    var options = JSONObject(DEFAULT_OPTIONS)
        private set

    /** The configuration native answered "getConfiguration" with; null until then, or when it has none. */
    var configuration: JSONObject? = null
        private set

    /** Publication bytes fetched over the PublicationStreamer channel; null until the last chunk arrived. */
    var publication: ByteArray? = null
        private set

    /** Reading position: offset in [text]. */
    var position = 0
        private set

    /** Markings kept (ReaderMarking JSON): loaded by native, and set, removed or played by the renderer. */
    val markings = mutableListOf<JSONObject>()

    /** Query of the search highlight native asked for; null when cleared. */
    var highlight: String? = null
        private set

    /** Every envelope native sent to the page, decoded, in order. */
    val received = mutableListOf<JSONObject>()

    /** "epub" or "pdf": the colibrio page loaded last. */
    var mediaType: String? = null
        private set

    private var nextId = 1L
    private val pending = HashMap<Long, (JSONObject) -> Unit>()
    /** Requests from native held until the configuration has arrived; null once it has. */
    private var held: MutableList<JSONObject>? = null
    private val chunks = ByteArrayOutputStream()

    val pageChars: Int
        get() {
            val scale = if (mediaType == "epub") options.getDouble("fontSizeScaleFactor") * options.getDouble("lineHeightScaleFactor") else 1.0
            return max(1, (charsPerPage / scale).toInt())
        }
    val pageCount get() = max(1, (text.length + pageChars - 1) / pageChars)
    /** Current page, 0-based (the timeline value). */
    val page get() = min(position / pageChars, pageCount - 1)

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        // Only the renderer's pages run the bridge script; other pages (a placeholder) do nothing.
        mediaType = Regex("file:///android_asset/colibrio/(epub|pdf)/").matchEntire(baseUrl ?: "")?.groupValues?.get(1) ?: return
        options = JSONObject(DEFAULT_OPTIONS)
        configuration = null
        publication = null
        chunks.reset()
        pending.clear()
        held = mutableListOf()
        position = 0
        // This goes out during the loadDataWithBaseURL call itself; in a real WebView the page
        // loads, and its script runs, only later.
        post(JSONObject().put("type", ENVELOPE_TYPE_BRIDGE_READY))
        request("Options", JSONObject().put("type", "getConfiguration")) { result ->
            configuration = result.optJSONObject("configuration")
            configuration?.optJSONObject("defaultOptions")?.let { merge(it) }
            held?.forEach { answer(it) }
            held = null
        }
        request("PublicationStreamer", JSONObject().put("type", "GET_SIZE")) { fetch(0, it.getLong("size")) }
    }

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val json = script?.substringAfter("__colibrioHandleIncomingMessage(", "")?.removeSuffix(")")
        if (json.isNullOrEmpty()) return
        val envelope = JSONObject(json)
        received.add(envelope)
        val data = envelope.getJSONObject("data")
        // Requests are answered before evaluateJavascript returns, so native's handleMessage runs
        // inside this call; a real WebView runs the script later, asynchronously.
        when (envelope.getString("type")) {
            ENVELOPE_TYPE_RESPONSE_SUCCESS -> pending.remove(envelope.getLong("id"))?.invoke(data)
            ENVELOPE_TYPE_RESPONSE_ERROR -> pending.remove(envelope.getLong("id"))
            ENVELOPE_TYPE_REQUEST -> held?.add(envelope) ?: answer(envelope)
            ENVELOPE_TYPE_NOTIFICATION -> follow(envelope.getString("channel"), data)
        }
    }

    /** Sends `timelineLoading` (pages are being counted). */
    fun timelineLoading() = send("View", JSONObject().put("type", "timelineLoading"))

    /** Sends `timelineChanged` with [pageCount] and [page]. */
    fun timelineChanged() = send("View", JSONObject().put("type", "timelineChanged").put("timelineLength", pageCount).put("timelineValue", page))

    /** Sends a tap at ([x], [y]) in a view of [viewWidth] x [viewHeight]; [readerProcessed] when the page handled it (a link). */
    fun click(x: Int, y: Int, viewWidth: Int, viewHeight: Int, readerProcessed: Boolean = false) =
        send("View", JSONObject().put("type", "click").put("readerProcessed", readerProcessed)
            .put("x", x).put("y", y).put("viewWidth", viewWidth).put("viewHeight", viewHeight))

    /** Sends that the reader tapped a link to [href] outside the publication. */
    fun externalLink(href: String) = send("Navigation", JSONObject().put("type", "externalLinkIntent").put("href", href))

    /** Sends a page script error ([message]) to the Console channel. */
    fun error(message: String) = send("Console", JSONObject().put("type", "onerror").put("message", message))

    /** Sends whether markings are visible on the page; by default whether the current page has a bookmark. */
    fun visibleMarkingsChanged(hasVisibleMarkings: Boolean = bookmarksOnPage().isNotEmpty()) =
        send("Marking", JSONObject().put("type", "visibleMarkingsChanged").put("hasVisibleMarkings", hasVisibleMarkings))

    /** Keeps [added] and drops [deleted] (ReaderMarking JSON, matched by id), and sends `markingsChanged`. */
    fun markingsChanged(added: List<JSONObject>, deleted: List<JSONObject>) {
        val ids = (added + deleted).map { it.optString("id") }
        markings.removeAll { it.optString("id") in ids }
        markings.addAll(added)
        send("Marking", JSONObject().put("type", "markingsChanged").put("added", JSONArray(added)).put("deleted", JSONArray(deleted)))
    }

    /** Runs the main looper until [done] holds (publication chunks arrive from other threads), failing after [timeoutMillis]. */
    fun idleUntil(timeoutMillis: Long = 10_000, done: RendererStandIn.() -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "renderer stand-in: timed out" }
            Thread.sleep(10)
        }
    }

    private fun answer(envelope: JSONObject) {
        val data = envelope.getJSONObject("data")
        val result: JSONObject? = when (envelope.getString("channel") + "/" + data.getString("type")) {
            "Options/getOptions" -> JSONObject().put("options", options).put("supportedOptions", supportedOptions())
            "Options/applyOptions" -> {
                merge(data.getJSONObject("options"))
                timelineLoading()
                timelineChanged()
                JSONObject().put("options", options)
            }
            "Navigation/getCollections" -> JSONObject().put("collections", JSONArray().put(JSONObject().put("type", "TOC")
                .put("items", JSONArray(toc.map { (title, offset) -> navItem(title, offset, offset) }))))
            "Marking/getMarkings" -> JSONObject().put("navItems", JSONArray(bookmarks().map { it.getString("value").toInt() }.sorted()
                .map { navItem(text.substring(min(it, text.length)).take(40).trim(), it, it) }))
            "Marking/toggleBookmark" -> JSONObject().also { if (bookmarksOnPage().isEmpty()) addBookmark() else removeBookmarks() }
            "Marking/setBookmark" -> JSONObject().also { if (bookmarksOnPage().isEmpty()) addBookmark() }
            "Marking/removeBookmark" -> JSONObject().also { removeBookmarks() }
            "Search/search" -> search(data.getString("query"))
            else -> null
        }
        post(JSONObject().put("type", if (result != null) ENVELOPE_TYPE_RESPONSE_SUCCESS else ENVELOPE_TYPE_RESPONSE_ERROR)
            .put("id", envelope.getLong("id"))
            .put("data", result ?: JSONObject().put("message", "Unknown request: ${envelope.getString("channel")} ${data.getString("type")}")))
    }

    private fun follow(channel: String, data: JSONObject) {
        when (channel + "/" + data.getString("type")) {
            "Marking/loadMarkings" -> {
                val loaded = data.getJSONArray("markings").let { array -> List(array.length()) { array.getJSONObject(it) } }
                val ids = loaded.map { it.optString("id") }
                markings.removeAll { it.optString("id") in ids }
                markings.addAll(loaded)
                if (publication != null) visibleMarkingsChanged()
            }
            "Search/highlight" -> highlight = data.getString("query")
            "Search/clearHighlight" -> highlight = null
            "View/goTo" -> moveTo(data.getJSONObject("target").getInt("start"))
            "View/goToPage" -> moveTo(data.getInt("page") * pageChars)
            "View/goToStart" -> moveTo(0)
            "View/next" -> moveTo((page + 1) * pageChars)
            "View/previous" -> moveTo((page - 1) * pageChars)
        }
    }

    private fun moveTo(offset: Int) {
        position = offset.coerceIn(0, max(0, text.length - 1))
        // Before the publication has arrived there is no timeline yet.
        if (publication == null) return
        timelineChanged()
        visibleMarkingsChanged()
    }

    /** Fetches the publication from [start] on in chunks of [CHUNK] bytes (end exclusive), one after the other. */
    private fun fetch(start: Long, size: Long) {
        if (start >= size) {
            publication = chunks.toByteArray()
            timelineLoading()
            timelineChanged()
            visibleMarkingsChanged()
            return
        }
        val end = min(size, start + CHUNK)
        request("PublicationStreamer", JSONObject().put("type", "FETCH_CHUNK").put("start", start).put("end", end)) {
            chunks.write(Base64.getDecoder().decode(it.getString("base64")))
            fetch(end, size)
        }
    }

    private fun merge(partial: JSONObject) {
        for (key in partial.keys()) {
            val customData = partial.optJSONObject(key)
            if (key == "customData" && customData != null) {
                customData.keys().forEach { options.getJSONObject(key).put(it, customData.get(it)) }
            } else {
                options.put(key, partial.get(key))
            }
        }
    }

    /** Font size, line height and complete rendition apply to reflowable EPUB text, not to PDF pages. */
    private fun supportedOptions() = JSONObject().apply {
        listOf("rendererMode", "pageMarginVertical", "pageMarginHorizontal", "enableAnimations", "palette").forEach { put(it, true) }
        listOf("fontSizeScaleFactor", "lineHeightScaleFactor", "forceCompleteRendition").forEach { put(it, mediaType == "epub") }
    }

    private fun search(query: String): JSONObject {
        val items = JSONArray()
        var i = if (query.isEmpty()) -1 else text.indexOf(query, ignoreCase = true)
        while (i >= 0) {
            val end = i + query.length
            items.put(JSONObject().put("matchTextBefore", text.substring(max(0, i - 30), i)).put("matchText", text.substring(i, end))
                .put("matchTextAfter", text.substring(end, min(text.length, end + 30))).put("publicationCanonicalUri", publicationUri)
                .put("annotationTarget", target(i, end)))
            i = text.indexOf(query, end, ignoreCase = true)
        }
        return JSONObject().put("success", true).put("items", items)
    }

    private fun bookmarks() = markings.filter { it.optString("markingType") == "bookmark" }

    private fun bookmarksOnPage() = bookmarks().filter { it.getString("value").toIntOrNull()?.div(pageChars) == page }

    private fun addBookmark() {
        val bookmark = JSONObject().put("id", UUID.randomUUID().toString()).put("markingType", "bookmark")
            .put("selectorType", "TextPositionSelector").put("fragmentSpecificationIri", JSONObject.NULL).put("value", (page * pageChars).toString())
        markingsChanged(listOf(bookmark), listOf())
        visibleMarkingsChanged()
    }

    private fun removeBookmarks() {
        markingsChanged(listOf(), bookmarksOnPage())
        visibleMarkingsChanged()
    }

    private fun target(start: Int, end: Int) = JSONObject().put("type", "TextPositionSelector").put("start", start).put("end", end)

    private fun navItem(textContent: String, start: Int, end: Int) = JSONObject().put("textContent", textContent).put("annotationTarget", target(start, end))

    private fun send(channel: String, data: JSONObject) =
        post(JSONObject().put("type", ENVELOPE_TYPE_NOTIFICATION).put("id", nextId++).put("channel", channel).put("data", data))

    private fun request(channel: String, data: JSONObject, onSuccess: (JSONObject) -> Unit) {
        val id = nextId++
        pending[id] = onSuccess
        post(JSONObject().put("type", ENVELOPE_TYPE_REQUEST).put("id", id).put("channel", channel).put("data", data))
    }

    /** Calls handleMessage of the JavaScript interface, as the page script does; nothing once it is removed. */
    private fun post(envelope: JSONObject) {
        val jsInterface = getJavascriptInterface(JAVASCRIPT_INTERFACE_NAME) ?: return
        // Calls handleMessage at once on the calling thread; in a real WebView, JavaScript
        // interface methods run on a WebView background thread.
        jsInterface.javaClass.getMethod("handleMessage", String::class.java).apply { isAccessible = true }.invoke(jsInterface, envelope.toString())
    }

    companion object {
        private const val CHUNK = 64 * 1024L
        private const val DEFAULT_OPTIONS = """{"rendererMode": "0", "fontSizeScaleFactor": 1.0, "lineHeightScaleFactor": 1.0,
            "pageMarginVertical": 0, "pageMarginHorizontal": 0, "forceCompleteRendition": false, "enableAnimations": true,
            "palette": null, "customData": {}}"""

        /** The stand-in of [webView] (the test or example must run with this class among its shadows). */
        fun of(webView: WebView): RendererStandIn = Shadow.extract(webView)
    }
}
