/*
 * Links a WebView's JavaScript to native channels by exchanging JSON envelopes that hold a type,
 * data, an id and, for requests and notifications, a channel. Outgoing envelopes pass through
 * sendEnvelope, which holds them in a queue until the page posts a bridge-ready message and then
 * sends them in order. Incoming messages arrive through the JavaScript interface and are posted to
 * the main thread. From there they are routed by type, either to the channel named in the envelope
 * or to the callbacks stored under the request id.
 */
package com.evnedor.readercomponent.nativebridge

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evnedor.readercomponent.exceptions.WebViewException
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream

/**
 * Name the interface is exposed under to the page; destroy removes it by the same name.
 */
const val JAVASCRIPT_INTERFACE_NAME = "__colibrioAndroid"
/**
 * Envelope type strings shared with the page; handleMessage silently ignores any other type.
 */
const val ENVELOPE_TYPE_REQUEST = "REQUEST"
const val ENVELOPE_TYPE_NOTIFICATION = "NOTIFICATION"
const val ENVELOPE_TYPE_RESPONSE_SUCCESS = "RESPONSE_SUCCESS"
const val ENVELOPE_TYPE_RESPONSE_ERROR = "RESPONSE_ERROR"
const val ENVELOPE_TYPE_BRIDGE_READY = "BRIDGE_READY"

class NativeBridge(private val webView: WebView, webViewClient: WebViewClient, private val onException: (Throwable) -> Unit) {
  /**
   * Single counter for requests and notifications: if it holds 5, the next envelope gets id 5 and
   * it becomes 6.
   */
  private var nextId = 1L
  private var bridgeReady = false
  private val jsInterface = ColibrioJavascriptInterface()
  private val channels = HashMap<String, NativeBridgeChannel>()
  /**
   * Callbacks of requests still awaiting a reply, keyed by envelope id; each entry is removed when
   * its response arrives.
   */
  private val responseCallbacks = HashMap<Long, ChannelCallbacks>()
  /**
   * JavascriptInterface methods run on a background thread, so incoming messages are posted here
   * to reach the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Envelopes sent before the bridge is ready, kept in send order.
   */
  private val queuedEnvelopes = ArrayList<JSONObject>()

  init {
    with(webView.settings) {
      javaScriptEnabled = true
    }
    // An added interface only applies to pages loaded afterwards, so it is registered here before
    // any load.
    webView.addJavascriptInterface(jsInterface, JAVASCRIPT_INTERFACE_NAME)
    webView.webViewClient = webViewClient
  }

  fun addChannel(channel: NativeBridgeChannel) {
    channels[channel.channelId] = channel
  }

  fun loadWebViewByAssetPath(htmlFilePath: String, basePath: String) {
    val inputStream = BufferedInputStream(webView.context.assets.open(htmlFilePath))
    // Reads the whole asset as UTF-8 text; use closes the reader and the underlying stream.
    val data = inputStream.reader(Charsets.UTF_8).use { it.readText() }
    webView.loadDataWithBaseURL("file:///android_asset/$basePath", data, "text/html", "UTF-8", null)
  }

  fun getWebView(): WebView {
    return webView
  }

  internal fun sendRequest(
    request: JSONObject,
    channelId: String,
    successCb: (JSONObject) -> Unit,
    errorCb: (JSONObject) -> Unit
  ) {
    val envelope = createEnvelope(request, ENVELOPE_TYPE_REQUEST, nextId++, channelId)
    // Keyed by the same id the page echoes back, so handleIncomingResponse can find these
    // callbacks.
    responseCallbacks[envelope.getLong("id")] = ChannelCallbacks(successCb, errorCb)
    sendEnvelope(envelope)
  }

  internal fun sendNotification(request: JSONObject, channelId: String) {
    // Notifications use up an id too, but store no callback and expect no reply.
    val envelope = createEnvelope(request, ENVELOPE_TYPE_NOTIFICATION, nextId++, channelId)
    sendEnvelope(envelope)
  }

  fun destroy() {
    channels.clear()
    queuedEnvelopes.clear()
    webView.removeJavascriptInterface(JAVASCRIPT_INTERFACE_NAME)
  }

  private fun handleBridgeReady() {
    // A repeated ready message changes nothing, since the queue was already flushed.
    if (bridgeReady) return // No-op if already ready
    bridgeReady = true
    // bridgeReady is already true, so each queued envelope is delivered rather than queued again.
    queuedEnvelopes.forEach { sendEnvelope(it) }
    queuedEnvelopes.clear()
  }

  @Throws(JSONException::class)
  private fun handleIncomingRequest(envelope: JSONObject) {
    val channelId = envelope.getString("channel")
    val channel = getChannelById(channelId)
    val id = envelope.getLong("id")
    // Shared by both closures so only the first success or error call answers the request; later
    // calls are dropped.
    var responseSent = false

    // With no matching channel, no response is ever sent for this id.
    if (channel != null) {
      val success = { response: JSONObject ->
        if (!responseSent) {
          responseSent = true
          sendSuccessResponse(response, id)
        }
      }
      val error = { response: JSONObject ->
        if (!responseSent) {
          responseSent = true
          sendErrorResponse(response, id)
        }
      }
      channel.handleIncomingRequest(envelope.getJSONObject("data"), success, error)
    }
  }

  @Throws(WebViewException::class, JSONException::class)
  private fun handleIncomingNotification(envelope: JSONObject) {
    val channelId = envelope.getString("channel")
    val channel = getChannelById(channelId)

    if (channel != null) {
      channel.handleIncomingNotification(envelope.getJSONObject("data"))
    }
  }

  @Throws(JSONException::class)
  private fun handleIncomingResponse(envelope: JSONObject, envelopeType: String) {
    val id = envelope.getLong("id")
    // Unknown or already answered ids are ignored.
    val channelCallbacks = responseCallbacks[id]

    if (channelCallbacks != null) {
      // Removed before the callback runs, so each request's callbacks fire at most once.
      responseCallbacks.remove(id)
      val data = envelope.getJSONObject("data")

      // handleMessage passes only the two response types here, so anything else is an error
      // response.
      if (envelopeType == ENVELOPE_TYPE_RESPONSE_SUCCESS) {
        channelCallbacks.successCb(data)
      } else {
        channelCallbacks.errorCb(data)
      }
    }
  }

  private fun getChannelById(channelId: String): NativeBridgeChannel? {
    val channel = channels[channelId]
    if (channel == null) Log.w("EvnedorReader", "NativeBridgeChannel missing: $channelId")
    return channel
  }

  private fun sendSuccessResponse(response: JSONObject, id: Long) {
    // Responses reuse the request's id and carry no channel field.
    val envelope = createEnvelope(response, ENVELOPE_TYPE_RESPONSE_SUCCESS, id, null)
    sendEnvelope(envelope)
  }

  private fun sendErrorResponse(response: JSONObject, id: Long) {
    val envelope = createEnvelope(response, ENVELOPE_TYPE_RESPONSE_ERROR, id, null)
    sendEnvelope(envelope)
  }

  private fun sendEnvelope(envelope: JSONObject) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw WrongThreadException("Native bridge methods must be called on the UI thread")
    }

    if (bridgeReady) {
      val messageString = envelope.toString()
      // evaluateJavascript exists from KitKat on; older versions run the script as a javascript:
      // URL.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // The envelope's JSON text is passed as an object literal argument.
        webView.evaluateJavascript("__colibrioHandleIncomingMessage($messageString)", null)
      } else {
        webView.loadUrl("javascript:__colibrioHandleIncomingMessage($messageString)")
      }
    } else {
      queuedEnvelopes.add(envelope)
    }
  }

  private fun createEnvelope(msg: JSONObject, envelopeType: String, id: Long, channelId: String?): JSONObject {
    return JSONObject().apply {
      put("type", envelopeType)
      put("data", msg)
      put("id", id)
      if (channelId != null) put("channel", channelId)
    }
  }

  private inner class ColibrioJavascriptInterface {

    @JavascriptInterface
    fun handleMessage(json: String) {
      // Posting keeps all state changes on the main thread, which sendEnvelope requires for
      // replies.
      handler.post {
        try {
          val envelope = JSONObject(json)
          val envType = envelope.getString("type")
          when (envType) {
            ENVELOPE_TYPE_BRIDGE_READY -> handleBridgeReady()
            ENVELOPE_TYPE_REQUEST -> handleIncomingRequest(envelope)
            ENVELOPE_TYPE_NOTIFICATION -> handleIncomingNotification(envelope)
            ENVELOPE_TYPE_RESPONSE_ERROR,
            ENVELOPE_TYPE_RESPONSE_SUCCESS -> handleIncomingResponse(envelope, envType)
          }
        } catch (e: Exception) {
          // Malformed JSON, missing fields and exceptions thrown by channels are reported here
          // rather than thrown.
          onException(e)
        }
      }
    }
  }
}
