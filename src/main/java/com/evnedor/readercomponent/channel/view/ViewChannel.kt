package com.evnedor.readercomponent.channel.view

import com.evnedor.readercomponent.nativebridge.NativeBridge
import com.evnedor.readercomponent.nativebridge.NativeBridgeChannel
import java.util.LinkedList
import org.json.JSONObject

/**
 * Channel "View": moves the rendered view and hears its timeline and taps.
 *
 * Notifications sent to the renderer (no reply):
 * - `{"type": "goTo", "target": <annotation target object>}`
 * - `{"type": "goToPage", "page": <0-based page index>}`
 * - `{"type": "goToStart"}`
 * - `{"type": "next"}`, `{"type": "previous"}`
 *
 * Notifications from the renderer:
 * - `{"type": "timelineLoading"}`
 * - `{"type": "timelineChanged", "timelineLength": <int>, "timelineValue": <int>}`
 * - `{"type": "click", "readerProcessed": <bool>, "x": <int>, "y": <int>, "viewWidth": <int>,
 *   "viewHeight": <int>}`
 *
 * Other notification types are ignored.
 */
class ViewChannel(bridge: NativeBridge) : NativeBridgeChannel(bridge) {
    /**
     * The name the renderer knows this channel by.
     */
    override val channelId: String
        get() = "View"
    /**
     * Listeners run in the order they were added. The lists are plain LinkedLists, so they must
     * not change while a notification is being dispatched.
     */
    internal val timelineListeners: LinkedList<ITimelineListener> = LinkedList<ITimelineListener>()
    internal val pointerListeners: LinkedList<IPointerListener> = LinkedList<IPointerListener>()

    fun goTo(target: JSONObject) {
        sendNotification(JSONObject().apply {
            put("type", "goTo")
            put("target", target)
        })
    }

    /**
     * page is 0-based.
     */
    fun goToPage(page: Int) {
        sendNotification(JSONObject().apply {
            put("type", "goToPage")
            put("page", page)
        })
    }

    fun goToStart() {
        sendNotification(JSONObject().apply { put("type", "goToStart") })
    }

    fun next() {
        sendNotification(JSONObject().apply { put("type", "next") })
    }

    fun previous() {
        sendNotification(JSONObject().apply { put("type", "previous") })
    }

    override fun handleIncomingNotification(notification: JSONObject) {
        // A missing "type" throws a JSONException; unknown types match no branch and do nothing.
        when (notification.getString("type")) {
            "timelineLoading" -> for (listener in timelineListeners) {
                listener.onTimelineLoading()
            }
            "timelineChanged" -> {
                // Both fields are read before any listener runs, so a missing field throws before
                // any listener is told.
                val timelineLength = notification.getInt("timelineLength")
                val timelineValue = notification.getInt("timelineValue")
                for (listener in timelineListeners) {
                    listener.onTimelineChanged(timelineLength, timelineValue)
                }
            }
            "click" -> {
                // Every field is read first; a missing or mistyped one throws before any listener
                // is told.
                val readerProcessed = notification.getBoolean("readerProcessed")
                val x = notification.getInt("x")
                val y = notification.getInt("y")
                val viewWidth = notification.getInt("viewWidth")
                val viewHeight = notification.getInt("viewHeight")
                for (listener in pointerListeners) {
                    listener.onClick(readerProcessed, x, y, viewWidth, viewHeight)
                }
            }
        }
    }
}
