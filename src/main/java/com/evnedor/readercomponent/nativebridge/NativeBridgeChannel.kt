/*
 * Base for channels bound to one NativeBridge: constructing one registers it, and its sends are
 * tagged with its channelId. Subclasses override the handlers for incoming requests and
 * notifications.
 */
package com.evnedor.readercomponent.nativebridge

import android.util.Log
import com.evnedor.readercomponent.exceptions.WebViewException
import org.json.JSONException
import org.json.JSONObject

abstract class NativeBridgeChannel(private val bridge: NativeBridge) {
  abstract val channelId: String

  init {
    // Keys the channel by channelId during base construction, before subclass initializers run; a
    // later channel with the same id replaces it.
    bridge.addChannel(this)
  }

  @Throws(JSONException::class)
  internal open fun handleIncomingRequest(
    request: JSONObject,
    successCb: (JSONObject) -> Unit,
    errorCb: (JSONObject) -> Unit
  ) {
    val msg = "handleIncomingRequest() not implemented in channel $channelId"
    Log.w("EvnedorReader", msg)
    val response = JSONObject("{ \"message\": \"$msg\"}")
    // The default still answers, so the page gets an error response rather than none.
    errorCb(response)
  }

  @Throws(WebViewException::class, JSONException::class)
  internal open fun handleIncomingNotification(notification: JSONObject) {
    val msg = "handleIncomingNotification() not implemented in channel $channelId"
    Log.w("EvnedorReader", msg)
  }

  protected fun sendRequest(
    request: JSONObject,
    successCb: (JSONObject) -> Unit,
    errorCb: (JSONObject) -> Unit
  ) {
    bridge.sendRequest(request, channelId, successCb, errorCb)
  }

  protected fun sendNotification(notification: JSONObject) {
    bridge.sendNotification(notification, channelId)
  }

  /**
   * Same {"message": ...} shape as the default error reply.
   */
  fun createErrorResult(msg: String): JSONObject {
    return JSONObject().apply {
      put("message", msg)
    }
  }
}
