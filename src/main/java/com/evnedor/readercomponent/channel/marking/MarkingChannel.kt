package com.evnedor.readercomponent.channel.marking

import com.evnedor.readercomponent.channel.Callback
import com.evnedor.readercomponent.channel.navigation.NavItem
import com.evnedor.readercomponent.nativebridge.NativeBridge
import com.evnedor.readercomponent.nativebridge.NativeBridgeChannel
import com.evnedor.readercomponent.persistence.entity.MarkingEntity
import com.evnedor.readercomponent.serialization.jsonSerializer
import kotlinx.serialization.builtins.ListSerializer
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedList

/**
 * Channel for markings on the "Marking" id. It sends requests and notifications over the bridge
 * and fans incoming marking notifications out to registered listeners.
 */
class MarkingChannel(bridge: NativeBridge) : NativeBridgeChannel(bridge) {

    override val channelId: String get() = "Marking"

    internal val listeners = LinkedList<EventListener>()

    /**
     * Replaces nothing locally; it only pushes the given markings to the other side as a one-way
     * notification, with no reply expected.
     */
    internal fun loadMarkings(markingEntities: List<MarkingEntity>) {
        val readerMarkings = markingEntities.map { ReaderMarking.fromMarkingEntity(it) }

        // The list is serialized to a JSON string and then reparsed into a JSONArray so it can be
        // embedded as an array rather than as a quoted string.
        val serializedMarkings = jsonSerializer.encodeToString<List<ReaderMarking>>(
            ListSerializer(ReaderMarking.serializer()),
            readerMarkings
        )

        val message = JSONObject()
        message.put("type", "loadMarkings")
        message.put("markings", JSONArray(serializedMarkings))

        sendNotification(message)
    }

    /**
     * Toggles the bookmark on the current page. If there is no bookmark on the page it will
     * be added. If there is a bookmark it will be deleted.
     * @param onSuccess Callback that gets called if the bookmark was added or removed successfully.
     * @param onError Callback that gets called if the bookmark could not be added or removed.
     */
    fun toggleBookmark(onSuccess: () -> Unit, onError: (String) -> Unit) {
        val request = JSONObject()
        request.put("type", "toggleBookmark")

        sendRequest(request,
            { onSuccess() },
            { errorResult -> onError(errorResult.toString()) }
        )
    }

    /**
     * Sets a bookmark on the current page.
     * @param onSuccess Callback that gets called if the bookmark was added successfully.
     * @param onError Callback that gets called if the bookmark could not be added.
     */
    fun setBookmark(onSuccess: () -> Unit, onError: (String) -> Unit) {
        val request = JSONObject()
        request.put("type", "setBookmark")

        sendRequest(request,
            { onSuccess() },
            { errorResult -> onError(errorResult.toString()) }
        )
    }

    /**
     * Removes the bookmark on the current page.
     * @param onSuccess Callback that gets called if the bookmark was removed successfully.
     * @param onError Callback that gets called if the bookmark could not be removed.
     */
    fun removeBookmark(onSuccess: () -> Unit, onError: (String) -> Unit) {
        val request = JSONObject()
        request.put("type", "removeBookmark")

        sendRequest(request,
            { onSuccess() },
            { errorResult -> onError(errorResult.toString()) }
        )
    }

    /**
     * Returns a list of all markings.
     * @param callback Callback that gets called with a list of all markings.
     */
    fun getMarkings(callback: Callback<List<NavItem>>) {
        val request = JSONObject()
        request.put("type", "getMarkings")

        sendRequest(request,
            { result ->
                val navItems = jsonSerializer.decodeFromString<List<NavItem>>(
                    ListSerializer(NavItem.serializer()),
                    result.get("navItems").toString()
                )

                callback.onSuccess(navItems)
            },
            { err -> callback.onError(err.toString())
        })
    }

    /**
     * Only "visibleMarkingsChanged" and "markingsChanged" are acted on; any other type is ignored.
     * getString throws if "type" is absent.
     */
    override fun handleIncomingNotification(notification: JSONObject) {
        val messageType = notification.getString("type")

        if (messageType == "visibleMarkingsChanged") {
            val hasVisibleMarkings = notification.getBoolean("hasVisibleMarkings");
            for (listener in listeners) {
                listener.onVisibleMarkingsChanged(hasVisibleMarkings)
            }
        } else if (messageType == "markingsChanged") {
            val added = jsonSerializer.decodeFromString<List<ReaderMarking>>(
                ListSerializer(ReaderMarking.serializer()),
                notification.getJSONArray("added").toString()
            )

            // Both "added" and "deleted" must be present: getJSONArray throws if either key is
            // missing, so listeners get nothing for that notification.
            val deleted = jsonSerializer.decodeFromString<List<ReaderMarking>>(
                ListSerializer(ReaderMarking.serializer()),
                notification.getJSONArray("deleted").toString()
            )

            // Listeners are called in insertion order on the thread delivering the notification;
            // adding or removing a listener from inside a callback would modify the list while it
            // is being iterated.
            for (listener in listeners) {
                listener.onMarkingsChanged(added, deleted)
            }
        }
    }

    interface EventListener {
        fun onVisibleMarkingsChanged(hasVisibleMarkings: Boolean)
        fun onMarkingsChanged(added: List<ReaderMarking>, deleted: List<ReaderMarking>)
    }
}
