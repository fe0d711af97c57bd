/*
 * Receives console notifications from the WebView over the native bridge and writes them to the
 * Android log under one tag, with a log level chosen by the console method.
 */
package com.evnedor.readercomponent.channel.console

import android.util.Log
import com.evnedor.readercomponent.exceptions.WebViewException
import com.evnedor.readercomponent.nativebridge.NativeBridge
import com.evnedor.readercomponent.nativebridge.NativeBridgeChannel
import org.json.JSONObject

class ConsoleChannel(bridge: NativeBridge) : NativeBridgeChannel(bridge) {

    override val channelId: String
        get() = "Console"

    override fun handleIncomingNotification(notification: JSONObject) {
        val type = notification.getString("type")
        val message = notification.getString("message")
        // An onerror notification is logged and then thrown as WebViewException, so it leaves the
        // handler instead of only being logged.
        if (type == "onerror") {
            Log.e("EvnedorReader", "WebView [ERROR]: $message")
            throw WebViewException(message)
        }

        val logMessage = "WebView [console.$type]: $message"
        // Types other than these five are not logged, and console.error is logged at warning
        // level.
        when (type) {
            "log" -> Log.v("EvnedorReader", logMessage)
            "info" -> Log.i("EvnedorReader", logMessage)
            "warn" -> Log.w("EvnedorReader", logMessage)
            "debug" -> Log.d("EvnedorReader", logMessage)
            "error" -> Log.w("EvnedorReader", logMessage)
        }
    }
}
