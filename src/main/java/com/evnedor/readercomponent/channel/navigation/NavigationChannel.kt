/*
 * Carries navigation traffic over the native bridge under the id "Navigation". Incoming
 * "externalLinkIntent" notifications pass their href to every registered listener.
 * getNavigationCollections sends a "getCollections" request and decodes the JSON reply into
 * NavItemCollections for the callback.
 */
package com.evnedor.readercomponent.channel.navigation

import com.evnedor.readercomponent.channel.Callback
import com.evnedor.readercomponent.nativebridge.NativeBridge
import com.evnedor.readercomponent.nativebridge.NativeBridgeChannel
import com.evnedor.readercomponent.serialization.jsonSerializer
import java.util.LinkedList
import kotlinx.serialization.decodeFromString
import org.json.JSONObject

class NavigationChannel(bridge: NativeBridge) : NativeBridgeChannel(bridge) {
    override val channelId: String
        get() = "Navigation"
    internal val listeners: LinkedList<EventListener> = LinkedList<EventListener>()

    override fun handleIncomingNotification(notification: JSONObject) {
        // getString throws if the notification has no "type" field, so such a notification never
        // reaches the listeners.
        val type: String = notification.getString("type")

        // Any other notification type is ignored without error.
        when (type) {
            "externalLinkIntent" -> {
                val href: String = notification.getString("href")
                for (listener in this.listeners) {
                    listener.onExternalLinkIntent(href)
                }
            }
        }
    }

    fun getNavigationCollections(callback: Callback<NavItemCollections>) {
        val requestObject: JSONObject = JSONObject().apply {
            put("type", "getCollections")
        }

        // The whole reply object is decoded, and a reply that does not match NavItemCollections
        // makes the decoder throw instead of calling the callback.
        val successCb: (JSONObject) -> Unit = { result: JSONObject ->
            val navItemCollections: NavItemCollections = jsonSerializer.decodeFromString(result.toString())
            callback.onSuccess(navItemCollections)
        }

        val errorCb: (JSONObject) -> Unit = { errorMessage: JSONObject ->
            callback.onError(errorMessage.toString())
        }

        sendRequest(requestObject, successCb, errorCb)
    }

    interface EventListener {
        fun onExternalLinkIntent(href: String)
    }
}
